package com.vm.shadowsocks;

import android.content.Intent;
import android.view.View;

import com.vm.shadowsocks.ui.STProxySettings;

class STProxyOwnUse$2 implements View.OnClickListener {
    final /* synthetic */ STProxyOwnUse this$0;

    STProxyOwnUse$2(STProxyOwnUse sTProxyOwnUse) {
        this.this$0 = sTProxyOwnUse;
    }

    /**
     * Upgrade details are passed only when an upgrade is pending and its bean exists. Account and
     * line details are passed only when login data exists. Appending "" turns a null field into
     * the text "null".
     */
    public void onClick(View view) {
        Intent intent = new Intent(this.this$0, STProxySettings.class);
        if (!(!this.this$0.isNeedUpgrade || this.this$0.appVersionBean == null)) {
            intent.putExtra("needUpgrade", this.this$0.isNeedUpgrade);
            intent.putExtra("version", this.this$0.appVersionBean.getVersion() + "");
            intent.putExtra("tips", this.this$0.appVersionBean.getTips() + "");
            intent.putExtra("downloadUrl", this.this$0.appVersionBean.getDownloadUrl() + "");
        }
        if (!(this.this$0.userLoginBean == null || this.this$0.userLoginBean.getData() == null)) {
            intent.putExtra("accType", this.this$0.userLoginBean.getData().getVersion());
            intent.putExtra("hostId", this.this$0.hostId);
            intent.putExtra("lineId", this.this$0.lineId);
            intent.putExtra("ipName", this.this$0.ipName);
        }
        STProxySettings.startActivity(this.this$0, intent);
        this.this$0.moreOptionPopup.dismiss();
    }
}
