/*
 * Lists installed non-system apps other than this one, sorted by label, each with a check box
 * showing whether its package is in selected. selected starts from the saved clean_packages JSON.
 * Each row tap flips that package, writes the whole map back at once and refreshes only that row.
 * The adapter reads selected directly, so one map drives both the check marks and what gets saved.
 */
package com.vm.shadowsocks.ui;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;
import com.google.gson.reflect.TypeToken;
import com.vm.shadowsocks.R;
import com.vm.shadowsocks.utils.GsonUtil;
import com.vm.shadowsocks.utils.RxSharedPreferencesUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Root mode's app-data cleaning: the installed (non-system) apps with check boxes. The choice is
 * saved as clean_packages, the JSON map of package name to true that the main screen reads.
 */
public class AppCleanActivity extends FragmentActivity {
    /**
     * Insertion-ordered, so saved packages come first and new picks follow in tap order. It holds
     * only true values; an unchecked package is removed, not set to false.
     */
    private final Map<String, Boolean> selected = new LinkedHashMap<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_app_clean);
        findViewById(R.id.img_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        String json = RxSharedPreferencesUtil.getInstance().getString("clean_packages");
        if (!TextUtils.isEmpty(json)) {
            // An empty string skips parsing. A parsed map seeds the choices, including packages no
            // longer installed, which stay in the JSON on later saves.
            Map<String, Boolean> saved = GsonUtil.getGson().fromJson(json, new TypeToken<Map<String, Boolean>>() {
            }.getType());
            if (saved != null) {
                selected.putAll(saved);
            }
        }

        final List<AppItem> apps = loadApps();
        AppAdapter adapter = new AppAdapter(apps);
        // The position indexes apps, the same list the adapter was built from; notifyItemChanged
        // redraws only that row so its box shows the new state.
        adapter.setOnItemClickListener((a, view, position) -> {
            toggle(apps.get(position).pkg);
            a.notifyItemChanged(position);
        });
        RecyclerView recyclerView = findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(adapter);
    }

    private List<AppItem> loadApps() {
        PackageManager pm = getPackageManager();
        List<AppItem> apps = new ArrayList<>();
        for (ApplicationInfo info : pm.getInstalledApplications(0)) {
            // FLAG_SYSTEM apps and this app itself are left out.
            if ((info.flags & ApplicationInfo.FLAG_SYSTEM) != 0 || getPackageName().equals(info.packageName)) {
                continue;
            }
            apps.add(new AppItem(info.packageName, info.loadLabel(pm).toString()));
        }
        // Sorting ignores case, so "alpha" comes before "Beta".
        Collections.sort(apps, (x, y) -> x.label.compareToIgnoreCase(y.label));
        return apps;
    }

    /**
     * Toggling twice restores the start state. Saving on every tap means leaving the screen needs
     * no extra save.
     */
    private void toggle(String pkg) {
        if (selected.containsKey(pkg)) {
            selected.remove(pkg);
        } else {
            selected.put(pkg, true);
        }
        RxSharedPreferencesUtil.getInstance().putString("clean_packages", GsonUtil.toJsonString(selected));
    }

    static class AppItem {
        final String pkg;
        final String label;

        AppItem(String pkg, String label) {
            this.pkg = pkg;
            this.label = label;
        }
    }

    /** One app row: name, package and its check box. */
    class AppAdapter extends BaseQuickAdapter<AppItem, BaseViewHolder> {
        AppAdapter(List<AppItem> data) {
            super(R.layout.item_app_clean, data);
        }

        @Override
        protected void convert(@NonNull BaseViewHolder holder, AppItem item) {
            holder.setText(R.id.tv_app_name, item.label)
                    .setText(R.id.tv_app_pkg, item.pkg);
            android.widget.CheckBox cb = holder.getView(R.id.cb_app_clean);
            // Set on every bind because rows are recycled, so a reused row never keeps another
            // app's check.
            cb.setChecked(selected.containsKey(item.pkg));
        }
    }
}
