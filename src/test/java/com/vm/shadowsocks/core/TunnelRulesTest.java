package com.vm.shadowsocks.core;

import org.junit.Test;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/** Rules the tunnel rests on: packet headers and checksums; key derivation and cipher streams. */
public class TunnelRulesTest {

    private static byte[] hex(String s) {
        byte[] b = new byte[s.length() / 2];
        for (int i = 0; i < b.length; i++) {
            b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
        }
        return b;
    }

    @Test
    public void packetHeadersAndChecksums() {
        // a textbook IPv4 header whose checksum is b861
        byte[] ip = hex("450000730000400040110000c0a80001c0a800c7");
        assertEquals(0xb861, IpPacket.fold(IpPacket.sum(ip, 0, 20, 0)));

        byte[] data = "odd!x".getBytes(StandardCharsets.US_ASCII);
        int a = 0x0a080002, b = 0x7f000001;
        byte[] tcp = IpPacket.buildTcp(a, 40000, b, 8080, 0xfffffff0L, 5, IpPacket.SYN | IpPacket.ACK, 65535, 1460, data, 0, 5);
        IpPacket p = IpPacket.parse(tcp, 0, tcp.length);
        assertEquals(IpPacket.TCP, p.protocol);
        assertEquals(a, p.srcIp);
        assertEquals(b, p.dstIp);
        assertEquals(40000, p.srcPort);
        assertEquals(8080, p.dstPort);
        assertEquals(0xfffffff0L, p.seq);
        assertEquals(5, p.ack);
        assertEquals(IpPacket.SYN | IpPacket.ACK, p.flags);
        assertEquals(1460, p.mss);
        assertArrayEquals(data, p.payload);

        byte[] bad = tcp.clone();
        bad[bad.length - 1] ^= 1; // payload changed: TCP checksum no longer holds
        assertNull(IpPacket.parse(bad, 0, bad.length));
        bad = tcp.clone();
        bad[8] = 1; // TTL changed: IP header checksum no longer holds
        assertNull(IpPacket.parse(bad, 0, bad.length));

        byte[] udp = IpPacket.buildUdp(b, 53, a, 5353, data);
        p = IpPacket.parse(udp, 0, udp.length);
        assertEquals(IpPacket.UDP, p.protocol);
        assertEquals(53, p.srcPort);
        assertArrayEquals(data, p.payload);

        // a DNS query (id 1234, RD, "localhost" A IN) is answered from the system resolver
        byte[] q = hex("123401000001000000000000096c6f63616c686f73740000010001");
        byte[] r = DnsAnswer.answer(q);
        assertEquals(0x1234, IpPacket.u16(r, 0));
        assertEquals(0x8180, IpPacket.u16(r, 2));
        assertEquals(1, IpPacket.u16(r, 6));
        assertArrayEquals(new byte[]{127, 0, 0, 1}, Arrays.copyOfRange(r, r.length - 4, r.length));
    }

    @Test
    public void keyDerivationAndCipherStreamsMatchKnownVectors() throws Exception {
        // EVP_BytesToKey(MD5) of "password", as `openssl enc -nosalt -md md5 -k password -P` prints it
        assertArrayEquals(hex("5f4dcc3b5aa765d61d8327deb882cf992b95990a9151374abd8ff8c5a7a0fe08"),
                StreamCipher.evpBytesToKey("password", 32));

        // rc4-md5: RC4 keyed with MD5(key || iv) (openssl md5 + openssl rc4)
        byte[] iv = hex("000102030405060708090a0b0c0d0e0f");
        byte[] plain = "hello, tunnel".getBytes(StandardCharsets.US_ASCII);
        assertArrayEquals(hex("ab2c165fd85df2a7147e9f4bcb"),
                StreamCipher.create("rc4-md5", "password", iv, true).update(plain, 0, plain.length));

        // AES-256 CFB-128, NIST SP 800-38A F.3.17, fed in pieces that cut through a block
        byte[] pt = hex("6bc1bee22e409f96e93d7e117393172aae2d8a571e03ac9c9eb76fac45af8e51");
        byte[] key = hex("603deb1015ca71be2b73aef0857d77811f352c073b6108d72d9810a30914dff4");
        byte[] ct = hex("dc7e84bfda79164b7ecd8486985d386039ffed143b28b1c832113c6331e5407b");
        StreamCipher enc = new StreamCipher.AesCfb(key, iv, true);
        byte[] out = concat(enc.update(pt, 0, 5), enc.update(pt, 5, 20), enc.update(pt, 25, 7));
        assertArrayEquals(ct, out);
        StreamCipher dec = new StreamCipher.AesCfb(key, iv, false);
        assertArrayEquals(pt, concat(dec.update(ct, 0, 17), dec.update(ct, 17, 15)));

        // ChaCha20, RFC 8439 A.1 test vector 1 (zero key, zero nonce, counter 0)
        byte[] zero = new byte[64];
        StreamCipher cc = new StreamCipher.ChaCha20(new byte[32], new byte[12]);
        assertArrayEquals(hex("76b8e0ada0f13d90405d6ae55386bd28bdd219b8a08ded1aa836efcc8b770dc7"
                        + "da41597c5157488d7724e03fb8d84a376a43b8f41518a11cc387b669b2ee6586"),
                concat(cc.update(zero, 0, 10), cc.update(zero, 10, 54)));
        assertEquals(12, StreamCipher.ivLength("chacha20-ietf"));
    }

    private static byte[] concat(byte[]... parts) {
        byte[] r = new byte[0];
        for (byte[] p : parts) {
            int n = r.length;
            r = Arrays.copyOf(r, n + p.length);
            System.arraycopy(p, 0, r, n, p.length);
        }
        return r;
    }
}
