/*
 * Shows a list dialog of the three contact numbers from Constant; tapping a row copies that number
 * to the clipboard, toasts it and closes the dialog. The instance keeps only the Context it was
 * built with, which both builds the dialog and reaches the clipboard service.
 */
package com.vm.shadowsocks.fragment;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;

import com.vm.shadowsocks.base.Constant;
import com.vm.shadowsocks.utils.RxToast;

/**
 * "联系我们": lists the contact numbers of {@link Constant}; a tap copies that number to the
 * clipboard.
 */
public class ContactDialog {

    private final Context context;

    private ContactDialog(Context context) {
        this.context = context;
    }

    public static ContactDialog getDialog(Context context) {
        return new ContactDialog(context);
    }

    /** Shows the list of contacts. */
    public void contactUs() {
        // values and labels share one order, so the tapped index picks the bare number from
        // values. For example, tapping the second row copies Constant.CONTACT_QQ2 without its
        // label.
        final String[] values = {Constant.CONTACT_QQ, Constant.CONTACT_QQ2, Constant.CONTACT_WX};
        String[] labels = {"客服QQ：" + values[0], "客服QQ2：" + values[1], "客服微信：" + values[2]};
        new AlertDialog.Builder(context)
                .setTitle("联系我们(点击复制)")
                .setItems(labels, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        copy(values[which]);
                        dialog.dismiss();
                    }
                })
                .setNegativeButton("关闭", null)
                .show();
    }

    private void copy(String text) {
        ClipboardManager cm = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        cm.setPrimaryClip(ClipData.newPlainText("contact", text));
        RxToast.custom("已复制：" + text);
    }
}
