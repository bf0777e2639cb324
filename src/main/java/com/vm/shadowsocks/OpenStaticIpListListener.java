/*
 * Opens StaticIPListActivity from the popup of STProxyOwnUse and dismisses the popup, with no
 * login check and no extras.
 */
package com.vm.shadowsocks;

import android.content.Intent;
import android.view.View;

import com.vm.shadowsocks.ui.StaticIPListActivity;

class OpenStaticIpListListener implements View.OnClickListener {
    final STProxyOwnUse activity;

    OpenStaticIpListListener(STProxyOwnUse activity) {
        this.activity = activity;
    }

    public void onClick(View view) {
        activity.startActivity(new Intent(activity, StaticIPListActivity.class));
        activity.moreOptionPopup.dismiss();
    }
}
