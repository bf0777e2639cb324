/*
 * Shows the saved static-IP lines and marks the one whose ids match the stored selection. Tapping
 * a row stores that line's host and line ids, sets is_choose_curr_line and closes the screen.
 * Tapping delete removes the row and writes the remaining lines back as JSON under static_ip_list.
 * deleteLine saves list after calling adapter.removeAt, relying on the adapter holding this same
 * list.
 */
package com.vm.shadowsocks.ui;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;
import com.vm.shadowsocks.R;
import com.vm.shadowsocks.StaticIpSelectDialog;
import com.vm.shadowsocks.bean.StaticIPBean;
import com.vm.shadowsocks.utils.GsonUtil;
import com.vm.shadowsocks.utils.RxSharedPreferencesUtil;
import com.vm.shadowsocks.utils.RxToast;

import java.util.ArrayList;
import java.util.List;

/**
 * The static-IP history (static_ip_list) as a screen. Picking a line saves static_hostid /
 * static_lineid and is_choose_curr_line, so the main screen's onStart connects with it; a line can
 * be deleted.
 */
public class StaticIPListActivity extends FragmentActivity {
    /**
     * Backing data handed to the adapter. Positions from the click listeners index it directly.
     */
    private final List<StaticIPBean> list = new ArrayList<>();
    private StaticIpAdapter adapter;
    private TextView tvEmpty;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_static_ip_list);
        findViewById(R.id.img_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        tvEmpty = findViewById(R.id.tv_empty);

        // readList can give null, in which case the screen starts empty.
        List<StaticIPBean> saved = StaticIpSelectDialog.readList();
        if (saved != null) {
            list.addAll(saved);
        }

        // The ids of the line in use, read once when the screen opens. 0 means nothing has been
        // stored.
        int hostId = RxSharedPreferencesUtil.getInstance().getInt("static_hostid", 0);
        int lineId = RxSharedPreferencesUtil.getInstance().getInt("static_lineid", 0);
        adapter = new StaticIpAdapter(list, hostId, lineId);
        // Registering tv_delete routes its taps to the child-click listener instead of the row's
        // item listener.
        adapter.addChildClickViewIds(R.id.tv_delete);
        adapter.setOnItemClickListener((a, view, position) -> chooseLine(list.get(position)));
        adapter.setOnItemChildClickListener((a, view, position) -> deleteLine(position));
        RecyclerView recyclerView = findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(adapter);
        updateEmpty();
    }

    /**
     * The screen finishes right away, so the stale current-line marker in the adapter is never
     * seen.
     */
    private void chooseLine(StaticIPBean bean) {
        RxSharedPreferencesUtil.getInstance().putInt("static_hostid", bean.hostId);
        RxSharedPreferencesUtil.getInstance().putInt("static_lineid", bean.lineId);
        RxSharedPreferencesUtil.getInstance().putBoolean("is_choose_curr_line", true);
        RxToast.custom("已选择线路：" + bean.ipName);
        finish();
    }

    private void deleteLine(int position) {
        // removeAt drops the row from the display and from list, so the JSON saved next no longer
        // contains it.
        adapter.removeAt(position);
        RxSharedPreferencesUtil.getInstance().putString("static_ip_list", GsonUtil.toJsonString(list));
        updateEmpty();
    }

    private void updateEmpty() {
        tvEmpty.setVisibility(list.isEmpty() ? View.VISIBLE : View.GONE);
    }

    /** One history line: name, date, description; the line in use is marked. */
    static class StaticIpAdapter extends BaseQuickAdapter<StaticIPBean, BaseViewHolder> {
        /**
         * A snapshot of the selection at open time, used only to mark the current row.
         */
        private final int hostId, lineId;

        StaticIpAdapter(List<StaticIPBean> data, int hostId, int lineId) {
            super(R.layout.item_static_ip, data);
            this.hostId = hostId;
            this.lineId = lineId;
        }

        @Override
        protected void convert(@NonNull BaseViewHolder holder, StaticIPBean bean) {
            boolean current = bean.hostId == hostId && bean.lineId == lineId;
            // A null date or description shows as empty text, and the description view is hidden
            // entirely when it is empty.
            holder.setText(R.id.tv_ip_name, bean.ipName + (current ? "（当前）" : ""))
                    .setText(R.id.tv_ip_date, bean.date == null ? "" : bean.date)
                    .setText(R.id.tv_ip_desc, bean.desc == null ? "" : bean.desc)
                    .setGone(R.id.tv_ip_desc, TextUtils.isEmpty(bean.desc));
        }
    }
}
