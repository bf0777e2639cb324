/*
 * Runs one top-up payment. onCreateDialog reads the amount, builds the dialog and registers the
 * result receiver. The pay button sends the order request, and a 402 body goes to payBySdk with
 * the chosen pay source. Every outcome ends in paid: network failure, another reply, a read error,
 * the SDK result or the broadcast. paid either reports the amount and closes, or re-enables the
 * button for another try. paySource is shared by the check-box pair and the request. The static
 * helpers take everything as arguments and touch no dialog field.
 */
package com.vm.shadowsocks.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.alipay.sdk.app.PayTask;
import com.google.gson.JsonObject;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.vm.shadowsocks.R;
import com.vm.shadowsocks.api.CallBackUtil;
import com.vm.shadowsocks.api.OKHttpUtil;
import com.vm.shadowsocks.base.Constant;
import com.vm.shadowsocks.bean.PayResult;
import com.vm.shadowsocks.bean.WXPayBean;
import com.vm.shadowsocks.utils.GsonUtil;
import com.vm.shadowsocks.utils.RxLogTool;
import com.vm.shadowsocks.utils.RxToast;

import java.util.HashMap;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Response;

/**
 * Pays a top-up of "pay_money": creates the recharge order on the server (POST /v1.0/user/recharge,
 * 402 + pay parameters), then pays it through Alipay or WeChat. onSuccess is called only when the
 * SDK reports it paid. Its static pay helpers serve the shop tab (BuyFragment) too.
 */
public class RechargeFragmentDialog extends BaseDialogFragment {

    /**
     * Receives the amount read from the arguments, and only after a payment reports success.
     */
    public interface OnPayCallback {
        void onSuccess(float money);
    }

    /** The outcome of an SDK payment, told on the main thread. */
    interface PayListener {
        void onPaid(boolean success);
    }

    /** The pay source the caller keeps, set when one of the pair is checked. */
    interface PaySourceListener {
        void onPaySource(int paySource);
    }

    /**
     * The chosen code is sent as paySource in the order request and decides which SDK payBySdk
     * uses.
     */
    static final int PAY_ALIPAY = 1;
    static final int PAY_WECHAT = 2;

    float money;
    /**
     * Starts at Alipay to match the box checked in onCreateDialog; bindPaySource's listener
     * changes it afterwards.
     */
    int paySource = PAY_ALIPAY;
    OnPayCallback callback;
    Button btnPay;
    CheckBox checkAlipay, checkWX;
    /**
     * Kept so onDestroyView can unregister the receiver registered in onCreateDialog.
     */
    BroadcastReceiver wxReceiver;

    public static RechargeFragmentDialog newInstance(Bundle bundle) {
        RechargeFragmentDialog dialog = new RechargeFragmentDialog();
        dialog.setArguments(bundle);
        return dialog;
    }

    public RechargeFragmentDialog setOnPayCallback(OnPayCallback callback) {
        this.callback = callback;
        return this;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        // The arguments must hold a float under "pay_money"; a missing key reads as 0.
        money = getArguments().getFloat("pay_money");
        View view = LayoutInflater.from(context).inflate(R.layout.fragment_recharge_dialog, null, false);
        Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(view);
        dialog.setCanceledOnTouchOutside(false);

        TextView tvMoney = view.findViewById(R.id.id_recharge_money);
        tvMoney.setText("¥" + money);
        checkAlipay = view.findViewById(R.id.id_checkbox_alipay);
        checkWX = view.findViewById(R.id.id_checkbox_wxpay);
        // Checked before the pair is bound, so no listener fires here; the paySource default
        // already matches this box.
        checkAlipay.setChecked(true);
        bindPaySource(checkAlipay, checkWX, source -> paySource = source);
        view.findViewById(R.id.id_cancel).setOnClickListener(v -> dismissAllowingStateLoss());
        btnPay = view.findViewById(R.id.id_btn_pay);
        btnPay.setText("确认支付(¥" + money + ")");
        btnPay.setOnClickListener(v -> createOrder());

        // this::paid makes a WeChat result broadcast end the payment the same way an Alipay result
        // does.
        wxReceiver = registerPayResult(context, this::paid);
        return dialog;
    }

    /** Creates the recharge order; a 402 reply carries the SDK's pay parameters. */
    void createOrder() {
        // Stays disabled until paid(false) re-enables it, so repeated taps can't create a second
        // order while one is in flight.
        btnPay.setEnabled(false);
        Map<String, String> headers = new HashMap<>();
        headers.put("reqType", "app");
        JsonObject json = new JsonObject();
        // The body is JSON such as {"amount":30.0,"paySource":2} for ¥30 paid by WeChat.
        json.addProperty("amount", money);
        json.addProperty("paySource", paySource);
        OKHttpUtil.okHttpPostJson(Constant.API_BASE_URL + "/v1.0/user/recharge", json.toString(), headers,
                new CallBackUtil.CallBackDefault() {
                    @Override
                    public void onFailure(Call call, Exception e) {
                        // paid(false) adds its own failure toast and re-enables the button.
                        RxToast.custom("网络异常");
                        paid(false);
                    }

                    @Override
                    public void onResponse(Response response) {
                        try {
                            // string() reads the whole body once; any exception here, including
                            // from a null body, falls to paid(false).
                            String resp = response.body().string();
                            RxLogTool.e(response.code() + "," + resp);
                            // Only status 402 with a non-empty body counts as an order to pay; a
                            // 200 reply or an empty 402 is treated as failure.
                            if (response.code() == 402 && !TextUtils.isEmpty(resp)) {
                                payBySdk(getActivity(), context, paySource, resp, RechargeFragmentDialog.this::paid);
                            } else {
                                paid(false);
                            }
                        } catch (Exception e) {
                            paid(false);
                        }
                    }
                });
    }

    /** Makes the Alipay and WeChat check boxes a pair: checking one unchecks the other. */
    static void bindPaySource(final CheckBox alipay, final CheckBox wx, final PaySourceListener listener) {
        // Only a check fires the listener; each check unchecks the other box, whose unchecked
        // event is ignored, so the two listeners don't call each other in a loop.
        alipay.setOnCheckedChangeListener((b, checked) -> {
            if (checked) {
                listener.onPaySource(PAY_ALIPAY);
                wx.setChecked(false);
            }
        });
        wx.setOnCheckedChangeListener((b, checked) -> {
            if (checked) {
                listener.onPaySource(PAY_WECHAT);
                alipay.setChecked(false);
            }
        });
    }

    /** Registers for WeChat's result broadcast (Constant.PAY_RESULT); unregister it with the view. */
    static BroadcastReceiver registerPayResult(Context context, final PayListener listener) {
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                // A missing errCode reads as -1, so only an explicit 0 counts as success.
                listener.onPaid(intent.getIntExtra("errCode", -1) == 0);
            }
        };
        // RECEIVER_NOT_EXPORTED keeps the receiver from being reached by other apps' broadcasts,
        // so the result must be broadcast from within this app.
        ContextCompat.registerReceiver(context, receiver, new IntentFilter(Constant.PAY_RESULT),
                ContextCompat.RECEIVER_NOT_EXPORTED);
        return receiver;
    }

    /**
     * Pays with a 402 reply's parameters: the Alipay order string, paid on its own thread, or the
     * WeChat JSON, whose result comes back through registerPayResult's broadcast.
     */
    static void payBySdk(final Activity activity, Context context, int paySource, final String params,
                         final PayListener listener) {
        if (paySource == PAY_ALIPAY) {
            // payV2 blocks, so it runs on a new thread; the result is posted back to the main
            // looper to keep PayListener's main-thread promise.
            final Handler mainHandler = new Handler(Looper.getMainLooper());
            new Thread(() -> {
                Map<String, String> result = new PayTask(activity).payV2(params, true);
                final String status = new PayResult(result).getResultStatus();
                // Only status "9000" reports success; any other status, including null, reports
                // failure.
                mainHandler.post(() -> listener.onPaid("9000".equals(status)));
            }).start();
            return;
        }
        // For WeChat, params must be the JSON of WXPayBean; if getBean returns null, the payment
        // fails at once.
        WXPayBean bean = GsonUtil.getBean(params, WXPayBean.class);
        if (bean == null) {
            listener.onPaid(false);
            return;
        }
        // The app id comes from the server reply, so the API is created and registered with that
        // id on each payment.
        IWXAPI api = WXAPIFactory.createWXAPI(context.getApplicationContext(), bean.appid);
        api.registerApp(bean.appid);
        // A reported support level below 0x22000001 is treated as WeChat missing, and the payment
        // fails.
        if (api.getWXAppSupportAPI() < 0x22000001) {
            RxToast.custom("手机未安装微信！");
            listener.onPaid(false);
            return;
        }
        PayReq req = new PayReq();
        req.appId = bean.appid;
        req.partnerId = bean.partnerid;
        req.prepayId = bean.prepayid;
        req.nonceStr = bean.noncestr;
        req.timeStamp = bean.timestamp;
        req.packageValue = bean.packageValue;
        req.sign = bean.sign;
        // This overwrites the shared static with the app id of this payment before the request is
        // sent.
        Constant.WX_APP_ID = req.appId;
        // Nothing is returned here; the outcome arrives later through the receiver from
        // registerPayResult.
        api.sendReq(req);
    }

    /** The end of a payment: success tells the caller and closes, failure re-enables pay. */
    void paid(boolean success) {
        // On failure the dialog stays open with the same amount, and the next tap sends a new
        // order request.
        if (success) {
            RxToast.custom("支付成功");
            // callback must have been set through setOnPayCallback before a success arrives.
            callback.onSuccess(money);
            // dismissAllowingStateLoss lets the close go through even if the result arrives after
            // the activity saved its state, for example on return from the pay app.
            dismissAllowingStateLoss();
        } else {
            RxToast.custom("支付失败");
            btnPay.setEnabled(true);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        try {
            // Exceptions from unregistering are ignored, for example when the receiver is no
            // longer registered.
            context.unregisterReceiver(wxReceiver);
        } catch (Exception e) {
        }
    }
}
