package com.vm.shadowsocks.fragment;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.vm.shadowsocks.R;
import com.vm.shadowsocks.bean.ProductBean;

import java.util.ArrayList;
import java.util.List;

/**
 * Grid adapter of a version's products: shows the items with status 1 (on sale), marks the focused
 * one, and reports a tap as (position in the grid, index in the full list). While the choice is
 * locked by {@link #setCurrFocus()} taps are ignored.
 */
public class RenewPriceAdapter extends BaseAdapter {

    public interface OnItemClickListener {
        void onItemClick(int position, int index);
    }

    private final Context context;
    private final OnItemClickListener listener;
    private final List<ProductBean.Data.Item> shown = new ArrayList<>();
    /** For each shown item, its index in the list given to setData. */
    private final List<Integer> indexes = new ArrayList<>();
    private int version;
    private int focus;
    private boolean clickEnabled = true;

    public RenewPriceAdapter(Context context, OnItemClickListener listener) {
        this.context = context;
        this.listener = listener;
    }

    /** Shows the on-sale items of list; the first of them is focused. */
    public void setData(int version, List<ProductBean.Data.Item> list) {
        this.version = version;
        shown.clear();
        indexes.clear();
        if (list != null) {
            for (int i = 0; i < list.size(); i++) {
                if (list.get(i).getStatus() == 1) {
                    shown.add(list.get(i));
                    indexes.add(i);
                }
            }
        }
        focus = 0;
        notifyDataSetChanged();
    }

    /** Focuses the item at position and tells the listener, unless the choice is locked. */
    void onItemClick(int position) {
        if (!clickEnabled) {
            return;
        }
        focus = position;
        notifyDataSetChanged();
        listener.onItemClick(position, indexes.get(position));
    }

    /** Locks the current choice: taps no longer change it. */
    public void setCurrFocus() {
        clickEnabled = false;
        notifyDataSetChanged();
    }

    /** Frees the choice locked by setCurrFocus. */
    public void resetEnbaleClick() {
        clickEnabled = true;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return shown.size();
    }

    @Override
    public ProductBean.Data.Item getItem(int position) {
        return shown.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            view = LayoutInflater.from(context).inflate(R.layout.item_renew_price, parent, false);
        }
        ProductBean.Data.Item item = shown.get(position);
        TextView tvDay = view.findViewById(R.id.tv_price_day);
        TextView tvPrice = view.findViewById(R.id.tv_price_money);
        String name = item.getName() == null ? "" : item.getName();
        tvDay.setText(name + "(" + item.getDuration() + "天)");
        tvPrice.setText("¥" + item.getPrice());

        boolean focused = position == focus;
        int color = focused ? versionColor() : Color.parseColor("#999999");
        GradientDrawable bg = new GradientDrawable();
        bg.setCornerRadius(12);
        bg.setStroke(focused ? 4 : 2, color);
        bg.setColor(focused ? Color.parseColor("#FFF8F0") : Color.WHITE);
        view.setBackground(bg);
        tvDay.setTextColor(focused ? color : Color.parseColor("#333333"));
        tvPrice.setTextColor(focused ? color : Color.parseColor("#666666"));
        view.setAlpha(clickEnabled || focused ? 1f : 0.5f);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onItemClick(position);
            }
        });
        return view;
    }

    /** Focus colour of the version: 2 专享版, 3 独享版, else 普通版. */
    private int versionColor() {
        if (version == 2) {
            return Color.parseColor("#FF8C00");
        } else if (version == 3) {
            return Color.parseColor("#E53935");
        }
        return Color.parseColor("#1E88E5");
    }
}
