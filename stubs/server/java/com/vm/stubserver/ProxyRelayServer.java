/*
 * Stand-in for the provider's encrypted-proxy server (test side, loopback); see the class comment.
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
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in for the provider's encrypted-proxy server (the host the IP pool hands out, on loopback): for
 * each connection it reads the client's IV, decrypts with the method and password, reads the target
 * address (type 1 IPv4, the only one the app sends, then the port), connects to it and relays both
 * ways, its own IV first. Methods: "rc4-md5", "aes-256-cfb", "chacha20-ietf", all from javax.crypto
 * (SunJCE), written apart from the app's code.
 */
public class ProxyRelayServer {
    private final ServerSocket server;
    private final String method;
    private final byte[] key;
    private final SecureRandom random = new SecureRandom();

    /** Binds 127.0.0.1:port (0 = any free port) and starts serving. */
    public ProxyRelayServer(int port, String method, String password) throws IOException {
        this.method = method;
        this.key = bytesToKey(password, "rc4-md5".equals(method) ? 16 : 32);
        server = new ServerSocket();
        server.bind(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port));
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                acceptLoop();
            }
        }, "relay-" + method);
        t.setDaemon(true);
        t.start();
    }

    public int getPort() {
        return server.getLocalPort();
    }

    public void close() throws IOException {
        server.close();
    }

    private void acceptLoop() {
        while (!server.isClosed()) {
            try {
                final Socket client = server.accept();
                Thread t = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        serve(client);
                    }
                }, "relay-conn");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private static byte[] bytesToKey(String password, int len) {
        try {
            byte[] pw = password.getBytes("UTF-8");
            byte[] out = new byte[len];
            byte[] d = new byte[0];
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            for (int i = 0; i < len; i += 16) {
                byte[] in = new byte[d.length + pw.length];
                System.arraycopy(d, 0, in, 0, d.length);
                System.arraycopy(pw, 0, in, d.length, pw.length);
                d = md5.digest(in);
                System.arraycopy(d, 0, out, i, Math.min(16, len - i));
            }
            return out;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private int ivLen() {
        return "chacha20-ietf".equals(method) ? 12 : 16;
    }

    /** One direction's cipher stream. */
    private interface Crypt {
        byte[] update(byte[] b, int off, int len) throws GeneralSecurityException;
    }

    private Crypt cipher(final int mode, byte[] iv) throws GeneralSecurityException {
        if ("aes-256-cfb".equals(method)) {
            // CFB-128 over the AES block function (SunJCE's AES/CFB holds back partial blocks until doFinal)
            final Cipher aes = Cipher.getInstance("AES/ECB/NoPadding", "SunJCE");
            aes.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"));
            final byte[] shift = iv.clone();
            return new Crypt() {
                byte[] pad;
                int used = 16;

                @Override
                public byte[] update(byte[] b, int off, int len) throws GeneralSecurityException {
                    byte[] out = new byte[len];
                    for (int i = 0; i < len; i++) {
                        if (used == 16) {
                            pad = aes.doFinal(shift);
                            used = 0;
                        }
                        out[i] = (byte) (b[off + i] ^ pad[used]);
                        shift[used++] = mode == Cipher.ENCRYPT_MODE ? out[i] : b[off + i];
                    }
                    return out;
                }
            };
        }
        final Cipher c;
        if ("rc4-md5".equals(method)) {
            byte[] k = new byte[key.length + iv.length];
            System.arraycopy(key, 0, k, 0, key.length);
            System.arraycopy(iv, 0, k, key.length, iv.length);
            c = Cipher.getInstance("ARCFOUR", "SunJCE");
            c.init(mode, new SecretKeySpec(MessageDigest.getInstance("MD5").digest(k), "ARCFOUR"));
        } else {
            // javax.crypto.spec.ChaCha20ParameterSpec (Java 11+) by reflection: the build targets Java 8
            AlgorithmParameterSpec spec;
            try {
                spec = (AlgorithmParameterSpec) Class.forName("javax.crypto.spec.ChaCha20ParameterSpec")
                        .getConstructor(byte[].class, int.class).newInstance(iv, 0);
            } catch (ReflectiveOperationException e) {
                throw new GeneralSecurityException(e);
            }
            c = Cipher.getInstance("ChaCha20", "SunJCE");
            c.init(mode, new SecretKeySpec(key, "ChaCha20"), spec);
        }
        return new Crypt() {
            @Override
            public byte[] update(byte[] b, int off, int len) {
                byte[] out = c.update(b, off, len);
                return out == null ? new byte[0] : out;
            }
        };
    }

    private void serve(Socket client) {
        Socket target = null;
        try {
            DataInputStream rawIn = new DataInputStream(client.getInputStream());
            byte[] iv = new byte[ivLen()];
            rawIn.readFully(iv);
            final Crypt dec = cipher(Cipher.DECRYPT_MODE, iv);
            DataInputStream in = new DataInputStream(new DecryptingInput(rawIn, dec));
            // Only address type 1 (IPv4) is read. Types 3 (host name) and 4 (IPv6) of the same
            // address header end the connection here without a reply.
            if (in.readUnsignedByte() != 1) {
                throw new IOException("address type is not IPv4");
            }
            byte[] a = new byte[4];
            in.readFully(a);
            int port = in.readUnsignedShort();
            target = new Socket();
            target.connect(new InetSocketAddress(InetAddress.getByAddress(a), port), 10000);

            byte[] myIv = new byte[ivLen()];
            random.nextBytes(myIv);
            final Crypt enc = cipher(Cipher.ENCRYPT_MODE, myIv);
            final OutputStream toClient = client.getOutputStream();
            toClient.write(myIv);
            final Socket t = target;
            Thread down = new Thread(new Runnable() {
                @Override
                public void run() {
                    byte[] buf = new byte[8192];
                    try {
                        InputStream from = t.getInputStream();
                        int n;
                        while ((n = from.read(buf)) >= 0) {
                            toClient.write(enc.update(buf, 0, n));
                        }
                        client.shutdownOutput();
                    } catch (IOException | GeneralSecurityException e) {
                        closeQuietly(client);
                        closeQuietly(t);
                    }
                }
            }, "relay-down");
            down.setDaemon(true);
            down.start();
            byte[] buf = new byte[8192];
            OutputStream toTarget = target.getOutputStream();
            int n;
            while ((n = in.read(buf)) >= 0) {
                toTarget.write(buf, 0, n);
            }
            target.shutdownOutput();
            down.join();
        } catch (Exception ignored) {
        } finally {
            closeQuietly(client);
            closeQuietly(target);
        }
    }

    private static void closeQuietly(Socket s) {
        if (s != null) {
            try {
                s.close();
            } catch (IOException ignored) {
            }
        }
    }

    /** Decrypts a stream as it is read. */
    private static final class DecryptingInput extends InputStream {
        private final InputStream in;
        private final Crypt cipher;

        DecryptingInput(InputStream in, Crypt cipher) {
            this.in = in;
            this.cipher = cipher;
        }

        @Override
        public int read() throws IOException {
            byte[] b = new byte[1];
            int n;
            while ((n = read(b, 0, 1)) == 0) {
                // stream cipher: one in, one out
            }
            return n < 0 ? -1 : b[0] & 0xff;
        }

        @Override
        public int read(byte[] b, int off, int len) throws IOException {
            byte[] raw = new byte[len];
            int n = in.read(raw, 0, len);
            if (n <= 0) {
                return n;
            }
            try {
                byte[] plain = cipher.update(raw, 0, n);
                System.arraycopy(plain, 0, b, off, plain.length);
                return plain.length;
            } catch (GeneralSecurityException e) {
                throw new IOException(e);
            }
        }
    }
}
