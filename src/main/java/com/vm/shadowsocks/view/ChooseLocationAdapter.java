package com.vm.shadowsocks.view;

import androidx.annotation.NonNull;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;
import com.vm.shadowsocks.R;
import com.vm.shadowsocks.bean.LocationBean;
import com.vm.shadowsocks.ui.STProxyChooseLocation;

import java.util.List;

/**
 * A column of the location screen: one row per location with its name, its count (a province's
 * number of cities, unless setNoCount(true)) and its checked state: provinces are checked when in
 * the screen's getChooseProvice(), cities when in its getChooseCity().
 */
public class ChooseLocationAdapter extends BaseQuickAdapter<LocationBean.DataBean, BaseViewHolder> {
    private static final int COLOR_CHECKED = 0xFF2A7FFF, COLOR_NORMAL = 0xFF333333;
    private final STProxyChooseLocation activity;
    private boolean noCount;

    public ChooseLocationAdapter(List<LocationBean.DataBean> data, STProxyChooseLocation activity) {
        super(R.layout.item_choose_location, data);
        this.activity = activity;
    }

    public void setNoCount(boolean noCount) {
        this.noCount = noCount;
    }

    @Override
    protected void convert(@NonNull BaseViewHolder holder, LocationBean.DataBean bean) {
        boolean isProvince = bean.getPid() == 0;
        boolean checked = contains(isProvince ? activity.getChooseProvice() : activity.getChooseCity(), bean);
        String count = "";
        if (!noCount && bean.getCities() != null) {
            count = "(" + bean.getCities().size() + ")";
        }
        holder.setText(R.id.tv_location_name, bean.getName())
                .setText(R.id.tv_location_count, count)
                .setText(R.id.tv_location_check, checked ? "✓" : "")
                .setTextColor(R.id.tv_location_name, checked ? COLOR_CHECKED : COLOR_NORMAL);
        holder.itemView.setSelected(checked);
    }

    /** By id, as the screen compares entries. */
    private static boolean contains(List<LocationBean.DataBean> list, LocationBean.DataBean bean) {
        for (LocationBean.DataBean item : list) {
            if (item.getId() == bean.getId()) {
                return true;
            }
        }
        return false;
    }
}
