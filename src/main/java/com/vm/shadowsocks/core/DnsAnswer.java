package com.vm.shadowsocks.core;

import java.io.ByteArrayOutputStream;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * Answers a DNS query that reached the VPN (UDP port 53) with the system resolver of this process, which
 * the VPN leaves out of the tunnel: A and AAAA get the resolved addresses, other types an empty answer, an
 * unknown name NXDOMAIN.
 */
final class DnsAnswer {
    private static final int TYPE_A = 1;
    private static final int TYPE_AAAA = 28;

    private DnsAnswer() {
    }

    /** The response to one query message, or null when it is no standard query with one question. */
    static byte[] answer(byte[] q) {
        if (q.length < 12 || (q[2] & 0xf8) != 0 || IpPacket.u16(q, 4) != 1) {
            return null;
        }
        StringBuilder name = new StringBuilder();
        int o = 12;
        while (o < q.length && q[o] != 0) {
            int l = q[o] & 0xff;
            if (l > 63 || o + 1 + l > q.length) {
                return null;
            }
            if (name.length() > 0) {
                name.append('.');
            }
            for (int i = 0; i < l; i++) {
                name.append((char) (q[o + 1 + i] & 0xff));
            }
            o += 1 + l;
        }
        if (o + 5 > q.length) {
            return null;
        }
        int qtype = IpPacket.u16(q, o + 1);
        int questionEnd = o + 5;

        int rcode = 0;
        InetAddress[] all = new InetAddress[0];
        if (qtype == TYPE_A || qtype == TYPE_AAAA) {
            try {
                all = InetAddress.getAllByName(name.toString());
            } catch (UnknownHostException e) {
                rcode = 3;
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(q, 0, 2);
        out.write(0x80 | (q[2] & 0x01)); // QR, RD as asked
        out.write(0x80 | rcode); // RA
        int count = 0;
        ByteArrayOutputStream answers = new ByteArrayOutputStream();
        for (InetAddress a : all) {
            boolean match = qtype == TYPE_A ? a instanceof Inet4Address : a instanceof Inet6Address;
            if (!match) {
                continue;
            }
            byte[] addr = a.getAddress();
            answers.write(0xc0);
            answers.write(12); // pointer to the question's name
            answers.write(0);
            answers.write(qtype);
            answers.write(0);
            answers.write(1);
            answers.write(new byte[]{0, 0, 0, 60}, 0, 4); // TTL 60 s
            answers.write(0);
            answers.write(addr.length);
            answers.write(addr, 0, addr.length);
            count++;
        }
        out.write(new byte[]{0, 1, (byte) (count >> 8), (byte) count, 0, 0, 0, 0}, 0, 8);
        out.write(q, 12, questionEnd - 12);
        byte[] a = answers.toByteArray();
        out.write(a, 0, a.length);
        return out.toByteArray();
    }
}
