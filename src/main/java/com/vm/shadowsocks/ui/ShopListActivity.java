/*
 * Base for shop-user list screens. A subclass constructor supplies the layouts, view ids, title
 * and API path. onCreate builds the toolbar and adapter, then calls loadItems. loadItems GETs the
 * path and fills the shared items list from the reply's "data" array. It then calls showList,
 * which toggles the empty text and refreshes the adapter. Subclasses supply bindItem for row
 * contents and may override onNoList to take over replies that carry no list.
 */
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

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Response;

/**
 * A list screen of the shop user: a toolbar with title and back, and one row for each object of the
 * "data" array that a GET of path answers, or an empty text when there is none.
 */
abstract class ShopListActivity extends AppCompatActivity {

    /**
     * loadItems writes this list and ItemAdapter reads it, so it is cleared and refilled on each
     * reply rather than replaced.
     */
    final List<JsonObject> items = new ArrayList<>();
    private final int layoutId, emptyId, listId, itemLayoutId;
    private final String title, path;
    ItemAdapter adapter;
    TextView tvEmpty;

    /**
     * Subclasses call this from their no-argument constructors. Nothing is used until onCreate.
     */
    ShopListActivity(int layoutId, String title, int emptyId, int listId, int itemLayoutId, String path) {
        this.layoutId = layoutId;
        this.title = title;
        this.emptyId = emptyId;
        this.listId = listId;
        this.itemLayoutId = itemLayoutId;
        this.path = path;
    }

    /** Fills one row's view with its object. */
    abstract void bindItem(View view, JsonObject item);

    /** A reply that is not a list: true when handled here, and the list is then not shown. */
    boolean onNoList(int code, String resp) {
        // By default nothing is handled, so the caller shows the list, which is empty at that
        // point.
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(layoutId);
        StatusBarUtil.setDefaultStateBar(this, R.color.colorPrimary);
        findViewById(R.id.id_layout_return_back).setOnClickListener(v -> finish());
        TextView tvTitle = findViewById(R.id.textview_toolbar_title);
        tvTitle.setText(title);
        tvEmpty = findViewById(emptyId);
        ListView listView = findViewById(listId);
        adapter = new ItemAdapter();
        listView.setAdapter(adapter);
        // Must come after adapter and tvEmpty are assigned, because the reply ends in showList,
        // which uses both.
        loadItems();
    }

    void loadItems() {
        Map<String, String> headers = new HashMap<>();
        headers.put("reqType", "app");
        OKHttpUtil.okHttpGet(Constant.API_BASE_URL + path, null, headers, new CallBackUtil.CallBackDefault() {
            @Override
            public void onFailure(Call call, Exception e) {
                // On a network failure items keep their previous contents, so showList redraws
                // whatever was already listed.
                RxToast.custom("网络异常");
                showList();
            }

            @Override
            public void onResponse(Response response) {
                // Cleared before parsing, so a non-list reply shows as empty rather than as stale
                // rows.
                items.clear();
                try {
                    String resp = response.body().string();
                    RxLogTool.e(response.code() + "," + resp);
                    // Only a 200 with a body is parsed. For example, {"data":[{...},{...}]} yields
                    // two rows. Every other reply goes to onNoList.
                    if (response.code() == 200 && !TextUtils.isEmpty(resp)) {
                        JsonArray data = JsonParser.parseString(resp).getAsJsonObject().getAsJsonArray("data");
                        for (JsonElement e : data) {
                            items.add(e.getAsJsonObject());
                        }
                    } else if (onNoList(response.code(), resp)) {
                        // Handled by the subclass, so showList is skipped.
                        return;
                    }
                } catch (Exception e) {
                    // A body read or parse failure lands here. That includes a missing "data"
                    // array or a non-object element. Rows added before the failing element stay
                    // and are shown.
                    RxLogTool.e(e.getMessage() + "");
                }
                showList();
            }
        });
    }

    /**
     * Shows the empty text exactly when items has no entries, then redraws the rows.
     */
    void showList() {
        tvEmpty.setVisibility(items.isEmpty() ? View.VISIBLE : View.GONE);
        adapter.notifyDataSetChanged();
    }

    class ItemAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The row position doubles as its id, since rows have no other key.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Recycled views are passed back in, so bindItem must set every field of a row.
            View view = convertView != null ? convertView
                    : LayoutInflater.from(ShopListActivity.this).inflate(itemLayoutId, parent, false);
            bindItem(view, items.get(position));
            return view;
        }
    }
}
