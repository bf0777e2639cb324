package com.vm.shadowsocks.ui;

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
import com.vm.shadowsocks.api.CallBackUtil;
import com.vm.shadowsocks.api.OKHttpUtil;
import com.vm.shadowsocks.base.Constant;
import com.vm.shadowsocks.utils.RxLogTool;
import com.vm.shadowsocks.utils.RxToast;
import com.vm.shadowsocks.utils.StatusBarUtil;
import com.vm.shadowsocks.utils.StringUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Response;

/** The shop user's recharge records (GET /v1.0/user/recharge): amount, channel, state, time. */
public class RechargeListActivity extends AppCompatActivity {

    final List<JsonObject> records = new ArrayList<>();
    RecordAdapter adapter;
    TextView tvEmpty;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recharge_list);
        StatusBarUtil.setDefaultStateBar(this, R.color.colorPrimary);
        findViewById(R.id.id_layout_return_back).setOnClickListener(v -> finish());
        TextView title = findViewById(R.id.textview_toolbar_title);
        title.setText("充值记录");
        tvEmpty = findViewById(R.id.id_recharge_empty);
        ListView listView = findViewById(R.id.id_recharge_list);
        adapter = new RecordAdapter();
        listView.setAdapter(adapter);
        loadRecords();
    }

    void loadRecords() {
        Map<String, String> headers = new HashMap<>();
        headers.put("reqType", "app");
        OKHttpUtil.okHttpGet(Constant.API_BASE_URL + "/v1.0/user/recharge", null, headers, new CallBackUtil.CallBackDefault() {
            @Override
            public void onFailure(Call call, Exception e) {
                RxToast.custom("网络异常");
                showList();
            }

            @Override
            public void onResponse(Response response) {
                records.clear();
                try {
                    String resp = response.body().string();
                    RxLogTool.e(response.code() + "," + resp);
                    if (response.code() == 200 && !TextUtils.isEmpty(resp)) {
                        JsonArray data = JsonParser.parseString(resp).getAsJsonObject().getAsJsonArray("data");
                        for (JsonElement e : data) {
                            records.add(e.getAsJsonObject());
                        }
                    }
                } catch (Exception e) {
                    RxLogTool.e(e.getMessage() + "");
                }
                showList();
            }
        });
    }

    void showList() {
        tvEmpty.setVisibility(records.isEmpty() ? View.VISIBLE : View.GONE);
        adapter.notifyDataSetChanged();
    }

    class RecordAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return records.size();
        }

        @Override
        public Object getItem(int position) {
            return records.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView != null ? convertView
                    : LayoutInflater.from(RechargeListActivity.this).inflate(R.layout.item_recharge_record, parent, false);
            JsonObject r = records.get(position);
            ((TextView) view.findViewById(R.id.tv_record_amount)).setText("¥" + r.get("amount").getAsFloat());
            ((TextView) view.findViewById(R.id.tv_record_source)).setText(r.get("paySource").getAsInt() == 2 ? "微信" : "支付宝");
            ((TextView) view.findViewById(R.id.tv_record_status)).setText(r.get("status").getAsInt() == 1 ? "已支付" : "未支付");
            ((TextView) view.findViewById(R.id.tv_record_time)).setText(StringUtil.formatTimestamp(r.get("createTime").getAsLong()));
            return view;
        }
    }
}
