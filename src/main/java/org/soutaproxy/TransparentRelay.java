/*
 * Runs a loopback listener whose accept loop hands each redirected connection to the shared pool.
 * serve asks the DestinationLookup where the connection was going. connect then opens that
 * destination through the socks5 server, using the settings last given to setUpstream. Two pipe
 * calls copy bytes both ways, one on a pool thread and one on the serving thread. stop closes only
 * the listener, which ends the accept loop; connections already relayed run on until their own
 * sockets close.
 */
package org.soutaproxy;

import org.soutaproxy.utils.Utils;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

/**
 * Root mode's local relay: accepts the TCP connections that the redirect rules send to it, finds
 * each one's original destination and carries it there through the socks5 server (user/password
 * authentication, RFC 1928/1929).
 */
public class TransparentRelay {
    /**
     * Bounds both the TCP connect to the socks5 server and each read during the handshake; connect
     * lifts the read bound once the tunnel is up.
     */
    private static final int CONNECT_TIMEOUT_MS = 10000;

    /** Finds where a redirected connection was going. */
    public interface DestinationLookup {
        /** The original destination of the accepted connection, or null when unknown. */
        InetSocketAddress originalDestination(Socket client);
    }

    private final DestinationLookup lookup;
    /**
     * Volatile so pool threads running connect see values written by setUpstream on any thread;
     * each connection reads them as it opens, so a change affects only later connections.
     */
    private volatile String socksHost;
    private volatile int socksPort;
    private volatile String user, password;
    private ServerSocket serverSocket;

    public TransparentRelay(DestinationLookup lookup) {
        this.lookup = lookup;
    }

    /** Sets the socks5 server used by new connections. */
    public void setUpstream(String host, int port, String user, String password) {
        this.socksHost = host;
        this.socksPort = port;
        this.user = user;
        this.password = password;
    }

    public int getSocksPort() {
        return socksPort;
    }

    /** Listens on 127.0.0.1:port (0: any free port) and serves connections on the pool. */
    public synchronized void start(int port) throws IOException {
        // A second start while listening is ignored, even with another port.
        if (serverSocket != null) {
            return;
        }
        final ServerSocket server = new ServerSocket();
        server.setReuseAddress(true);
        // Bound to the loopback address, so only the device itself can reach it; with port 0,
        // getLocalPort reports the port the system picked.
        server.bind(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port));
        serverSocket = server;
        // The loop holds the local server, not the field, so it ends when stop closes that socket
        // even though stop also clears the field.
        Utils.getThreadPool().execute(new Runnable() {
            @Override
            public void run() {
                while (!server.isClosed()) {
                    try {
                        final Socket client = server.accept();
                        Utils.getThreadPool().execute(new Runnable() {
                            @Override
                            public void run() {
                                serve(client);
                            }
                        });
                    } catch (IOException e) {
                        // closed by stop()
                    }
                }
            }
        });
    }

    public synchronized int getLocalPort() {
        return serverSocket == null ? -1 : serverSocket.getLocalPort();
    }

    public synchronized void stop() {
        if (serverSocket != null) {
            closeQuietly(serverSocket);
            serverSocket = null;
        }
    }

    private void serve(Socket client) {
        Socket upstream = null;
        try {
            // A null result means the destination is unknown, so the client is dropped without
            // contacting the socks5 server.
            InetSocketAddress destination = lookup.originalDestination(client);
            if (destination == null) {
                closeQuietly(client);
                return;
            }
            // getHostString does no reverse lookup; the literal address or the name goes to the
            // socks5 server as a domain-name request.
            upstream = connect(destination.getHostString(), destination.getPort());
            final Socket up = upstream;
            // Client-to-upstream copying runs on a pool thread while this thread copies
            // upstream-to-client, so serve returns when the download direction ends.
            Utils.getThreadPool().execute(new Runnable() {
                @Override
                public void run() {
                    pipe(client, up);
                }
            });
            pipe(up, client);
        } catch (IOException e) {
            closeQuietly(client);
            if (upstream != null) {
                closeQuietly(upstream);
            }
        }
    }

    /**
     * Opens a connection to host:port through the socks5 server. Throws when the server can't be
     * reached, refuses the user/password or refuses the destination.
     */
    public Socket connect(String host, int port) throws IOException {
        Socket socket = new Socket();
        try {
            socket.connect(new InetSocketAddress(socksHost, socksPort), CONNECT_TIMEOUT_MS);
            socket.setSoTimeout(CONNECT_TIMEOUT_MS);
            OutputStream out = socket.getOutputStream();
            DataInputStream in = new DataInputStream(socket.getInputStream());
            // Offers user/password (method 2) only with a non-empty user; the greeting is version
            // 5, the method count, then the methods, so 5,2,0,2 offers no-auth and user/password.
            boolean auth = user != null && !user.isEmpty();
            out.write(auth ? new byte[]{5, 2, 0, 2} : new byte[]{5, 1, 0});
            out.flush();
            int version = in.readUnsignedByte();
            int method = in.readUnsignedByte();
            // 0xFF means no offered method was accepted; method 2 without a user was never
            // offered, so it is refused too.
            if (version != 5 || method == 0xFF || (method == 2 && !auth)) {
                throw new IOException("socks5: no acceptable method");
            }
            if (method == 2) {
                // RFC 1929 request: version 1, user length, user, password length, password; user
                // "ab" with password "xyz" gives 8 bytes (3 + 2 + 3): 1,2,a,b,3,x,y,z.
                byte[] u = user.getBytes(StandardCharsets.UTF_8);
                byte[] p = (password == null ? "" : password).getBytes(StandardCharsets.UTF_8);
                byte[] req = new byte[3 + u.length + p.length];
                req[0] = 1;
                req[1] = (byte) u.length;
                System.arraycopy(u, 0, req, 2, u.length);
                req[2 + u.length] = (byte) p.length;
                System.arraycopy(p, 0, req, 3 + u.length, p.length);
                out.write(req);
                out.flush();
                // The reply's version byte is skipped; only its status byte decides, 0 meaning
                // accepted.
                in.readUnsignedByte();
                if (in.readUnsignedByte() != 0) {
                    throw new IOException("socks5: authentication refused");
                }
            }
            // CONNECT with a domain-name address (type 3): version, command 1, reserved 0, type,
            // name length, name, then the port big-endian; a 9-byte name gives 16 bytes, and port
            // 443 is written as 1 then 187.
            byte[] name = host.getBytes(StandardCharsets.US_ASCII);
            byte[] req = new byte[7 + name.length];
            req[0] = 5;
            req[1] = 1;
            req[2] = 0;
            req[3] = 3;
            req[4] = (byte) name.length;
            System.arraycopy(name, 0, req, 5, name.length);
            req[5 + name.length] = (byte) (port >> 8);
            req[6 + name.length] = (byte) port;
            out.write(req);
            out.flush();
            if (in.readUnsignedByte() != 5 || in.readUnsignedByte() != 0) {
                throw new IOException("socks5: connect refused");
            }
            // Skips the reserved byte, then sizes the bound address by its type: 4 bytes for IPv4
            // (1), 16 for IPv6 (4), else a length byte for a name; with the 2 port bytes it is all
            // discarded, leaving the stream at the first relayed byte.
            in.readUnsignedByte();
            int type = in.readUnsignedByte();
            int addrLen = type == 1 ? 4 : type == 4 ? 16 : in.readUnsignedByte();
            in.readFully(new byte[addrLen + 2]);
            // Clears the handshake timeout so an idle relayed connection isn't cut by reads in
            // pipe.
            socket.setSoTimeout(0);
            return socket;
        } catch (IOException e) {
            // A failed handshake closes the socket before rethrowing, so callers receive only
            // finished tunnels.
            closeQuietly(socket);
            throw e;
        }
    }

    /**
     * Copies until end of stream, flushing each chunk; a clean end half-closes the destination so
     * its peer sees end of stream while the other direction keeps flowing.
     */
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
            // Whichever direction ends second closes both sockets.
            if (from.isOutputShutdown()) {
                closeQuietly(from);
                closeQuietly(to);
            }
        } catch (IOException e) {
            // A read or write error closes both sockets, which also breaks the opposite pipe's
            // blocking read.
            closeQuietly(from);
            closeQuietly(to);
        }
    }

    private static void closeQuietly(java.io.Closeable closeable) {
        try {
            closeable.close();
        } catch (IOException ignored) {
        }
    }
}
