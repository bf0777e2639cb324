/*
 * Shows a renewal summary dialog built from arguments passed through newInstance, including how
 * the total splits across coupons, balance and the chosen external payment. onCreate copies the
 * Bundle into fields, onCreateDialog renders them, and the confirm button disables itself before
 * calling the listener set through setListener.
 */
package com.vm.shadowsocks.fragment;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.vm.shadowsocks.R;
import com.vm.shadowsocks.base.Constant;

public class RenewConfirmDialog extends BaseDialogFragment {
    public RenewConfirmDialog(){
    }

    private String username;
    private int version;
    private int num;
    private int renewDay;
    private String resultExpire;
    private int paySource;
    private float coupons;
    private float balance;
    private float total;
    Button btnConfirm;
    OnConfirmClickListener listener;
    /**
     * Called when the confirm button is tapped; the dialog does not dismiss itself on confirm.
     */
    public interface OnConfirmClickListener{
        void onPay();
    }

    public static RenewConfirmDialog newInstance(Bundle bundle) {
        RenewConfirmDialog fragment = new RenewConfirmDialog();
        fragment.setArguments(bundle);
        return fragment;
    }
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keys missing from the arguments fall back to zero or null.
        if (getArguments() != null) {
            Bundle args = getArguments();
            username = args.getString("username");
            version = args.getInt("version");
            num = args.getInt("num");
            renewDay = args.getInt("renewDay");
            resultExpire = args.getString("resultExpire");
            paySource = args.getInt("paySource");
            coupons = args.getFloat("coupons");
            balance = args.getFloat("balance");
            total = args.getFloat("total");
        }
    }

    public RenewConfirmDialog setListener(OnConfirmClickListener listener) {
        this.listener = listener;
        return this;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View view = LayoutInflater.from(context).inflate(R.layout.fragment_renew_confirm_dialog, null, false);
        Dialog dialog = new Dialog(context, R.style.ActionSheetDialogStyle);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);//无标题
        dialog.setContentView(view);
        // Touches outside do not close it; only the cancel button dismisses it.
        dialog.setCanceledOnTouchOutside(false);
        view.findViewById(R.id.id_cancel).setOnClickListener(v -> dialog.dismiss());

        TextView tvUsername = view.findViewById(R.id.id_tv_username);
        tvUsername.setText(""+username);
        TextView tvVersion = view.findViewById(R.id.id_tv_version);
        // Any version matching neither constant gets the standard label.
        if (version == Integer.parseInt(Constant.ACC_TYPE_YX)){
            tvVersion.setText("专享版");
        } else if (version == Integer.parseInt(Constant.ACC_TYPE_DX)){
            tvVersion.setText("独享版");
        } else {
            tvVersion.setText("普通版");
        }
        TextView tvNum = view.findViewById(R.id.id_tv_num);
        tvNum.setText(""+num);
        TextView tvRenewDay = view.findViewById(R.id.id_renew_day);
        tvRenewDay.setText(renewDay+"天");
        TextView tvExpire = view.findViewById(R.id.id_expire_date);
        tvExpire.setText(""+resultExpire);
        TextView tvPayDetails = view.findViewById(R.id.id_tv_paydetails);
        //支付详情
        StringBuilder note = new StringBuilder();
        // Coupons pay first, then balance, then the external method. Example: total 30, coupons
        // 10, balance 15 gives coupons 10 (rest 20), balance 15 (rest 5), then 5.00 for the
        // external method.
        float restTotal = total;
        if (coupons > 0.0f){
            note.append("抵用金支付:").append(Math.min(total, coupons)).append("元");
            restTotal -= Math.min(total, coupons);
        }
        if (balance > 0.0f && restTotal > 0.0f){
            // A comma is added only if a coupon part was written first.
            if (coupons > 0.0f){
                note.append(",");
            }
            note.append("余额支付:").append(Math.min(restTotal, balance)).append("元");
            restTotal -= Math.min(restTotal, balance);
        }
        if (restTotal > 0.0f){
            if (balance > 0.0f || coupons > 0.0f){
                note.append(",");
            }
            // paySource equal to RenewDialog.PAYMENT_ALIPAY picks the first label and any other
            // value the second; only this part is formatted to two decimals, the others print the
            // raw float.
            note.append((paySource == RenewDialog.PAYMENT_ALIPAY) ?"支付宝支付:":"微信支付:").append(String.format("%.2f", restTotal)).append("元");
        }
        tvPayDetails.setText(note.toString());
        TextView tvRenewTotal = view.findViewById(R.id.id_renew_total);
        tvRenewTotal.setText(""+total);
        btnConfirm = view.findViewById(R.id.id_btn_confirm_renew);
        btnConfirm.setOnClickListener(v -> {
            // Disabled before calling the listener so further taps cannot start a second payment.
            btnConfirm.setClickable(false);
            btnConfirm.setEnabled(false);
            btnConfirm.setText("正在支付...");
            listener.onPay();
        });

        return dialog;
    }

}
