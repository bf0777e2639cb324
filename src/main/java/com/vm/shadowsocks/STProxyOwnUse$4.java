package com.vm.shadowsocks;

import android.content.Intent;
import android.view.View;

import com.vm.shadowsocks.ui.StaticIPListActivity;

class STProxyOwnUse$4 implements View.OnClickListener {
    final /* synthetic */ STProxyOwnUse this$0;

    STProxyOwnUse$4(STProxyOwnUse sTProxyOwnUse) {
        this.this$0 = sTProxyOwnUse;
    }

    /**
     * Opens the static IP list with no login check, then closes the popup.
     */
    public void onClick(View view) {
        this.this$0.startActivity(new Intent(this.this$0, StaticIPListActivity.class));
        this.this$0.moreOptionPopup.dismiss();
    }
}
