/*
 * Encrypts or decrypts one direction of the proxy tunnel as a byte stream, using one of three
 * ciphers picked by method name. create sizes the key with keyLength, derives it from the password
 * with evpBytesToKey and returns the matching subclass. Each instance keeps its keystream position
 * between update calls, so the chunks of one direction must go through the same instance in stream
 * order. Callers use isSupported and ivLength to check a method and size its IV before calling
 * create.
 */
package com.vm.shadowsocks.core;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * The stream encryption of the tunnel to the proxy server: each direction starts with a random IV, the key
 * comes from the password (EVP_BytesToKey with MD5). Methods: "rc4-md5", "aes-256-cfb", "chacha20-ietf".
 */
public abstract class StreamCipher {

    /** Transforms the next bytes of the stream (encrypts or decrypts, the same for stream ciphers). */
    public abstract byte[] update(byte[] in, int off, int len);

    /**
     * A method is supported exactly when keyLength gives it a positive key size.
     */
    public static boolean isSupported(String method) {
        return keyLength(method) > 0;
    }

    /**
     * Returns the key size in bytes for a method name, or -1 for any other name, including null.
     */
    private static int keyLength(String method) {
        if ("rc4-md5".equals(method)) {
            return 16;
        }
        if ("aes-256-cfb".equals(method) || "chacha20-ietf".equals(method)) {
            return 32;
        }
        return -1;
    }

    /**
     * Any name other than chacha20-ietf gets 16 bytes, unsupported ones included.
     */
    public static int ivLength(String method) {
        return "chacha20-ietf".equals(method) ? 12 : 16;
    }

    /** OpenSSL's EVP_BytesToKey with MD5, one round, no salt: D_i = MD5(D_{i-1} || password). */
    public static byte[] evpBytesToKey(String password, int keyLen) {
        try {
            byte[] pass = password.getBytes(StandardCharsets.UTF_8);
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            byte[] key = new byte[keyLen];
            byte[] prev = new byte[0];
            int done = 0;
            // Chains 16-byte MD5 blocks until keyLen bytes are filled. For keyLen 32: D1 =
            // MD5(password), D2 = MD5(D1 || password), key = D1 || D2. For keyLen 16, only D1 is
            // used. keyLen 0 returns an empty array.
            while (done < keyLen) {
                // The digest is reset on each round, so every block hashes only the previous block
                // plus the password.
                md5.reset();
                md5.update(prev);
                md5.update(pass);
                prev = md5.digest();
                int n = Math.min(prev.length, keyLen - done);
                System.arraycopy(prev, 0, key, done, n);
                done += n;
            }
            return key;
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A cipher for one direction of one connection; method must be supported. */
    public static StreamCipher create(String method, String password, byte[] iv, boolean encrypt)
            throws GeneralSecurityException {
        // Precondition: the method is supported. Otherwise keyLength gives -1 and the key array
        // cannot be allocated.
        byte[] key = evpBytesToKey(password, keyLength(method));
        if ("rc4-md5".equals(method)) {
            // rc4-md5 has no IV input of its own, so the IV is mixed in by keying RC4 with MD5(key
            // || iv), a 16-byte key.
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            md5.update(key);
            md5.update(iv);
            return new Rc4(md5.digest());
        }
        if ("chacha20-ietf".equals(method)) {
            return new ChaCha20(key, iv);
        }
        // Every other supported name, which here is only aes-256-cfb, falls through to AES. Only
        // AES needs the encrypt flag.
        return new AesCfb(key, iv, encrypt);
    }

    /**
     * AES in CFB-128 as a byte stream, over the AES block function (a JCE "AES/CFB" may hold back a
     * partial block until doFinal).
     */
    static final class AesCfb extends StreamCipher {
        private final Cipher aes;
        /**
         * Holds the last 16 ciphertext bytes. It starts as the IV and is overwritten byte by byte
         * as output is produced.
         */
        private final byte[] register;
        private final byte[] keystream = new byte[16];
        private final boolean encrypt;
        /**
         * Starts at 16, so the first byte ever processed triggers encryption of the IV.
         */
        private int pos = 16;

        AesCfb(byte[] key, byte[] iv, boolean encrypt) throws GeneralSecurityException {
            aes = Cipher.getInstance("AES/ECB/NoPadding");
            // CFB uses only the forward block function, so both directions init AES in
            // ENCRYPT_MODE.
            aes.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"));
            register = iv.clone();
            this.encrypt = encrypt;
        }

        @Override
        public byte[] update(byte[] in, int off, int len) {
            byte[] out = new byte[len];
            try {
                for (int k = 0; k < len; k++) {
                    // A new 16-byte keystream block is made only once the previous one is used up.
                    // For example, a 20-byte call consumes the IV block for 16 bytes, then the
                    // block from those 16 ciphertext bytes for 4 more, leaving pos at 4 for the
                    // next call.
                    if (pos == 16) {
                        aes.doFinal(register, 0, 16, keystream, 0);
                        pos = 0;
                    }
                    byte c = (byte) (in[off + k] ^ keystream[pos]);
                    out[k] = c;
                    // The register must receive ciphertext. When encrypting that is the output
                    // byte; when decrypting it is the input byte.
                    register[pos++] = encrypt ? c : in[off + k];
                }
            } catch (GeneralSecurityException e) {
                throw new IllegalStateException(e);
            }
            return out;
        }
    }

    /** RC4 (its key is MD5(key || iv) for rc4-md5). */
    static final class Rc4 extends StreamCipher {
        private final int[] s = new int[256];
        /**
         * i and j start at 0, as the RC4 output loop requires.
         */
        private int i;
        private int j;

        Rc4(byte[] key) {
            for (int k = 0; k < 256; k++) {
                s[k] = k;
            }
            // Key scheduling: it permutes s using the key bytes, repeating the key cyclically. The
            // & 0xff turns Java's signed bytes into the range 0..255.
            for (int k = 0, m = 0; k < 256; k++) {
                m = (m + s[k] + (key[k % key.length] & 0xff)) & 0xff;
                int t = s[k];
                s[k] = s[m];
                s[m] = t;
            }
        }

        @Override
        public byte[] update(byte[] in, int off, int len) {
            byte[] out = new byte[len];
            for (int k = 0; k < len; k++) {
                // Each output byte advances i and j, swaps s[i] and s[j], and XORs the input with
                // s[s[i] + s[j]].
                i = (i + 1) & 0xff;
                j = (j + s[i]) & 0xff;
                int t = s[i];
                s[i] = s[j];
                s[j] = t;
                out[k] = (byte) (in[off + k] ^ s[(s[i] + s[j]) & 0xff]);
            }
            return out;
        }
    }

    /** ChaCha20 with a 96-bit nonce and 32-bit block counter from 0 (RFC 8439). */
    static final class ChaCha20 extends StreamCipher {
        /**
         * Word layout: 0–3 are constants, 4–11 the 32-byte key, 12 the block counter, which starts
         * at 0 as an array default, and 13–15 the 12-byte nonce.
         */
        private final int[] state = new int[16];
        private final int[] x = new int[16];
        private final byte[] block = new byte[64];
        /**
         * Starts at 64, so the first byte processed generates block 0.
         */
        private int used = 64;

        ChaCha20(byte[] key, byte[] nonce) {
            state[0] = 0x61707865;
            state[1] = 0x3320646e;
            state[2] = 0x79622d32;
            state[3] = 0x6b206574;
            for (int k = 0; k < 8; k++) {
                state[4 + k] = le32(key, k * 4);
            }
            for (int k = 0; k < 3; k++) {
                state[13 + k] = le32(nonce, k * 4);
            }
        }

        private static int le32(byte[] b, int o) {
            // Reads 4 bytes little-endian. The masks stop sign extension of bytes of 0x80 and
            // above from corrupting the higher bits.
            return (b[o] & 0xff) | (b[o + 1] & 0xff) << 8 | (b[o + 2] & 0xff) << 16 | (b[o + 3] & 0xff) << 24;
        }

        private static void quarter(int[] v, int a, int b, int c, int d) {
            v[a] += v[b]; v[d] = Integer.rotateLeft(v[d] ^ v[a], 16);
            v[c] += v[d]; v[b] = Integer.rotateLeft(v[b] ^ v[c], 12);
            v[a] += v[b]; v[d] = Integer.rotateLeft(v[d] ^ v[a], 8);
            v[c] += v[d]; v[b] = Integer.rotateLeft(v[b] ^ v[c], 7);
        }

        private void nextBlock() {
            System.arraycopy(state, 0, x, 0, 16);
            // 10 passes of 4 column and 4 diagonal quarter-rounds give 20 rounds on a copy,
            // leaving state unchanged.
            for (int r = 0; r < 10; r++) {
                quarter(x, 0, 4, 8, 12);
                quarter(x, 1, 5, 9, 13);
                quarter(x, 2, 6, 10, 14);
                quarter(x, 3, 7, 11, 15);
                quarter(x, 0, 5, 10, 15);
                quarter(x, 1, 6, 11, 12);
                quarter(x, 2, 7, 8, 13);
                quarter(x, 3, 4, 9, 14);
            }
            for (int k = 0; k < 16; k++) {
                // Adds the input state back in, then writes each word little-endian to build the
                // 64-byte keystream block.
                int v = x[k] + state[k];
                block[k * 4] = (byte) v;
                block[k * 4 + 1] = (byte) (v >>> 8);
                block[k * 4 + 2] = (byte) (v >>> 16);
                block[k * 4 + 3] = (byte) (v >>> 24);
            }
            // Advances the counter for the next block. The int wraps after 2^32 blocks.
            state[12]++;
            used = 0;
        }

        @Override
        public byte[] update(byte[] in, int off, int len) {
            byte[] out = new byte[len];
            for (int k = 0; k < len; k++) {
                if (used == 64) {
                    nextBlock();
                }
                out[k] = (byte) (in[off + k] ^ block[used++]);
            }
            return out;
        }
    }
}
