package com.vm.shadowsocks;

import android.content.Intent;
import android.text.TextUtils;
import android.view.View;

import com.vm.shadowsocks.ui.STProxyChooseLocation;
import com.vm.shadowsocks.utils.RxLoginTool;
import com.vm.shadowsocks.utils.RxToast;

class STProxyOwnUse$3 implements View.OnClickListener {
    final /* synthetic */ STProxyOwnUse this$0;

    STProxyOwnUse$3(STProxyOwnUse sTProxyOwnUse) {
        this.this$0 = sTProxyOwnUse;
    }

    public void onClick(View view) {
        // Without a login token the popup closes with a prompt and nothing opens.
        if (TextUtils.isEmpty(RxLoginTool.getToken())) {
            RxToast.custom(this.this$0.getResources().getString(R.string.please_login_first));
            this.this$0.moreOptionPopup.dismiss();
            return;
        }
        Intent intent = new Intent(this.this$0, STProxyChooseLocation.class);
        // The game extras need the whole chain of login bean, data and game info. If any link is
        // null, the location screen still opens, just without them.
        if (!(this.this$0.userLoginBean == null || this.this$0.userLoginBean.getData() == null || this.this$0.userLoginBean.getData().getGameInfo() == null)) {
            intent.putExtra("gameId", this.this$0.userLoginBean.getData().getGameInfo().id);
            intent.putExtra("version", this.this$0.userLoginBean.getData().getVersion());
            intent.putExtra("username", this.this$0.userLoginBean.getData().getUsername());
            intent.putExtra("usageCount", this.this$0.userLoginBean.getData().getUsageCount());
        }
        this.this$0.startActivity(intent);
        this.this$0.moreOptionPopup.dismiss();
    }
}
