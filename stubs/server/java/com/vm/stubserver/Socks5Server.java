/*
 * Stand-in for the provider's socks5 proxy servers (root mode's upstream): a small socks5 server
 * (RFC 1928 CONNECT, RFC 1929 user/password authentication) with a real relay, on loopback. No
 * served package does this, so it lives in stubs/ for runs and tests.
 */
package com.vm.stubserver;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * A socks5 server that only lets in one user/password and relays CONNECT requests by host name.
 */
public class Socks5Server {
    private final String user;
    private final String password;
    private final ExecutorService pool = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "socks5-stand-in");
        t.setDaemon(true);
        return t;
    });
    private ServerSocket server;

    public Socks5Server(String user, String password) {
        this.user = user;
        this.password = password;
    }

    /** Listens on 127.0.0.1:port (0: any free port). */
    public Socks5Server start(int port) throws IOException {
        server = new ServerSocket();
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
        pool.execute(() -> {
            while (!server.isClosed()) {
                try {
                    Socket client = server.accept();
                    pool.execute(() -> serve(client));
                } catch (IOException e) {
                    // stopped
                }
            }
        });
        return this;
    }

    public int getPort() {
        return server.getLocalPort();
    }

    public void stop() {
        try {
            server.close();
        } catch (IOException ignored) {
        }
        pool.shutdownNow();
    }

    private void serve(Socket client) {
        try {
            DataInputStream in = new DataInputStream(client.getInputStream());
            OutputStream out = client.getOutputStream();
            if (in.readUnsignedByte() != 5) {
                client.close();
                return;
            }
            byte[] methods = new byte[in.readUnsignedByte()];
            in.readFully(methods);
            boolean offersAuth = false;
            for (byte m : methods) {
                offersAuth |= m == 2;
            }
            // Only username/password authentication (method 2) is accepted, so a client that
            // offers only no-authentication is refused, though RFC 1928 also allows method 0.
            if (!offersAuth) {
                out.write(new byte[]{5, (byte) 0xFF});
                client.close();
                return;
            }
            out.write(new byte[]{5, 2});
            // The version byte of the username/password subnegotiation is read but not checked.
            in.readUnsignedByte();
            byte[] u = new byte[in.readUnsignedByte()];
            in.readFully(u);
            byte[] p = new byte[in.readUnsignedByte()];
            in.readFully(p);
            boolean ok = user.equals(new String(u, StandardCharsets.UTF_8))
                    && password.equals(new String(p, StandardCharsets.UTF_8));
            out.write(new byte[]{1, (byte) (ok ? 0 : 1)});
            if (!ok) {
                client.close();
                return;
            }
            // the relay always asks CONNECT to a host name: 5, 1, 0, 3, length, name, port
            in.readFully(new byte[4]);
            byte[] name = new byte[in.readUnsignedByte()];
            in.readFully(name);
            String host = new String(name, StandardCharsets.US_ASCII);
            int port = in.readUnsignedShort();
            Socket target;
            try {
                target = new Socket(host, port);
            } catch (IOException e) {
                // Every connect failure is answered with code 5, where RFC 1928 has separate codes
                // for other failures.
                out.write(new byte[]{5, 5, 0, 1, 0, 0, 0, 0, 0, 0});
                client.close();
                return;
            }
            out.write(new byte[]{5, 0, 0, 1, 127, 0, 0, 1, 0, 0});
            out.flush();
            pool.execute(() -> pipe(client, target));
            pipe(target, client);
        } catch (IOException e) {
            try {
                client.close();
            } catch (IOException ignored) {
            }
        }
    }

    private static void pipe(Socket from, Socket to) {
        byte[] buffer = new byte[16 * 1024];
        try {
            InputStream in = from.getInputStream();
            OutputStream out = to.getOutputStream();
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
                out.flush();
            }
            to.shutdownOutput();
            if (from.isOutputShutdown()) {
                from.close();
                to.close();
            }
        } catch (IOException e) {
            try {
                from.close();
                to.close();
            } catch (IOException ignored) {
            }
        }
    }
}
