/*
 * Shows a multi-choice dialog of cities built from the stored location list, and first asks the
 * activity to fetch that list when none is stored yet. readAllLocation parses the stored JSON, and
 * the other methods use it to decide whether a list exists. show flattens the enabled cities into
 * two parallel lists and pre-ticks the saved ids. save writes the ticked subset back. Index i of
 * cities, provinces and checked always describes the same row.
 */
package com.vm.shadowsocks;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.vm.shadowsocks.bean.LocationBean;
import com.vm.shadowsocks.utils.GsonUtil;
import com.vm.shadowsocks.utils.RxSharedPreferencesUtil;
import com.vm.shadowsocks.utils.RxToast;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The popup's "area choice": a multi-choice list of the cities of the saved location list
 * (all_location). The choice is saved as choose_location (ids joined by commas),
 * choose_location_json and choose_provice_json, which the next IP request reads.
 */
public class AreaChooseDialog {
    /** How long to wait for the location list when it has to be fetched first. */
    private static final int WAIT_STEP_MS = 300, WAIT_STEPS = 20;

    /**
     * When no usable list is stored, the list is polled from preferences on the main thread. The
     * first check is at 300 ms, and the last is the 20th check at 6000 ms; only after that does
     * the failure toast show.
     */
    public static void showAreaChooseDialog(final STProxyOwnUse activity, final String version) {
        LocationBean all = readAllLocation();
        if (all != null) {
            show(activity, all);
            return;
        }
        // Nothing here waits on this fetch directly. The poll below only sees its result once
        // something is stored under all_location.
        activity.getCityList(version);
        RxToast.custom("正在获取地区列表...");
        final Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(new Runnable() {
            // The counter lives in this Runnable instance, and reposting this same instance keeps
            // the count across checks.
            int steps = 0;

            @Override
            public void run() {
                // Polling stops quietly once the activity is finishing, so no dialog is built for
                // a closing screen.
                if (activity.isFinishing()) {
                    return;
                }
                LocationBean fetched = readAllLocation();
                if (fetched != null) {
                    show(activity, fetched);
                } else if (++steps < WAIT_STEPS) {
                    handler.postDelayed(this, WAIT_STEP_MS);
                } else {
                    RxToast.custom("获取地区列表失败，请稍后再试");
                }
            }
        }, WAIT_STEP_MS);
    }

    /**
     * An empty string, a failed parse and a bean without data all give null, so callers treat all
     * three as not loaded.
     */
    private static LocationBean readAllLocation() {
        String json = RxSharedPreferencesUtil.getInstance().getString("all_location");
        if (TextUtils.isEmpty(json)) {
            return null;
        }
        LocationBean bean = GsonUtil.getBean(json, LocationBean.class);
        return bean == null || bean.getData() == null ? null : bean;
    }

    private static void show(STProxyOwnUse activity, LocationBean all) {
        final List<LocationBean.DataBean> cities = new ArrayList<>();
        final List<LocationBean.DataBean> provinces = new ArrayList<>();
        for (LocationBean.DataBean province : all.getData()) {
            // A disabled province, or one with no cities, contributes nothing, even if some of its
            // cities are enabled.
            if (province.getIsEnable() != 1 || province.getCities() == null) {
                continue;
            }
            for (LocationBean.DataBean city : province.getCities()) {
                if (city.getIsEnable() == 1) {
                    cities.add(city);
                    // The province is added once per enabled city, so it can repeat. For example,
                    // province A with enabled cities x and y gives cities [x, y] and provinces [A,
                    // A].
                    provinces.add(province);
                }
            }
        }
        if (cities.isEmpty()) {
            RxToast.custom("暂无可选地区");
            return;
        }

        Set<String> chosenIds = new HashSet<>();
        String chosen = RxSharedPreferencesUtil.getInstance().getString("choose_location", "");
        if (!TextUtils.isEmpty(chosen)) {
            // Ids are split on commas and trimmed, so "12, 34" gives {"12", "34"}. Saved ids that
            // no longer appear in the list simply match no row.
            for (String id : chosen.split(",")) {
                chosenIds.add(id.trim());
            }
        }
        String[] names = new String[cities.size()];
        final boolean[] checked = new boolean[cities.size()];
        for (int i = 0; i < cities.size(); i++) {
            names[i] = provinces.get(i).getName() + " " + cities.get(i).getName();
            // Ids are compared as text, so a numeric id of 12 matches the saved "12".
            checked[i] = chosenIds.contains(String.valueOf(cities.get(i).getId()));
        }

        new AlertDialog.Builder(activity)
                .setTitle("地区选择")
                .setMultiChoiceItems(names, checked, new DialogInterface.OnMultiChoiceClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                        // The shared array records each toggle; save reads it only when the
                        // positive button is pressed, and the cancel button saves nothing.
                        checked[which] = isChecked;
                    }
                })
                .setNegativeButton("取消", null)
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        save(cities, provinces, checked);
                    }
                })
                .show();
    }

    /**
     * Ticked rows are walked in list order, and each province is kept once through the contains
     * check. Ticked ids 5 and 7 in province A plus 9 in province B give "5,7,9" and provinces [A,
     * B].
     */
    private static void save(List<LocationBean.DataBean> cities, List<LocationBean.DataBean> provinces, boolean[] checked) {
        List<LocationBean.DataBean> chosenCities = new ArrayList<>();
        List<LocationBean.DataBean> chosenProvinces = new ArrayList<>();
        StringBuilder ids = new StringBuilder();
        for (int i = 0; i < cities.size(); i++) {
            if (!checked[i]) {
                continue;
            }
            chosenCities.add(cities.get(i));
            if (!chosenProvinces.contains(provinces.get(i))) {
                chosenProvinces.add(provinces.get(i));
            }
            if (ids.length() > 0) {
                ids.append(",");
            }
            ids.append(cities.get(i).getId());
        }
        RxSharedPreferencesUtil prefs = RxSharedPreferencesUtil.getInstance();
        // With nothing ticked, all three keys are set to null rather than kept from an earlier
        // choice.
        if (chosenCities.isEmpty()) {
            RxToast.custom("没有选中的地区，将全国随机");
            prefs.putString("choose_location", null);
            prefs.putString("choose_location_json", null);
            prefs.putString("choose_provice_json", null);
        } else {
            prefs.putString("choose_location", ids.toString());
            prefs.putString("choose_location_json", GsonUtil.toJsonString(chosenCities));
            prefs.putString("choose_provice_json", GsonUtil.toJsonString(chosenProvinces));
            RxToast.custom("已选择" + chosenCities.size() + "个地区");
        }
    }
}
