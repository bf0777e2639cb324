/*
 * Opens the location chooser from the more-options popup of STProxyOwnUse, reading that activity's
 * fields directly. Without a login token it shows a toast and opens nothing. Either way the popup
 * is dismissed.
 */
package com.vm.shadowsocks;

import android.content.Intent;
import android.text.TextUtils;
import android.view.View;

import com.vm.shadowsocks.ui.STProxyChooseLocation;
import com.vm.shadowsocks.utils.RxLoginTool;
import com.vm.shadowsocks.utils.RxToast;

class OpenLocationListener implements View.OnClickListener {
    final STProxyOwnUse activity;

    OpenLocationListener(STProxyOwnUse activity) {
        this.activity = activity;
    }

    public void onClick(View view) {
        // TextUtils.isEmpty counts a null token as empty too, so the chooser never opens while
        // logged out.
        if (TextUtils.isEmpty(RxLoginTool.getToken())) {
            RxToast.custom(activity.getResources().getString(R.string.please_login_first));
            activity.moreOptionPopup.dismiss();
            return;
        }
        Intent intent = new Intent(activity, STProxyChooseLocation.class);
        // The four extras are added only when the login bean, its data and its game info all
        // exist; otherwise the chooser starts with none of them.
        if (activity.userLoginBean != null && activity.userLoginBean.getData() != null && activity.userLoginBean.getData().getGameInfo() != null) {
            intent.putExtra("gameId", activity.userLoginBean.getData().getGameInfo().id);
            intent.putExtra("version", activity.userLoginBean.getData().getVersion());
            intent.putExtra("username", activity.userLoginBean.getData().getUsername());
            intent.putExtra("usageCount", activity.userLoginBean.getData().getUsageCount());
        }
        activity.startActivity(intent);
        activity.moreOptionPopup.dismiss();
    }
}
