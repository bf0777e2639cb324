package com.vm.shadowsocks.utils;

import android.text.TextUtils;

import com.vm.shadowsocks.base.Constant;
import com.vm.shadowsocks.bean.UserLoginBean;

/**
 * Keeps the logged-in proxy account (UserLoginBean as JSON) and its token in the settings store.
 */
public class RxLoginTool {

    /**
     * Saves the account and the token it carries.
     */
    public static void saveAccountInfo(UserLoginBean bean) {
        RxSharedPreferencesUtil.getInstance().putString(Constant.ACCOUNT_INFO, GsonUtil.toJsonString(bean));
        RxSharedPreferencesUtil.getInstance().putString(Constant.ACCOUNT_TOKEN, bean.getData().getToken());
    }

    /**
     * The saved account, or null when none (or one without data) is saved.
     */
    public static UserLoginBean getAccountInfo() {
        UserLoginBean bean = GsonUtil.getBean(RxSharedPreferencesUtil.getInstance().getString(Constant.ACCOUNT_INFO), UserLoginBean.class);
        if (bean == null || bean.getData() == null) {
            return null;
        }
        return bean;
    }

    /**
     * The account token, or null when logged out.
     */
    public static String getToken() {
        String token = RxSharedPreferencesUtil.getInstance().getString(Constant.ACCOUNT_TOKEN);
        return TextUtils.isEmpty(token) ? null : token;
    }

    /**
     * Forgets the account and its token.
     */
    public static void logout() {
        RxSharedPreferencesUtil.getInstance().remove(Constant.ACCOUNT_INFO);
        RxSharedPreferencesUtil.getInstance().remove(Constant.ACCOUNT_TOKEN);
    }
}
