/*
 * Shows every installed app except this one, sorted by label, with a check box that mirrors
 * AppProxyManager.Instance.isAppProxy. onCreate first makes sure the shared AppProxyManager
 * exists. It then loads the app list on a background thread and swaps it into apps on the UI
 * thread, hiding the progress bar. A row tap asks the manager whether the package is proxied,
 * removes or adds it, then redraws the list from the manager's state. The activity keeps no
 * selection of its own.
 */
package com.vm.shadowsocks.ui;

import android.app.Activity;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.vm.shadowsocks.R;
import com.vm.shadowsocks.core.AppInfo;
import com.vm.shadowsocks.core.AppProxyManager;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Per-app proxy: the installed apps with a check box each; checking adds the app to
 * {@link AppProxyManager#proxyAppInfo}, unchecking removes it (kept across starts).
 */
public class AppManager extends Activity {
    /**
     * Changed only on the UI thread: the loader fills a separate list and the copy happens inside
     * runOnUiThread, so the adapter never sees a half-filled list.
     */
    private final List<AppInfo> apps = new ArrayList<>();
    private BaseAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_app_manager);
        // The new object isn't kept here, so the calls below rely on its constructor having set
        // Instance.
        if (AppProxyManager.Instance == null) {
            new AppProxyManager(getApplicationContext());
        }
        findViewById(R.id.img_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        ListView list = findViewById(R.id.lv_apps);
        adapter = new AppAdapter();
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Until loading finishes apps is empty and there are no rows to tap; afterwards
                // the position indexes the same list the adapter draws.
                AppInfo app = apps.get(position);
                if (AppProxyManager.Instance.isAppProxy(app.getPkgName())) {
                    AppProxyManager.Instance.removeProxyApp(app);
                } else {
                    AppProxyManager.Instance.addProxyApp(app);
                }
                adapter.notifyDataSetChanged();
            }
        });
        // Labels and icons load off the main thread; the list stays empty with the progress bar
        // shown until the posted copy runs.
        new Thread(new Runnable() {
            @Override
            public void run() {
                final List<AppInfo> loaded = loadApps();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        apps.clear();
                        apps.addAll(loaded);
                        findViewById(R.id.pb_loading).setVisibility(View.GONE);
                        adapter.notifyDataSetChanged();
                    }
                });
            }
        }).start();
    }

    /** Installed apps other than this one, by label. */
    private List<AppInfo> loadApps() {
        PackageManager pm = getPackageManager();
        List<AppInfo> result = new ArrayList<>();
        for (ApplicationInfo info : pm.getInstalledApplications(0)) {
            // Unlike the clean screen, system apps are kept here; only this app is skipped.
            if (info.packageName.equals(getPackageName())) {
                continue;
            }
            AppInfo app = new AppInfo();
            app.setPkgName(info.packageName);
            app.setAppLabel(String.valueOf(info.loadLabel(pm)));
            app.setAppIcon(info.loadIcon(pm));
            result.add(app);
        }
        // Collator orders labels by the default locale's rules rather than by raw character codes.
        final Collator collator = Collator.getInstance();
        Collections.sort(result, new Comparator<AppInfo>() {
            @Override
            public int compare(AppInfo a, AppInfo b) {
                return collator.compare(a.getAppLabel(), b.getAppLabel());
            }
        });
        return result;
    }

    private class AppAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return apps.size();
        }

        @Override
        public AppInfo getItem(int position) {
            return apps.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // The convertView is reused when given, and every field, the check box included, is
            // rebound so a recycled row shows its current app.
            View v = convertView != null ? convertView
                    : getLayoutInflater().inflate(R.layout.item_app_manager, parent, false);
            AppInfo app = apps.get(position);
            ((ImageView) v.findViewById(R.id.iv_app_icon)).setImageDrawable(app.getAppIcon());
            ((TextView) v.findViewById(R.id.tv_app_name)).setText(app.getAppLabel());
            ((TextView) v.findViewById(R.id.tv_app_pkg)).setText(app.getPkgName());
            ((CheckBox) v.findViewById(R.id.cb_app_proxy)).setChecked(
                    AppProxyManager.Instance.isAppProxy(app.getPkgName()));
            return v;
        }
    }
}
