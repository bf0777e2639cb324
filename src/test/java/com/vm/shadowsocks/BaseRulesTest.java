/*
 * Checks three parts of the app's base under Robolectric. The first is that OKHttpUtil's string
 * callback delivers a refused request's status code and a successful body on the main thread. The
 * second is that RxLoginTool stores and forgets the account and token. The third is that
 * EasyPermissions splits a permission result into granted, denied and all-granted callbacks.
 */
package com.vm.shadowsocks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;
import android.os.Looper;

import com.vm.shadowsocks.api.CallBackUtil;
import com.vm.shadowsocks.api.OKHttpUtil;
import com.vm.shadowsocks.base.EasyPermissions;
import com.vm.shadowsocks.bean.UserLoginBean;
import com.vm.shadowsocks.utils.GsonUtil;
import com.vm.shadowsocks.utils.RxLoginTool;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import okhttp3.Call;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

/** Rules of the app's base: HTTP callback, account store, permission results. */
@RunWith(RobolectricTestRunner.class)
public class BaseRulesTest {

    @Test
    public void callBackStringGetsCodeOfRefusalAndBodyOfSuccess() throws Exception {
        // MockWebServer serves queued replies in order, so the first GET sees the 401 and the
        // second the JSON body.
        MockWebServer server = new MockWebServer();
        server.enqueue(new MockResponse().setResponseCode(401).setBody("denied"));
        server.enqueue(new MockResponse().setBody("{\"code\":\"200\"}"));
        server.start();
        try {
            // A 401 arrives in onResponse as the string "401", not through onFailure, while a 200
            // delivers the body itself.
            assertEquals("401", get(server.url("/v1.0/client/user").toString()));
            assertEquals("{\"code\":\"200\"}", get(server.url("/v1.0/client/user").toString()));
        } finally {
            server.shutdown();
        }
    }

    /** Runs a GET and returns what reached onResponse on the main thread ("failure" otherwise). */
    private static String get(String url) throws InterruptedException {
        // A one-element array lets the anonymous callback hand its result back.
        final String[] result = new String[1];
        OKHttpUtil.okHttpGet(url, new CallBackUtil.CallBackString() {
            @Override
            public void onFailure(Call call, Exception e) {
                result[0] = "failure";
            }

            @Override
            public void onResponse(String response) {
                // Records where the callback ran, so a reply delivered off the main thread fails
                // the assertion instead of passing.
                result[0] = Looper.myLooper() == Looper.getMainLooper() ? response : "off main thread";
            }
        });
        // Polls up to 250 times at 20 ms, about 5 s, idling the main looper each time so a
        // callback posted to it can run; null comes back if neither callback ran.
        for (int i = 0; i < 250 && result[0] == null; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return result[0];
    }

    @Test
    public void loginToolKeepsAndClearsAccountAndToken() {
        UserLoginBean bean = GsonUtil.getBean("{\"data\":{\"username\":\"u1\",\"token\":\"t1\",\"version\":\"1\"}}", UserLoginBean.class);
        RxLoginTool.saveAccountInfo(bean);
        assertEquals("t1", RxLoginTool.getToken());
        assertEquals("u1", RxLoginTool.getAccountInfo().getData().getUsername());
        // After logout both the token and the saved account read back as null.
        RxLoginTool.logout();
        assertNull(RxLoginTool.getToken());
        assertNull(RxLoginTool.getAccountInfo());
    }

    @Test
    public void permissionResultReachesTheRightCallbacks() {
        final List<String> calls = new ArrayList<>();
        EasyPermissions.PermissionCallbacks callbacks = new EasyPermissions.PermissionCallbacks() {
            @Override
            public void onPermissionsGranted(int requestCode, List<String> perms) {
                calls.add("granted" + perms);
            }

            @Override
            public void onPermissionsDenied(int requestCode, List<String> perms) {
                calls.add("denied" + perms);
            }

            @Override
            public void onPermissionsAllGranted() {
                calls.add("all");
            }
        };
        String[] perms = {"a", "b"};
        // All granted: onPermissionsGranted gets every permission, then onPermissionsAllGranted
        // follows.
        EasyPermissions.onRequestPermissionsResult(1, perms, new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED}, callbacks);
        assertEquals(Arrays.asList("granted[a, b]", "all"), calls);
        calls.clear();
        // One denied: each callback gets just its own permissions, and onPermissionsAllGranted
        // isn't called.
        EasyPermissions.onRequestPermissionsResult(1, perms, new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED}, callbacks);
        assertEquals(Arrays.asList("granted[a]", "denied[b]"), calls);
    }
}
