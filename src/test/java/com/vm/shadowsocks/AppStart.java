package com.vm.shadowsocks;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.vm.shadowsocks.core.LocalVpnService;
import com.vm.stubserver.TunDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowVpnService;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;

import static org.robolectric.Shadows.shadowOf;

/**
 * The README's start: runs the app in Robolectric from the manifest's launcher intent against the
 * stub server, grants the storage permissions as a user would, and prints what each screen shows.
 * With -Dstart.user=NAME -Dstart.pass=PASS it also logs in and fetches an IP on the main screen.
 * Not part of the test suite (surefire runs it only when named).
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        URI server = URI.create(TestSupport.server().baseUrl());
        System.out.println("stub server: " + server);
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        Activity splash = Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch)
                .setup().get();
        print(splash);
        String[] asked = shadowOf(splash).getLastRequestedPermission().requestedPermissions;
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(asked);
        int[] granted = new int[asked.length];
        java.util.Arrays.fill(granted, PackageManager.PERMISSION_GRANTED);
        splash.onRequestPermissionsResult(shadowOf(splash).getLastRequestedPermission().requestCode, asked, granted);
        TestSupport.idleFor(2000);

        Activity screen = open(shadowOf(splash).getNextStartedActivity());
        if (!(screen instanceof STProxyOwnUse)) {
            // the guide of a first start: a tap on its page leads on
            ((ViewGroup) screen.findViewById(R.id.viewpager_images)).getChildAt(0).performClick();
            screen = open(shadowOf(screen).getNextStartedActivity());
        }

        String user = System.getProperty("start.user");
        if (user != null) {
            Activity main = screen;
            ((TextView) screen.findViewById(R.id.et_username)).setText(user);
            ((TextView) screen.findViewById(R.id.et_password)).setText(System.getProperty("start.pass", ""));
            screen.findViewById(R.id.tv_login).performClick();
            TestSupport.waitFor("login", () -> main.findViewById(R.id.rl_has_login).getVisibility() == View.VISIBLE);
            TestSupport.idleFor(1300);
            // the user has consented to the VPN; the device is the TUN stand-in
            ShadowVpnService.setPrepareResult(null);
            LocalVpnService.deviceStandIn = new TunDevice();
            screen.findViewById(R.id.tv_get_ip).performClick();
            TestSupport.waitFor("the VPN service started", () -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService() != null);
            Robolectric.buildService(LocalVpnService.class, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()).create().startCommand(0, 1);
            TestSupport.waitFor("the VPN running", () -> LocalVpnService.IsRunning);
            print(screen);
            System.out.println("VPN running: " + LocalVpnService.IsRunning);
            // an app's connection to a target (the stub server's HTTP port) through the VPN
            TunDevice tun = (TunDevice) LocalVpnService.deviceStandIn;
            try (Socket s = new Socket("127.0.0.1", tun.forward("127.0.0.1", server.getPort()))) {
                s.getOutputStream().write("GET /v1.0/client/version HTTP/1.0\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                System.out.println("through the VPN: " + new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8)).readLine());
            }
        }
    }

    /** Starts the activity the intent names, as the system would, and prints it. */
    private static Activity open(Intent intent) throws Exception {
        Activity screen = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent)
                .setup().get();
        TestSupport.idleFor(2000);
        print(screen);
        return screen;
    }

    /** Prints the screen's visible views: id, type and text. */
    private static void print(Activity activity) {
        System.out.println("== " + activity.getClass().getSimpleName());
        print(activity.getWindow().getDecorView(), "  ");
    }

    private static void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        String id = view.getId() > 0 ? safeName(view) : "";
        CharSequence text = view instanceof TextView ? ((TextView) view).getText() : null;
        if (!id.isEmpty() || (text != null && text.length() > 0)) {
            System.out.println(indent + id + " " + view.getClass().getSimpleName() + (text != null ? " \"" + text + "\"" : ""));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent + "  ");
            }
        }
    }

    private static String safeName(View view) {
        try {
            return view.getResources().getResourceEntryName(view.getId());
        } catch (Exception e) {
            return "";
        }
    }
}
