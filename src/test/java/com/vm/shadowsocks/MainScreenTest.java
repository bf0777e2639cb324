/*
 * Drives the main screen STProxyOwnUse under Robolectric against the shared stub server. It works
 * through taps, text fields, key events and the screen's own methods, then waits on visible texts,
 * toasts and dialogs. The helpers build on one another: launch keeps each controller for closeAll,
 * login launches and signs in, tapGetIp waits out the tap debounce, and getIp also answers the VPN
 * consent. Tests change static state the screen reads, such as the API base URL,
 * LocalVpnService.IsRunning, the heartbeat socket and NET_CHECK_URLS. They put it back in tearDown
 * or a finally block.
 */
package com.vm.shadowsocks;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.vm.shadowsocks.api.OkHttpWebsocket;
import com.vm.shadowsocks.base.Constant;
import com.vm.shadowsocks.core.LocalVpnService;
import com.vm.shadowsocks.utils.RxEventBusTool;
import com.vm.shadowsocks.utils.RxLoginTool;
import com.vm.shadowsocks.utils.RxSharedPreferencesUtil;
import com.vm.stubserver.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.mockwebserver.SocketPolicy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The main screen (STProxyOwnUse): login, IP, release, heartbeat, network check and version check, through the real OKHttpUtil and the stub server. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    /**
     * The shared stub server from TestSupport; tests change its state with expire, reset and
     * setAppVersion.
     */
    StubServer server;
    /**
     * The API base as found before the test, restored in tearDown after tests point
     * Constant.API_BASE_URL elsewhere.
     */
    String base;
    /**
     * Every controller that launch creates, so closeAll can destroy them all when a test ends.
     */
    final List<ActivityController<STProxyOwnUse>> screens = new ArrayList<>();

    @Before
    public void setUp() {
        server = TestSupport.server();
        base = Constant.API_BASE_URL;
        // Each launch starts with storage access already allowed.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    @After
    public void tearDown() {
        Constant.API_BASE_URL = base;
        closeAll();
        // IsRunning is static, so a value set by one test would otherwise carry into the next.
        LocalVpnService.IsRunning = false;
        // Closes any heartbeat socket a test opened, so no beat reaches the next test.
        OkHttpWebsocket.cancel();
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    static void click(Activity a, int id) {
        a.findViewById(id).performClick();
        TestSupport.idle();
    }

    static void waitText(Activity a, int id, String expected) {
        // The "now" text is read once, when the wait starts, so a timeout message shows the value
        // from before the wait.
        TestSupport.waitFor(expected + " (now: " + text(a, id) + ")", () -> expected.equals(text(a, id)));
    }

    static void waitToast(String expected) {
        // Compares only the newest toast, so each check must come after the toast it expects.
        TestSupport.waitFor(expected, () -> expected.equals(ShadowToast.getTextOfLatestToast()));
    }

    STProxyOwnUse launch() {
        screens.add(TestSupport.launchMain());
        return screens.get(screens.size() - 1).get();
    }

    /** Closes the screens opened so far (their onDestroy forgets the saved account). */
    void closeAll() {
        for (ActivityController<STProxyOwnUse> c : screens) {
            c.destroy();
        }
        screens.clear();
    }

    /** Opens the main screen, logs in (unless a saved account already does) and waits for the reply. */
    STProxyOwnUse login(String user, String pass) {
        STProxyOwnUse a = launch();
        // A saved account may log in by itself at launch; typing is skipped then, since the name
        // already shows.
        if (!text(a, R.id.tv_user_name).equals("账号：" + user)) {
            ((EditText) a.findViewById(R.id.et_username)).setText(user);
            ((EditText) a.findViewById(R.id.et_password)).setText(pass);
            click(a, R.id.tv_login);
        }
        waitText(a, R.id.tv_user_name, "账号：" + user);
        // Waits until the usage text no longer ends in "-0"; after test01's reply it reads
        // "用量：0-2".
        TestSupport.waitFor("login reply", () -> !text(a, R.id.tv_user_count).endsWith("-0"));
        return a;
    }

    /** Taps "get IP" past the 1200 ms debounce (real time: the app reads System.currentTimeMillis). */
    static void tapGetIp(STProxyOwnUse a) {
        try {
            // 1300 ms leaves 100 ms of margin over the 1200 ms debounce.
            Thread.sleep(1300);
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
        click(a, R.id.tv_get_ip);
    }

    /** Gets an IP and grants the VPN consent the screen asks for. */
    static void getIp(STProxyOwnUse a) {
        tapGetIp(a);
        waitText(a, R.id.tv_link_ip, "127.0.0.1");
        // The screen asks for VPN consent through an activity started for result; answering
        // RESULT_OK lets it go on to start the VPN service.
        Intent consent = shadowOf(a).getNextStartedActivityForResult().intent;
        shadowOf(a).receiveResult(consent, Activity.RESULT_OK, null);
    }

    @Test
    public void loginChecksFieldsAndShowsTheAccount() {
        // Wrong entries are tried in turn on one screen: no user, no password, a wrong password
        // sent with the keyboard's Done action, then a phone-number name, each checked by its
        // toast.
        STProxyOwnUse a = launch();
        ((EditText) a.findViewById(R.id.et_password)).setText("123456");
        click(a, R.id.tv_login);
        waitToast("请输入软件账号");
        ((EditText) a.findViewById(R.id.et_username)).setText("test01");
        ((EditText) a.findViewById(R.id.et_password)).setText("");
        click(a, R.id.tv_login);
        waitToast("请输入软件密码");
        ((EditText) a.findViewById(R.id.et_password)).setText("bad");
        ((EditText) a.findViewById(R.id.et_password)).onEditorAction(android.view.inputmethod.EditorInfo.IME_ACTION_DONE);
        waitToast("用户名或密码错误");
        ((EditText) a.findViewById(R.id.et_username)).setText("13800138000");
        click(a, R.id.tv_login);
        waitToast("请购买套餐账号");

        ((EditText) a.findViewById(R.id.et_username)).setText("test01");
        ((EditText) a.findViewById(R.id.et_password)).setText("123456");
        click(a, R.id.tv_login);
        waitText(a, R.id.tv_user_name, "账号：test01");
        assertEquals(View.VISIBLE, a.findViewById(R.id.rl_has_login).getVisibility());
        assertEquals("普通版", text(a, R.id.tv_user_level));
        // The usage reads used-total; it becomes 1-2 once an IP is held, as the next launch shows.
        assertEquals("用量：0-2", text(a, R.id.tv_user_count));
        assertTrue(text(a, R.id.tv_user_time).startsWith("到期时间："));

        // a saved account (with auto_link) logs in again at the next start and connects
        RxSharedPreferencesUtil.getInstance().putBoolean("auto_link", true);
        // The account saved by the first screen makes this launch log in by itself, and auto_link
        // makes it fetch an IP, using one more connection.
        STProxyOwnUse again = launch();
        waitText(again, R.id.tv_link_ip, "127.0.0.1");
        assertEquals("用量：1-2", text(again, R.id.tv_user_count));
    }

    @Test
    public void getIpStartsTheVpnWithTheAssignedServer() {
        STProxyOwnUse a = login("test01", "123456");
        getIp(a);
        assertEquals("用量：1-2", text(a, R.id.tv_user_count));
        Intent vpn = shadowOf(a).getNextStartedService();
        assertEquals(LocalVpnService.class.getName(), vpn.getComponent().getClassName());
        // The extras carry the IP reply: address, port, cipher and the password the stub server
        // generates.
        assertEquals("127.0.0.1", vpn.getStringExtra("serverAddress"));
        assertTrue(vpn.getIntExtra("port", 0) > 0);
        assertTrue(vpn.getStringExtra("encryptMethod").matches("aes-256-cfb|rc4-md5"));
        assertTrue(vpn.getStringExtra("password").startsWith("relay-pass-"));
    }

    @Test
    public void ipRefusalsShowTheirTexts() throws Exception {
        STProxyOwnUse a = login("test01", "123456");
        // With location 202 the stub server has no IP to give, so the tap gets the no-IP text;
        // clearing the location lets the next request succeed.
        RxSharedPreferencesUtil.getInstance().putString("choose_location", "202");
        tapGetIp(a);
        waitText(a, R.id.tv_link_status, "没有可用IP");
        RxSharedPreferencesUtil.getInstance().putString("choose_location", "");
        getIp(a);
        tapGetIp(a); // the server's 15 s rule
        waitText(a, R.id.tv_link_status, "切换间隔不能低于15秒");
        click(a, R.id.tv_get_ip); // the local 15 s throttle
        waitText(a, R.id.tv_link_status, "切换太频繁,稍后再试");
        // test01's screen is closed first, so only screen b reacts to the later server changes.
        closeAll();

        // another device of test03 (one connection) holds its only connection
        OkHttpClient http = new OkHttpClient();
        // A plain OkHttp client logs test03 in as a second device and takes the token from the
        // x-auth-token header.
        String token = http.newCall(new Request.Builder().url(base + "/v1.0/client/user").post(okhttp3.RequestBody.create(
                "{\"username\":\"test03\",\"password\":\"333333\"}", null)).build()).execute().header("x-auth-token");
        // Getting an IP under another key uses test03's single connection, so the screen's own
        // request is refused as full.
        http.newCall(new Request.Builder().url(base + "/v1.0/client/ip?location=&key=test03:other")
                .header("x-auth-token", token).build()).execute().close();
        STProxyOwnUse b = login("test03", "333333");
        tapGetIp(b);
        waitText(b, R.id.tv_link_status, "连接数已用满");

        // Marking the account expired on the server changes the refusal on the next tap.
        server.expire("test03");
        tapGetIp(b);
        waitText(b, R.id.tv_link_status, "您的账号已过期");

        server.reset(); // tokens are gone
        tapGetIp(b);
        // The screen's stored token is unknown to the reset server, so the reply asks for a new
        // login.
        waitText(b, R.id.tv_link_status, "登录失效,请退出重新登录");
    }

    @Test
    public void staticIpHistoryIsNewestFirstWithoutDuplicatesAtMost100() {
        STProxyOwnUse a = login("test01", "123456"); // version "1" keeps a history
        a.initFixedIPInfo();
        // 101 entries into a list capped at 100 drop the oldest, host 1, leaving 101 first and 2
        // last.
        for (int i = 1; i <= 101; i++) {
            a.addStaticIpToList(i, 7);
        }
        // Host 50 is already present, so re-adding it changes nothing: the size stays 100 and 101
        // stays first.
        a.addStaticIpToList(50, 7);
        assertEquals(100, a.staticIPList.size());
        assertEquals(101, a.staticIPList.get(0).hostId);
        assertEquals(2, a.staticIPList.get(99).hostId);
    }

    @Test
    public void networkFailureRetriesThenGivesUp() {
        STProxyOwnUse a = login("test01", "123456");
        // Requests to this address fail, so the IP fetch gives up and the screen shows its failure
        // texts.
        Constant.API_BASE_URL = "http://127.0.0.1:1";
        tapGetIp(a);
        waitText(a, R.id.tv_link_name, "获取IP失败");
        assertEquals("请稍后再试", text(a, R.id.tv_link_status));
        // with an IP held (its change throttled), the failed change is still retried
        Constant.API_BASE_URL = base;
        getIp(a);
        Constant.API_BASE_URL = "http://127.0.0.1:1";
        tapGetIp(a);
        waitText(a, R.id.tv_link_name, "获取IP失败");
    }

    @Test
    public void networkCheckChangesIpAfterThreeFailures() throws Exception {
        STProxyOwnUse a = login("test01", "123456");
        getIp(a);
        // NET_CHECK_URLS is a shared static array: it is copied, filled in place with a failing
        // address, and copied back in finally so later tests check the real URLs.
        String[] urls = STProxyOwnUse.NET_CHECK_URLS.clone();
        java.util.Arrays.fill(STProxyOwnUse.NET_CHECK_URLS, "http://127.0.0.1:1/");
        try {
            Thread.sleep(1300); // past the 1200 ms debounce of doChangeIp
            a.onStatusChanged("", true); // the VPN reports it runs: the check starts 3 s later
            TestSupport.idleFor(3000);
            // the third failure asks for a new IP, which the server refuses within 15 s
            waitText(a, R.id.tv_link_status, "切换间隔不能低于15秒");
        } finally {
            System.arraycopy(urls, 0, STProxyOwnUse.NET_CHECK_URLS, 0, urls.length);
        }
    }

    @Test
    public void exitReleasesTheIpAndCloses_failedReleaseTriedOnceMore() throws Exception {
        STProxyOwnUse a = login("test01", "123456");
        getIp(a);
        // With exit_mode on and the change event sent, the logout button reads "退出", and a tap
        // releases the IP and finishes the screen.
        RxSharedPreferencesUtil.getInstance().putBoolean("exit_mode", true);
        RxEventBusTool.sendEvents(Constant.EventTag.EVENT_EXIT_MODE_CHANGED);
        TestSupport.idle();
        assertEquals("退出", text(a, R.id.tv_logout));
        click(a, R.id.tv_logout);
        TestSupport.waitFor("finish", a::isFinishing);
        // save_ipid reset to 0 shows the release succeeded.
        assertEquals(0, RxSharedPreferencesUtil.getInstance().getInt("save_ipid", -1));

        STProxyOwnUse b = login("test01", "123456");
        getIp(b);
        RxSharedPreferencesUtil.getInstance().putBoolean("exit_mode", true);
        RxEventBusTool.sendEvents(Constant.EventTag.EVENT_EXIT_MODE_CHANGED);
        // With the base unreachable, both release tries fail; the screen still finishes, and
        // save_ipid keeps the IP id for a later release.
        Constant.API_BASE_URL = "http://127.0.0.1:1";
        click(b, R.id.tv_logout);
        TestSupport.idleFor(250);
        TestSupport.waitFor("finish after two tries", b::isFinishing);
        assertFalse(RxSharedPreferencesUtil.getInstance().getInt("save_ipid", 0) == 0);

        // a login on a new screen releases that IP first; two failed releases leave the screen open
        // (a front server cuts off each release reply and redirects the rest to the stub server)
        closeAll();
        AtomicInteger releases = new AtomicInteger();
        try (MockWebServer front = new MockWebServer()) {
            front.setDispatcher(new Dispatcher() {
                @Override
                public MockResponse dispatch(RecordedRequest r) {
                    // Only PUT requests to /v1.0/client/ip? count as releases; every other request
                    // gets a 307 to the stub server, which OkHttp follows with the same method.
                    if ("PUT".equals(r.getMethod()) && r.getPath().startsWith("/v1.0/client/ip?")) {
                        releases.incrementAndGet();
                        return new MockResponse().setBody("released").setSocketPolicy(SocketPolicy.DISCONNECT_DURING_RESPONSE_BODY);
                    }
                    return new MockResponse().setResponseCode(307).setHeader("Location", base + r.getPath());
                }
            });
            // The trailing slash is stripped so paths append to this base as they do to the stub
            // server's.
            Constant.API_BASE_URL = front.url("").toString().replaceAll("/$", "");
            STProxyOwnUse c = login("test01", "123456");
            // The new login first releases the IP that screen b left saved; both tries fail
            // because each reply is cut off mid-body.
            TestSupport.waitFor("two releases", () -> releases.get() >= 2);
            TestSupport.idleFor(250);
            // Extra looper idling and real time give any pending finish a chance to take effect
            // before checking that the screen stays open.
            Thread.sleep(500);
            TestSupport.idle();
            assertFalse(c.isFinishing());
        }
    }

    @Test
    public void disconnectStopsReleasesAndKeepsTheScreen_backGoesHomeOrExits() {
        STProxyOwnUse a = login("test01", "123456");
        getIp(a);
        shadowOf(a).clearNextStartedActivities();
        // With an IP held, Back sends the user to the home screen instead of closing.
        a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(shadowOf(a).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));

        // IsRunning true turns the logout button into "断开"; tapping it stops the VPN without
        // finishing the screen.
        LocalVpnService.IsRunning = true;
        assertEquals("断开", text(a, R.id.tv_logout));
        click(a, R.id.tv_logout);
        assertFalse(LocalVpnService.IsRunning);
        waitText(a, R.id.tv_logout, "退出");
        assertEquals("已断开", text(a, R.id.tv_link_name));
        assertFalse(a.isFinishing());

        // Once disconnected, Back finishes the screen.
        a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        TestSupport.idleFor(250);
        assertTrue(a.isFinishing());
    }

    /** Starts the beat as a running VPN does (without the network check) and waits for the socket. */
    static void startBeats(STProxyOwnUse a) {
        LocalVpnService.IsRunning = true;
        // isAutoReIp is static; it is off only during onStatusChanged, so the network check
        // doesn't start, and is then put back.
        boolean reIp = STProxyOwnUse.isAutoReIp;
        STProxyOwnUse.isAutoReIp = false;
        a.onStatusChanged("running", true);
        STProxyOwnUse.isAutoReIp = reIp;
        // 29 s of looper time lets the delayed beat start run before the wait for the open socket.
        TestSupport.idleFor(29000);
        TestSupport.waitFor("socket open", () -> OkHttpWebsocket.getStatus() == OkHttpWebsocket.Status.Open);
    }

    /** Takes the IP away from the app's key on the server, as another login of the key would. */
    void dropIpOnServer(STProxyOwnUse a) throws Exception {
        // The key is the user name plus the stored deviceNo, matching the IP the app holds.
        String key = "test01:" + RxSharedPreferencesUtil.getInstance().getString("deviceNo");
        // A PUT with the screen's ipId and the saved token releases that IP on the server.
        new OkHttpClient().newCall(new Request.Builder().url(base + "/v1.0/client/ip?ipId=" + a.ipId + "&key=" + key)
                .header("x-auth-token", RxSharedPreferencesUtil.getInstance().getString(Constant.ACCOUNT_TOKEN))
                .put(okhttp3.RequestBody.create(new byte[0], null)).build()).execute().close();
    }

    @Test
    public void beatRepliesOfflineAndExpired() throws Exception {
        STProxyOwnUse a = login("test01", "123456");
        getIp(a);
        startBeats(a);

        // 400 with auto re-IP on: a new IP, and the proxy asks to start again
        dropIpOnServer(a);
        // 16 s of looper time reaches the next beat, which finds the IP gone.
        TestSupport.idleFor(16000);
        // With auto re-IP on, the screen fetches a new IP and asks for VPN consent again, seen as
        // a new activity started for result.
        TestSupport.waitFor("restart", () -> shadowOf(a).getNextStartedActivityForResult() != null);
        waitText(a, R.id.tv_link_ip, "127.0.0.1");
        assertEquals("", text(a, R.id.tv_link_status));

        // 400 with auto re-IP off: stopped, offline text
        STProxyOwnUse.isAutoReIp = false;
        startBeats(a);
        dropIpOnServer(a);
        TestSupport.idleFor(16000);
        waitText(a, R.id.tv_link_status, a.getString(R.string.acc_offline));

        // 408: the account expired
        getIp(a);
        startBeats(a);
        server.expire("test01");
        TestSupport.idleFor(16000);
        waitText(a, R.id.tv_link_status, "账号过期，请续费");
        assertEquals("已断网", text(a, R.id.tv_link_name));
    }

    @Test
    public void versionCheckShowsBadgeAndForcedUpgradeDialog() {
        // Version 2, not forced: only the badge dot shows, and no dialog is up.
        server.setAppVersion("2", false);
        STProxyOwnUse a = launch();
        TestSupport.idleFor(1500);
        TestSupport.waitFor("badge", () -> a.findViewById(R.id.id_badge_dot).getVisibility() == View.VISIBLE);
        assertTrue(ShadowDialog.getLatestDialog() == null || !ShadowDialog.getLatestDialog().isShowing());

        server.setAppVersion("2", true);
        STProxyOwnUse b = launch();
        TestSupport.idleFor(1500);
        TestSupport.waitFor("upgrade dialog", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        Dialog d = ShadowDialog.getLatestDialog();
        assertFalse(shadowOf(d).isCancelable());
        assertEquals("发现新版本：V1.0", ((TextView) d.findViewById(R.id.tv_upgrade_version)).getText().toString());
        assertEquals(2, ((LinearLayout) d.findViewById(R.id.ll_upgrade_tips)).getChildCount());
        assertEquals(View.GONE, d.findViewById(R.id.tv_upgrade_cancel).getVisibility());
        // Confirm enqueues one DownloadManager request and leaves the dialog showing.
        d.findViewById(R.id.tv_upgrade_confirm).performClick();
        DownloadManager dm = (DownloadManager) b.getSystemService(Context.DOWNLOAD_SERVICE);
        assertEquals(1, shadowOf(dm).getRequestCount());
        assertTrue(d.isShowing());
        // the download completes: its file goes to the system installer through the FileProvider
        shadowOf(b).clearNextStartedActivities();
        b.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, shadowOf(dm).getRequestCount() - 1L)); // ids from 0
        TestSupport.idle();
        Intent install = shadowOf(b).getNextStartedActivity();
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals("content://com.vm.shadowsocks.fileprovider/download/stproxy.apk", install.getDataString());
    }

    @Test
    public void newIntentFromOrderListLogsInWithThatPackage() {
        STProxyOwnUse a = login("test01", "123456");
        getIp(a);
        // newIntent goes to the running screen's controller, as a return from the order list
        // would, carrying another account's credentials.
        screens.get(0).newIntent(new Intent(a, STProxyOwnUse.class)
                .putExtra(Constant.AUTO_CONN_FROM_ORDERLIST, true).putExtra("username", "test03").putExtra("password", "333333"));
        TestSupport.idleFor(250);
        waitText(a, R.id.tv_user_name, "账号：test03");
        assertEquals("独享版", text(a, R.id.tv_user_level));
        // the account kept for the next auto-login holds that package's password
        assertEquals("333333", RxLoginTool.getAccountInfo().getData().getPassword());
    }
}
