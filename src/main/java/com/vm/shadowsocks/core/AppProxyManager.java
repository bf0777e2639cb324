package com.vm.shadowsocks.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The apps chosen for the proxy (empty = every app). The choice made in {@code ui.AppManager} is kept in
 * preferences across starts; {@link LocalVpnService} routes only these apps when there are any.
 */
public class AppProxyManager {
    /** Per-app routing (VpnService.Builder.addAllowedApplication) needs Android 5.0. */
    public static boolean isLollipopOrAbove = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;

    public static AppProxyManager Instance;

    private static final String PREFS = "AppProxyManager";
    private static final String KEY_APPS = "proxy_apps";

    public List<AppInfo> proxyAppInfo = new ArrayList<>();

    private final Context context;

    public AppProxyManager(Context context) {
        this.context = context;
        Instance = this;
        readProxyAppsList();
    }

    /** Adds a package to the chosen apps (once) and saves the list. */
    public void addProxyApp(AppInfo app) {
        if (!isAppProxy(app.getPkgName())) {
            proxyAppInfo.add(app);
            writeProxyAppsList();
        }
    }

    /** Removes a package from the chosen apps and saves the list. */
    public void removeProxyApp(AppInfo app) {
        Iterator<AppInfo> it = proxyAppInfo.iterator();
        while (it.hasNext()) {
            if (TextUtils.equals(it.next().getPkgName(), app.getPkgName())) {
                it.remove();
            }
        }
        writeProxyAppsList();
    }

    public boolean isAppProxy(String pkg) {
        for (AppInfo app : proxyAppInfo) {
            if (TextUtils.equals(app.getPkgName(), pkg)) {
                return true;
            }
        }
        return false;
    }

    private SharedPreferences prefs() {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    private void readProxyAppsList() {
        String saved = prefs().getString(KEY_APPS, "");
        for (String pkg : saved.split("\n")) {
            if (!TextUtils.isEmpty(pkg)) {
                AppInfo app = new AppInfo();
                app.setPkgName(pkg);
                proxyAppInfo.add(app);
            }
        }
    }

    private void writeProxyAppsList() {
        StringBuilder sb = new StringBuilder();
        for (AppInfo app : proxyAppInfo) {
            if (!TextUtils.isEmpty(app.getPkgName())) {
                sb.append(app.getPkgName()).append('\n');
            }
        }
        prefs().edit().putString(KEY_APPS, sb.toString()).apply();
    }
}
