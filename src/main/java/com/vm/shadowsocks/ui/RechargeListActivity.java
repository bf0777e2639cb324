/*
 * Shows recharge records through ShopListActivity, binding each record's amount, pay channel,
 * payment state and creation time into a row. onNoList is not overridden, so any reply that is not
 * a list just shows the empty text.
 */
package com.vm.shadowsocks.ui;

import android.view.View;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.vm.shadowsocks.R;
import com.vm.shadowsocks.utils.StringUtil;

/** The shop user's recharge records (GET /v1.0/user/recharge): amount, channel, state, time. */
public class RechargeListActivity extends ShopListActivity {

    public RechargeListActivity() {
        super(R.layout.activity_recharge_list, "充值记录", R.id.id_recharge_empty, R.id.id_recharge_list,
                R.layout.item_recharge_record, "/v1.0/user/recharge");
    }

    /**
     * paySource 2 maps to the WeChat label and any other value to Alipay. status 1 means paid and
     * anything else unpaid. The amount is read as a float, so 30 shows as "¥30.0".
     */
    @Override
    void bindItem(View view, JsonObject r) {
        ((TextView) view.findViewById(R.id.tv_record_amount)).setText("¥" + r.get("amount").getAsFloat());
        ((TextView) view.findViewById(R.id.tv_record_source)).setText(r.get("paySource").getAsInt() == 2 ? "微信" : "支付宝");
        ((TextView) view.findViewById(R.id.tv_record_status)).setText(r.get("status").getAsInt() == 1 ? "已支付" : "未支付");
        ((TextView) view.findViewById(R.id.tv_record_time)).setText(StringUtil.formatTimestamp(r.get("createTime").getAsLong()));
    }
}
