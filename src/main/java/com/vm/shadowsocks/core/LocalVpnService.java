/*
 * Runs the VPN as a foreground service. Each start quits the running Tunnel thread and begins a
 * new one, which builds the device interface, starts a reader thread that splits and parses
 * packets, and then waits until told to stop. The reader hands UDP port 53 queries to a worker
 * that resolves them and writes the reply, and hands TCP segments to a TcpSession per connection.
 * Each session runs on the worker pool, opens a protected socket to the configured server and
 * pumps bytes both ways through StreamCipher. Status and log text reach registered listeners on
 * the main thread.
 */
package com.vm.shadowsocks.core;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.VpnService;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.channels.SocketChannel;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The VPN of mode 3: takes the device's IPv4 packets, ends each TCP connection here (a small user-space
 * TCP) and carries its bytes to the assigned proxy server, encrypted with the server's method (target
 * address first), and answers DNS queries (UDP 53). Started with the extras cityName, serverAddress,
 * port, encryptMethod, password, isCertify; stopped by setting {@link #IsRunning} false or stopService.
 */
public class LocalVpnService extends VpnService {

    /**
     * The Tunnel sets this true once the device is up and its reader has started. Clearing it from
     * any thread, as onRevoke does, ends the Tunnel's wait loop within about 100 ms and runs its
     * close.
     */
    public static volatile boolean IsRunning = false;

    /**
     * Test/run hook, set only where the host has no TUN (Robolectric's Builder.establish() returns null):
     * asked once per start for {descriptor the service reads the device's packets from, descriptor it
     * writes packets to}. On a phone establish() gives one descriptor for both and this stays null.
     */
    public static volatile Callable<ParcelFileDescriptor[]> deviceStandIn;

    /**
     * Both callbacks run on the main thread, posted through the service's Handler, never on tunnel
     * or worker threads.
     */
    public interface onStatusChangedListener {
        void onStatusChanged(String status, Boolean isRunning);

        void onLogReceived(String logString);
    }

    /**
     * Copy-on-write, so listeners may be added or removed while a posted runnable iterates; being
     * static, registrations outlive any one service instance.
     */
    private static final List<onStatusChangedListener> LISTENERS = new CopyOnWriteArrayList<>();

    /**
     * A listener already present by equals is skipped, so registering twice does not double the
     * callbacks.
     */
    public static void addOnStatusChangedListener(onStatusChangedListener listener) {
        if (!LISTENERS.contains(listener)) {
            LISTENERS.add(listener);
        }
    }

    public static void removeOnStatusChangedListener(onStatusChangedListener listener) {
        LISTENERS.remove(listener);
    }

    private static final String CHANNEL_ID = "local_vpn";
    private static final int NOTIFICATION_ID = 1;
    /** Address of the device side in the VPN, and the DNS server the VPN announces (answered here). */
    private static final byte[] VPN_ADDRESS = {10, 8, 0, 2};
    private static final byte[] VPN_DNS = {10, 8, 0, 1};
    /**
     * MTU - 40 (20 bytes of IP header plus 20 of TCP) gives 1460. That is the MSS offered in every
     * SYN-ACK and the ceiling on a session's segment size.
     */
    private static final int MTU = 1500;
    /**
     * This is the largest window a TCP header carries without window scaling, which is never
     * offered here; a session advertises WINDOW minus its queued bytes.
     */
    private static final int WINDOW = 65535;

    private Handler mainHandler;
    /**
     * Replaced by each onStartCommand and cleared by onDestroy or by the current Tunnel's close;
     * it is volatile because Tunnel threads compare themselves against it.
     */
    private volatile Tunnel tunnel;

    @Override
    public void onCreate() {
        super.onCreate();
        mainHandler = new Handler(Looper.getMainLooper());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(NOTIFICATION_ID, buildNotification(intent));
        // A second start quits the running tunnel first. That tunnel's close then finds it is no
        // longer current, or fails the main-thread recheck, so it neither stops the service nor
        // clears the new tunnel.
        if (tunnel != null) {
            tunnel.quit();
        }
        tunnel = new Tunnel(intent, startId);
        tunnel.start();
        // Not sticky: the Tunnel takes all its settings from the intent, so the system does not
        // restart the service without one.
        return START_NOT_STICKY;
    }

    @Override
    public void onRevoke() {
        IsRunning = false;
        super.onRevoke();
    }

    @Override
    public void onDestroy() {
        Tunnel t = tunnel;
        // The tunnel is cleared before quitting, so its close sees it is not current and posts no
        // stopSelf on a service already being destroyed; IsRunning is therefore cleared here
        // instead.
        tunnel = null;
        if (t != null) {
            IsRunning = false;
            t.quit();
        }
        super.onDestroy();
    }

    private Notification buildNotification(Intent intent) {
        String city = intent.getStringExtra("cityName");
        Notification.Builder b;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            // From Android 8 a notification needs a channel, and creating an existing channel id
            // again is allowed, so this runs on every start.
            nm.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "代理服务", NotificationManager.IMPORTANCE_LOW));
            b = new Notification.Builder(this, CHANNEL_ID);
        } else {
            b = new Notification.Builder(this);
        }
        return b.setSmallIcon(getApplicationInfo().icon).setContentTitle("代理已开启").setContentText(city == null ? "" : city)
                .setOngoing(true).build();
    }

    /**
     * Tunnel and session threads call this, so it hops to the main thread before calling each
     * listener.
     */
    private void post(final String status, final boolean running) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                for (onStatusChangedListener l : LISTENERS) {
                    l.onStatusChanged(status, running);
                }
            }
        });
    }

    private void log(final String text) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                for (onStatusChangedListener l : LISTENERS) {
                    l.onLogReceived(text);
                }
            }
        });
    }

    /** One run of the VPN: the device, its packet reader and the TCP sessions. */
    private final class Tunnel extends Thread {
        final String cityName;
        final String server;
        final int serverPort;
        final String method;
        final String password;
        final int startId;
        final SecureRandom random = new SecureRandom();
        /**
         * Maps each session key to its live connection. The reader adds entries, sessions remove
         * themselves, and close iterates, all from different threads.
         */
        final Map<Long, TcpSession> sessions = new ConcurrentHashMap<>();
        /**
         * Runs each TcpSession, its upstream pump and every DNS lookup, so each live connection
         * can hold two threads.
         */
        final ExecutorService workers = Executors.newCachedThreadPool();
        volatile boolean quit;
        /**
         * Index 0 is read from and index 1 written to; on a device both are the same TUN
         * descriptor.
         */
        ParcelFileDescriptor[] device;
        FileOutputStream deviceOut;
        /**
         * Serializes device writes from the reader, DNS workers and sessions so that packets never
         * interleave.
         */
        final Object writeLock = new Object();
        Thread reader;

        Tunnel(Intent intent, int startId) {
            super("LocalVpnService");
            cityName = intent.getStringExtra("cityName");
            server = intent.getStringExtra("serverAddress");
            serverPort = intent.getIntExtra("port", 0);
            method = intent.getStringExtra("encryptMethod");
            password = intent.getStringExtra("password") == null ? "" : intent.getStringExtra("password");
            this.startId = startId;
        }

        void quit() {
            quit = true;
            interrupt();
        }

        @Override
        public void run() {
            try {
                // Fails before anything is established, so an unusable method or an empty server
                // goes straight to close with no device.
                if (!StreamCipher.isSupported(method) || TextUtils.isEmpty(server)) {
                    throw new IOException("unsupported method " + method + " or no server");
                }
                device = establish();
                final FileChannel in = new FileInputStream(device[0].getFileDescriptor()).getChannel();
                deviceOut = new FileOutputStream(device[1].getFileDescriptor());
                reader = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        readPackets(in);
                    }
                }, "LocalVpnService-reader");
                reader.start();
                // Set only after the reader is running, so listeners hear "connected" only once a
                // device is in place.
                IsRunning = true;
                post("已连接 " + (cityName == null ? "" : cityName), true);
                // Polls every 100 ms and ends on quit, on IsRunning being cleared from outside, or
                // when the reader dies after a device end or read error; quit() also interrupts
                // the sleep.
                while (!quit && IsRunning && reader.isAlive()) {
                    Thread.sleep(100);
                }
            } catch (InterruptedException e) {
                // quit
            } catch (Exception e) {
                log("VPN error: " + e);
            }
            close();
        }

        private ParcelFileDescriptor[] establish() throws Exception {
            Builder builder = new Builder();
            builder.setMtu(MTU);
            builder.addAddress(InetAddress.getByAddress(VPN_ADDRESS), 32);
            builder.addRoute(InetAddress.getByAddress(new byte[4]), 0);
            builder.addDnsServer(InetAddress.getByAddress(VPN_DNS));
            if (cityName != null) {
                builder.setSession(cityName);
            }
            AppProxyManager apps = AppProxyManager.Instance;
            boolean allowed = false;
            if (apps != null) {
                // Iterates a copy so the list may change meanwhile. A package that is not
                // installed makes addAllowedApplication throw and is only logged.
                for (AppInfo app : new ArrayList<>(apps.proxyAppInfo)) {
                    try {
                        if (!TextUtils.isEmpty(app.getPkgName())) {
                            builder.addAllowedApplication(app.getPkgName().trim());
                            allowed = true;
                        }
                    } catch (Exception e) {
                        log("app not found: " + app.getPkgName());
                    }
                }
            }
            // One Builder cannot mix allowed and disallowed apps, so this app is excluded only
            // when no app was allowed; with an allow list it is outside the VPN anyway.
            if (!allowed) {
                try {
                    // our own sockets and DNS lookups stay outside the VPN
                    builder.addDisallowedApplication(getPackageName());
                } catch (Exception ignored) {
                }
            }
            // establish() returns null when the VPN is not prepared or no TUN exists;
            // deviceStandIn is tried before giving up.
            ParcelFileDescriptor tun = builder.establish();
            if (tun != null) {
                return new ParcelFileDescriptor[]{tun, tun};
            }
            Callable<ParcelFileDescriptor[]> standIn = deviceStandIn;
            if (standIn != null) {
                return standIn.call();
            }
            throw new IOException("VPN not established");
        }

        /** Reads packets from the device (one per read on a TUN; whole packets are split out of a stream). */
        private void readPackets(FileChannel in) {
            // 64 KiB holds any IPv4 packet, since the total length is 16 bits; have counts the
            // bytes buffered from the start of buf.
            byte[] buf = new byte[65536];
            ByteBuffer bb = ByteBuffer.wrap(buf);
            int have = 0;
            try {
                while (!quit) {
                    bb.limit(buf.length).position(have);
                    int n = in.read(bb);
                    if (n < 0) {
                        break;
                    }
                    have += n;
                    int p = 0;
                    // Splits out as many whole packets as the buffer holds. With have = 90 and a
                    // first packet of length 60, that packet is parsed and p becomes 60; if the
                    // next header says 100 bytes, the loop stops, and the 30 leftover bytes move
                    // to the front with have = 30.
                    while (have - p >= 20) {
                        int version = (buf[p] & 0xff) >> 4;
                        // IPv4 gives its total length at offset 2; IPv6 gives its payload length
                        // at offset 4, plus a 40-byte header. IPv6 packets are only stepped over,
                        // since parse accepts IPv4 alone.
                        int len = version == 4 ? IpPacket.u16(buf, p + 2)
                                : version == 6 ? 40 + IpPacket.u16(buf, p + 4) : 0;
                        if (len < 20) {
                            p = have; // not a packet: drop what was read
                            break;
                        }
                        if (have - p < len) {
                            break;
                        }
                        IpPacket packet = IpPacket.parse(buf, p, len);
                        if (packet != null) {
                            onPacket(packet);
                        }
                        p += len;
                    }
                    System.arraycopy(buf, p, buf, 0, have - p);
                    have -= p;
                }
            } catch (IOException e) {
                // A read failing because close shut the descriptor is expected and is not logged.
                if (!quit) {
                    log("device read failed: " + e);
                }
            }
        }

        /** Writes one whole packet to the device. */
        void write(byte[] packet) throws IOException {
            synchronized (writeLock) {
                deviceOut.write(packet);
            }
        }

        private void onPacket(final IpPacket p) throws IOException {
            if (p.protocol == IpPacket.UDP) {
                // Resolving blocks on the system resolver, so it runs on a worker. The reply swaps
                // addresses and ports so it appears to come from the queried server. All other UDP
                // is dropped.
                if (p.dstPort == 53) {
                    workers.execute(new Runnable() {
                        @Override
                        public void run() {
                            byte[] answer = DnsAnswer.answer(p.payload);
                            try {
                                if (answer != null && !quit) {
                                    write(IpPacket.buildUdp(p.dstIp, p.dstPort, p.srcIp, p.srcPort, answer));
                                }
                            } catch (IOException ignored) {
                            }
                        }
                    });
                }
                return;
            }
            long key = (long) p.srcPort << 48 | (long) p.dstPort << 32 | (p.dstIp & 0xffffffffL);
            TcpSession s = sessions.get(key);
            // A reset from the device ends the session with no reply.
            if ((p.flags & IpPacket.RST) != 0) {
                if (s != null) {
                    s.close(false);
                }
                return;
            }
            // A bare SYN opens a session; a repeated SYN for the same key only resends the
            // SYN-ACK.
            if ((p.flags & (IpPacket.SYN | IpPacket.ACK)) == IpPacket.SYN) {
                if (s == null) {
                    s = new TcpSession(key, p);
                    sessions.put(key, s);
                    workers.execute(s);
                }
                s.sendSynAck();
                return;
            }
            // The reset takes the segment's ack as its sequence and acknowledges everything the
            // segment carried, with SYN and FIN counting one each. For example, seq 1000 with 10
            // bytes and FIN gives ack 1011.
            if (s == null) {
                // no such connection: reset it
                write(IpPacket.buildTcp(p.dstIp, p.dstPort, p.srcIp, p.srcPort, p.ack,
                        p.seq + p.payload.length + ((p.flags & (IpPacket.SYN | IpPacket.FIN)) != 0 ? 1 : 0),
                        IpPacket.RST | IpPacket.ACK, 0, 0, null, 0, 0));
                return;
            }
            s.onSegment(p);
        }

        private void close() {
            quit = true;
            // Sampled before teardown: only the tunnel still installed in the service clears
            // IsRunning and stops the service.
            boolean current = LocalVpnService.this.tunnel == this;
            if (reader != null) {
                reader.interrupt();
            }
            // Closing the descriptors unblocks the reader's pending read.
            if (device != null) {
                for (ParcelFileDescriptor d : device) {
                    try {
                        d.close();
                    } catch (Exception ignored) {
                    }
                }
            }
            for (TcpSession s : sessions.values()) {
                s.close(false);
            }
            // Interrupts session, upstream and DNS threads blocked in wait or take.
            workers.shutdownNow();
            if (current) {
                IsRunning = false;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (LocalVpnService.this.tunnel == Tunnel.this) { // no newer start meanwhile
                            LocalVpnService.this.tunnel = null;
                            stopForeground(true);
                            // stopSelf(startId) stops the service only if startId is the latest
                            // start, so a later start keeps it alive.
                            stopSelf(startId);
                        }
                    }
                });
            }
            post("已断开", false);
        }

        /**
         * One TCP connection of the device, ended here: the device side is a small TCP (no retransmission:
         * the device never loses what we write, duplicates and gaps from it are answered with an ACK), the
         * other side a socket to the proxy server. Its run() connects and carries the server's bytes back.
         */
        private final class TcpSession implements Runnable {
            private static final long MASK = 0xffffffffL;
            final long key;
            final int appIp;
            final int appPort;
            final int dstIp;
            final int dstPort;
            final int mss;
            /**
             * Device bytes waiting for upstream(). The eof array is a sentinel recognised by
             * identity, not by content.
             */
            final LinkedBlockingQueue<byte[]> up = new LinkedBlockingQueue<>();
            /** Bytes from the device not yet written to the server: our receive window shrinks by them. */
            final AtomicInteger queued = new AtomicInteger();
            final byte[] eof = new byte[0];
            final long isn;
            long rcvNxt;
            long sndNxt;
            long sndUna;
            int sndWnd;
            int advertised;
            boolean finReceived;
            boolean finSent;
            volatile boolean closed;
            Socket socket;

            TcpSession(long key, IpPacket syn) {
                this.key = key;
                appIp = syn.srcIp;
                appPort = syn.srcPort;
                dstIp = syn.dstIp;
                dstPort = syn.dstPort;
                // Segment size toward the device: the SYN's MSS, or 536 when absent, capped at
                // 1460. So 1400 stays 1400, no option gives 536, and 8960 gives 1460.
                mss = Math.min(syn.mss > 0 ? syn.mss : 536, MTU - 40);
                // Sequence numbers are kept modulo 2^32 through MASK. Each SYN uses one number, so
                // the next expected byte is seq + 1, and our own SYN makes sndNxt isn + 1.
                rcvNxt = (syn.seq + 1) & MASK;
                isn = random.nextInt() & MASK;
                sndUna = isn;
                sndNxt = (isn + 1) & MASK;
                sndWnd = syn.window;
            }

            private void send(int flags, long seq, byte[] data, int off, int len, int mssOption) throws IOException {
                // Recomputed for every segment as 65535 less the bytes queued for the server,
                // never below 0; 50000 queued advertises 15535.
                advertised = Math.max(0, WINDOW - queued.get());
                write(IpPacket.buildTcp(dstIp, dstPort, appIp, appPort, seq, rcvNxt, flags, advertised, mssOption,
                        data, off, len));
            }

            synchronized void sendSynAck() throws IOException {
                send(IpPacket.SYN | IpPacket.ACK, isn, null, 0, 0, MTU - 40);
            }

            synchronized void onSegment(IpPacket p) throws IOException {
                // An ACK is accepted only between sndUna and sndNxt, compared modulo 2^32 so
                // wraparound works. With sndUna 0xFFFFFFF0, sndNxt 0x10 and ack 0x5, (0x5 -
                // 0xFFFFFFF0) & MASK = 21 <= 32, so it is accepted. notifyAll wakes sendData.
                if ((p.flags & IpPacket.ACK) != 0 && ((p.ack - sndUna) & MASK) <= ((sndNxt - sndUna) & MASK)) {
                    sndUna = p.ack;
                    sndWnd = p.window;
                    notifyAll();
                }
                int len = p.payload.length;
                boolean fin = (p.flags & IpPacket.FIN) != 0;
                if (len > 0 || fin) {
                    // Only the exact next in-order segment is taken. Anything early, repeated or
                    // after FIN is dropped, and the ACK below carries rcvNxt so the device resends
                    // from the gap.
                    if (p.seq == rcvNxt && !finReceived) {
                        if (len > 0) {
                            queued.addAndGet(len);
                            up.add(p.payload);
                            rcvNxt = (rcvNxt + len) & MASK;
                        }
                        if (fin) {
                            finReceived = true;
                            rcvNxt = (rcvNxt + 1) & MASK;
                            up.add(eof);
                        }
                    }
                    // Every segment with data or FIN is acknowledged; pure ACKs get no answer.
                    send(IpPacket.ACK, sndNxt, null, 0, 0, 0);
                }
                // Both FINs are sent and ours is acknowledged, so the connection is finished.
                if (finReceived && finSent && sndUna == sndNxt) {
                    close(false);
                }
            }

            /** Sends the server's bytes to the device in segments, within the device's window. */
            void sendData(byte[] data) throws IOException, InterruptedException {
                for (int off = 0; off < data.length; ) {
                    int n = Math.min(mss, data.length - off);
                    synchronized (this) {
                        // Waits while bytes in flight plus this segment exceed the device window,
                        // but max(sndWnd, n) lets one segment go once nothing is in flight. With
                        // window 0, nothing in flight and n = 536, 536 > 536 is false, so it
                        // sends. wait(200) also notices close.
                        while (!closed && ((sndNxt - sndUna) & MASK) + n > Math.max(sndWnd, n)) {
                            wait(200);
                        }
                        if (closed) {
                            throw new IOException("closed");
                        }
                        send(IpPacket.ACK | IpPacket.PSH, sndNxt, data, off, n, 0);
                        sndNxt = (sndNxt + n) & MASK;
                    }
                    off += n;
                }
            }

            synchronized void sendFin() throws IOException {
                if (!finSent && !closed) {
                    send(IpPacket.FIN | IpPacket.ACK, sndNxt, null, 0, 0, 0);
                    // FIN takes one sequence number, so the device's final ACK equals sndNxt.
                    sndNxt = (sndNxt + 1) & MASK;
                    finSent = true;
                }
            }

            /**
             * Only the first call acts. A reset sends an RST first, and the map, queue and socket
             * steps run outside the lock.
             */
            void close(boolean reset) {
                synchronized (this) {
                    if (closed) {
                        return;
                    }
                    if (reset) {
                        try {
                            send(IpPacket.RST | IpPacket.ACK, sndNxt, null, 0, 0, 0);
                        } catch (IOException ignored) {
                        }
                    }
                    closed = true;
                    notifyAll();
                }
                sessions.remove(key);
                // The sentinel ends upstream()'s take, and closing the socket ends the read in
                // run().
                up.add(eof);
                Socket s = socket;
                if (s != null) {
                    try {
                        s.close();
                    } catch (IOException ignored) {
                    }
                }
            }

            @Override
            public void run() {
                try {
                    // Stored before connect so that close() can abort a connect still in progress;
                    // the device may reset meanwhile, which the closed check below also catches.
                    Socket s = SocketChannel.open().socket();
                    socket = s;
                    protect(s); // this socket goes around the VPN
                    s.connect(new InetSocketAddress(server, serverPort), 10000);
                    s.setTcpNoDelay(true);
                    if (closed) {
                        s.close();
                        return;
                    }
                    // The upstream pump starts only once the socket is connected, on its own
                    // worker, while this thread reads from the server.
                    workers.execute(new Runnable() {
                        @Override
                        public void run() {
                            upstream();
                        }
                    });
                    InputStream in = s.getInputStream();
                    // The server's stream starts with its own IV, read in full before the
                    // decrypting cipher is built.
                    byte[] iv = new byte[StreamCipher.ivLength(method)];
                    for (int got = 0; got < iv.length; ) {
                        int n = in.read(iv, got, iv.length - got);
                        if (n < 0) {
                            throw new IOException("server closed");
                        }
                        got += n;
                    }
                    StreamCipher dec = StreamCipher.create(method, password, iv, false);
                    byte[] buf = new byte[16384];
                    int n;
                    while ((n = in.read(buf)) >= 0) {
                        if (n > 0) {
                            sendData(dec.update(buf, 0, n));
                        }
                    }
                    // Server EOF becomes our FIN. If the device already sent FIN and everything is
                    // acknowledged, the session ends now; otherwise onSegment ends it on the final
                    // ACK.
                    sendFin();
                    synchronized (this) {
                        if (finReceived && sndUna == sndNxt) {
                            close(false);
                        }
                    }
                } catch (Exception e) {
                    if (!closed) {
                        log("connection to " + server + ":" + serverPort + " failed: " + e.getMessage());
                    }
                    // Any failure resets the device's connection; close does nothing if the
                    // session is already closed.
                    close(true);
                }
            }

            /** Device to server: IV, the target address (type 1, IPv4, port), then the device's bytes. */
            private void upstream() {
                try {
                    OutputStream out = socket.getOutputStream();
                    byte[] iv = new byte[StreamCipher.ivLength(method)];
                    random.nextBytes(iv);
                    StreamCipher enc = StreamCipher.create(method, password, iv, true);
                    byte[] header = {1, (byte) (dstIp >>> 24), (byte) (dstIp >>> 16), (byte) (dstIp >>> 8),
                            (byte) dstIp, (byte) (dstPort >>> 8), (byte) dstPort};
                    byte[] first = enc.update(header, 0, header.length);
                    // The clear IV and the encrypted header go out together in one write, so the
                    // server can decrypt the target before any data.
                    byte[] start = new byte[iv.length + first.length];
                    System.arraycopy(iv, 0, start, 0, iv.length);
                    System.arraycopy(first, 0, start, iv.length, first.length);
                    out.write(start);
                    while (true) {
                        byte[] d = up.take();
                        if (d == eof) {
                            // A device FIN half-closes the socket, so the server can still reply;
                            // on close the socket is being shut anyway.
                            if (!closed) {
                                socket.shutdownOutput();
                            }
                            return;
                        }
                        out.write(enc.update(d, 0, d.length));
                        // Sends a window update once the queue drops below WINDOW / 4 (16383)
                        // while the last advertised window was under 32767. If 15535 was
                        // advertised and the queue falls to 10000, this ACK advertises 55535.
                        if (queued.addAndGet(-d.length) < WINDOW / 4) {
                            synchronized (this) {
                                if (advertised < WINDOW / 2 && !closed) {
                                    send(IpPacket.ACK, sndNxt, null, 0, 0, 0); // window update
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    // A write or cipher failure, or an interrupt from shutdownNow, resets the
                    // session.
                    close(true);
                }
            }
        }
    }
}
