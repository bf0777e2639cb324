/*
 * Lets the user pick a recharge amount from six preset tiles or type a custom one, shows that
 * amount and the current balance, and opens a payment dialog. The selected amount lives in
 * currMoney, which is written by tile clicks through setRechargeMoney and by the custom field's
 * text watcher through setRechargeMoneySelf. The pay button reads currMoney when clicked. The
 * balance is fetched by getUserInfo when the screen is created and fetched again after the dialog
 * reports a successful payment. The agreement checkbox switches the pay button between enabled and
 * disabled.
 */
package com.vm.shadowsocks.ui;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.vm.shadowsocks.R;
import com.vm.shadowsocks.api.CallBackUtil;
import com.vm.shadowsocks.api.OKHttpUtil;
import com.vm.shadowsocks.base.Constant;
import com.vm.shadowsocks.bean.UserBean;
import com.vm.shadowsocks.bean.UserInfo;
import com.vm.shadowsocks.fragment.RechargeFragmentDialog;
import com.vm.shadowsocks.utils.GsonUtil;
import com.vm.shadowsocks.utils.RxLogTool;
import com.vm.shadowsocks.utils.RxSharedPreferencesUtil;
import com.vm.shadowsocks.utils.RxToast;
import com.vm.shadowsocks.utils.StatusBarUtil;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Response;

public class RechargeActivity extends AppCompatActivity implements View.OnClickListener {
    private TextView mTxtUserBalance;
    private TextView mTxtUserAmount;
    private EditText moreMoney;
    DecimalFormat df = new DecimalFormat("#0.00");

    private RelativeLayout mLayoutRecharge1;
    private RelativeLayout mLayoutRecharge2;
    private RelativeLayout mLayoutRecharge3;
    private RelativeLayout mLayoutRecharge4;
    private RelativeLayout mLayoutRecharge5;   //500元
    private RelativeLayout mLayoutRecharge6;    //1000元
    /**
     * The tiles in this list are highlighted and reset as a group. Each tile's first child must be
     * a TextView, because the highlight code casts getChildAt(0).
     */
    private List<RelativeLayout> mRechargeViewList = new ArrayList<>();
    private CheckBox agreeRecharge;

    public static final int MAX_COUNT = 20000;
    /**
     * The pay button rejects amounts below this value. Typing "0" gives 0.0, which is less than
     * 0.01 and shows a toast. Typing "0.01" parses to the same float as MIN_COUNT, so it is not
     * less and is allowed.
     */
    public static final float MIN_COUNT = 0.01f;

    /**
     * Starts at 0 but is set to 30 in onCreate before the user can act.
     */
    float currMoney = 0.0f;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recharge);
        StatusBarUtil.setDefaultStateBar(this, R.color.colorPrimary);
        //自定义toolbar
        findViewById(R.id.id_layout_return_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        TextView mTxtTitle = findViewById(R.id.textview_toolbar_title);
        mTxtTitle.setText("充值中心");

        //初始化数据
        mTxtUserBalance = findViewById(R.id.id_text_balance);
        mTxtUserAmount = findViewById(R.id.id_text_recharge_amount);
        moreMoney = findViewById(R.id.more_money);
        mLayoutRecharge1 = findViewById(R.id.id_layout_recharge_money1);
        mLayoutRecharge2 = findViewById(R.id.id_layout_recharge_money2);
        mLayoutRecharge3 = findViewById(R.id.id_layout_recharge_money3);
        mLayoutRecharge4 = findViewById(R.id.id_layout_recharge_money4);
        mLayoutRecharge5 = findViewById(R.id.id_layout_recharge_money5);
        mLayoutRecharge6 = findViewById(R.id.id_layout_recharge_money6);
        mRechargeViewList.add(mLayoutRecharge1);
        mRechargeViewList.add(mLayoutRecharge2);
        mRechargeViewList.add(mLayoutRecharge3);
        mRechargeViewList.add(mLayoutRecharge4);
        mRechargeViewList.add(mLayoutRecharge5);
        mRechargeViewList.add(mLayoutRecharge6);

        mLayoutRecharge1.setOnClickListener(this);
        mLayoutRecharge2.setOnClickListener(this);
        mLayoutRecharge3.setOnClickListener(this);
        mLayoutRecharge4.setOnClickListener(this);
        mLayoutRecharge5.setOnClickListener(this);
        mLayoutRecharge6.setOnClickListener(this);
        findViewById(R.id.id_user_recharge_agreement).setOnClickListener(this);

        TextView money1 = findViewById(R.id.id_money1);
        money1.setText("30元");
        TextView money2 = findViewById(R.id.id_money2);
        money2.setText("60元");
        TextView money3 = findViewById(R.id.id_money3);
        money3.setText("100元");
        TextView money4 = findViewById(R.id.id_money4);
        money4.setText("200元");
        TextView money5 = findViewById(R.id.id_money5);
        money5.setText("500元");
        TextView money6 = findViewById(R.id.id_money6);
        money6.setText("1000元");

        //默认选中第一个
        setRechargeFocusChanged(mLayoutRecharge1);
        setRechargeMoney(30);

        //用户充值
        Button toPay = findViewById(R.id.id_btn_to_recharge);
        toPay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // currMoney holds whichever amount was set last, whether by a tile or by the
                // custom field.
                if (currMoney < MIN_COUNT) {
                    RxToast.custom("充值最小值为" + MIN_COUNT);
                } else {
                    Bundle bundle = new Bundle();
                    // The dialog receives the amount under the key "pay_money". On success only
                    // the balance is refreshed; the selected amount is kept.
                    bundle.putFloat("pay_money", currMoney);
                    RechargeFragmentDialog payFragmentDialog = RechargeFragmentDialog.newInstance(bundle)
                            .setOnPayCallback(new RechargeFragmentDialog.OnPayCallback() {
                                @Override
                                public void onSuccess(float money) {
                                    getUserInfo();
                                }
                            });
                    payFragmentDialog.show(getSupportFragmentManager(), "RechargeDialog");
                }
            }
        });

        moreMoney.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                // Gaining focus only removes the tile highlights; currMoney keeps the last tile
                // amount until the user types. Losing focus wipes the text. The resulting empty
                // string is skipped by onTextChanged, so the amount just set by a tile click
                // survives.
                if (hasFocus) {
                    setMoreRechargeFocus();
                } else {
                    moreMoney.setText("");
                }
            }
        });
        //重写消息体变化事件
        moreMoney.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The text is read back from the field after trimming, not from s. Input that
                // fails to parse leaves currMoney unchanged. For example, "12.5" sets 12.5 and
                // shows "¥12.5".
                String moneyStr = moreMoney.getText().toString().trim();
                if (!moneyStr.isEmpty()) {
                    try {
                        setRechargeMoneySelf(Float.valueOf(moneyStr));
                    } catch (NumberFormatException e) {
                        // incomplete input such as "."
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        agreeRecharge = findViewById(R.id.agree_recharge);
        // Whether the pay button starts enabled depends on its initial layout state; this listener
        // changes it only when the checkbox is toggled.
        agreeRecharge.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    toPay.setBackground(getResources().getDrawable(R.drawable.btn_blue1));
                    toPay.setEnabled(true);
                } else {
                    toPay.setBackground(getResources().getDrawable(R.drawable.btn_grey1));
                    toPay.setEnabled(false);
                }
            }
        });
        getUserInfo();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStop() {
        super.onStop();
        setResult(RESULT_OK);
    }

    /**
     * Sends a GET to the user endpoint with the header reqType=app. The response body is read once
     * into feedback. An empty body, a non-200 code, or a missing bean or data leaves the balance
     * text as it is.
     */
    void getUserInfo() {
        Map<String, String> headMap = new HashMap<String, String>();
        headMap.put("reqType", "app");
        //查询用户信息
        String uurl = Constant.API_BASE_URL + "/v1.0/user";
        OKHttpUtil.okHttpGet(uurl, null, headMap, new CallBackUtil.CallBackDefault() {
            @Override
            public void onResponse(Response response) {
                try {
                    String feedback = response.body().string();

                    RxLogTool.e("resp:" + feedback);

                    if (TextUtils.isEmpty(feedback)) return;

                    if (response.code() == 200) {
                        // A non-empty x-auth-token header replaces the stored "user_token"; an
                        // absent header keeps the old one.
                        String newToken = response.header("x-auth-token", "");
                        if (!TextUtils.isEmpty(newToken)) {
                            RxSharedPreferencesUtil.getInstance().putString("user_token", newToken);
                        }

                        UserInfo bean = GsonUtil.getBean(feedback, UserInfo.class);
                        if (bean == null) return;
                        UserBean userInfo = bean.data;
                        if (userInfo == null) return;
                        // Concatenating with "" turns the balance into a string before it is
                        // shown.
                        mTxtUserBalance.setText("" + userInfo.getUserBalance());
                    }
                } catch (Exception e) {
                    // Any failure while reading or parsing the response is only printed, so the
                    // screen keeps its previous balance.
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Call request, Exception e) {
            }
        });
    }

    //OnClickListener
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            // Each preset tile highlights itself and sets its fixed amount. clearFocus then blanks
            // the custom field, so the tile amount is the one in effect.
            case R.id.id_layout_recharge_money1:
                setRechargeFocusChanged(mLayoutRecharge1);
                setRechargeMoney(30);
                moreMoney.clearFocus();
                break;
            case R.id.id_layout_recharge_money2:
                setRechargeFocusChanged(mLayoutRecharge2);
                setRechargeMoney(60);
                moreMoney.clearFocus();
                break;
            case R.id.id_layout_recharge_money3:
                setRechargeFocusChanged(mLayoutRecharge3);
                setRechargeMoney(100);
                moreMoney.clearFocus();
                break;
            case R.id.id_layout_recharge_money4:
                setRechargeFocusChanged(mLayoutRecharge4);
                setRechargeMoney(200);
                moreMoney.clearFocus();
                break;
            case R.id.id_layout_recharge_money5:
                setRechargeFocusChanged(mLayoutRecharge5);
                setRechargeMoney(500);
                moreMoney.clearFocus();
                break;
            case R.id.id_layout_recharge_money6:
                setRechargeFocusChanged(mLayoutRecharge6);
                setRechargeMoney(1000);
                moreMoney.clearFocus();
                break;

            case R.id.id_user_recharge_agreement:
                // Opens the recharge agreement from a local asset page inside CommonWebActivity,
                // passing the title and URL as extras.
                Intent intent = new Intent(this, CommonWebActivity.class);
                intent.putExtra(CommonWebActivity.WEB_TITLE, "用户充值协议");
                String url = "file:///android_asset/web/recharge-terms.html";
                intent.putExtra(CommonWebActivity.WEB_URL, url);
                startActivity(intent);
                break;
        }
    }

    //金额选择框变化事件
    private void setRechargeFocusChanged(RelativeLayout relativeLayout) {
        for (int i = 0; i < mRechargeViewList.size(); i++) {
            RelativeLayout layout = mRechargeViewList.get(i);
            if (layout == relativeLayout) {
                ((TextView) layout.getChildAt(0)).setTextColor(getResources().getColor(R.color.white));
                layout.setBackground(getResources().getDrawable(R.drawable.bg_round_blue_cornner24));
            } else {
                ((TextView) layout.getChildAt(0)).setTextColor(getResources().getColor(R.color.color_f10));
                layout.setBackground(getResources().getDrawable(R.drawable.bg_stroke_radius24));
            }
        }
    }

    //如果点击的是自定义，移除其他的所有点击状态
    private void setMoreRechargeFocus() {
        for (int i = 0; i < mRechargeViewList.size(); i++) {
            RelativeLayout view = mRechargeViewList.get(i);
            ((TextView) view.getChildAt(0)).setTextColor(getResources().getColor(R.color.color_f10));
            view.setBackground(getResources().getDrawable(R.drawable.bg_stroke_radius24));
        }
    }


    /**
     * The int is widened to a float, so the label shows one decimal place: 30 becomes "¥30.0".
     */
    void setRechargeMoney(int money) {
        currMoney = money;
        mTxtUserAmount.setText("¥" + currMoney);
    }

    /**
     * Used by the custom field with the parsed float as is. For example, 12.5 is shown as "¥12.5".
     */
    void setRechargeMoneySelf(float money) {
        currMoney = money;
        mTxtUserAmount.setText("¥" + currMoney);
    }
}
