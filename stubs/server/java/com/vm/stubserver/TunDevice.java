/*
 * Stand-in for the kernel's TUN device (test side; Robolectric has none); see the class comment.
 */
package com.vm.stubserver;

import android.os.ParcelFileDescriptor;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the kernel's TUN device, which Robolectric lacks (VpnService.Builder.establish() returns
 * null there, and its socket pairs have no working descriptors). It plays only the kernel's part: a local
 * socket connection made to a port from {@link #forward} becomes IPv4/TCP packets from the VPN address
 * (10.8.0.2) to the target, written to the service, and the service's packets back become that socket's
 * bytes. The descriptors are two named pipes (packets to the service, packets from it); set an instance
 * as {@code LocalVpnService.deviceStandIn}. No tunnel logic is here; its own IP/TCP code checks the
 * service's checksums and drops bad packets, as a kernel would.
 */
public class TunDevice implements Callable<ParcelFileDescriptor[]>, Closeable {
    private static final int DEVICE_IP = 10 << 24 | 8 << 16 | 2;
    private static final int SYN = 2, FIN = 1, RST = 4, PSH = 8, ACK = 16;

    private final File dir;
    private final File toService;
    private final File fromService;
    private final RandomAccessFile writeEnd;
    private final RandomAccessFile readEnd;
    private final Map<Integer, Conn> conns = new ConcurrentHashMap<>();
    private final List<ServerSocket> listeners = new CopyOnWriteArrayList<>();
    private final Random random = new Random();
    private final Thread reader;
    private int nextPort = 40000;
    private volatile boolean closed;

    public TunDevice() throws IOException {
        dir = Files.createTempDirectory("tun").toFile();
        toService = mkfifo(new File(dir, "to-service"));
        fromService = mkfifo(new File(dir, "from-service"));
        writeEnd = new RandomAccessFile(toService, "rw");
        readEnd = new RandomAccessFile(fromService, "rw");
        reader = new Thread(new Runnable() {
            @Override
            public void run() {
                readLoop();
            }
        }, "tun-device");
        reader.setDaemon(true);
        reader.start();
    }

    private static File mkfifo(File f) throws IOException {
        try {
            if (new ProcessBuilder("mkfifo", f.getAbsolutePath()).start().waitFor() != 0) {
                throw new IOException("mkfifo failed");
            }
        } catch (InterruptedException e) {
            throw new IOException(e);
        }
        return f;
    }

    /** The service's side: {descriptor it reads packets from, descriptor it writes packets to}. */
    @Override
    public ParcelFileDescriptor[] call() throws IOException {
        return new ParcelFileDescriptor[]{
                ParcelFileDescriptor.open(toService, ParcelFileDescriptor.MODE_READ_WRITE),
                ParcelFileDescriptor.open(fromService, ParcelFileDescriptor.MODE_READ_WRITE)};
    }

    /**
     * A loopback port; each connection accepted there is carried through the device as a TCP connection
     * to targetIp:targetPort.
     */
    public int forward(String targetIp, final int targetPort) throws IOException {
        final byte[] t = InetAddress.getByName(targetIp).getAddress();
        final ServerSocket ss = new ServerSocket();
        ss.bind(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0));
        listeners.add(ss);
        Thread acceptor = new Thread(new Runnable() {
            @Override
            public void run() {
                while (!ss.isClosed()) {
                    try {
                        Thread th = new Thread(newConn(ss.accept(), ip(t), targetPort), "tun-conn");
                        th.setDaemon(true);
                        th.start();
                    } catch (IOException e) {
                        return;
                    }
                }
            }
        }, "tun-accept");
        acceptor.setDaemon(true);
        acceptor.start();
        return ss.getLocalPort();
    }

    private synchronized Conn newConn(Socket s, int dstIp, int dstPort) {
        Conn c = new Conn(s, nextPort++, dstIp, dstPort);
        conns.put(c.port, c);
        return c;
    }

    @Override
    public void close() {
        closed = true;
        reader.interrupt();
        for (ServerSocket ss : listeners) {
            try {
                ss.close();
            } catch (IOException ignored) {
            }
        }
        for (Conn c : conns.values()) {
            c.closeLocal();
        }
        try {
            writeEnd.close();
            readEnd.close();
        } catch (IOException ignored) {
        }
        toService.delete();
        fromService.delete();
        dir.delete();
    }

    // ------------------------------------------------------------------ the kernel's IP/TCP

    private static int ip(byte[] a) {
        return (a[0] & 0xff) << 24 | (a[1] & 0xff) << 16 | (a[2] & 0xff) << 8 | (a[3] & 0xff);
    }

    private static int word(byte[] b, int i) {
        return (b[i] & 0xff) << 8 | (b[i + 1] & 0xff);
    }

    private static long dword(byte[] b, int i) {
        return ((long) word(b, i) << 16) | word(b, i + 2);
    }

    /** Internet checksum (RFC 1071) of b[from..to) plus an initial sum. */
    private static int cksum(byte[] b, int from, int to, long init) {
        long s = init;
        for (int i = from; i < to; i += 2) {
            s += (b[i] & 0xff) << 8 | (i + 1 < to ? b[i + 1] & 0xff : 0);
        }
        while (s > 0xffff) {
            s = (s >> 16) + (s & 0xffff);
        }
        return (int) (0xffff - s);
    }

    private static long pseudo(int src, int dst, int tcpLen) {
        return (src >>> 16) + (src & 0xffff) + (dst >>> 16) + (dst & 0xffff) + 6 + tcpLen;
    }

    private void writePacket(int src, int sport, int dst, int dport, long seq, long ack, int flags,
                             byte[] data, int off, int len) throws IOException {
        boolean syn = (flags & SYN) != 0;
        int th = syn ? 24 : 20;
        byte[] p = new byte[20 + th + len];
        ByteBuffer b = ByteBuffer.wrap(p);
        b.put((byte) 0x45).put((byte) 0).putShort((short) p.length).putShort((short) random.nextInt())
                .putShort((short) 0x4000).put((byte) 64).put((byte) 6).putShort((short) 0).putInt(src).putInt(dst);
        b.putShort((short) sport).putShort((short) dport).putInt((int) seq).putInt((int) ack)
                .put((byte) (th << 2)).put((byte) flags).putShort((short) 65535).putShort((short) 0).putShort((short) 0);
        if (syn) {
            b.put((byte) 2).put((byte) 4).putShort((short) 1460);
        }
        b.put(data == null ? new byte[0] : data, off, len);
        int ipc = cksum(p, 0, 20, 0);
        p[10] = (byte) (ipc >> 8);
        p[11] = (byte) ipc;
        int tc = cksum(p, 20, p.length, pseudo(src, dst, th + len));
        p[36] = (byte) (tc >> 8);
        p[37] = (byte) tc;
        synchronized (writeEnd) {
            writeEnd.write(p);
        }
    }

    private void readLoop() {
        FileChannel ch = readEnd.getChannel();
        ByteBuffer buf = ByteBuffer.allocate(1 << 17);
        try {
            while (!closed) {
                // Unlike a real TUN descriptor, where each read returns exactly one whole packet,
                // the named pipe is a byte stream, so packets are cut out of the buffer by the
                // IPv4 total-length field, and a partial packet is kept in the buffer for the next
                // read.
                if (ch.read(buf) < 0) {
                    return;
                }
                buf.flip();
                while (buf.remaining() >= 20) {
                    int len = buf.getShort(buf.position() + 2) & 0xffff;
                    if (len < 20 || buf.remaining() < len) {
                        break;
                    }
                    byte[] p = new byte[len];
                    buf.get(p);
                    onPacket(p);
                }
                buf.compact();
            }
        } catch (IOException e) {
            if (!closed) {
                System.err.println("TunDevice: " + e);
            }
        }
    }

    /** A packet from the service: checked like a kernel checks it, then given to its connection. */
    private void onPacket(byte[] p) throws IOException {
        int ihl = (p[0] & 0x0f) * 4;
        if ((p[0] >> 4) != 4 || p[9] != 6 || cksum(p, 0, ihl, 0) != 0) {
            System.err.println("TunDevice: dropped a bad or non-TCP IPv4 packet");
            return;
        }
        int src = (int) dword(p, 12);
        int dst = (int) dword(p, 16);
        if (cksum(p, ihl, p.length, pseudo(src, dst, p.length - ihl)) != 0 || dst != DEVICE_IP) {
            System.err.println("TunDevice: dropped a packet with a bad TCP checksum or address");
            return;
        }
        Conn c = conns.get(word(p, ihl + 2));
        if (c == null) {
            // A segment for a port with no connection is dropped silently here, whereas a kernel
            // TCP stack answers such a segment with a reset.
            return;
        }
        int doff = ((p[ihl + 12] & 0xff) >> 4) * 4;
        c.onSegment(dword(p, ihl + 4), dword(p, ihl + 8), p[ihl + 13] & 0x3f, word(p, ihl + 14), p,
                ihl + doff, p.length - ihl - doff);
    }

    /** The kernel's end of one TCP connection of a local socket (the "app" in the VPN). */
    private final class Conn implements Runnable {
        final Socket local;
        final int port;
        final int dstIp;
        final int dstPort;
        final long isn = random.nextInt() & 0xffffffffL;
        long sndNxt = (isn + 1) & 0xffffffffL;
        long sndUna = isn;
        long rcvNxt;
        int peerWindow;
        boolean established;
        boolean reset;
        boolean finIn;
        boolean finOut;

        Conn(Socket local, int port, int dstIp, int dstPort) {
            this.local = local;
            this.port = port;
            this.dstIp = dstIp;
            this.dstPort = dstPort;
        }

        private void send(int flags, long seq, byte[] d, int off, int len) throws IOException {
            writePacket(DEVICE_IP, port, dstIp, dstPort, seq, rcvNxt, flags, d, off, len);
        }

        /** Handshake, then the local socket's bytes out as segments within the peer's window. */
        @Override
        public void run() {
            try {
                synchronized (this) {
                    // The SYN is sent once and never retransmitted; a kernel retransmits it with
                    // backoff, but here the connection fails if no SYN-ACK arrives within ten
                    // seconds.
                    send(SYN, isn, null, 0, 0);
                    long end = System.currentTimeMillis() + 10000;
                    while (!established && !reset && System.currentTimeMillis() < end) {
                        wait(100);
                    }
                    if (!established) {
                        throw new IOException("no SYN-ACK");
                    }
                }
                InputStream in = local.getInputStream();
                byte[] buf = new byte[1400];
                int n;
                while ((n = in.read(buf)) >= 0) {
                    synchronized (this) {
                        while (!reset && ((sndNxt - sndUna) & 0xffffffffL) + n > peerWindow) {
                            wait(100);
                        }
                        if (reset) {
                            throw new IOException("reset");
                        }
                        // Each data segment is written once, with no retransmission timer, unlike
                        // kernel TCP. Data the service loses is therefore never resent, and the
                        // window check above can keep this thread waiting until the connection is
                        // reset.
                        send(ACK | PSH, sndNxt, buf, 0, n);
                        sndNxt = (sndNxt + n) & 0xffffffffL;
                    }
                }
                synchronized (this) {
                    send(FIN | ACK, sndNxt, null, 0, 0);
                    sndNxt = (sndNxt + 1) & 0xffffffffL;
                    finOut = true;
                }
            } catch (Exception e) {
                closeLocal();
            }
        }

        synchronized void onSegment(long seq, long ack, int flags, int window, byte[] p, int off, int len)
                throws IOException {
            if ((flags & RST) != 0) {
                reset = true;
                notifyAll();
                closeLocal();
                return;
            }
            if ((flags & SYN) != 0) {
                if ((flags & ACK) != 0 && ack == ((isn + 1) & 0xffffffffL) && !established) {
                    rcvNxt = (seq + 1) & 0xffffffffL;
                    established = true;
                    sndUna = ack;
                    peerWindow = window;
                    send(ACK, sndNxt, null, 0, 0);
                    notifyAll();
                }
                return;
            }
            if ((flags & ACK) != 0) {
                // Any ACK moves sndUna without checking that it lies between sndUna and sndNxt,
                // whereas kernel TCP ignores old or out-of-range acknowledgements.
                sndUna = ack;
                peerWindow = window;
                notifyAll();
            }
            boolean fin = (flags & FIN) != 0;
            if (len > 0 || fin) {
                // Out-of-order segments, or segments after the FIN, are discarded rather than
                // queued, though an ACK is still sent for them.
                if (seq == rcvNxt && !finIn) {
                    if (len > 0) {
                        try {
                            OutputStream out = local.getOutputStream();
                            out.write(p, off, len);
                            out.flush();
                        } catch (IOException e) {
                            closeLocal();
                        }
                        rcvNxt = (rcvNxt + len) & 0xffffffffL;
                    }
                    if (fin) {
                        rcvNxt = (rcvNxt + 1) & 0xffffffffL;
                        finIn = true;
                        try {
                            local.shutdownOutput();
                        } catch (IOException ignored) {
                        }
                    }
                }
                send(ACK, sndNxt, null, 0, 0);
            }
            if (finIn && finOut && sndUna == sndNxt) {
                conns.remove(port);
                closeLocal();
            }
        }

        void closeLocal() {
            try {
                local.close();
            } catch (IOException ignored) {
            }
        }
    }
}
