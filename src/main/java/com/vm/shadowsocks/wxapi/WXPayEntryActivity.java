package com.vm.shadowsocks.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.vm.shadowsocks.base.Constant;

/**
 * WeChat's pay entry: WeChat starts it with a payment's result, which goes on to the waiting
 * screens as the app's own Constant.PAY_RESULT broadcast (errCode 0 = paid, errMessage).
 */
public class WXPayEntryActivity extends Activity implements IWXAPIEventHandler {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WXAPIFactory.createWXAPI(this, Constant.WX_APP_ID).handleIntent(getIntent(), this);
        finish();
    }

    @Override
    public void onReq(BaseReq req) {
    }

    @Override
    public void onResp(BaseResp resp) {
        sendBroadcast(new Intent(Constant.PAY_RESULT).setPackage(getPackageName())
                .putExtra("errCode", resp.errCode).putExtra("errMessage", resp.errStr));
    }
}
