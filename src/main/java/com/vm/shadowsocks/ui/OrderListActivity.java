package com.vm.shadowsocks.ui;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.vm.shadowsocks.R;
import com.vm.shadowsocks.STProxyOwnUse;
import com.vm.shadowsocks.api.CallBackUtil;
import com.vm.shadowsocks.api.OKHttpUtil;
import com.vm.shadowsocks.base.Constant;
import com.vm.shadowsocks.fragment.RenewDialog;
import com.vm.shadowsocks.utils.RxLogTool;
import com.vm.shadowsocks.utils.RxSharedPreferencesUtil;
import com.vm.shadowsocks.utils.RxToast;
import com.vm.shadowsocks.utils.StatusBarUtil;
import com.vm.shadowsocks.utils.StringUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Response;

/**
 * The shop user's packages (GET /v1.0/user/package): username, version, count, end time; each can
 * be renewed (RenewDialog) or connected (the main screen logs in with it).
 */
public class OrderListActivity extends AppCompatActivity {

    final List<JsonObject> orders = new ArrayList<>();
    OrderAdapter adapter;
    TextView tvEmpty;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_order_list);
        StatusBarUtil.setDefaultStateBar(this, R.color.colorPrimary);
        findViewById(R.id.id_layout_return_back).setOnClickListener(v -> finish());
        TextView title = findViewById(R.id.textview_toolbar_title);
        title.setText("我的套餐");
        tvEmpty = findViewById(R.id.id_order_empty);
        ListView listView = findViewById(R.id.id_order_list);
        adapter = new OrderAdapter();
        listView.setAdapter(adapter);
        loadOrders();
    }

    void loadOrders() {
        Map<String, String> headers = new HashMap<>();
        headers.put("reqType", "app");
        OKHttpUtil.okHttpGet(Constant.API_BASE_URL + "/v1.0/user/package", null, headers, new CallBackUtil.CallBackDefault() {
            @Override
            public void onFailure(Call call, Exception e) {
                RxToast.custom("网络异常");
                showList();
            }

            @Override
            public void onResponse(Response response) {
                orders.clear();
                try {
                    String resp = response.body().string();
                    RxLogTool.e(response.code() + "," + resp);
                    if (response.code() == 200 && !TextUtils.isEmpty(resp)) {
                        JsonArray data = JsonParser.parseString(resp).getAsJsonObject().getAsJsonArray("data");
                        for (JsonElement e : data) {
                            orders.add(e.getAsJsonObject());
                        }
                    } else if (response.code() == 401 || response.code() == 403 || TextUtils.isEmpty(resp)) {
                        RxSharedPreferencesUtil.getInstance().putString(Constant.USER_TOKEN, "");
                        RxToast.custom("请先登录");
                        startActivity(new Intent(OrderListActivity.this, LoginActivity.class));
                        finish();
                        return;
                    }
                } catch (Exception e) {
                    RxLogTool.e(e.getMessage() + "");
                }
                showList();
            }
        });
    }

    void showList() {
        tvEmpty.setVisibility(orders.isEmpty() ? View.VISIBLE : View.GONE);
        adapter.notifyDataSetChanged();
    }

    void renew(JsonObject order) {
        Bundle bundle = new Bundle();
        bundle.putInt("version", order.get("version").getAsInt());
        bundle.putString("ordername", order.get("username").getAsString());
        bundle.putLong("endtime", order.get("dateOfflineForClient").getAsLong());
        bundle.putInt("num", order.get("usageCount").getAsInt());
        RenewDialog.newInstance(bundle)
                .setListener(this::loadOrders)
                .show(getSupportFragmentManager(), "RenewDialog");
    }

    /** Opens the main screen, which logs in with this package (its onNewIntent). */
    void connect(JsonObject order) {
        Intent intent = new Intent(this, STProxyOwnUse.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra(Constant.AUTO_CONN_FROM_ORDERLIST, true);
        intent.putExtra("username", order.get("username").getAsString());
        intent.putExtra("password", order.get("password").getAsString());
        startActivity(intent);
        finish();
    }

    static String versionName(int version) {
        if (version == 2) {
            return "专享版";
        } else if (version == 3) {
            return "独享版";
        }
        return "普通版";
    }

    class OrderAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return orders.size();
        }

        @Override
        public Object getItem(int position) {
            return orders.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView != null ? convertView
                    : LayoutInflater.from(OrderListActivity.this).inflate(R.layout.item_order, parent, false);
            final JsonObject order = orders.get(position);
            ((TextView) view.findViewById(R.id.tv_order_username)).setText("账号：" + order.get("username").getAsString());
            ((TextView) view.findViewById(R.id.tv_order_version)).setText(versionName(order.get("version").getAsInt()));
            ((TextView) view.findViewById(R.id.tv_order_num)).setText("连接数：" + order.get("usageCount").getAsInt());
            ((TextView) view.findViewById(R.id.tv_order_endtime)).setText("到期时间：" + StringUtil.formatTimestamp(order.get("dateOfflineForClient").getAsLong()));
            view.findViewById(R.id.tv_order_renew).setOnClickListener(v -> renew(order));
            view.findViewById(R.id.tv_order_connect).setOnClickListener(v -> connect(order));
            return view;
        }
    }
}
