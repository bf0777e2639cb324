/*
 * Checks RenewDialog's price and end-time rules and RenewConfirmDialog's breakdown of what each
 * payment source covers. renew sets a dialog's fields directly and never shows it, so
 * calculateAmountAndTime runs on hand-made views with only the inputs the test chooses. The
 * zero-connection case instead goes through the server-backed dialog from
 * ShopOrderTest.renewTest01 and a real click. End times are checked against the clock in days with
 * a 0.01-day tolerance, since origin_endtime and the check read the clock at different moments.
 */
package com.vm.shadowsocks.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.vm.shadowsocks.R;
import com.vm.shadowsocks.TestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** RenewDialog.calculateAmountAndTime's four branches, a total of 0 connections, and RenewConfirmDialog's payment split. */
@RunWith(RobolectricTestRunner.class)
public class RenewRulesTest {
    static final long DAY = 24 * 3600 * 1000L;

    /** A dialog at price 10 per connection whose old end time is now + leftDays. */
    RenewDialog renew(int originNum, double leftDays, int num, int day) {
        // The dialog is never shown, so the views the calculation writes into are created by hand.
        RenewDialog d = new RenewDialog();
        d.checkAlipay = new CheckBox(RuntimeEnvironment.getApplication());
        d.tvExpireDate = new TextView(RuntimeEnvironment.getApplication());
        d.btnConfirm = new TextView(RuntimeEnvironment.getApplication());
        d.origin_num = originNum;
        // A negative leftDays puts the old end in the past; for example, -5 places it five days
        // ago.
        d.origin_endtime = System.currentTimeMillis() + (long) (leftDays * DAY);
        d.num = num;
        d.day = day;
        d.curPrice = 10f;
        d.calculateAmountAndTime();
        return d;
    }

    static void assertDaysFromNow(double days, long end) {
        // Turns the gap into fractional days; 0.01 of a day is about 14 minutes of slack.
        assertEquals(days, (end - System.currentTimeMillis()) / (double) DAY, 0.01);
    }

    @Test
    public void calculateAmountAndTime_branches() {
        // The end has passed, so the period restarts from now: 2 connections × 10 = 20, ending 30
        // days ahead.
        RenewDialog expired = renew(2, -5, 2, 30);          // starts again from now, all charged
        assertEquals(20f, expired.amount, 0.001);
        assertDaysFromNow(30, expired.newEndtime);
        assertTrue(expired.checkAlipay.isChecked());        // no balance: Alipay chosen

        // The remaining 10 days on 2 connections plus 30 days on the added connection are spread
        // over 3, giving 50/3 ≈ 16.67 days. Only the 1 added connection is charged, at 10.
        RenewDialog more = renew(2, 10, 3, 30);             // (10*2 + 30*1) / 3 days, 1 charged
        assertEquals(10f, more.amount, 0.001);
        assertDaysFromNow(50 / 3.0, more.newEndtime);

        // Fewer connections force at least 30 days. The 3 × 10 days left plus 30 come to 60
        // connection-days, which on 1 connection gives 60 days, charged 1 × 10.
        RenewDialog fewer = renew(3, 10, 1, 7);             // day raised to 30: (10*3 + 30) / 1
        assertEquals(30, fewer.day);
        assertEquals(10f, fewer.amount, 0.001);
        assertDaysFromNow(60, fewer.newEndtime);

        TestSupport.server();                               // -2 on 2 connections: refused, no order
        RenewDialog zero = ShopOrderTest.renewTest01();
        ((CheckBox) zero.getDialog().findViewById(R.id.cb_increase_num)).setChecked(true);
        ((EditText) zero.getDialog().findViewById(R.id.id_edit_tnum)).setText("-2");
        // Asking for -2 more on 2 connections leaves 0, so the click is refused with the minimum-1
        // toast and no confirm dialog is opened.
        zero.btnConfirm.performClick();
        TestSupport.idle();
        assertEquals("续费数量不能低于:1", ShadowToast.getTextOfLatestToast());
        assertNull(zero.getChildFragmentManager().findFragmentByTag("RenewConfirmDialog"));

        // With an unchanged count, 30 days are added exactly to the old end, 2 × 10 = 20 is
        // charged, and the button shows that amount.
        RenewDialog same = renew(2, 10, 2, 30);             // appended to the end time
        assertEquals(20f, same.amount, 0.001);
        assertEquals(same.origin_endtime + 30 * DAY, same.newEndtime);
        assertEquals("前往支付(20.0元)", same.btnConfirm.getText().toString());
    }

    /**
     * Shows the confirm dialog in a bare activity, idles the main looper so its view is built, and
     * returns the breakdown text.
     */
    String payDetails(float total, float coupons, float balance, int paySource) {
        FragmentActivity activity = Robolectric.setupActivity(FragmentActivity.class);
        Bundle b = new Bundle();
        b.putFloat("total", total);
        b.putFloat("coupons", coupons);
        b.putFloat("balance", balance);
        b.putInt("paySource", paySource);
        RenewConfirmDialog d = RenewConfirmDialog.newInstance(b);
        d.show(activity.getSupportFragmentManager(), "c");
        shadowOf(Looper.getMainLooper()).idle();
        return ((TextView) d.getDialog().findViewById(R.id.id_tv_paydetails)).getText().toString();
    }

    @Test
    public void confirmDialog_splitsCouponsThenBalanceThenSdk() {
        // Coupons are spent first, then balance, and the rest goes to the chosen SDK: 30 - 5 - 10
        // = 15, shown with two decimals. Zero parts are left out. A total of 3 against 5 in
        // coupons shows only the 3 actually used.
        assertEquals("抵用金支付:5.0元,余额支付:10.0元,支付宝支付:15.00元", payDetails(30, 5, 10, RenewDialog.PAYMENT_ALIPAY));
        assertEquals("余额支付:8.0元,微信支付:2.00元", payDetails(10, 0, 8, RenewDialog.PAYMENT_WECHAT));
        assertEquals("抵用金支付:3.0元", payDetails(3, 5, 10, RenewDialog.PAYMENT_ALIPAY));
    }
}
