package com.vm.shadowsocks;

import android.os.Looper;

import com.vm.stubserver.StubServer;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.io.IOException;
import java.net.URI;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * The one shared test helper: the stub server (started once per JVM on the port of the
 * stproxy.server property that surefire passes) and small launch/wait helpers.
 */
public final class TestSupport {

    private static StubServer server;

    private TestSupport() {
    }

    /** The running stub server, reset to its seed data. */
    public static synchronized StubServer server() {
        try {
            if (server == null) {
                String url = System.getProperty("stproxy.server");
                if (url == null) {
                    throw new IllegalStateException("run the tests through Maven: -Dstproxy.server=http://127.0.0.1:PORT is missing");
                }
                server = StubServer.start(URI.create(url).getPort());
            } else {
                server.reset();
            }
            return server;
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Builds, creates, starts and resumes the main screen and idles until nothing is due. */
    public static ActivityController<STProxyOwnUse> launchMain() {
        ActivityController<STProxyOwnUse> c = Robolectric.buildActivity(STProxyOwnUse.class).setup();
        idle();
        return c;
    }

    /** Runs what is due on the main looper now. */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Moves the main looper's clock on and runs what falls due. */
    public static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(millis));
    }

    /**
     * Runs the main looper, its clock moving 10 ms a turn, until the condition holds: network
     * replies arrive on real threads and are posted to the main looper. Fails after 10 s (real).
     */
    public static void waitFor(String what, BooleanSupplier condition) {
        long end = System.nanoTime() + 10_000_000_000L;
        while (System.nanoTime() < end) {
            idleFor(10);
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
        fail("timed out waiting for: " + what);
    }
}
