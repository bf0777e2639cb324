/*
 * Opens STProxySettings from the popup of STProxyOwnUse with extras read from the activity's
 * fields, then dismisses the popup.
 */
package com.vm.shadowsocks;

import android.content.Intent;
import android.view.View;

import com.vm.shadowsocks.ui.STProxySettings;

class OpenSettingsListener implements View.OnClickListener {
    final STProxyOwnUse activity;

    OpenSettingsListener(STProxyOwnUse activity) {
        this.activity = activity;
    }

    public void onClick(View view) {
        Intent intent = new Intent(activity, STProxySettings.class);
        // Upgrade extras go only when an upgrade is flagged and version info exists. The + ""
        // turns each value into text.
        if (activity.isNeedUpgrade && activity.appVersionBean != null) {
            intent.putExtra("needUpgrade", activity.isNeedUpgrade);
            intent.putExtra("version", activity.appVersionBean.getVersion() + "");
            intent.putExtra("tips", activity.appVersionBean.getTips() + "");
            intent.putExtra("downloadUrl", activity.appVersionBean.getDownloadUrl() + "");
        }
        // Account type and the current host, line and IP name are sent only when login data is
        // present.
        if (activity.userLoginBean != null && activity.userLoginBean.getData() != null) {
            intent.putExtra("accType", activity.userLoginBean.getData().getVersion());
            intent.putExtra("hostId", activity.hostId);
            intent.putExtra("lineId", activity.lineId);
            intent.putExtra("ipName", activity.ipName);
        }
        STProxySettings.startActivity(activity, intent);
        activity.moreOptionPopup.dismiss();
    }
}
