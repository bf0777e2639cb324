/*
 * Shows a titled-less modal form that collects a name and an ID number and passes them to an
 * OnCallback. Cancel closes it and calls onCancel. Submit trims both fields and checks them in
 * order: on the first empty one it shows a toast and keeps the form open, otherwise it closes and
 * calls onSubmit.
 */
package com.vm.shadowsocks.fragment;

import android.app.Dialog;
import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.EditText;

import com.vm.shadowsocks.R;
import com.vm.shadowsocks.utils.RxToast;

/**
 * Asks for the real name and the ID number before the identity check; both are needed.
 */
public class AliCertifyDialog {

    /**
     * Exactly one of these methods is called per button press that closes the dialog.
     */
    public interface OnCallback {
        void onSubmit(String certUsername, String certNumber);

        void onCancel();
    }

    private final Context context;

    public AliCertifyDialog(Context context) {
        this.context = context;
    }

    /** Shows the form; submit with both fields filled calls back and closes it. */
    public void showDialog(final OnCallback callback) {
        // Inflated without a parent, so the dialog's content view supplies the layout params.
        View view = LayoutInflater.from(context).inflate(R.layout.dialog_ali_certify, null, false);
        final Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(view);
        // Touching outside does not close the form.
        dialog.setCanceledOnTouchOutside(false);
        final EditText etName = view.findViewById(R.id.id_et_cert_name);
        final EditText etNumber = view.findViewById(R.id.id_et_cert_number);
        view.findViewById(R.id.id_btn_cert_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog is dismissed before the callback, so the callback may open new UI
                // freely.
                dialog.dismiss();
                callback.onCancel();
            }
        });
        view.findViewById(R.id.id_btn_cert_submit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Trimming makes a whitespace-only entry count as empty.
                String name = etName.getText().toString().trim();
                String number = etNumber.getText().toString().trim();
                // Only the first missing field is reported, and the dialog stays open for
                // correction.
                if (TextUtils.isEmpty(name)) {
                    RxToast.custom("请输入真实姓名");
                    return;
                }
                if (TextUtils.isEmpty(number)) {
                    RxToast.custom("请输入身份证号码");
                    return;
                }
                dialog.dismiss();
                callback.onSubmit(name, number);
            }
        });
        dialog.show();
    }
}
