/*
 * Covers the "my" tab and recharge against the test server and provides static helpers that the
 * other tests in this package import. login drives LoginActivity, and host attaches a fragment to
 * a bare activity. toast, pref and text read the latest toast, a stored preference and a view's
 * text. Login state lives in shared preferences, so a MyFragment shown after a login sees that
 * user, and logout is checked by those preferences being emptied. Two accounts are used: the one
 * logged in with 13900139000 shows the certified tag and has no funds, and the other has a balance
 * of 100.
 */
package com.vm.shadowsocks.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.vm.shadowsocks.R;
import com.vm.shadowsocks.TestSupport;
import com.vm.shadowsocks.base.Constant;
import com.vm.shadowsocks.ui.AboutActivity;
import com.vm.shadowsocks.ui.CommonWebActivity;
import com.vm.shadowsocks.ui.LoginActivity;
import com.vm.shadowsocks.ui.RechargeActivity;
import com.vm.shadowsocks.ui.RechargeListActivity;
import com.vm.shadowsocks.utils.RxSharedPreferencesUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The "my" tab against the stub server: shop-user login, user info, its entries, recharge. */
@RunWith(RobolectricTestRunner.class)
public class ShopUserTest {

    @Before
    public void setUp() {
        // Every test talks to the server, so it is started before each one.
        TestSupport.server();
    }

    static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    static String pref(String key) {
        // A missing key reads as the empty string, which is also what logout leaves behind.
        return RxSharedPreferencesUtil.getInstance().getString(key, "");
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** Logs a shop user in through LoginActivity and returns the screen once it has answered. */
    static Activity login(String phone, String pass) {
        // setupActivity runs the screen through resume before the fields are filled.
        Activity a = Robolectric.setupActivity(LoginActivity.class);
        ((EditText) a.findViewById(R.id.id_et_phone)).setText(phone);
        ((EditText) a.findViewById(R.id.id_et_password)).setText(pass);
        View btn = a.findViewById(R.id.id_btn_login);
        btn.performClick();
        // A finishing activity marks an accepted login and a re-enabled button a refused one, so
        // the wait ends on either reply.
        TestSupport.waitFor("login reply", () -> a.isFinishing() || btn.isEnabled());
        return a;
    }

    /** Shows a fragment the way the main screen's tabs do, in a bare host. */
    static <T extends Fragment> T host(T f) {
        FragmentActivity a = Robolectric.setupActivity(FragmentActivity.class);
        // commitNow builds the fragment's view before host returns, so callers can use getView at
        // once.
        a.getSupportFragmentManager().beginTransaction().add(android.R.id.content, f).commitNow();
        return f;
    }

    static MyFragment shownUser() {
        MyFragment f = host(MyFragment.newInstance());
        // The name appears only after the user-info request has answered.
        TestSupport.waitFor("user shown", () -> "小明".equals(f.tvUsername.getText().toString()));
        return f;
    }

    @Test
    public void login_storesTokenAndTabShowsUser() {
        // A wrong password leaves the screen open and shows the error toast.
        assertTrue(!login("13800138000", "bad").isFinishing());
        assertEquals("手机号或密码错误", toast());
        Activity ok = login("13800138000", "123456");
        assertEquals(Activity.RESULT_OK, shadowOf(ok).getResultCode());
        // A successful login stores a non-empty token and the phone number.
        assertNotEquals("", pref(Constant.USER_TOKEN));
        assertEquals("13800138000", pref(Constant.USER_PHONE));
        MyFragment f = shownUser();
        // The phone shows only its first three and last four digits; the balance is shown as a
        // float, here "100.0".
        assertEquals("138****8000", f.tvPhone.getText().toString());
        assertEquals("100.0", f.tvBalance.getText().toString());
    }

    @Test
    public void refreshRenewsToken_logoutClearsIt() {
        login("13900139000", "654321");
        MyFragment f = host(MyFragment.newInstance());
        // Waits for the certified account's tag. The check right after the logout click shows the
        // tag resets at once, with no server round trip.
        TestSupport.waitFor("certified", () -> "已认证".equals(text(f.getView(), R.id.id_tv_certify_tag)));
        f.getView().findViewById(R.id.id_logout).performClick();
        assertEquals("未认证", text(f.getView(), R.id.id_tv_certify_tag));
        // an uncertified user logs in next on the same tab
        login("13800138000", "123456");
        f.getUserInfo(); // what the return from login runs
        TestSupport.waitFor("user shown", () -> "小明".equals(f.tvUsername.getText().toString()));
        // The current token is kept so the wait below can see the next fetch replace it.
        String token = pref(Constant.USER_TOKEN);
        f.getUserInfo(); // what pull to refresh runs
        TestSupport.waitFor("new token", () -> !token.equals(pref(Constant.USER_TOKEN)));
        // With this uncertified user logged in, certifying only shows the install-Alipay toast in
        // this environment.
        f.getView().findViewById(R.id.id_ali_certify).performClick();
        assertEquals("请安装支付宝来实名认证", toast());
        f.getView().findViewById(R.id.id_logout).performClick();
        assertEquals("登录/注册", f.tvPhone.getText().toString());
        // Logout empties both the stored token and the password and puts the login prompt back in
        // the phone field.
        assertEquals("", pref(Constant.USER_TOKEN));
        assertEquals("", pref(Constant.USER_PASS));
    }

    @Test
    public void entriesAskForLoginWithoutToken() {
        MyFragment f = host(MyFragment.newInstance());
        // Each entry needs a token. With none stored, every click starts LoginActivity, and
        // getNextStartedActivity consumes one intent per click, so an older intent cannot pass a
        // later check.
        for (int id : new int[]{R.id.id_btn_recharge, R.id.id_enter_buy_record, R.id.id_recharge_record, R.id.id_ali_certify}) {
            f.getView().findViewById(id).performClick();
            Intent next = shadowOf(f.requireActivity()).getNextStartedActivity();
            assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        }
    }

    @Test
    public void contact_certifyWithoutAlipay_about() {
        login("13800138000", "123456");
        MyFragment f = shownUser();
        f.getView().findViewById(R.id.id_contact_us).performClick();
        // Item 0 of the contact dialog copies Constant.CONTACT_QQ to the clipboard.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        ClipboardManager cm = (ClipboardManager) f.requireContext().getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(Constant.CONTACT_QQ, cm.getPrimaryClip().getItemAt(0).getText().toString());

        f.getView().findViewById(R.id.id_ali_certify).performClick();
        assertEquals("请安装支付宝来实名认证", toast());

        f.getView().findViewById(R.id.id_about_us).performClick();
        Intent about = shadowOf(f.requireActivity()).getNextStartedActivity();
        // Builds AboutActivity from the intent just started and checks that its version label has
        // the expected prefix.
        Activity a = Robolectric.buildActivity(AboutActivity.class, about).setup().get();
        assertTrue(text(a.getWindow().getDecorView(), R.id.tv_about_version).startsWith("版本号：V"));
    }

    @Test
    public void recharge_minimum_unpaid_agreement_records() {
        login("13800138000", "123456");
        RechargeActivity a = Robolectric.setupActivity(RechargeActivity.class);
        ((CheckBox) a.findViewById(R.id.agree_recharge)).setChecked(true);
        EditText more = a.findViewById(R.id.more_money);
        // An amount of 0 is below the 0.01 minimum and is refused before any dialog appears.
        more.setText("0");
        a.findViewById(R.id.id_btn_to_recharge).performClick();
        assertEquals("充值最小值为0.01", toast());

        more.setText("30");
        a.findViewById(R.id.id_btn_to_recharge).performClick();
        // idle commits the recharge dialog's transaction, so it can be found by its tag.
        TestSupport.idle();
        RechargeFragmentDialog d = (RechargeFragmentDialog) a.getSupportFragmentManager().findFragmentByTag("RechargeDialog");
        // Paying goes through PayTask.payV2, which answers 6001, so the unpaid toast follows.
        d.getDialog().findViewById(R.id.id_btn_pay).performClick();
        TestSupport.waitFor("unpaid answer", () -> "支付失败".equals(toast()));
        assertTrue(d.isAdded()); // onSuccess only when paid: still open

        // The agreement link opens CommonWebActivity, which loads a page bundled in the app's
        // assets.
        a.findViewById(R.id.id_user_recharge_agreement).performClick();
        Intent web = shadowOf(a).getNextStartedActivity();
        Activity w = Robolectric.buildActivity(CommonWebActivity.class, web).setup().get();
        assertEquals("file:///android_asset/web/recharge-terms.html",
                shadowOf((WebView) w.findViewById(R.id.id_webview)).getLastLoadedUrl());

        // The only record listed is the 30 ordered above, and its status reads unpaid.
        ListView list = Robolectric.setupActivity(RechargeListActivity.class).findViewById(R.id.id_recharge_list);
        TestSupport.waitFor("record listed", () -> list.getAdapter().getCount() == 1);
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("¥30.0", text(row, R.id.tv_record_amount));
        assertEquals("未支付", text(row, R.id.tv_record_status));
    }
}
