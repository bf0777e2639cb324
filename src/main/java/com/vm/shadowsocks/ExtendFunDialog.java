package com.vm.shadowsocks;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import com.vm.shadowsocks.base.Constant;
import com.vm.shadowsocks.utils.RxEventBusTool;
import com.vm.shadowsocks.utils.RxSharedPreferencesUtil;
import com.vm.shadowsocks.utils.RxToast;

/**
 * The popup's "auto change" dialog: turns the timed IP change on (every N seconds, N >= 15) or
 * off. The choice is saved (auto_change / auto_change_second) and sent to the main screen as
 * START_AUTO_CHANGE with the seconds, or STOP_AUTO_CHANGE.
 */
public class ExtendFunDialog {
    static final int MIN_SECONDS = 15;

    /**
     * @param open       whether the switch starts checked
     * @param seconds    the interval shown at first
     * @param cancelable whether back / outside taps close the dialog
     * @param onDismiss  called when the dialog closes, may be null
     */
    public static void showExtendFuncDialog(Activity activity, boolean open, int seconds,
                                            boolean cancelable, DialogInterface.OnDismissListener onDismiss) {
        View view = LayoutInflater.from(activity).inflate(R.layout.dialog_extend_fun, null);
        final CheckBox cbOpen = view.findViewById(R.id.cb_extend_auto_change);
        final EditText etSecond = view.findViewById(R.id.et_extend_second);
        cbOpen.setChecked(open);
        etSecond.setText(String.valueOf(seconds));

        final AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle("定时自动切换IP")
                .setView(view)
                .setCancelable(cancelable)
                .setNegativeButton("取消", null)
                .setPositiveButton("确定", null)
                .create();
        dialog.setCanceledOnTouchOutside(cancelable);
        dialog.setOnDismissListener(onDismiss);
        dialog.show();
        // Set after show() so a too small interval keeps the dialog open.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (cbOpen.isChecked()) {
                    int second;
                    try {
                        second = Integer.parseInt(etSecond.getText().toString().trim());
                    } catch (NumberFormatException e) {
                        second = 0;
                    }
                    if (second < MIN_SECONDS) {
                        RxToast.custom("切换间隔不能低于" + MIN_SECONDS + "秒");
                        return;
                    }
                    RxSharedPreferencesUtil.getInstance().putBoolean("auto_change", true);
                    RxSharedPreferencesUtil.getInstance().putInt("auto_change_second", second);
                    RxEventBusTool.sendEvents(second, Constant.EventTag.START_AUTO_CHANGE);
                } else {
                    RxSharedPreferencesUtil.getInstance().putBoolean("auto_change", false);
                    RxSharedPreferencesUtil.getInstance().putInt("auto_change_second", MIN_SECONDS);
                    RxEventBusTool.sendEvents(Constant.EventTag.STOP_AUTO_CHANGE);
                }
                dialog.dismiss();
            }
        });
    }
}
