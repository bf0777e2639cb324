/*
 * Shows the account screen. It reads the stored user token, loads the profile from the server into
 * the views, and offers login, logout, recharge, order and recharge history, contact and about
 * entries. A profile load runs on view creation, on pull-to-refresh and whenever an activity
 * started for result returns, and each successful load refreshes the cached token and account
 * values and then the certification status. Identity certification is a chain: getCertifyId, then
 * getCertifyReturnUrl, then sendToCertify into the verification SDK, after which mCertifyRunnable
 * polls confirmCertify every five seconds until it succeeds or the fragment detaches.
 */
package com.vm.shadowsocks.fragment;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.alipay.mobile.android.verify.sdk.ServiceFactory;
import com.alipay.mobile.android.verify.sdk.interfaces.ICallback;
import com.vm.shadowsocks.R;
import com.vm.shadowsocks.api.CallBackUtil;
import com.vm.shadowsocks.api.OKHttpUtil;
import com.vm.shadowsocks.base.Constant;
import com.vm.shadowsocks.bean.UserBean;
import com.vm.shadowsocks.bean.UserInfo;
import com.vm.shadowsocks.ui.AboutActivity;
import com.vm.shadowsocks.ui.LoginActivity;
import com.vm.shadowsocks.ui.OrderListActivity;
import com.vm.shadowsocks.ui.RechargeActivity;
import com.vm.shadowsocks.ui.RechargeListActivity;
import com.vm.shadowsocks.utils.GsonUtil;
import com.vm.shadowsocks.utils.RxLogTool;
import com.vm.shadowsocks.utils.RxSharedPreferencesUtil;
import com.vm.shadowsocks.utils.RxToast;
import com.vm.shadowsocks.utils.StringUtil;
import com.vm.shadowsocks.view.SwipeRefreshLayoutCompat;

import java.util.HashMap;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Response;

public class MyFragment extends Fragment implements View.OnClickListener {

    TextView tvUsername;
    TextView tvPhone;
    TextView tvBalance;
    TextView tvCertifyTag;
    /**
     * Set true only by getCertifyInfos after a 200 response with a non-empty body, and reset by
     * logout; while true, certification taps do nothing.
     */
    boolean isCertified;
    ImageView imgAvatar;
    /**
     * Captured in onAttach and used for colour lookups and for the installed-app check before
     * certification.
     */
    Context context;
    View lLoggedShow;
    View lUnloginPrompt;
    SwipeRefreshLayoutCompat refreshLayout;
    View vLogout;
    /**
     * Created in onViewCreated and used only to schedule and cancel the certification polling
     * runnable.
     */
    Handler handler;

    /**
     * Taken from the raw body of the init response and reused by sendToCertify and by every
     * confirmCertify poll.
     */
    private String certifyId;
    /**
     * Raw body of the URL response, passed to the SDK as its url parameter.
     */
    private String certifyUrl;
    /**
     * Fetched from the SDK at the start of each certification attempt and sent both to the server
     * and to the SDK.
     */
    private String bizCode;
    /**
     * Volatile because SDK and network callbacks write it while the runnable reads it when the
     * handler runs it.
     */
    private volatile boolean waitForResult = false;
    /**
     * Reposts itself every 5000 ms while waitForResult is true, so stopping needs both clearing
     * the flag and removing pending callbacks, as confirmCertify and onDetach do; clearing only
     * the flag still lets one already queued run happen, which then ends the loop.
     */
    private Runnable mCertifyRunnable = new Runnable() {
        @Override
        public void run() {
            if (waitForResult) {
                confirmCertify();
                handler.postDelayed(this, 5000);
            }
        }
    };

    public static MyFragment newInstance(){
        MyFragment fragment = new MyFragment();
        Bundle bundle = new Bundle();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getArguments();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_my, container, false);
        tvBalance = view.findViewById(R.id.id_balance);
        tvUsername = view.findViewById(R.id.id_tv_username);
        tvPhone = view.findViewById(R.id.id_phone);
        tvCertifyTag = view.findViewById(R.id.id_tv_certify_tag);
        lUnloginPrompt = view.findViewById(R.id.id_unloggin_prompt);
        lLoggedShow = view.findViewById(R.id.id_logged_show);
        imgAvatar = view.findViewById(R.id.user_avatar);
        // Starts with the logged-out avatar; a successful profile load switches to the default
        // avatar and logout switches back.
        imgAvatar.setBackgroundResource(R.mipmap.icon_user_avatar);

        refreshLayout = view.findViewById(R.id.id_swipe_layout);
        refreshLayout.setNestedScrollingEnabled(true);
        // Pull-to-refresh reloads the profile; every path in getUserInfo turns the spinner off
        // again.
        refreshLayout.setOnRefreshListener(() -> {
           getUserInfo();
        });

        view.findViewById(R.id.id_to_login).setOnClickListener(this);
        vLogout = view.findViewById(R.id.rl_logout);
        // Hidden until a profile load succeeds.
        vLogout.setVisibility(View.GONE);
        view.findViewById(R.id.id_logout).setOnClickListener(this);
        view.findViewById(R.id.id_btn_recharge).setOnClickListener(this);
        view.findViewById(R.id.id_btn_recharge_tmp).setOnClickListener(this);
        view.findViewById(R.id.id_enter_buy_record).setOnClickListener(this);
        view.findViewById(R.id.id_recharge_record).setOnClickListener(this);
        view.findViewById(R.id.id_contact_us).setOnClickListener(this);
        view.findViewById(R.id.id_ali_certify).setOnClickListener(this);
        view.findViewById(R.id.id_about_us).setOnClickListener(this);
        // Checked once per view creation, so an orientation change rebuilds the view and
        // re-applies it.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            // 横屏时隐藏横幅广告
            view.findViewById(R.id.id_st_my_ad).setVisibility(View.GONE);
        }

        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        // The profile load needs refreshLayout and the views bound in onCreateView; the
        // no-argument Handler binds to the main thread's looper here.
        getUserInfo();
        handler = new Handler();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        RxLogTool.e(requestCode+","+resultCode);
        // Request and result codes are only logged; any returning activity (login 10100, recharge
        // 10200, orders 10300) triggers a reload so a new login or balance shows up.
        getUserInfo();
    }

    @Override
    public void onClick(View v){
        switch (v.getId()){
            case R.id.id_about_us:
                startActivity(new Intent(getContext(), AboutActivity.class));
                break;
            case R.id.id_ali_certify://实名认证
                // Certification needs a stored token; without one the login screen opens with
                // request code 10100 instead.
                String userToken = RxSharedPreferencesUtil.getInstance().getString("user_token");
                if (TextUtils.isEmpty(userToken)){
                    startActivityForResult(new Intent(getContext(), LoginActivity.class), 10100);
                    return;
                }
                if (isCertified){
                    return;
                }
                // The SDK flow is only started when some installed activity handles the alipays
                // URI; otherwise a toast asks the user to install the app.
                final boolean aliPay = isAliPayInstalled(context);//判断是否安装了支付宝
                if (!aliPay){
                    RxToast.custom("请安装支付宝来实名认证");
                    return;
                }
                final AliCertifyDialog certifyDialog = new AliCertifyDialog(getContext());
                certifyDialog.showDialog(new AliCertifyDialog.OnCallback() {
                    @Override
                    public void onSubmit(String certUsername, String certNumber) {
                        // Checked again because certification may have finished while the dialog
                        // was open.
                        if (isCertified){
                            return;
                        }
                        getCertifyId(certUsername, certNumber);
                    }

                    @Override
                    public void onCancel() {
                    }
                });
                break;
            case R.id.id_logout:
                // Passing true also clears the stored password, unlike the logout triggered by an
                // empty profile response.
                logout(true);
                break;
            case R.id.id_btn_recharge:
            // Both recharge buttons share the same login check and start RechargeActivity with
            // request code 10200.
            case R.id.id_btn_recharge_tmp:
                String upToken = RxSharedPreferencesUtil.getInstance().getString("user_token");
                if (TextUtils.isEmpty(upToken)){
                    startActivityForResult(new Intent(getContext(), LoginActivity.class), 10100);
                    return;
                }
                startActivityForResult(new Intent(getContext(), RechargeActivity.class), 10200);
                break;
            case R.id.id_contact_us:
                final ContactDialog contactDialog = ContactDialog.getDialog(getContext());
                contactDialog.contactUs();
                break;
            case R.id.id_enter_buy_record:
                String rToken = RxSharedPreferencesUtil.getInstance().getString("user_token");
                if (TextUtils.isEmpty(rToken)){
                    startActivityForResult(new Intent(getContext(), LoginActivity.class), 10100);
                    return;
                }
                startActivityForResult(new Intent(getContext(), OrderListActivity.class), 10300);
                break;
            case R.id.id_recharge_record:
                String reToken = RxSharedPreferencesUtil.getInstance().getString("user_token");
                if (TextUtils.isEmpty(reToken)){
                    startActivityForResult(new Intent(getContext(), LoginActivity.class), 10100);
                    return;
                }
                // Started without a request code, so returning from it does not reload the
                // profile.
                startActivity(new Intent(getContext(), RechargeListActivity.class));
                break;
            case R.id.id_to_login:
                startActivityForResult(new Intent(getContext(), LoginActivity.class), 10100);
                break;
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
    }
    @Override
    public void onStart() {
        super.onStart();
    }
    @Override
    public void onDetach() {
        super.onDetach();
        // Stops polling once the fragment leaves its activity, so confirmCertify is not called on
        // a detached fragment.
        waitForResult = false;
        handler.removeCallbacks(mCertifyRunnable);
    }

    //获取验证Id
    void getCertifyId(String certUsername, String certNumber){
        // Fetched anew for each attempt and stored in the field so sendToCertify can pass the same
        // value to the SDK.
        bizCode = ServiceFactory.build().getBizCode(getContext());
        Map<String, String> params = new HashMap<>();
        params.put("certUsername", certUsername);
        params.put("certNumber", certNumber);
        params.put("bizCode", bizCode);
        Map<String, String> headers = new HashMap<>();
        headers.put("reqType", "app");
        // Sends the name, number and bizCode; a 200 response with a non-empty body is taken whole
        // as the certifyId, and any other response ends the chain with no message.
        OKHttpUtil.okHttpGet(Constant.API_BASE_URL + "/v1.0/certVerify/init", params, headers, new CallBackUtil.CallBackDefault() {
            @Override
            public void onFailure(Call call, Exception e) {
                RxToast.custom("网络异常");
            }
            @Override
            public void onResponse(Response response) {
                try {
                    String msg = response.body().string();
                    if (response.code() == 200 && !TextUtils.isEmpty(msg)){
                        certifyId = msg;
                        // Continues the chain with the id just stored.
                        getCertifyReturnUrl(msg);
                    }
                }catch (Exception err){
                    err.printStackTrace();
                }
            }});
    }

    //获取验证返回url
    void getCertifyReturnUrl(String cId){
        Map<String, String> headers = new HashMap<>();
        headers.put("reqType", "app");
        Map<String, String> params = new HashMap<>();
        params.put("certifyId", cId);
        // The whole response body is used as the URL; a non-empty body starts the SDK flow
        // regardless of status code.
        OKHttpUtil.okHttpGet(Constant.API_BASE_URL + "/v1.0/certVerify/url", params, headers, new CallBackUtil.CallBackDefault() {
            @Override
            public void onFailure(Call call, Exception e) {
            }
            @Override
            public void onResponse(Response response) {
                try {
                    certifyUrl = response.body().string();
                    if (!TextUtils.isEmpty(certifyUrl)){
                        // Passing true makes a 9001 SDK result start the polling loop.
                        sendToCertify(true);
                    }
                }catch (Exception err){
                    err.printStackTrace();
                }
            }});
    }

    //发送给支付宝验证
    void sendToCertify(final boolean isWaitForResult) throws JSONException {
        // Packs the three values gathered by the two previous requests into a fastjson object, the
        // form the SDK's startService takes.
        final JSONObject initParams = new JSONObject();
        initParams.put("bizCode", bizCode);
        initParams.put("url", certifyUrl);
        initParams.put("certifyId", certifyId);

        final ICallback callback = new ICallback() {
            @Override
            public void onResponse(Map<String, String> resultMap) {
                String resultStatus = resultMap.get("resultStatus");
                // Only the status "9001" starts polling, with the first confirm scheduled 5000 ms
                // later; "9000" is only logged and any other status does nothing.
                if ("9001".equals(resultStatus)) {
                    waitForResult = isWaitForResult;
                    if (waitForResult){
                        handler.postDelayed(mCertifyRunnable, 5000);
                    }
                } else if ("9000".equals(resultStatus)){
                    RxLogTool.i("TTTT certify ok", ""+resultMap);
                }
            }
        };
        // Launched from the hosting activity rather than the fragment.
        ServiceFactory.build().startService(getActivity(), initParams, callback);
    }

    //最终确认
    void confirmCertify(){
        Map<String, String> headers = new HashMap<>();
        headers.put("reqType", "app");
        Map<String, String> params = new HashMap<>();
        params.put("certifyId", certifyId);
        // The id goes in the query string with a null body. Only a 200 ends polling, shows a
        // success toast and refreshes the certification tag; any other code or failure leaves the
        // runnable scheduled, so the next tick retries.
        OKHttpUtil.okHttpPut(Constant.API_BASE_URL + "/v1.0/certVerify/confirm?certifyId="+certifyId, null, headers, new CallBackUtil.CallBackDefault() {
            @Override
            public void onFailure(Call call, Exception e) {
                RxLogTool.e("TTTT", "confirmCertify err");
            }
            @Override
            public void onResponse(Response response) {
                try {
                    int code = response.code();
                    RxLogTool.e("TTTT", "confirmCertify："+code);
                    if (code == 200){
                        RxToast.custom("实名认证成功");
                        waitForResult = false;
                        handler.removeCallbacks(mCertifyRunnable);
                        getCertifyInfos();
                    }
                }catch (Exception e){
                    e.printStackTrace();
                }
        }});
    }

    //认证信息
    void getCertifyInfos(){
        Map<String, String> headers = new HashMap<>();
        headers.put("reqType", "app");
        // The body is not parsed: any 200 response with non-empty text marks the user as
        // certified.
        OKHttpUtil.okHttpGet(Constant.API_BASE_URL + "/v1.0/certVerify", null, headers, new CallBackUtil.CallBackDefault() {
            @Override
            public void onFailure(Call call, Exception e) {

            }
            @Override
            public void onResponse(Response response) {
                try {
                    String msg = response.body().string();
                    if (response.code() == 200 && !TextUtils.isEmpty(msg)){
                        tvCertifyTag.setText("已认证");
                        tvCertifyTag.setTextColor(context.getResources().getColor(R.color.price_tips_dx));
                        isCertified = true;
                    }

                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        });
    }

    //获取用户信息
    void getUserInfo(){
        // The empty default makes a missing key count as logged out, which only stops the spinner.
        String userToken = RxSharedPreferencesUtil.getInstance().getString("user_token", "");

        if(TextUtils.isEmpty(userToken)){
            refreshLayout.setRefreshing(false);
            return;
        }else {
            Map<String, String> headers = new HashMap<>();
            headers.put("reqType", "app");
            OKHttpUtil.okHttpGet(Constant.API_BASE_URL + "/v1.0/user", null, headers, new CallBackUtil.CallBackDefault() {
                @Override
                public void onFailure(Call call, Exception e) {
                    RxToast.custom("网络异常");
                    refreshLayout.setRefreshing(false);
                }
                @Override
                public void onResponse(Response response) {
                    try {
                        // Cleared before anything else so each response path, including early
                        // returns and exceptions, stops the spinner.
                        refreshLayout.setRefreshing(false);
                        String msg = response.body().string();
                        RxLogTool.e("resp:" + msg);
                        // An empty body is treated as an expired session and logs out with false,
                        // so the stored password is kept.
                        if (TextUtils.isEmpty(msg)) {
                            logout(false);
                            return;
                        }
                        if (response.code() == 200){
                            //更新Token并存储
                            String respToken = response.header("x-auth-token", "");
                            if (!TextUtils.isEmpty(respToken)){
                                RxSharedPreferencesUtil.getInstance().putString("user_token", respToken);
                            }

                            // A body that fails to parse, or lacks data, leaves the views
                            // unchanged.
                            final UserInfo bean = GsonUtil.getBean(msg, UserInfo.class);
                            if (bean == null) return;
                            final UserBean data = bean.data;
                            if (data == null) return;
                            // Prefixing with an empty string passes the values to setText as text
                            // rather than as a resource id.
                            tvPhone.setText("" + StringUtil.hidePhoneNumber(data.getPhoneNumber()));
                            tvUsername.setText(""+data.getUsername());
                            tvBalance.setText(""+data.getUserBalance());

                            imgAvatar.setBackgroundResource(R.mipmap.default_avatar);
                            lLoggedShow.setVisibility(View.VISIBLE);
                            lUnloginPrompt.setVisibility(View.GONE);
                            vLogout.setVisibility(View.VISIBLE);
                            // Stores balance, dividend ratio, reward and invite code in shared
                            // preferences on each successful load.
                            RxSharedPreferencesUtil.getInstance().putFloat("user_balance", bean.data.getUserBalance());
                            RxSharedPreferencesUtil.getInstance().putFloat("user_agent_ratio", bean.data.getDividendRatio());
                            RxSharedPreferencesUtil.getInstance().putFloat("user_coupons", bean.data.getUserReward());
                            RxSharedPreferencesUtil.getInstance().putString("user_invite_code", bean.data.getInvitationCode());

                            // Certification status is rechecked after each successful profile
                            // load.
                            getCertifyInfos();
                        }
                    }catch (Exception e){
                        e.printStackTrace();
                        refreshLayout.setRefreshing(false);
                    }
                }
            });
        }
    }

    //退出登录
    void logout(boolean fromClick){
        // Resets every view that a profile load or certification check changes, so the screen
        // matches a fresh logged-out start.
        refreshLayout.setRefreshing(false);
        lLoggedShow.setVisibility(View.GONE);
        lUnloginPrompt.setVisibility(View.VISIBLE);
        vLogout.setVisibility(View.GONE);
        imgAvatar.setBackgroundResource(R.mipmap.icon_user_avatar);
        tvPhone.setText("登录/注册");
        tvUsername.setText("点击登录 享受更多优惠");
        tvCertifyTag.setText("未认证");
        tvCertifyTag.setTextColor(context.getResources().getColor(R.color.white));
        isCertified = false;
        // An empty token makes each token check in this class treat the user as logged out.
        RxSharedPreferencesUtil.getInstance().putString("user_token", "");
        if (fromClick)
            RxSharedPreferencesUtil.getInstance().putString("user_pass", "");
    }

    public static boolean isAliPayInstalled(Context context) {
        // resolveActivity returns null when no installed activity can open this URI, which is what
        // the boolean reports.
        Uri uri = Uri.parse("alipays://platformapi/startApp");
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        ComponentName componentName = intent.resolveActivity(context.getPackageManager());
        return componentName != null;
    }
}
