/*
 * Lists the shop user's packages through ShopListActivity, which fetches the path given to the
 * constructor and calls bindItem for each row. onNoList turns an auth failure into a logout and a
 * jump to LoginActivity. Each row offers renew, which opens a RenewDialog seeded from the
 * package's fields and reloads the list afterwards. It also offers connect, which hands the
 * package's username and password to the main screen.
 */
package com.vm.shadowsocks.ui;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.vm.shadowsocks.R;
import com.vm.shadowsocks.STProxyOwnUse;
import com.vm.shadowsocks.base.Constant;
import com.vm.shadowsocks.fragment.RenewDialog;
import com.vm.shadowsocks.utils.RxSharedPreferencesUtil;
import com.vm.shadowsocks.utils.RxToast;
import com.vm.shadowsocks.utils.StringUtil;

/**
 * The shop user's packages (GET /v1.0/user/package): username, version, count, end time; each can
 * be renewed (RenewDialog) or connected (the main screen logs in with it).
 */
public class OrderListActivity extends ShopListActivity {

    /**
     * The arguments are, in the order ShopListActivity expects: page layout, title, empty-text
     * view, list view, row layout and API path.
     */
    public OrderListActivity() {
        super(R.layout.activity_order_list, "我的套餐", R.id.id_order_empty, R.id.id_order_list,
                R.layout.item_order, "/v1.0/user/package");
    }

    /** Without a valid token (401, 403 or an empty reply) it logs out and opens LoginActivity. */
    @Override
    boolean onNoList(int code, String resp) {
        // Reached only when the reply is not a 200 with a body. An empty body counts as logged out
        // too, so a 200 with "" ends here. Returning true stops ShopListActivity from calling
        // showList, since this screen is closing.
        if (code == 401 || code == 403 || TextUtils.isEmpty(resp)) {
            RxSharedPreferencesUtil.getInstance().putString(Constant.USER_TOKEN, "");
            RxToast.custom("请先登录");
            startActivity(new Intent(this, LoginActivity.class));
            finish();
            return true;
        }
        return false;
    }

    /**
     * RenewDialog receives the keys version, ordername, endtime and num. Its listener is
     * loadItems, so the list is fetched again and shows the new end time.
     */
    void renew(JsonObject order) {
        Bundle bundle = new Bundle();
        bundle.putInt("version", order.get("version").getAsInt());
        bundle.putString("ordername", order.get("username").getAsString());
        bundle.putLong("endtime", order.get("dateOfflineForClient").getAsLong());
        bundle.putInt("num", order.get("usageCount").getAsInt());
        RenewDialog.newInstance(bundle)
                .setListener(this::loadItems)
                .show(getSupportFragmentManager(), "RenewDialog");
    }

    /** Opens the main screen, which logs in with this package (its onNewIntent). */
    void connect(JsonObject order) {
        Intent intent = new Intent(this, STProxyOwnUse.class);
        // CLEAR_TOP with SINGLE_TOP reuses a running main screen and delivers this Intent to it
        // through onNewIntent, instead of stacking a new instance.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra(Constant.AUTO_CONN_FROM_ORDERLIST, true);
        intent.putExtra("username", order.get("username").getAsString());
        intent.putExtra("password", order.get("password").getAsString());
        startActivity(intent);
        finish();
    }

    /**
     * Only 2 and 3 have their own labels. Any other value, such as 0 or 1, gets the default label.
     */
    static String versionName(int version) {
        if (version == 2) {
            return "专享版";
        } else if (version == 3) {
            return "独享版";
        }
        return "普通版";
    }

    @Override
    void bindItem(View view, final JsonObject order) {
        ((TextView) view.findViewById(R.id.tv_order_username)).setText("账号：" + order.get("username").getAsString());
        ((TextView) view.findViewById(R.id.tv_order_version)).setText(versionName(order.get("version").getAsInt()));
        ((TextView) view.findViewById(R.id.tv_order_num)).setText("连接数：" + order.get("usageCount").getAsInt());
        ((TextView) view.findViewById(R.id.tv_order_endtime)).setText("到期时间：" + StringUtil.formatTimestamp(order.get("dateOfflineForClient").getAsLong()));
        // Row views are reused by the adapter, so both listeners are set again on every bind to
        // point at the current order.
        view.findViewById(R.id.tv_order_renew).setOnClickListener(v -> renew(order));
        view.findViewById(R.id.tv_order_connect).setOnClickListener(v -> connect(order));
    }
}
