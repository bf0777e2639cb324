/*
 * Runs the purchase tab. It loads every product group once into products. showVersion then picks
 * the group for the checked version into list, fills the grid and auto-selects the first item with
 * status 1. The total shown is the selected price times the typed count. buy disables the button,
 * posts the order and routes each reply through paymentResult, or through payBySdk for 402. The
 * WeChat receiver and the SDK callback also end in paymentResult, which re-enables the button.
 */
package com.vm.shadowsocks.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.gson.JsonObject;
import com.vm.shadowsocks.R;
import com.vm.shadowsocks.api.CallBackUtil;
import com.vm.shadowsocks.api.OKHttpUtil;
import com.vm.shadowsocks.base.Constant;
import com.vm.shadowsocks.bean.ProductBean;
import com.vm.shadowsocks.ui.LoginActivity;
import com.vm.shadowsocks.utils.GsonUtil;
import com.vm.shadowsocks.utils.RxLogTool;
import com.vm.shadowsocks.utils.RxSharedPreferencesUtil;
import com.vm.shadowsocks.utils.RxToast;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Response;

/**
 * The shop tab: the products of GET /v1.0/stProduct for the chosen version, a count, Alipay or
 * WeChat, and buy: POST /v1.0/package/order answers 200 when balance and coupons paid it, else 402
 * with the SDK's pay parameters. Without a shop-user token, buy opens LoginActivity.
 */
public class BuyFragment extends Fragment {

    /**
     * Set in onAttach and used for the adapter, the pay receiver and the login intents.
     */
    Context context;
    /**
     * Null before loading finishes, and null again if the reply could not be parsed.
     */
    List<ProductBean.Data> products;
    /**
     * Holds the products of the current version, or null when no group has that version.
     */
    List<ProductBean.Data.Item> list;
    RenewPriceAdapter priceAdapter;
    int version = 1;
    /**
     * 0 means nothing is selected, and buy rejects any value of 0 or less.
     */
    int productId;
    float price;
    /**
     * Becomes 0 when the count field is empty or not a number.
     */
    int num = 1;
    int paymentType = RechargeFragmentDialog.PAY_ALIPAY;
    TextView tvEmpty, tvAmount;
    Button btnBuy;
    CheckBox checkAlipay, checkWX;
    /**
     * Registered in onCreateView and unregistered in onDestroyView, so there is one receiver per
     * view lifetime.
     */
    BroadcastReceiver wxReceiver;

    public static BuyFragment newInstance() {
        BuyFragment fragment = new BuyFragment();
        fragment.setArguments(new Bundle());
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_buy, container, false);
        tvEmpty = view.findViewById(R.id.id_buy_empty);
        tvAmount = view.findViewById(R.id.id_buy_amount);
        GridView gridView = view.findViewById(R.id.id_buy_gridview);
        // The grid's callback passes an index into list, which select uses directly.
        priceAdapter = new RenewPriceAdapter(context, (position, index) -> select(index));
        gridView.setAdapter(priceAdapter);

        RadioGroup rgVersion = view.findViewById(R.id.id_rg_version);
        // Each change resets the selection through showVersion, because product ids differ between
        // versions.
        rgVersion.setOnCheckedChangeListener((group, checkedId) -> {
            if (checkedId == R.id.rb_version_zx) {
                version = 2;
            } else if (checkedId == R.id.rb_version_dx) {
                version = 3;
            } else {
                version = 1;
            }
            showVersion();
        });

        EditText etNum = view.findViewById(R.id.id_edit_buy_num);
        etNum.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                try {
                    // For example, "3" gives 3, while "" or "abc" gives 0. showAmount then treats
                    // a negative count as 0.
                    num = Integer.parseInt(s.toString().trim());
                } catch (NumberFormatException e) {
                    num = 0;
                }
                showAmount();
            }
        });

        checkAlipay = view.findViewById(R.id.id_checkbox_alipay);
        checkWX = view.findViewById(R.id.id_checkbox_wxpay);
        // Keeps paymentType in step with whichever pay checkbox is checked.
        RechargeFragmentDialog.bindPaySource(checkAlipay, checkWX, source -> paymentType = source);
        // Tapping the whole row checks that box.
        view.findViewById(R.id.id_layout_alipay).setOnClickListener(v -> checkAlipay.setChecked(true));
        view.findViewById(R.id.id_layout_wx_pay).setOnClickListener(v -> checkWX.setChecked(true));

        btnBuy = view.findViewById(R.id.id_btn_buy);
        btnBuy.setOnClickListener(v -> buy());

        // The receiver reports WeChat pay results into the same paymentResult used by the HTTP
        // paths.
        wxReceiver = RechargeFragmentDialog.registerPayResult(context, this::paymentResult);
        loadProduct();
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        try {
            // Any exception while unregistering is swallowed, for example when the receiver is not
            // registered.
            context.unregisterReceiver(wxReceiver);
        } catch (Exception e) {
        }
    }

    void loadProduct() {
        Map<String, String> params = new HashMap<>();
        params.put("channelCode", Constant.INVITE_CODE);
        Map<String, String> headers = new HashMap<>();
        headers.put("reqType", "app");
        OKHttpUtil.okHttpGet(Constant.API_BASE_URL + "/v1.0/stProduct", params, headers, new CallBackUtil.CallBackDefault() {
            @Override
            public void onFailure(Call call, Exception e) {
                // On a network failure the empty label becomes a retry button that calls
                // loadProduct again.
                tvEmpty.setText("套餐加载失败，点击重试");
                tvEmpty.setVisibility(View.VISIBLE);
                tvEmpty.setOnClickListener(v -> loadProduct());
            }

            @Override
            public void onResponse(Response response) {
                try {
                    ProductBean bean = GsonUtil.getBean(response.body().string(), ProductBean.class);
                    // A null bean, or an exception below, leaves products null, so showVersion
                    // shows the empty state.
                    products = bean == null ? null : bean.getData();
                } catch (Exception e) {
                    products = null;
                }
                // Removes any retry listener left by an earlier failure.
                tvEmpty.setOnClickListener(null);
                showVersion();
            }
        });
    }

    /** Shows the products of the chosen version and selects the first on sale. */
    void showVersion() {
        list = null;
        if (products != null) {
            for (ProductBean.Data data : products) {
                if (data.getVersion() == version) {
                    list = data.getProductList();
                    break;
                }
            }
        }
        // The selection is cleared first, so a version with no item of status 1 leaves nothing
        // selected.
        productId = 0;
        price = 0;
        priceAdapter.setData(version, list);
        if (list != null) {
            for (int i = 0; i < list.size(); i++) {
                // Only the first item with status 1 is auto-selected. Later items with status 1
                // are skipped.
                if (list.get(i).getStatus() == 1) {
                    select(i);
                    break;
                }
            }
        }
        tvEmpty.setText("暂无套餐");
        // The empty label shows whenever nothing got selected, even if the grid has items.
        tvEmpty.setVisibility(productId == 0 ? View.VISIBLE : View.GONE);
        showAmount();
    }

    void select(int index) {
        // Assumes list is non-null and the index is valid. Both callers take the index from list
        // itself.
        ProductBean.Data.Item item = list.get(index);
        productId = item.getId();
        price = item.getPrice();
        showAmount();
    }

    void showAmount() {
        // For example, price 19.9 and num 3 show 59.70, while num -2 shows 0.00.
        float amount = price * Math.max(num, 0);
        tvAmount.setText("原价合计：¥" + String.format("%.2f", amount));
    }

    void buy() {
        // The token is checked first, so a logged-out user goes to login before selection or count
        // is validated.
        String token = RxSharedPreferencesUtil.getInstance().getString("user_token");
        if (TextUtils.isEmpty(token)) {
            startActivity(new Intent(context, LoginActivity.class));
            return;
        }
        if (productId <= 0) {
            RxToast.custom("请选择套餐");
            return;
        }
        if (num < 1) {
            RxToast.custom("购买数量不能低于:1");
            return;
        }
        // Disabled to block a second order while this one is pending. Every path below re-enables
        // it, either through paymentResult or directly.
        btnBuy.setEnabled(false);
        Map<String, String> headers = new HashMap<>();
        headers.put("reqType", "app");
        JsonObject json = new JsonObject();
        // Example body: {"productId":5,"usageCount":2,"paySource":<paymentType>}.
        json.addProperty("productId", productId);
        json.addProperty("usageCount", num);
        json.addProperty("paySource", paymentType);
        OKHttpUtil.okHttpPostJson(Constant.API_BASE_URL + "/v1.0/package/order", json.toString(), headers,
                new CallBackUtil.CallBackDefault() {
                    @Override
                    public void onFailure(Call call, Exception e) {
                        paymentResult(false);
                    }

                    @Override
                    public void onResponse(Response response) {
                        try {
                            int code = response.code();
                            // The body can be read only once, so it is kept for both logging and
                            // payBySdk.
                            String resp = response.body().string();
                            RxLogTool.e(code + "," + resp);
                            if (code == 200) {
                                paymentResult(true);
                            } else if (code == 402) {
                                // the 402 reply's parameters: Alipay order string or WeChat JSON
                                RechargeFragmentDialog.payBySdk(getActivity(), context, paymentType, resp,
                                        BuyFragment.this::paymentResult);
                            } else if (code == 401 || code == 403) {
                                // Clearing the stored token makes the next buy go straight to
                                // LoginActivity.
                                RxSharedPreferencesUtil.getInstance().putString("user_token", "");
                                RxToast.custom("请登陆后购买");
                                btnBuy.setEnabled(true);
                                startActivity(new Intent(context, LoginActivity.class));
                            } else {
                                paymentResult(false);
                            }
                        } catch (Exception e) {
                            paymentResult(false);
                        }
                    }
                });
    }

    /**
     * This is the single end point for HTTP replies, SDK results and the WeChat broadcast. It
     * shows a toast and unlocks the buy button.
     */
    void paymentResult(boolean success) {
        RxToast.custom(success ? "购买成功" : "支付失败");
        btnBuy.setEnabled(true);
    }
}
