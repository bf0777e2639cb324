package com.vm.shadowsocks.core;

/**
 * One IPv4 packet read from the VPN device, with its TCP or UDP header, and the builders of the packets
 * the service writes back. Packets with a bad IP, TCP or UDP checksum, fragments and other protocols parse
 * to null.
 */
final class IpPacket {
    static final int TCP = 6;
    static final int UDP = 17;

    static final int FIN = 0x01;
    static final int SYN = 0x02;
    static final int RST = 0x04;
    static final int PSH = 0x08;
    static final int ACK = 0x10;

    private static int ipId;

    int protocol;
    int srcIp;
    int dstIp;
    int srcPort;
    int dstPort;
    /** TCP only. */
    long seq;
    long ack;
    int flags;
    int window;
    /** MSS option of a SYN, 0 when absent. */
    int mss;
    /** Payload (TCP or UDP data), copied out of the read buffer. */
    byte[] payload;

    static int u16(byte[] b, int o) {
        return (b[o] & 0xff) << 8 | (b[o + 1] & 0xff);
    }

    static long u32(byte[] b, int o) {
        return ((long) u16(b, o) << 16 | u16(b, o + 2)) & 0xffffffffL;
    }

    private static void put16(byte[] b, int o, int v) {
        b[o] = (byte) (v >>> 8);
        b[o + 1] = (byte) v;
    }

    private static void put32(byte[] b, int o, long v) {
        put16(b, o, (int) (v >>> 16));
        put16(b, o + 2, (int) v);
    }

    /** Adds 16-bit big-endian words to a ones' complement sum (odd tail padded with zero). */
    static long sum(byte[] b, int off, int len, long acc) {
        int i = 0;
        for (; i + 1 < len; i += 2) {
            acc += u16(b, off + i);
        }
        if (i < len) {
            acc += (b[off + i] & 0xff) << 8;
        }
        return acc;
    }

    /** Folds and complements a sum: the checksum to store, or 0 when summed over a valid checksum. */
    static int fold(long acc) {
        while ((acc >>> 16) != 0) {
            acc = (acc & 0xffff) + (acc >>> 16);
        }
        return (int) (~acc & 0xffff);
    }

    private static long pseudoHeader(int src, int dst, int protocol, int len) {
        return (src >>> 16) + (src & 0xffff) + (dst >>> 16) + (dst & 0xffff) + protocol + len;
    }

    /** Parses an IPv4 TCP or UDP packet; null for anything else or a bad checksum. */
    static IpPacket parse(byte[] b, int off, int len) {
        if (len < 20 || (b[off] & 0xf0) != 0x40) {
            return null;
        }
        int ihl = (b[off] & 0x0f) * 4;
        int total = u16(b, off + 2);
        if (ihl < 20 || total < ihl || total > len || fold(sum(b, off, ihl, 0)) != 0) {
            return null;
        }
        if ((u16(b, off + 6) & 0x3fff) != 0) {
            return null; // a fragment (MF set or an offset)
        }
        IpPacket p = new IpPacket();
        p.protocol = b[off + 9] & 0xff;
        p.srcIp = (int) u32(b, off + 12);
        p.dstIp = (int) u32(b, off + 16);
        int t = off + ihl;
        int tlen = total - ihl;
        if (p.protocol == TCP) {
            if (tlen < 20) {
                return null;
            }
            int doff = ((b[t + 12] & 0xf0) >> 4) * 4;
            if (doff < 20 || doff > tlen
                    || fold(sum(b, t, tlen, pseudoHeader(p.srcIp, p.dstIp, TCP, tlen))) != 0) {
                return null;
            }
            p.srcPort = u16(b, t);
            p.dstPort = u16(b, t + 2);
            p.seq = u32(b, t + 4);
            p.ack = u32(b, t + 8);
            p.flags = b[t + 13] & 0x3f;
            p.window = u16(b, t + 14);
            for (int o = t + 20; o < t + doff; ) {
                int kind = b[o] & 0xff;
                if (kind == 0) {
                    break;
                }
                if (kind == 1) {
                    o++;
                    continue;
                }
                int olen = o + 1 < t + doff ? b[o + 1] & 0xff : 0;
                if (olen < 2) {
                    break;
                }
                if (kind == 2 && olen == 4) {
                    p.mss = u16(b, o + 2);
                }
                o += olen;
            }
            p.payload = new byte[tlen - doff];
            System.arraycopy(b, t + doff, p.payload, 0, p.payload.length);
            return p;
        }
        if (p.protocol == UDP) {
            if (tlen < 8 || u16(b, t + 4) < 8 || u16(b, t + 4) > tlen) {
                return null;
            }
            int ulen = u16(b, t + 4);
            if (u16(b, t + 6) != 0 && fold(sum(b, t, ulen, pseudoHeader(p.srcIp, p.dstIp, UDP, ulen))) != 0) {
                return null;
            }
            p.srcPort = u16(b, t);
            p.dstPort = u16(b, t + 2);
            p.payload = new byte[ulen - 8];
            System.arraycopy(b, t + 8, p.payload, 0, p.payload.length);
            return p;
        }
        return null;
    }

    private static byte[] ipHeader(int protocol, int src, int dst, int l4len) {
        byte[] b = new byte[20 + l4len];
        b[0] = 0x45;
        put16(b, 2, b.length);
        synchronized (IpPacket.class) {
            put16(b, 4, ++ipId);
        }
        put16(b, 6, 0x4000); // don't fragment
        b[8] = 64;
        b[9] = (byte) protocol;
        put32(b, 12, src & 0xffffffffL);
        put32(b, 16, dst & 0xffffffffL);
        put16(b, 10, fold(sum(b, 0, 20, 0)));
        return b;
    }

    /** A TCP segment; an mss &gt; 0 adds the MSS option (for a SYN). */
    static byte[] buildTcp(int src, int srcPort, int dst, int dstPort, long seq, long ack, int flags,
                           int window, int mss, byte[] data, int off, int len) {
        int hlen = mss > 0 ? 24 : 20;
        byte[] b = ipHeader(TCP, src, dst, hlen + len);
        put16(b, 20, srcPort);
        put16(b, 22, dstPort);
        put32(b, 24, seq);
        put32(b, 28, ack);
        b[32] = (byte) ((hlen / 4) << 4);
        b[33] = (byte) flags;
        put16(b, 34, window);
        if (mss > 0) {
            b[40] = 2;
            b[41] = 4;
            put16(b, 42, mss);
        }
        if (len > 0) {
            System.arraycopy(data, off, b, 20 + hlen, len);
        }
        put16(b, 36, fold(sum(b, 20, hlen + len, pseudoHeader(src, dst, TCP, hlen + len))));
        return b;
    }

    static byte[] buildUdp(int src, int srcPort, int dst, int dstPort, byte[] data) {
        byte[] b = ipHeader(UDP, src, dst, 8 + data.length);
        put16(b, 20, srcPort);
        put16(b, 22, dstPort);
        put16(b, 24, 8 + data.length);
        System.arraycopy(data, 0, b, 28, data.length);
        int c = fold(sum(b, 20, 8 + data.length, pseudoHeader(src, dst, UDP, 8 + data.length)));
        put16(b, 26, c == 0 ? 0xffff : c);
        return b;
    }
}
