/*
 * Lists the stored static-IP history and applies the picked entry. readList parses the JSON list,
 * and the dialog labels each entry by its ipName and date in stored order. useLine persists the
 * entry's host and line ids, copies them onto the activity, sets the history flag, closes the
 * popup and only then sends the reconnect event.
 */
package com.vm.shadowsocks;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.TextUtils;

import com.google.gson.reflect.TypeToken;
import com.vm.shadowsocks.base.Constant;
import com.vm.shadowsocks.bean.StaticIPBean;
import com.vm.shadowsocks.utils.GsonUtil;
import com.vm.shadowsocks.utils.RxEventBusTool;
import com.vm.shadowsocks.utils.RxSharedPreferencesUtil;
import com.vm.shadowsocks.utils.RxToast;

import java.util.List;

/**
 * The popup's "history line": the saved static-IP history (static_ip_list, newest first). A pick
 * saves the line and makes the main screen reconnect with its hostId/lineId at once (EVENT_RE_CHANGE_IP).
 */
public class StaticIpSelectDialog {

    public static void showStaticIpSelectDialog(final STProxyOwnUse activity, String version) {
        // Only the normal version ("1") keeps a history, as addStaticIpToList does.
        if ("2".equals(version) || "3".equals(version)) {
            RxToast.custom(activity.getString(R.string.duxiang_no_only));
            return;
        }
        final List<StaticIPBean> list = readList();
        // A missing list and an empty list get the same toast.
        if (list == null || list.isEmpty()) {
            RxToast.custom("暂无历史线路");
            return;
        }
        String[] items = new String[list.size()];
        for (int i = 0; i < list.size(); i++) {
            StaticIPBean bean = list.get(i);
            items[i] = bean.ipName + "  " + bean.date;
        }
        new AlertDialog.Builder(activity)
                .setTitle("历史线路")
                .setItems(items, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // which indexes items, which was built from list in the same order, so it
                        // picks the matching bean.
                        useLine(activity, list.get(which));
                    }
                })
                .setNegativeButton("取消", null)
                .show();
    }

    /** The saved history, or null when there is none. */
    public static List<StaticIPBean> readList() {
        String json = RxSharedPreferencesUtil.getInstance().getString("static_ip_list", "");
        if (TextUtils.isEmpty(json)) {
            return null;
        }
        // The TypeToken carries the generic element type, so Gson builds StaticIPBean objects
        // rather than maps.
        return GsonUtil.getGson().fromJson(json, new TypeToken<List<StaticIPBean>>() {
        }.getType());
    }

    private static void useLine(STProxyOwnUse activity, StaticIPBean bean) {
        RxSharedPreferencesUtil.getInstance().putInt("static_hostid", bean.hostId);
        RxSharedPreferencesUtil.getInstance().putInt("static_lineid", bean.lineId);
        // The activity's ids, and the history flag below, are set before the event is sent.
        activity.hostId = bean.hostId;
        activity.lineId = bean.lineId;
        activity.isUseHistoryLine = true;
        activity.moreOptionPopup.dismiss();
        RxEventBusTool.sendEvents(Constant.EventTag.EVENT_RE_CHANGE_IP);
    }
}
