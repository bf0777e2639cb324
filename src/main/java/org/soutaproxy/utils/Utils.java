package org.soutaproxy.utils;

import com.vm.shadowsocks.utils.RxShellTool;

import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

/**
 * Root mode helpers: the shared thread pool and commands run as root through su.
 */
public class Utils {
    private static final long ROOT_TIMEOUT_S = 20;
    private static ExecutorService threadPool;

    public static synchronized ExecutorService getThreadPool() {
        if (threadPool == null) {
            threadPool = Executors.newCachedThreadPool();
        }
        return threadPool;
    }

    /** Clears an app's data (the main screen's auto clean). False without root. */
    public static boolean clearAppData(String pkg) {
        return execRoot("pm clear " + pkg) != null;
    }

    /**
     * Runs the commands in one root shell and returns what they print, or null when there is no
     * su, the shell fails or the last command exits with an error.
     */
    public static String execRoot(String... commands) {
        String su = RxShellTool.findSu();
        if (su == null) {
            return null;
        }
        Process process = null;
        try {
            process = new ProcessBuilder(su).redirectErrorStream(true).start();
            final Process running = process;
            // Read on the pool, so a su that never answers (no grant) can't block past the timeout.
            Future<byte[]> output = getThreadPool().submit(new Callable<byte[]>() {
                @Override
                public byte[] call() throws Exception {
                    return readAll(running);
                }
            });
            OutputStream in = process.getOutputStream();
            for (String command : commands) {
                in.write((command + "\n").getBytes(StandardCharsets.UTF_8));
            }
            in.write("exit\n".getBytes(StandardCharsets.UTF_8));
            in.flush();
            in.close();
            if (exitCode(process) != 0) {
                return null;
            }
            return new String(output.get(ROOT_TIMEOUT_S, TimeUnit.SECONDS), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return null;
        } finally {
            if (process != null) {
                process.destroy();
            }
        }
    }

    /** The exit code, or -1 after the timeout (Process.waitFor with a timeout needs API 26). */
    private static int exitCode(Process process) throws InterruptedException {
        long end = System.currentTimeMillis() + ROOT_TIMEOUT_S * 1000;
        while (true) {
            try {
                return process.exitValue();
            } catch (IllegalThreadStateException running) {
                if (System.currentTimeMillis() > end) {
                    return -1;
                }
                Thread.sleep(50);
            }
        }
    }

    private static byte[] readAll(Process process) throws java.io.IOException {
        java.io.ByteArrayOutputStream buffer = new java.io.ByteArrayOutputStream();
        java.io.InputStream out = process.getInputStream();
        byte[] chunk = new byte[4096];
        int n;
        while ((n = out.read(chunk)) != -1) {
            buffer.write(chunk, 0, n);
        }
        return buffer.toByteArray();
    }
}
