/*
 * Exercises the shop screens against the test server started before each test: the product grid
 * and buying, the package list, renewal paid from account funds, connecting with a package, and a
 * WeChat pay result reaching the waiting renewal. renewTest01 is also used by RenewRulesTest. It
 * logs in, opens the order list and returns the RenewDialog only once its content is visible, so
 * callers can click straight away. Server replies arrive asynchronously, so results are polled
 * with TestSupport.waitFor rather than read right after a click.
 */
package com.vm.shadowsocks.fragment;

import static com.vm.shadowsocks.fragment.ShopUserTest.host;
import static com.vm.shadowsocks.fragment.ShopUserTest.login;
import static com.vm.shadowsocks.fragment.ShopUserTest.text;
import static com.vm.shadowsocks.fragment.ShopUserTest.toast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;

import com.tencent.mm.opensdk.channel.MMessageActV2;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelpay.PayResp;
import com.vm.shadowsocks.R;
import com.vm.shadowsocks.STProxyOwnUse;
import com.vm.shadowsocks.TestSupport;
import com.vm.shadowsocks.bean.UserLoginBean;
import com.vm.shadowsocks.ui.LoginActivity;
import com.vm.shadowsocks.ui.OrderListActivity;
import com.vm.shadowsocks.utils.RxLoginTool;
import com.vm.shadowsocks.wxapi.WXPayEntryActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The shop tab, the order list, renewal and connecting with a package, against the stub server. */
@RunWith(RobolectricTestRunner.class)
public class ShopOrderTest {

    @Before
    public void setUp() {
        // Every test talks to the server, so it is started before each one.
        TestSupport.server();
    }

    @Test
    public void shopListsProducts_buyWithoutBalanceEndsUnpaid() {
        BuyFragment f = host(BuyFragment.newInstance());
        GridView grid = f.getView().findViewById(R.id.id_buy_gridview);
        TestSupport.waitFor("products", () -> grid.getAdapter().getCount() == 3); // 普通版: 3 on sale
        // With no one logged in, buying opens LoginActivity instead of placing an order.
        f.getView().findViewById(R.id.id_btn_buy).performClick();
        Intent next = shadowOf(f.requireActivity()).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());

        // With no balance or coupons, the order goes to PayTask.payV2, which answers 6001, so the
        // unpaid toast is expected.
        login("13900139000", "654321"); // balance and coupons 0
        // Switching the version tab changes the grid's contents from 3 products to 2.
        f.getView().findViewById(R.id.rb_version_zx).performClick();
        assertEquals(2, grid.getAdapter().getCount());
        f.getView().findViewById(R.id.id_btn_buy).performClick();
        TestSupport.waitFor("unpaid answer", () -> "支付失败".equals(toast()));
    }

    /** Logs 13800138000 in, lists its packages and opens the renewal of test01 (2 connections, time left). */
    static RenewDialog renewTest01() {
        login("13800138000", "123456");
        OrderListActivity a = Robolectric.setupActivity(OrderListActivity.class);
        ListView list = a.findViewById(R.id.id_order_list);
        // This account has two packages, and the first row is test01.
        TestSupport.waitFor("packages", () -> list.getAdapter().getCount() == 2);
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("账号：test01", text(row, R.id.tv_order_username));
        // idle lets the dialog's fragment transaction commit, so the lookup by tag below finds it.
        row.findViewById(R.id.tv_order_renew).performClick();
        TestSupport.idle();
        RenewDialog renew = (RenewDialog) a.getSupportFragmentManager().findFragmentByTag("RenewDialog");
        // The scroll view becoming visible marks that the dialog's server data has loaded.
        TestSupport.waitFor("renew loaded", () -> renew.scrollView.getVisibility() == View.VISIBLE);
        return renew;
    }

    @Test
    public void orderList_renewFromBalance_connect() {
        RenewDialog renew = renewTest01();
        OrderListActivity a = (OrderListActivity) renew.requireActivity();
        ListView list = a.findViewById(R.id.id_order_list);
        // Records the end time before paying, so the wait below can notice the list reloading with
        // a new one.
        String end = text(list.getAdapter().getView(0, null, list), R.id.tv_order_endtime);
        renew.getDialog().findViewById(R.id.id_submit_order).performClick();
        TestSupport.idle();
        RenewConfirmDialog confirm = (RenewConfirmDialog) renew.getChildFragmentManager().findFragmentByTag("RenewConfirmDialog");
        confirm.getDialog().findViewById(R.id.id_btn_confirm_renew).performClick();
        // 1 day at 2.0 * 0.9 for 2 connections, paid from coupons: the list reloads with the new end
        TestSupport.waitFor("list updated", () -> !end.equals(text(list.getAdapter().getView(0, null, list), R.id.tv_order_endtime)));
        assertEquals("支付成功", toast());

        // The connect button starts an activity. Its intent is then handed to a launched main
        // screen through newIntent, as a screen that is already running would receive it.
        list.getAdapter().getView(0, null, list).findViewById(R.id.tv_order_connect).performClick();
        Intent connect = shadowOf(a).getNextStartedActivity();
        ActivityController<STProxyOwnUse> main = TestSupport.launchMain();
        main.newIntent(connect);
        TestSupport.waitFor("main screen logged in with test01", () -> {
            UserLoginBean acc = RxLoginTool.getAccountInfo();
            return acc != null && acc.getData() != null && "test01".equals(acc.getData().getUsername());
        });
        main.destroy(); // leaves the event bus, which outlives the test
    }

    @Test
    public void weChatPayResultReachesTheWaitingRenewal() {
        RenewDialog renew = renewTest01();
        // Sends a cancel and then a success to the same waiting dialog and checks the toast for
        // each.
        for (int errCode : new int[]{BaseResp.ErrCode.ERR_USER_CANCEL, BaseResp.ErrCode.ERR_OK}) {
            // what WeChat sends back: the SDK's own channel builds the intent with its checksum and token
            PayResp resp = new PayResp();
            resp.errCode = errCode;
            MMessageActV2.Args args = new MMessageActV2.Args();
            args.targetPkgName = renew.requireContext().getPackageName();
            args.targetClassName = WXPayEntryActivity.class.getName();
            args.bundle = new Bundle();
            resp.toBundle(args.bundle);
            args.bundle.putString("wx_token_key", "com.tencent.mm.openapi.token");
            // send starts the entry activity with this bundle; Robolectric records that start, and
            // the next line reads it back through getNextStartedActivity.
            MMessageActV2.send(renew.requireContext(), args);
            // Builds WXPayEntryActivity from that intent, so its result handling runs as it would
            // for a real callback.
            Robolectric.buildActivity(WXPayEntryActivity.class, shadowOf(renew.requireActivity()).getNextStartedActivity()).setup();
            TestSupport.idle();
            assertEquals(errCode == BaseResp.ErrCode.ERR_OK ? "支付成功" : "支付失败", toast());
        }
        // After both results, the waiting renewal dialog is no longer attached.
        assertFalse(renew.isAdded());
    }
}
