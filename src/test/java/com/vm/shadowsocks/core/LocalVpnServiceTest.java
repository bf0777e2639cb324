/*
 * Drives LocalVpnService end to end under Robolectric, with a local echo server as the target, a
 * TunDevice as the device the service is handed, and a ProxyRelayServer on a free local port as
 * the proxy. setUp must run before start, because the static deviceStandIn hook and the status
 * listener have to be in place before the service is created. tearDown undoes both static
 * settings, so a failed test cannot leak a running flag or a device into the next one. Stopping is
 * requested only by clearing the static IsRunning flag. The tests then wait for both a false
 * status and the service stopping itself.
 */
package com.vm.shadowsocks.core;

import android.content.Intent;

import com.vm.shadowsocks.TestSupport;
import com.vm.stubserver.ProxyRelayServer;
import com.vm.stubserver.TunDevice;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.DataInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** LocalVpnService carries a device connection through the encrypted-proxy relay to a target. */
@RunWith(RobolectricTestRunner.class)
public class LocalVpnServiceTest {
    /**
     * Echo target on a port chosen by the OS; its port is what the tunnel is asked to forward to.
     */
    private ServerSocket echo;
    private TunDevice tun;
    /**
     * Holds each isRunning value the listener reports. The copy-on-write list lets waitFor's
     * polling iterate it while entries are being added.
     */
    private final List<Boolean> statuses = new CopyOnWriteArrayList<>();
    private final LocalVpnService.onStatusChangedListener listener = new LocalVpnService.onStatusChangedListener() {
        @Override
        public void onStatusChanged(String status, Boolean isRunning) {
            // Only the running flag is kept; the status text is ignored.
            statuses.add(isRunning);
        }

        @Override
        public void onLogReceived(String logString) {
        }
    };

    @Before
    public void setUp() throws Exception {
        echo = new ServerSocket(0);
        // Serves one connection at a time and copies every byte back until the client closes its
        // side. A read of -1 ends the copy, and try-with-resources then closes the socket.
        Thread t = new Thread(() -> {
            while (true) {
                try (Socket s = echo.accept()) {
                    InputStream in = s.getInputStream();
                    OutputStream out = s.getOutputStream();
                    byte[] b = new byte[4096];
                    for (int n; (n = in.read(b)) >= 0; ) {
                        out.write(b, 0, n);
                    }
                } catch (Exception e) {
                    // Once tearDown has closed the server socket, the resulting exception ends the
                    // thread. Any other error, such as a reset connection, just moves on to the
                    // next accept.
                    if (echo.isClosed()) {
                        return;
                    }
                }
            }
        });
        // Daemon, so an accept that is still blocked never keeps the JVM alive.
        t.setDaemon(true);
        t.start();
        tun = new TunDevice();
        // The service reads this static hook, so it must be set before start creates the service;
        // tearDown sets it back to null.
        LocalVpnService.deviceStandIn = tun;
        LocalVpnService.addOnStatusChangedListener(listener);
    }

    @After
    public void tearDown() throws Exception {
        // Cleared in case a test failed before stopping the service, so the next test starts with
        // the flag false.
        LocalVpnService.IsRunning = false;
        LocalVpnService.removeOnStatusChangedListener(listener);
        LocalVpnService.deviceStandIn = null;
        tun.close();
        echo.close();
    }

    private ServiceController<LocalVpnService> start(String method, int port, String password) {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), LocalVpnService.class);
        i.putExtra("cityName", "广州-电信1");
        i.putExtra("serverAddress", "127.0.0.1");
        i.putExtra("port", port);
        i.putExtra("encryptMethod", method);
        i.putExtra("password", password);
        i.putExtra("isCertify", false);
        ServiceController<LocalVpnService> c = Robolectric.buildService(LocalVpnService.class, i).create().startCommand(0, 1);
        TestSupport.waitFor("VPN running", () -> LocalVpnService.IsRunning && statuses.contains(true));
        return c;
    }

    @Test
    public void echoComesBackThroughTheTunnelForEachMethod() throws Exception {
        // Each cipher gets its own relay, password and service instance, so a key or cipher
        // mismatch would garble the echo for that method alone.
        for (String method : new String[]{"rc4-md5", "aes-256-cfb", "chacha20-ietf"}) {
            ProxyRelayServer relay = new ProxyRelayServer(0, method, "pw-" + method);
            ServiceController<LocalVpnService> c = start(method, relay.getPort(), "pw-" + method);
            // 200,000 bytes is far more than one 4096-byte echo read, so the data crosses many
            // packets; seed 7 gives the same bytes on every run.
            byte[] sent = new byte[200_000];
            new Random(7).nextBytes(sent);
            // tun.forward yields a local port, and the echo check below shows that a connection to
            // it reaches the echo server through the tunnel.
            try (Socket s = new Socket("127.0.0.1", tun.forward("127.0.0.1", echo.getLocalPort()))) {
                s.setSoTimeout(10_000);
                // The writer runs on its own thread so reading proceeds at the same time. Writing
                // all 200,000 bytes before reading could fill the socket buffers and block both
                // sides.
                Thread writer = new Thread(() -> {
                    try {
                        s.getOutputStream().write(sent);
                    } catch (Exception ignored) {
                    }
                });
                writer.start();
                byte[] got = new byte[sent.length];
                // readFully returns only after exactly sent.length bytes; a stall past the 10 s
                // timeout or an early close throws instead.
                new DataInputStream(s.getInputStream()).readFully(got);
                assertArrayEquals(method, sent, got);
            }
            // Fully stops this method's service before the next one starts. Clearing statuses
            // afterwards keeps the next start's wait from being met by this run's entries.
            LocalVpnService.IsRunning = false;
            TestSupport.waitFor("stopped", () -> statuses.contains(false) && shadowOf(c.get()).isStoppedBySelf());
            c.destroy();
            relay.close();
            statuses.clear();
        }
    }

    @Test
    public void settingIsRunningFalseStopsTheServiceAndTellsListeners() throws Exception {
        ProxyRelayServer relay = new ProxyRelayServer(0, "rc4-md5", "pw");
        ServiceController<LocalVpnService> c = start("rc4-md5", relay.getPort(), "pw");
        // A started service must have posted a foreground notification.
        assertTrue(shadowOf(c.get()).getLastForegroundNotification() != null);
        LocalVpnService.IsRunning = false;
        // Clearing the flag alone must lead to a false status, a self-stop and removal from the
        // foreground.
        TestSupport.waitFor("listeners told (status, false)", () -> statuses.contains(false));
        TestSupport.waitFor("stopped itself", () -> shadowOf(c.get()).isStoppedBySelf());
        assertTrue(shadowOf(c.get()).isForegroundStopped());
        relay.close();
    }
}
