/*
 * A focusable, wrap-content popup built from popup_more_option, holding six menu entries. It keeps
 * only the entry views and exposes each through a getter; it registers no click handling itself,
 * so each entry acts only once the caller sets a listener through its getter. The history entry
 * starts hidden and the caller decides when to show it.
 */
package com.vm.shadowsocks.view;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.vm.shadowsocks.R;

/**
 * The main screen's top-right menu: auto change, area choice, history line (hidden until the
 * fixed IP switch is on), settings, location screen and static IP list. The activity attaches
 * the listeners through the getters.
 */
public class MoreOptionPopup extends PopupWindow {
    private final TextView tv_auto_change;
    private final TextView tv_location_choose;
    private final TextView tv_location_history;
    private final TextView tv_settings;
    private final TextView tv_choose_location;
    private final TextView tv_static_ip_list;

    public MoreOptionPopup(Activity activity) {
        // The final true makes the popup focusable, so it takes key events such as back while
        // open.
        super(LayoutInflater.from(activity).inflate(R.layout.popup_more_option, null),
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        View root = getContentView();
        tv_auto_change = root.findViewById(R.id.tv_auto_change);
        tv_location_choose = root.findViewById(R.id.tv_location_choose);
        tv_location_history = root.findViewById(R.id.tv_location_history);
        tv_settings = root.findViewById(R.id.tv_settings);
        tv_choose_location = root.findViewById(R.id.tv_choose_location);
        tv_static_ip_list = root.findViewById(R.id.tv_static_ip_list);
        // The caller must set this back to visible when the history entry applies; nothing here
        // shows it.
        tv_location_history.setVisibility(View.GONE);
        // Together with the non-null transparent background below, this lets a tap outside the
        // popup dismiss it.
        setOutsideTouchable(true);
        setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }

    /**
     * Getters return the live views, so a caller can set listeners, text or visibility directly.
     */
    public TextView getTv_auto_change() {
        return tv_auto_change;
    }

    public TextView getTv_location_choose() {
        return tv_location_choose;
    }

    public TextView getTv_location_history() {
        return tv_location_history;
    }

    public TextView getTv_settings() {
        return tv_settings;
    }

    public TextView getTv_choose_location() {
        return tv_choose_location;
    }

    public TextView getTv_static_ip_list() {
        return tv_static_ip_list;
    }
}
