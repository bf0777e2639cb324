/*
 * Drives the main screen's more-options popup and the screens it leads to under Robolectric,
 * against the stub server that setUp starts or resets to its seed data before each test. Most
 * tests log in through login, which fills the form, waits until the user label shows the account,
 * then opens the popup. The open helper builds each screen and records its controller so tearDown
 * can destroy it. Helpers such as click, tap, confirm and tapRow idle the main looper after
 * acting, while toast and waitForIp spin it until replies from network threads land. The last two
 * tests drive the relay and the proxy service directly.
 */
package com.vm.shadowsocks;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.vm.shadowsocks.core.LocalVpnService;
import com.vm.shadowsocks.ui.AppCleanActivity;
import com.vm.shadowsocks.ui.STProxyChooseLocation;
import com.vm.shadowsocks.ui.STProxySettings;
import com.vm.shadowsocks.ui.StaticIPListActivity;
import com.vm.shadowsocks.utils.RxSharedPreferencesUtil;
import com.vm.stubserver.Socks5Server;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.soutaproxy.STProxyService;
import org.soutaproxy.TransparentRelay;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The more-options popup and its dialogs, floating ball, settings, app cleaning, location screen, root mode. */
@RunWith(RobolectricTestRunner.class)
public class PopupScreensTest {
    /**
     * Every controller built by open is kept here so tearDown can destroy it, including the second
     * copy when a test opens the same screen twice.
     */
    final List<ActivityController<?>> opened = new ArrayList<>();
    /**
     * The shared singleton: tests seed keys through it before a screen reads them and assert keys
     * such as choose_location and clean_packages that the app writes.
     */
    final RxSharedPreferencesUtil prefs = RxSharedPreferencesUtil.getInstance();
    /**
     * Set by login, or by open in the last test; waitForIp reads this screen's labels.
     */
    STProxyOwnUse main;

    @Before
    public void setUp() {
        // The first call starts the stub server and later calls reset it, so every test sees the
        // same seed accounts, cities and IPs.
        TestSupport.server();
        // Granting storage up front keeps screens from stopping at a permission request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        // Overlay permission lets the floating ball window be added, which
        // ballShowsTheIpAndATapChangesIt looks for among the window manager's views.
        ShadowSettings.setCanDrawOverlays(true);
    }

    @After
    public void tearDown() {
        // StartTest notes that the event bus outlives a test, so each screen is destroyed to take
        // it off the bus before the next test.
        for (ActivityController<?> c : opened) c.destroy();
    }

    <T extends Activity> T open(Class<T> cls, Intent intent) {
        // setup runs create, start and resume; a null intent gives the screen a default launch
        // intent.
        ActivityController<T> c = Robolectric.buildActivity(cls, intent).setup();
        opened.add(c);
        // Work posted during create and resume runs before the caller inspects the screen.
        TestSupport.idle();
        return c.get();
    }

    /** Logs the account in on a new main screen and opens the popup. */
    void login(String user) {
        main = open(STProxyOwnUse.class, null);
        ((EditText) main.findViewById(R.id.et_username)).setText(user);
        ((EditText) main.findViewById(R.id.et_password)).setText("123456");
        // The login request goes to the stub server on a network thread.
        click(main, R.id.tv_login);
        // The reply is posted back to the main looper, so the test spins it until the label reads
        // the prefix followed by the account name.
        TestSupport.waitFor("login", () -> ("账号：" + user).equals(text(main, R.id.tv_user_name)));
        // Opens the popup, after which main.moreOptionPopup's entries can be clicked.
        click(main, R.id.rightmenu);
    }

    static String text(Activity a, int id) {
        // Throws ClassCastException if the id is not a TextView.
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    static void click(Activity a, int id) {
        // performClick runs the listener at once; idle then runs what the listener posted.
        a.findViewById(id).performClick();
        TestSupport.idle();
    }

    static void toast(String text) {
        // Exact match on the latest toast only, so an earlier toast with the same text would also
        // satisfy it.
        TestSupport.waitFor(text, () -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    /**
     * Returns the most recent AlertDialog; if the click opened none, this is whatever dialog was
     * latest before, or null.
     */
    static AlertDialog tap(View entry) {
        entry.performClick();
        TestSupport.idle();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    static void confirm(android.app.Dialog d) {
        (d instanceof AlertDialog ? ((AlertDialog) d).getButton(DialogInterface.BUTTON_POSITIVE) : ((androidx.appcompat.app.AlertDialog) d).getButton(DialogInterface.BUTTON_POSITIVE)).performClick();
        TestSupport.idle();
    }

    void waitForIp(Predicate<String> name) {
        TestSupport.waitFor("IP", () -> "127.0.0.1".equals(text(main, R.id.tv_link_ip)) && name.test(text(main, R.id.tv_link_name)));
    }

    /** Taps row i of a list once it has n rows. */
    static void tapRow(Activity a, int listId, int n, int i) {
        RecyclerView rv = a.findViewById(listId);
        // The adapter fills from a server reply, so the test waits for at least n rows.
        TestSupport.waitFor("rows", () -> rv.getAdapter().getItemCount() >= n);
        // Without a measure and a 1000 by 3000 pixel layout the RecyclerView creates no child
        // views and getChildAt returns null.
        rv.measure(0, 0);
        rv.layout(0, 0, 1000, 3000);
        // Child index i equals adapter position i only while the list is unscrolled and every row
        // fits in the laid-out area.
        rv.getChildAt(i).performClick();
        TestSupport.idle();
    }

    void history() {
        prefs.putString("acc_type", "1");
        prefs.putBoolean("switch_static_ip", true);
        // A single history entry; the history dialog shows its ipName and date as "深圳-联通1  d", as
        // asserted below.
        prefs.putString("static_ip_list", "[{\"hostId\":2,\"lineId\":1,\"ipName\":\"深圳-联通1\",\"date\":\"d\"}]");
    }

    @Test
    public void popupEntriesOpenWhatTheyName() {
        history();
        login("test01");
        View[] entries = {main.moreOptionPopup.getTv_settings(), main.moreOptionPopup.getTv_choose_location(), main.moreOptionPopup.getTv_static_ip_list()};
        Class<?>[] screens = {STProxySettings.class, STProxyChooseLocation.class, StaticIPListActivity.class};
        // getNextStartedActivity removes the intent it returns, so each pass checks only the start
        // caused by that click.
        for (int i = 0; i < 3; i++) {
            entries[i].performClick();
            assertEquals(screens[i].getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        }
        // The auto-change entry's dialog is recognised by its extend-seconds field.
        assertNotNull(tap(main.moreOptionPopup.getTv_auto_change()).findViewById(R.id.et_extend_second));
        AlertDialog h = tap(main.moreOptionPopup.getTv_location_history());
        assertEquals("深圳-联通1  d", shadowOf(h).getItems()[0].toString());
        main.moreOptionPopup.getTv_location_choose().performClick();
        // The area list arrives from the server, so the test waits until the latest dialog is no
        // longer the history dialog h.
        TestSupport.waitFor("area dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != h);
        assertEquals("广东 广州", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems()[0].toString());
    }

    @Test
    public void extendDialogEventsReachTheTimer() {
        login("test01");
        // Checking and then unchecking auto-change shows that confirming starts and stops the
        // timer message on the main handler.
        for (boolean on : new boolean[]{true, false}) {
            AlertDialog d = tap(main.moreOptionPopup.getTv_auto_change());
            ((CompoundButton) d.findViewById(R.id.cb_extend_auto_change)).setChecked(on);
            ((EditText) d.findViewById(R.id.et_extend_second)).setText("20");
            confirm(d);
            assertEquals(on, main.handler.hasMessages(0x3)); // AUTO_CHANGE
        }
    }

    @Test
    public void areaChoiceReachesTheNextIpRequest() {
        login("test01");
        main.moreOptionPopup.getTv_location_choose().performClick();
        TestSupport.waitFor("area dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2); // 浙江 杭州
        confirm(ShadowAlertDialog.getLatestAlertDialog());
        // Confirming stores the picked city's code, the same "201" the location screen saves for
        // 杭州.
        assertEquals("201", prefs.getString("choose_location"));
        click(main, R.id.tv_get_ip);
        // A name starting with the city shows the saved area went with the request.
        waitForIp(n -> n.startsWith("杭州"));
    }

    @Test
    public void historyPickReachesTheNextIpRequest() {
        history();
        login("test01");
        shadowOf(tap(main.moreOptionPopup.getTv_location_history())).clickOnItem(0);
        // Moves the looper clock 250 ms so anything the pick scheduled with a delay has run before
        // the wait starts.
        TestSupport.idleFor(250);
        waitForIp("深圳-联通1"::equals);
    }

    @Test
    public void ballShowsTheIpAndATapChangesIt() {
        prefs.putBoolean("float_ball", true);
        login("test01");
        WindowManager wm = (WindowManager) RuntimeEnvironment.getApplication().getSystemService(Context.WINDOW_SERVICE);
        View ball = null;
        // Scans every view the window manager holds for the ball's name label; the last match
        // wins, and none leaves ball null.
        for (View v : ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews()) {
            if (v.findViewById(R.id.id_float_ball_name) != null) ball = v;
        }
        ball.performClick();
        TestSupport.idleFor(250);
        // Any name containing "-" counts, since the ball asks for an IP from no set city.
        waitForIp(n -> n.contains("-"));
        assertEquals(text(main, R.id.tv_link_name), ((TextView) ball.findViewById(R.id.id_float_ball_name)).getText().toString());
        assertEquals("127.0.0.1", ((TextView) ball.findViewById(R.id.id_float_ball_ip)).getText().toString());
    }

    @Test
    public void settingsRows() {
        login("test01");
        STProxySettings s = open(STProxySettings.class, null);
        // Each click on the exit-mode box flips the main screen's logout label, first to 退出 and
        // then to 断开, showing the setting reaches that screen.
        for (String mode : new String[]{"退出", "断开"}) {
            click(s, R.id.cb_exit_mode);
            assertEquals(mode, text(main, R.id.tv_logout));
        }
        click(s, R.id.rl_version_check);
        toast("已是最新版本！");
        click(s, R.id.rb_root_mode);
        toast("您的手机还未Root，无法使用此模式");
        // Without root the root choice is refused and the unrooted mode stays selected.
        assertTrue(((CompoundButton) s.findViewById(R.id.rb_unroot_mode)).isChecked());
        click(s, R.id.cb_sync_selected_lines);
        confirm(ShadowDialog.getLatestDialog());
        toast("同步成功");
        click(s, R.id.img_back);
        // The back arrow finishes the settings screen.
        assertTrue(s.isFinishing());

        // With needUpgrade set, the version check shows a dialog instead of the up-to-date toast,
        // and the sync box shows as checked once the server reports the earlier sync.
        STProxySettings again = open(STProxySettings.class, new Intent().putExtra("needUpgrade", true));
        TestSupport.waitFor("sync box", () -> ((CompoundButton) again.findViewById(R.id.cb_sync_selected_lines)).isChecked());
        click(again, R.id.rl_version_check);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void appCleanChoiceIsTheMapTheMainScreenReads() {
        PackageInfo p = new PackageInfo();
        p.packageName = "com.example.game";
        p.applicationInfo = new android.content.pm.ApplicationInfo();
        p.applicationInfo.packageName = p.packageName;
        // A minimal installed package gives the clean list exactly one row.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(p);
        tapRow(open(AppCleanActivity.class, null), R.id.recyclerView, 1, 0);
        // The tap is saved as a JSON map from package name to true.
        assertEquals("{\"com.example.game\":true}", prefs.getString("clean_packages"));
        prefs.putBoolean("auto_clean_data", true);
        // With auto_clean_data on, a new main screen reads that map into appCleanSelectedMap.
        assertTrue(open(STProxyOwnUse.class, null).appCleanSelectedMap.get("com.example.game"));
    }

    @Test
    public void locationPickedSavedReadBackAndCleared() {
        login("test01");
        STProxyChooseLocation l = open(STProxyChooseLocation.class, null);
        tapRow(l, R.id.recyclerView, 2, 1);       // 浙江
        tapRow(l, R.id.recyclerView_2, 2, 0);     // 杭州
        click(l, R.id.tv_sure);
        assertEquals("201", prefs.getString("choose_location"));
        STProxyChooseLocation back = open(STProxyChooseLocation.class, null);
        // A reopened screen reads the saved code back as the chosen city.
        assertEquals("杭州", back.getChooseCity().get(0).getName());
        click(back, R.id.tv_clear);
        // Clearing empties the chosen provinces.
        assertTrue(back.getChooseProvice().isEmpty());
        click(back, R.id.tv_sure);
        toast("没有选中的地区，将全国随机");
        // Confirming an empty choice removes the key, so getString returns null.
        assertNull(prefs.getString("choose_location"));
    }

    @Test
    public void syncModeConfirmReachesTheServer() {
        login("test01");
        click(open(STProxySettings.class, null), R.id.cb_sync_selected_lines);
        // Confirming the prompt turns on sync mode on the server.
        confirm(ShadowDialog.getLatestDialog());
        toast("同步成功");
        STProxyChooseLocation l = open(STProxyChooseLocation.class, null);
        // In sync mode the location screen shows its sync prompt.
        TestSupport.waitFor("sync prompt", () -> l.findViewById(R.id.id_text_city_sync_prompt).getVisibility() == View.VISIBLE);
        tapRow(l, R.id.recyclerView, 2, 0);       // 广东
        tapRow(l, R.id.recyclerView_2, 1, 1);     // 深圳
        tapRow(l, R.id.recyclerView, 2, 1);       // 浙江
        tapRow(l, R.id.recyclerView_2, 5, 4);     // 宁波, after 广州 深圳 珠海 杭州 (no IP)
        click(l, R.id.tv_sure);
        // Two cities were picked, 深圳 and 宁波, and the toast counts them.
        toast("已选择2个地区");
        // nothing is kept locally: the next IP comes from the bound cities, i.e. 深圳's one IP (twice,
        // as a pick from every city lands there 1 in 5)
        click(main, R.id.tv_get_ip);
        waitForIp("深圳-联通1"::equals);
        // A static flag set by hand because the test never starts the VPN service; the next click
        // needs it to take the 断开 path.
        LocalVpnService.IsRunning = true;
        click(main, R.id.tv_logout);              // 断开: releases the IP
        // Once the IP is released the label reads 退出 again.
        TestSupport.waitFor("released", () -> "退出".equals(text(main, R.id.tv_logout)));
        MainScreenTest.tapGetIp(main);
        waitForIp("深圳-联通1"::equals);
        STProxyChooseLocation back = open(STProxyChooseLocation.class, null);
        // The reopened screen loads the bound cities from the server, two of them with id 102
        // first, rather than from local preferences.
        TestSupport.waitFor("cloud list", () -> back.getChooseCity().size() == 2 && back.getChooseCity().get(0).getId() == 102);
    }

    @Test
    public void gameBindAndItsRefusals() {
        login("test02");
        // The usageCount of 1 is the limit the refusal toast below reports.
        STProxyChooseLocation l = open(STProxyChooseLocation.class, new Intent().putExtra("gameId", 1)
                .putExtra("version", "2").putExtra("username", "test02").putExtra("usageCount", 1));
        // The game's existing one-city binding comes from the server.
        TestSupport.waitFor("game selection", () -> l.getChooseCity().size() == 1);
        click(l, R.id.tv_clear);
        toast("专享版不能重置，至少得绑定一个地区");
        tapRow(l, R.id.recyclerView, 2, 1);       // 浙江
        tapRow(l, R.id.recyclerView_2, 1, 0);     // 杭州
        click(l, R.id.tv_sure);
        // Adding 杭州 makes two cities, over the limit of one.
        toast("可选地区不能超过最大连接数：1");
        // The third list holds the current selection, so tapping its first row removes that city.
        tapRow(l, R.id.recyclerView_3, 2, 0);     // drop 广州
        click(l, R.id.tv_sure);
        toast("绑定成功！");
        // A successful bind also stores the city's code locally.
        assertEquals("201", prefs.getString("choose_location"));
    }

    @Test
    public void relayCarriesAConnectionThroughSocks5WithAuth() throws Exception {
        // Port 0 takes a free port; the thread serves one connection, reading a byte and writing
        // it back plus one.
        try (ServerSocket echo = new ServerSocket(0)) {
            new Thread(() -> {
                try (Socket s = echo.accept()) {
                    s.getOutputStream().write(s.getInputStream().read() + 1);
                } catch (IOException ignored) {
                }
            }).start();
            // The SOCKS5 stub accepts only these credentials.
            Socks5Server socks = new Socks5Server("s5user", "s5pass").start(0);
            // Every relayed connection is sent to the echo server's port.
            TransparentRelay relay = new TransparentRelay(c -> new InetSocketAddress("127.0.0.1", echo.getLocalPort()));
            relay.setUpstream("127.0.0.1", socks.getPort(), "s5user", "s5pass");
            relay.start(0);
            try (Socket app = new Socket("127.0.0.1", relay.getLocalPort())) {
                app.getOutputStream().write(41);
                // Getting 42 back for 41 proves the byte went through the relay and the SOCKS5 hop
                // in both directions.
                assertEquals(42, app.getInputStream().read());
            }
            relay.setUpstream("127.0.0.1", socks.getPort(), "s5user", "wrong");
            try {
                // With the wrong password the handshake must fail before any connection is
                // returned, raising an IOException with this exact message.
                relay.connect("127.0.0.1", echo.getLocalPort()).close();
                fail("wrong password let in");
            } catch (IOException expected) {
                assertEquals("socks5: authentication refused", expected.getMessage());
            }
            // Both servers are stopped by hand; only the echo socket is closed by
            // try-with-resources.
            relay.stop();
            socks.stop();
        }
    }

    @Test
    public void bundleReachesTheRelayAndEventsReachTheMainScreen() throws Exception {
        main = open(STProxyOwnUse.class, null);
        // Only create runs, so changeIP is called on a service that has not been started with an
        // intent.
        ServiceController<STProxyService> sc = Robolectric.buildService(STProxyService.class).create();
        Bundle b = new Bundle();
        b.putString("host", "127.0.0.1");
        b.putInt("port", 1080);
        sc.get().changeIP(b);
        // The relay is a private field, read by reflection to show the port from the bundle
        // reached it.
        Field f = STProxyService.class.getDeclaredField("relay");
        f.setAccessible(true);
        assertEquals(1080, ((TransparentRelay) f.get(sc.get())).getSocksPort());
        // no root here: the redirect can't be written and the main screen hears NET_NOT_AVAILABLE
        TestSupport.waitFor("NET_NOT_AVAILABLE", () -> main.getString(R.string.check_net_work_err).equals(text(main, R.id.tv_link_status)));
        sc.destroy();
        TestSupport.idle();
        // Destroying the service clears the started flag.
        assertFalse(STProxyService.isServiceStarted());
        assertTrue(main.isFinishing()); // SERVICE_STOP_SUCCESS
    }
}
