/*
 * Signs a shop user in with a phone number and password. The form is prefilled with the values
 * saved by the last successful login. login() validates the input and posts it as JSON. The reply
 * is judged by its status code and its x-auth-token header. The login button stays disabled while
 * a request is in flight, and either callback re-enables it.
 */
package com.vm.shadowsocks.ui;

import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.gson.JsonObject;
import com.vm.shadowsocks.R;
import com.vm.shadowsocks.api.CallBackUtil;
import com.vm.shadowsocks.api.OKHttpUtil;
import com.vm.shadowsocks.base.Constant;
import com.vm.shadowsocks.utils.RxLogTool;
import com.vm.shadowsocks.utils.RxSharedPreferencesUtil;
import com.vm.shadowsocks.utils.RxToast;
import com.vm.shadowsocks.utils.StatusBarUtil;
import com.vm.shadowsocks.utils.StringUtil;

import java.util.HashMap;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Response;

/**
 * Shop-user login by phone number and password (POST /v1.0/user/login). On success the reply's
 * x-auth-token is saved as user_token, with user_phone and user_pass, and RESULT_OK is returned.
 */
public class LoginActivity extends AppCompatActivity {

    EditText etPhone, etPass;
    Button btnLogin;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        StatusBarUtil.setDefaultStateBar(this, R.color.colorPrimary);
        findViewById(R.id.id_layout_return_back).setOnClickListener(v -> finish());
        TextView title = findViewById(R.id.textview_toolbar_title);
        title.setText("登录");

        etPhone = findViewById(R.id.id_et_phone);
        etPass = findViewById(R.id.id_et_password);
        // These are the keys the success branch writes, so a returning user only has to tap login.
        // The "" default leaves the fields empty on first run.
        etPhone.setText(RxSharedPreferencesUtil.getInstance().getString(Constant.USER_PHONE, ""));
        etPass.setText(RxSharedPreferencesUtil.getInstance().getString(Constant.USER_PASS, ""));
        btnLogin = findViewById(R.id.id_btn_login);
        btnLogin.setOnClickListener(v -> login());
    }

    /**
     * Checks run in order: empty phone, then empty password, then phone format. Each one toasts
     * and returns before any request is sent. Input is trimmed first, so " 138 " is checked as
     * "138".
     */
    void login() {
        final String phone = etPhone.getText().toString().trim();
        final String pass = etPass.getText().toString().trim();
        if (TextUtils.isEmpty(phone)) {
            RxToast.custom("请输入手机号");
            return;
        }
        if (TextUtils.isEmpty(pass)) {
            RxToast.custom("请输入密码");
            return;
        }
        if (!StringUtil.isMobilPhone(phone)) {
            RxToast.custom("手机号格式不正确");
            return;
        }
        // Disabled so repeated taps cannot send overlapping requests. Both onFailure and
        // onResponse turn it back on.
        btnLogin.setEnabled(false);
        JsonObject json = new JsonObject();
        json.addProperty("phoneNumber", phone);
        json.addProperty("password", pass);
        Map<String, String> headers = new HashMap<>();
        // ShopListActivity.loadItems sends the same reqType=app header.
        headers.put("reqType", "app");
        OKHttpUtil.okHttpPostJson(Constant.API_BASE_URL + "/v1.0/user/login", json.toString(), headers,
                new CallBackUtil.CallBackDefault() {
                    @Override
                    public void onFailure(Call call, Exception e) {
                        btnLogin.setEnabled(true);
                        RxToast.custom("网络异常");
                    }

                    @Override
                    public void onResponse(Response response) {
                        btnLogin.setEnabled(true);
                        // The token is read from the response header, not the body. The "" default
                        // lets a missing header fall through to the failure branches.
                        String token = response.header("x-auth-token", "");
                        RxLogTool.e("login: " + response.code());
                        // A 200 without a token counts as a plain failure. Only 401 gets the
                        // wrong-credentials message, and every other code gets the generic one.
                        if (response.code() == 200 && !TextUtils.isEmpty(token)) {
                            // OrderListActivity.onNoList blanks this same token when the server
                            // rejects it.
                            RxSharedPreferencesUtil.getInstance().putString(Constant.USER_TOKEN, token);
                            RxSharedPreferencesUtil.getInstance().putString(Constant.USER_PHONE, phone);
                            RxSharedPreferencesUtil.getInstance().putString(Constant.USER_PASS, pass);
                            RxToast.custom("登录成功");
                            // Callers that started this screen for a result get RESULT_OK only on
                            // this path. Backing out or failing leaves the result unset.
                            setResult(RESULT_OK);
                            finish();
                        } else if (response.code() == 401) {
                            RxToast.custom("手机号或密码错误");
                        } else {
                            RxToast.custom("登录失败");
                        }
                    }
                });
    }
}
