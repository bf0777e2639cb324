/*
 * Shows a dialog for renewing a proxy account, lets the user pick a package and change the
 * connection count, and prices the order before paying. The arguments supply the account name,
 * version, expiry and current count. Opening the dialog registers a pay-result receiver and chains
 * two requests: the product list, then the user's balance, coupons and agent discount. Each
 * package choice or count edit feeds calculateAmountAndTime, which recomputes the new expiry and
 * total in shared fields. Confirming opens RenewConfirmDialog, and its pay callback runs
 * confirmRenew; the server either settles the order itself or hands back an Alipay or WeChat order
 * that finishes in paymentResult.
 */
package com.vm.shadowsocks.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.core.widget.NestedScrollView;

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
import com.vm.shadowsocks.bean.ProductBean;
import com.vm.shadowsocks.bean.UserInfo;
import com.vm.shadowsocks.bean.WXPayBean;
import com.vm.shadowsocks.ui.LoginActivity;
import com.vm.shadowsocks.utils.GsonUtil;
import com.vm.shadowsocks.utils.RxLogTool;
import com.vm.shadowsocks.utils.RxSharedPreferencesUtil;
import com.vm.shadowsocks.utils.RxToast;
import com.vm.shadowsocks.utils.StringUtil;
import com.vm.shadowsocks.view.LoadingView;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Response;

public class RenewDialog extends BaseDialogFragment {

    /**
     * Account version from the arguments; it picks the header background and which product group
     * loadProduct keeps.
     */
    int version;
    /**
     * Days of the selected package; calculateAmountAndTime may raise it to 30 in place.
     */
    int day;//时长
    String ordername;
    /**
     * num is the connection count after the edit and origin_num the count before it; pricing and
     * expiry depend on their difference.
     */
    int num, origin_num;//购买数量,原始节点数量
    TextView tvOriginalNum, tvFinalNum;//原节点数量,最终节点数量
    /**
     * Set only by the two payment checkboxes and sent to the server as paySource; it starts as
     * Alipay.
     */
    int paymentType = PAYMENT_ALIPAY;
    /**
     * what-code that marks a Message from the Alipay thread for InnerHandler.
     */
    static final int ALI_SDK_PAY_FLAG = 1;
    public static final int PAYMENT_ALIPAY = 1;
    public static final int PAYMENT_WECHAT = 2;
    /**
     * Set once, from the first listed package loadProduct selects; the confirm button refuses to
     * proceed while it is still 0.
     */
    float price = 0.0F;//当前选择套餐单价(折扣前)
    float coupons = 0F;//优惠券
    float balance = 0.0F;//余额
    /**
     * Stays 0 until getUserInfo or a package tap sets it, so totals computed before then are 0.
     */
    float curPrice = 0;//当前选择套餐单价(折扣后)
    /**
     * Total in yuan, rounded to two decimals by calculateAmountAndTime and read by the button
     * text, the WeChat limit and the confirm bundle.
     */
    float amount = 0;//订单总金额(折扣后)
    /**
     * Price multiplier; getUserInfo sets it to 1 minus the dividend ratio and falls back to 1 when
     * that is zero or below.
     */
    float agentRatio = 1.0f;//代理商折扣(最小为0,最大为1)
    /**
     * Expiry timestamps in milliseconds, compared against System.currentTimeMillis; newEndtime
     * starts equal to origin_endtime.
     */
    long origin_endtime, newEndtime;
    TextView btnConfirm;
    CheckBox checkWX, checkAlipay, checkBalance, checkCoupons;
    /**
     * Products of the group whose version matches this account; the adapter's click indexes point
     * into it.
     */
    List<ProductBean.Data.Item> list;
    RenewPriceAdapter priceAdapter;
    OnListener listener;
    RelativeLayout rlNumPrompt;//续费,减少节点数量提示
    /**
     * Id of the selected package, sent in the renew request.
     */
    int productId;

    IWXAPI api;
    /**
     * Filled by setupWechat each time a WeChat order comes back.
     */
    boolean isWXpaySupported;
    LoadingView loadingView;
    NestedScrollView scrollView;
    PayResultReceiver payResultReceiver;
    /**
     * Created in onCreateDialog on the main thread, so the Alipay result is handled on that
     * thread.
     */
    InnerHandler handler;

    TextView tvBalancePay;//Balance
    TextView tvCouponPay;//Coupons
    TextView tvExpireDate;
    GridView gridView;
    Activity activity;

    public RenewDialog() {
    }

    /**
     * Must be called before a payment can succeed, because paymentResult calls the listener
     * without a null check.
     */
    public RenewDialog setListener(OnListener listener) {
        this.listener = listener;
        return this;
    }

    /**
     * The bundle needs "version", "ordername", "endtime" and "num", which onCreateDialog reads
     * unchecked.
     */
    public static RenewDialog newInstance(Bundle bundle) {
        RenewDialog fragment = new RenewDialog();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = activity;
    }

    /**
     * Builds the dialog window and wires every control, then starts loading products; the content
     * stays hidden behind loadingView until getUserInfo succeeds.
     */
    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        View contentView = LayoutInflater.from(context).inflate(R.layout.dialog_renew, null, false);
        Dialog dialog = new Dialog(context, R.style.ActionSheetDialogStyle);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(contentView);
        dialog.setCanceledOnTouchOutside(false);
        Window window = dialog.getWindow();
        WindowManager.LayoutParams wl = window.getAttributes();
        wl.gravity = Gravity.CENTER;
        // The dialog is 60 pixels narrower than the default display width.
        wl.width = (activity.getWindowManager().getDefaultDisplay().getWidth() - 60);
        window.setAttributes(wl);

        View topLayout = contentView.findViewById(R.id.id_renew_dlg_title_layout);
        // Assumes newInstance was used; without arguments getArguments returns null and the reads
        // below throw.
        Bundle bundle = getArguments();
        version = bundle.getInt("version");
        ordername = bundle.getString("ordername");
        origin_endtime = bundle.getLong("endtime");
        origin_num = bundle.getInt("num");

        // The version is compared with the constants parsed as integers; any other value gets the
        // third background.
        if (version == Integer.valueOf(Constant.ACC_TYPE_YX)) {
            topLayout.setBackgroundResource(R.drawable.bg_layout_top_zx);
        } else if (version == Integer.valueOf(Constant.ACC_TYPE_DX)) {
            topLayout.setBackgroundResource(R.drawable.bg_layout_top_dx);
        } else {
            topLayout.setBackgroundResource(R.drawable.bg_layout_top_pt);
        }
        // Until the user edits the count, the renewal keeps the current count and expiry.
        num = origin_num;
        newEndtime = origin_endtime;
        TextView tvName = contentView.findViewById(R.id.tv_cardname);
        String formatName = "续费账号:" + ordername;
        tvName.setText(formatName);
        tvExpireDate = contentView.findViewById(R.id.id_expire_date);
        tvExpireDate.setText(StringUtil.formatTimestamp(newEndtime) + "");
        tvOriginalNum = contentView.findViewById(R.id.id_original_num);
        tvOriginalNum.setText(origin_num + "");
        tvFinalNum = contentView.findViewById(R.id.tv_num_prompt);
        rlNumPrompt = contentView.findViewById(R.id.rl_num_prompt);

        handler = new InnerHandler(this);
        loadingView = new LoadingView(contentView);
        scrollView = contentView.findViewById(R.id.scrollView);
        // Hidden rather than gone, so the layout keeps its size while loading shows.
        scrollView.setVisibility(View.INVISIBLE);
        gridView = contentView.findViewById(R.id.gridview);
        // A tap switches the package and reprices it with the agent ratio already known; price
        // itself is left as loadProduct set it.
        priceAdapter = new RenewPriceAdapter(context, new RenewPriceAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(int position, int index) {
                ProductBean.Data.Item item = list.get(index);
                day = item.getDuration();//更新时长
                productId = item.getId();//更新productId
                curPrice = item.getPrice() * agentRatio;//更新套餐价格
                calculateAmountAndTime();
            }
        });
        gridView.setAdapter(priceAdapter);

        final EditText etTmpnum = contentView.findViewById(R.id.id_edit_tnum);
        CheckBox cbIncrease = contentView.findViewById(R.id.cb_increase_num);
        // Unchecking writes "0" into the field, which runs the text watcher first, so num is
        // already back to origin_num when the final count is shown.
        cbIncrease.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                etTmpnum.setVisibility(isChecked ? View.VISIBLE : View.GONE);
                rlNumPrompt.setVisibility(isChecked ? View.VISIBLE : View.GONE);
                if (!isChecked) {
                    etTmpnum.setText("0");//恢复初始值0
                }
                tvFinalNum.setText(num + "");
            }
        });
        // Set before the watcher is attached, so this first value does not trigger a
        // recalculation.
        etTmpnum.setText("0");
        etTmpnum.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            // The field holds a change to the count, not the count itself, and a negative value
            // lowers it.
            @Override
            public void afterTextChanged(Editable editable) {
                String src = editable.toString();
                // Text that is not a number, such as a lone "-", leaves newNum at 0, so the count
                // stays at origin_num.
                int newNum = 0;
                if (!TextUtils.isEmpty(src)) {
                    try {
                        newNum = Integer.parseInt(src);
                    } catch (NumberFormatException e) {
                    }
                    // Negative changes call setCurrFocus on the adapter and other changes call
                    // resetEnbaleClick, so the adapter knows when the count is being lowered.
                    if (newNum < 0) {
                        priceAdapter.setCurrFocus();
                    } else {
                        priceAdapter.resetEnbaleClick();
                    }
                    rlNumPrompt.setVisibility(View.VISIBLE);
                    // For example origin_num 3 and an entry of 2 gives num 5; an entry of -2 gives
                    // 1.
                    num = origin_num + newNum;//连接数,在原来基础上面加上填写的数量
                    // Writing "1" runs this watcher again with that text, so the count that
                    // remains is origin_num plus one.
                    if (num < 0) {
                        num = 1;
                        etTmpnum.setText("1");//设置最小可输入连接数
                    }
                } else {
                    // An empty field counts as no change.
                    num = origin_num;
                }
                tvFinalNum.setText(num + "");
                calculateAmountAndTime();//重新计算
            }
        });

        contentView.findViewById(R.id.id_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissAllowingStateLoss();
            }
        });

        checkWX = contentView.findViewById(R.id.id_checkbox_wxpay);
        checkAlipay = contentView.findViewById(R.id.id_checkbox_alipay);

        // The two checkboxes act as a radio pair: checking one unchecks the other, and unchecking
        // alone leaves paymentType unchanged.
        checkWX.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    paymentType = PAYMENT_WECHAT;
                    checkAlipay.setChecked(false);
                }
                // Rewrites the button text from amount without the discount note and re-enables
                // the button.
                resetBtnConfirmUI();
            }
        });
        checkAlipay.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    paymentType = PAYMENT_ALIPAY;
                    checkWX.setChecked(false);
                }
                resetBtnConfirmUI();
            }
        });

        // The whole row toggles its checkbox, so a tap anywhere on it selects that payment method.
        View layoutAlipay = contentView.findViewById(R.id.id_layout_alipay);
        layoutAlipay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkAlipay.setChecked(true);
            }
        });

        View layoutWX = contentView.findViewById(R.id.id_layout_wx_pay);
        layoutWX.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkWX.setChecked(true);
            }
        });

        checkBalance = contentView.findViewById(R.id.id_checkbox_balance);
        checkCoupons = contentView.findViewById(R.id.id_checkbox_coupons);
        tvBalancePay = contentView.findViewById(R.id.id_label_balance_pay);
        tvCouponPay = contentView.findViewById(R.id.id_coupons_pay);
        View balanceLayout = contentView.findViewById(R.id.id_layout_balance);
        View couponLayout = contentView.findViewById(R.id.id_layout_coupons);
        // Balance and coupons cannot be toggled by the user; getUserInfo only checks them to show
        // which ones the account has.
        checkBalance.setEnabled(false);
        balanceLayout.setClickable(false);
        checkCoupons.setEnabled(false);
        couponLayout.setClickable(false);

        btnConfirm = contentView.findViewById(R.id.id_submit_order);
        // Checks the inputs, then opens a summary dialog; the order is sent only when that dialog
        // reports a pay click.
        btnConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Zero here means no package on sale was found, or products never loaded.
                if (price <= 0) {
                    RxToast.custom("续费参数有误!");
                    return;
                }
                if (num < 1) {
                    RxToast.custom("续费数量不能低于:1");
                    return;
                }
                // The summary takes the values computed by calculateAmountAndTime, with the expiry
                // already formatted.
                Bundle bundle = new Bundle();
                bundle.putString("username", ordername);
                bundle.putInt("version", version);
                bundle.putInt("num", num);
                bundle.putInt("renewDay", day);//账号续费时长
                bundle.putString("resultExpire", StringUtil.formatTimestamp(newEndtime));
                bundle.putInt("paySource", paymentType);
                bundle.putFloat("coupons", coupons);//优惠券
                bundle.putFloat("balance", balance);//余额
                bundle.putFloat("total", amount);//订单金额

                RenewConfirmDialog.newInstance(bundle)
                        .setListener(new RenewConfirmDialog.OnConfirmClickListener() {
                            @Override
                            public void onPay() {
                                confirmRenew();
                            }
                        })
                        .show(getChildFragmentManager(), "RenewConfirmDialog");
            }
        });
        contentView.findViewById(R.id.id_whatis).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog dialog = new AlertDialog.Builder(context)
                        .setTitle("增加或减少连接数")
                        .setMessage("--正数:增加连接数\n--负数:减少连接数\n" +
                                "--最终到期时间为所有连接数综合后的时间")
                        .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        }).create();
                dialog.show();
            }
        });
        // Receives the WeChat result broadcast; registered here and removed in onDestroyView.
        payResultReceiver = new PayResultReceiver(this);
        IntentFilter filter = new IntentFilter();
        filter.addAction("st.iproxy.payresult");
        // Not exported, so only broadcasts from inside this app reach it.
        ContextCompat.registerReceiver(context, payResultReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);

        // Content is revealed only at the end of the loadProduct then getUserInfo chain.
        loadingView.showLoading();
        loadProduct();
        return dialog;
    }

    /**
     * Fetches the product catalogue, keeps the group for this account's version, preselects the
     * first package on sale, then asks for user info.
     */
    void loadProduct() {
        Map<String, String> header = new HashMap<>();
        header.put("channelCode", Constant.INVITE_CODE);
        Map<String, String> params = new HashMap<>();
        params.put("reqType", "app");
        OKHttpUtil.okHttpGet(Constant.API_BASE_URL + "/v1.0/stProduct",
                header, params, new CallBackUtil.CallBackDefault() {
                    // Any failure, including a parse error below, swaps the loading view for a
                    // retry button that calls loadProduct again.
                    @Override
                    public void onFailure(Call call, Exception e) {
                        //获取服务器套餐失败,loadingView显示加载失败,用户点击重试重新请求网络
                        loadingView.showRetry(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                loadProduct();
                            }
                        });
                    }

                    @Override
                    public void onResponse(Response response) {
                        try {
                            // The body can be read only once, so it is kept in a local for
                            // parsing.
                            String json = response.body().string();
                            RxLogTool.e("json:" + json);
                            if (json == null)
                                throw new Exception("empty data");
                            ProductBean bean = GsonUtil.getBean(json, ProductBean.class);
                            if (bean == null || bean.getData() == null)
                                throw new Exception("empty data");

                            // Only the first group with a matching version is used; without a
                            // match list stays null and nothing more happens.
                            List<ProductBean.Data> dataList = bean.getData();
                            if (dataList != null) {
                                for (int i = 0; i < dataList.size(); i++) {
                                    ProductBean.Data data = dataList.get(i);
                                    if (version == data.getVersion()) {
                                        list = data.getProductList();
                                        break;
                                    }
                                }
                                // An empty list ends here, leaving the loading view shown.
                                if (list != null && list.size() > 0) {
                                    // The first item with status 1 becomes the default; if none
                                    // has it, price stays 0 and confirm refuses.
                                    for (int i = 0; i < list.size(); i++) {
                                        //只有是上架状态才显示
                                        if (list.get(i).getStatus() == 1) {
                                            list.get(i).setFocus(true);
                                            day = list.get(i).getDuration();//默认选择一个可用的时长
                                            productId = list.get(i).getId();//默认产品id
                                            price = list.get(i).getPrice();
                                            break;
                                        }
                                    }
                                    // curPrice is still 0 on first load, so this total is 0 until
                                    // getUserInfo reprices it.
                                    calculateAmountAndTime();
                                    priceAdapter.setData(version, list);
                                    //获取服务器套餐成功,请求用户余额
                                    getUserInfo();
                                }
                            }
                        } catch (Exception e) {
                            loadingView.showRetry(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    loadProduct();
                                }
                            });
                        }
                    }
                });
    }

    /**
     * Loads balance, coupons and agent discount, reprices the selected package and reveals the
     * content; a response without user data sends the user to log in.
     */
    void getUserInfo() {
        Map<String, String> params = new HashMap<>();
        params.put("reqType", "app");
        OKHttpUtil.okHttpGet(Constant.API_BASE_URL + "/v1.0/user", null, params, new CallBackUtil.CallBackDefault() {
            @Override
            public void onFailure(Call call, Exception e) {

            }

            @Override
            public void onResponse(Response response) {
                try {
                    String resp = response.body().string();
                    RxLogTool.e("resp: " + resp);
                    UserInfo userInfo = GsonUtil.getBean(resp, UserInfo.class);

                    // A missing data object is handled as a signed-out user, not as a network
                    // error.
                    if (userInfo != null && userInfo.data != null) {
                        balance = userInfo.data.getUserBalance();
                        // For example a dividend ratio of 0.2 gives a multiplier of 0.8.
                        agentRatio = 1 - userInfo.data.getDividendRatio();//和普通用户相比,下降了百分点
                        coupons = userInfo.data.getUserReward();
                        tvBalancePay.setText("账户余额(¥" + balance + ")");
                        tvCouponPay.setText("抵用金(¥" + coupons + ")");
                        // Guards the later division by agentRatio in calculateAmountAndTime, for
                        // example a ratio of 1 or above.
                        if (agentRatio <= 0) agentRatio = 1.0f;

                        // Setting the box checked only marks that funds exist; its listener-free
                        // state changes nothing else here.
                        if (balance > 0) {
                            checkBalance.setChecked(true);
                        } else {
                            tvBalancePay.setTextColor(getResources().getColor(R.color.grey3));
                        }

                        if (coupons > 0) {
                            checkCoupons.setChecked(true);
                        } else {
                            tvCouponPay.setTextColor(getResources().getColor(R.color.grey3));
                        }

                        // The preselected package is repriced with the discount, for example 50 at
                        // 0.8 gives 40.
                        curPrice = price * agentRatio;
                        calculateAmountAndTime();

                        loadingView.hideLoading();
                        scrollView.setVisibility(View.VISIBLE);
                    } else {
                        // An empty user_token is written and the login screen opens in place of
                        // this dialog.
                        RxSharedPreferencesUtil.getInstance().putString("user_token", "");
                        RxToast.custom("请登陆后购买");
                        dismissAllowingStateLoss();
                        context.startActivity(new Intent(context, LoginActivity.class));
                    }
                } catch (Exception e) {
                    RxLogTool.e(e.getMessage() + "");
                    loadingView.showRetry(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            getUserInfo();
                        }
                    });
                }
            }
        });
    }

    /**
     * Sends the renew order; a 200 reply means it is already settled, a 402 reply carries an order
     * for Alipay or WeChat, and anything else fails.
     */
    void confirmRenew() {
        HashMap<String, String> headers = new HashMap<>();
        // Here reqType goes in a header, while the GET requests send it as a parameter.
        headers.put("reqType", "app");
        JsonObject json = new JsonObject();
        json.addProperty("username", ordername);
        json.addProperty("usageCount", num);
        json.addProperty("productId", productId);
        json.addProperty("paySource", paymentType);

        //检查需要微信付款金额是否超过100元
        float wxpay = amount - balance - coupons;
        // For example amount 150 with balance 20 and coupons 10 leaves 120 to pay, which is over
        // 100 and blocks WeChat.
        if (paymentType == PAYMENT_WECHAT && wxpay > 100) {
            RxToast.custom(context.getResources().getString(R.string.wx_pay_money_limit));
            return;
        }

        // The button stays disabled until paymentResult or a payment checkbox change re-enables
        // it, so the order cannot be sent twice.
        btnConfirm.setEnabled(false);
        btnConfirm.setClickable(false);
        RxLogTool.e("request:" + json.toString());
        OKHttpUtil.okHttpPostJson(Constant.API_BASE_URL + "/v1.0/package/order/renew", json.toString(),
                headers, new CallBackUtil.CallBackDefault() {
                    @Override
                    public void onFailure(Call call, Exception e) {
                        paymentResult(false);
                    }

                    @Override
                    public void onResponse(Response response) {
                        try {
                            int statusCode = response.code();
                            final String resp = response.body().string();
                            RxLogTool.e(statusCode + "," + resp);
                            // The status code decides the path; the body is read first because it
                            // holds the payment order for a 402.
                            if (statusCode == 200) {//已经通过余额,抵扣劵支付成功了
                                paymentResult(true);
                            } else if (statusCode == 402) {//客户端将支付请在客户端调起支付
                                // For Alipay the response body is passed as the order string.
                                if (paymentType == PAYMENT_ALIPAY) {
                                    // payV2 blocks until the Alipay flow ends, so it runs on its
                                    // own thread and posts its result map to handler.
                                    Runnable payRunnable = new Runnable() {
                                        @Override
                                        public void run() {
                                            PayTask alipay = new PayTask(activity);
                                            Map<String, String> result = alipay.payV2(resp, true);
                                            Message msg = new Message();
                                            msg.what = ALI_SDK_PAY_FLAG;
                                            msg.obj = result;
                                            handler.sendMessage(msg);
                                        }
                                    };
                                    Thread payThread = new Thread(payRunnable);
                                    payThread.start();
                                } else if (paymentType == PAYMENT_WECHAT) {
                                    // For WeChat the body is parsed into the fields that PayReq
                                    // needs.
                                    WXPayBean wxPayBean = GsonUtil.getBean(resp, WXPayBean.class);
                                    if (wxPayBean != null) {
                                        PayReq req = new PayReq();
                                        req.appId = wxPayBean.appid;
                                        req.partnerId = wxPayBean.partnerid;
                                        req.prepayId = wxPayBean.prepayid;
                                        req.nonceStr = wxPayBean.noncestr;
                                        req.timeStamp = wxPayBean.timestamp;
                                        req.packageValue = wxPayBean.packageValue;
                                        req.sign = wxPayBean.sign;
                                        // Stored globally so the WeChat result handling can reuse
                                        // the app id.
                                        Constant.WX_APP_ID = req.appId;//后面支付回来调用

                                        // The API is built from the app id in this response, so
                                        // nothing is set up before a WeChat order arrives.
                                        setupWechat(req.appId);
                                        if (isWXpaySupported) {
                                            api.sendReq(req);
                                        } else {
                                            RxToast.custom("手机未安装微信！");
                                            paymentResult(false);
                                        }
                                    } else {
                                        RxToast.custom("微信支付失败，无数据");
                                    }
                                }
                            } else {//支付失败
                                // Any other status, or an exception while handling the reply,
                                // reports failure and re-enables the button.
                                paymentResult(false);
                            }
                        } catch (Exception e) {
                            paymentResult(false);
                        }
                    }
                });
    }

    /**
     * Unregisters the receiver with the view, swallowing the exception thrown when it is not
     * registered.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        RxLogTool.e("onDestroyView");
        try {
            context.unregisterReceiver(payResultReceiver);
        } catch (Exception e) {
        }
    }

    /**
     * Creates the WeChat API with the application context, registers the app id, and records
     * whether the installed WeChat version is at least the given support level.
     */
    void setupWechat(String APP_ID) {
        api = WXAPIFactory.createWXAPI(context.getApplicationContext(), APP_ID);
        // 将应用的appId注册到微信
        api.registerApp(APP_ID);

        isWXpaySupported = api.getWXAppSupportAPI() >= 0x22000001;//是否支持微信支付
    }

    /**
     * Common end of every payment path; success notifies the listener and closes the dialog, and
     * both outcomes reset the confirm button.
     */
    void paymentResult(boolean success) {
        if (success) {
            RxToast.custom("支付成功");
            // Runs before the dialog is dismissed, so the caller can refresh while this fragment
            // still exists.
            listener.onRenewSuccess();
            dismissAllowingStateLoss();
        } else {
            RxToast.custom("支付失败");
        }
        // Also replaces any discount note on the button with the plain total.
        resetBtnConfirmUI();
    }

    /**
     * Formats amount with two decimals, for example 39.5 becomes "39.50".
     */
    void resetBtnConfirmUI() {
        btnConfirm.setEnabled(true);
        btnConfirm.setClickable(true);
        btnConfirm.setText("前往支付(" + String.format("%.2f", amount) + "元)");
    }

    /**
     * Derives newEndtime and amount from the current and original counts, the package length and
     * the discounted unit price, then updates the expiry text, the button and the Alipay default.
     */
    void calculateAmountAndTime() {
        if (num < 1) return; // nothing to divide by: the confirm button refuses a total of 0
        //规则1.之前已到期,用总价计算,用(当前时间+时长)
        //规则2.之前和现在一样,直接用最终时间相加,价格乘总量
        //规则3,之前大于现在,用每单位价格算到期时间
        //规则4.之前小于现在,按照(之前剩余时间+新购时间)*新数量来计算
        //规则5,支付之前检查是否够钱,不够默认使用第三方
        long durationMills = day * 24 * 3600 * 1000L;
        // An expiry already past takes the last branch and starts from now.
        long curTime = System.currentTimeMillis();
        // A live account blends its remaining time into the new expiry, so the answer depends on
        // how num compares with origin_num.
        if (origin_endtime > curTime) {
            // Only added connections are charged: with 10 days left, origin_num 2, a 30-day
            // package and num 3, expiry is now + (10×2 + 30×1)/3 ≈ 16.7 days and amount is
            // curPrice × 1.
            if (num > origin_num) {
                newEndtime = (origin_endtime - curTime) * origin_num + durationMills * (num - origin_num);
                newEndtime = curTime + newEndtime / num;
                amount = (curPrice * (num - origin_num));
            } else if (num < origin_num) { //原来大于现在,需要更新到期时间,每单位时间换算
                // This raises the field itself, so the 30 also goes to the confirm bundle as
                // renewDay.
                if (day < 30) day = 30;//新数量小于原节点数量,时长至少30天
                durationMills = day * 24 * 3600 * 1000L;//重新计算时间
                newEndtime = (origin_endtime - curTime) * origin_num;
                newEndtime = (newEndtime + durationMills * num) / num;
                newEndtime = curTime + newEndtime;
                amount = (curPrice * num);
            } else {
                // An unchanged count just extends the current expiry by the package length.
                newEndtime = origin_endtime + durationMills;//直接在原来时间基础上加上新的时长
                amount = (curPrice * num);
            }
        } else {
            // For an expired account the package length counts from now and every connection is
            // charged.
            newEndtime = curTime + durationMills;
            amount = (curPrice * num);
        }
        // When balance and coupons can't cover the total, Alipay is selected; this runs before the
        // button text is set below, so that text stays.
        if (balance + coupons < amount) {
            //如果抵扣,余额不够,直接选择支付宝
            checkAlipay.setChecked(true);
        }
        tvExpireDate.setText(StringUtil.formatTimestamp(newEndtime) + "");
        // Rounds through its two-decimal text form, for example 39.999 becomes 40.0.
        amount = Float.parseFloat(String.format("%.2f", amount));//只取两位小数
        // Savings against the undiscounted price: at ratio 0.8 and amount 80 it is 100 − 80 = 20.
        float preferentialPrice = amount / agentRatio - amount;
        preferentialPrice = Float.parseFloat(String.format("%.2f", preferentialPrice));//只取两位小数
        // The note is shown only for savings above one cent, so a ratio of 1 shows the plain
        // total.
        if (preferentialPrice > 0.01f) {
            btnConfirm.setText("前往支付(" + amount + "元,已优惠" + preferentialPrice + "元)");
        } else {
            btnConfirm.setText("前往支付(" + amount + "元)");
        }
    }

    /**
     * Tells the opener that a renewal was paid, so it can refresh.
     */
    public interface OnListener {
        void onRenewSuccess();
    }

    /**
     * Turns the Alipay result map, posted from the pay thread, into a call to paymentResult on the
     * main thread.
     */
    static class InnerHandler extends Handler {
        private final RenewDialog mReference;

        public InnerHandler(RenewDialog context) {
            this.mReference = context;
        }

        /**
         * Only ALI_SDK_PAY_FLAG messages are handled; others are ignored.
         */
        @Override
        public void handleMessage(Message msg) {
            // The reference is final and set once, so this check fails only when the handler was
            // built with null.
            RenewDialog activity = mReference;
            if (activity != null) {
                if (msg.what == ALI_SDK_PAY_FLAG) {
                    @SuppressWarnings("unchecked")
                    PayResult payResult = new PayResult((Map<String, String>) msg.obj);
                    String resultInfo = payResult.getResultStatus();
                    // 判断resultStatus 为9000则代表支付成功
                    if (TextUtils.equals(resultInfo, "9000")) {
                        activity.paymentResult(true);
                    } else {
                        // “8000”代表支付结果还在等待确认
                        if (TextUtils.equals(resultInfo, "8000")) {
                            RxLogTool.i("@live", "支付宝支付结果确认中");
                        } else {
                            RxLogTool.i("@live", "支付宝支付失败");
                            RxToast.custom("支付失败：" + resultInfo);
                        }
                        // Pending and failed results both go through the failure path; only a
                        // pending one skips the failure toast.
                        activity.paymentResult(false);
                    }
                }
            }
        }
    }

    /**
     * Carries the WeChat result broadcast back to the dialog, holding it weakly so a closed dialog
     * is not kept alive.
     */
    static class PayResultReceiver extends BroadcastReceiver {
        private final WeakReference<RenewDialog> mReference;

        public PayResultReceiver(RenewDialog context) {
            this.mReference = new WeakReference<>(context);
        }

        /**
         * Does nothing once the dialog has been collected or for other actions.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            RenewDialog activity = mReference.get();
            if (activity != null) {
                if (action != null && action.equals("st.iproxy.payresult")) {
                    // A missing errCode reads as -1 and counts as a failure.
                    int err = intent.getIntExtra("errCode", -1);
                    String errMsg = intent.getStringExtra("errMessage");
                    // Only 0 means success; any other code is shown with the broadcast's message
                    // and reported as a failure.
                    if (err == 0) {//支付成功
                        RxLogTool.i("@", "weixin pay success");
                        activity.paymentResult(true);
                    } else {
                        RxToast.custom(errMsg + err);
                        activity.paymentResult(false);
                    }
                }
            }
        }
    }
}
