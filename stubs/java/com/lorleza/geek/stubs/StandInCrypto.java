// The SDK's cloud stand-in for tests and the example: the ciphers the stand-in speaks (RSA key negotiation, XOR/CBC/GCM bodies).
package com.lorleza.geek.stubs;

import java.io.ByteArrayOutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.spec.MGF1ParameterSpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.interfaces.RSAPrivateCrtKey;
import java.util.Base64;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.OAEPParameterSpec;
import javax.crypto.spec.PSource;
import javax.crypto.spec.SecretKeySpec;

/** Cipher helpers of the stand-in. The public half of the key pair is Constants.rsaPublicKey in the SDK. */
public final class StandInCrypto {

    /** Private half (PKCS#8, Base64) of the stand-in's RSA key pair. It lives only here. */
    static final String RSA_PRIVATE_KEY = "MIIEvQIBADANBgkqhkiG9w0BAQEFAASCBKcwggSjAgEAAoIBAQCxlK3VltAEW1JwgH3J/fOwf4f/g3upIdb4HB5OjFEcRWmCcB9sh52WAVC5VQQ9Bx2ypEaZ6PWQhy8yKNELU7VoMLBmG2wSaHwQQBQVVUrfMM5aBiQCfpfnYNvwpcysgZ21d0g3K8uvRryYfgSPmXfX3EXOj0csVS105YHEcJFKa0I/Uz+9doazeoLSrmmKGgce1WorxMZm2CF8LcrhEaz0Qe2M0vJKVnX/jFwJH0cY/z6vAb46WTBJfg+PeqkAz+hHX4E8tfOqiGK7kcw2shH85x4UrYTecnysx6COQn8Nh9Jb794XJD1bR/1ZpJBbAb5Y8cqIEj9Ktab46D/rKIsdAgMBAAECggEAH8pqrmyf08/Xe918527ns+a43ZTXzAkLV4KNKGm1UZbZkyjob0D+BK86mNsv9Y7zEZqYKxCJ+bRBzjyBZAI53SuuQLFTER6Ua0JVdhY9X6R4pKQpySqJnjn4VeYQtKdFqQlwK7RS9A95TuFshpqmWkYMVzTOPJEJIL6/kv/F+ujZbWc4bjwAURxspbc2N3KHIEl6LTy+w173gH+6ktnlleurzZ1W/erY/UYOyOqAGrnxgzWm+jH0uTvSUTX/YFWS0SbOj+7f5XvsesEAoN45AgRiyd0NcjKafdMromWFxceFJh4NolxV/DpgZKAybHpQBME4A+CGz1H1WzsL5NNkLwKBgQDVpYB94/0UjA46XYnm1hCR/ryhBSVAe+rVFmlnOLOK8R8lp3UnVjc+MThJrn5tffwzR/qqfBzG380ZeWjwGWwYN5fKB/MfZ+YtYhkPoj9UWZIOu/aRJI2nUI7jCj86DrVinZLZV+EpjvV8qyDSX/pjvBb92oBA+tAXPb0+qMq+kwKBgQDUyNo77pCNSM1JtYvwBENEbYLPATnPeC7QoDeYjAZG72qHt8gml0K7TMicDxUKJkOuJwml1FzWcSF8CW3BiYiNykrhW0kAnKpvazjtak6AO2g+ZTW9YO8Ke2BuaCJ30WBELXF1SMVHbuHd10sx+HAcThSM6y1pSWN6sVnqJN7tjwKBgQDNtWM409KUfB4e+H2VM7wUto/tAkVSB36e2ct3RdMqDuyMluZoj8z1JvMpjsfQqSOyRLYIfSRAILEcvBfcRr4buzt9nZXsQWARhojW0sPjdbL6WOUZ73YtCZXq6azjO9JON6ZzevgjybB471TU+vDeIvaISmB/MIA4QIv8zw0X3QKBgAuYIiQP3LqGFAGHLefXI58v5GfJJlBCuTJO+JiMUK8+zmw0vGg158Hy7h9qxve1nAx6PhFWH/TjVzK+BMf96X3oXuomojSxVKwbiI+PMlXUZtq3gxUdmgjVLiz16aLjur4cR8lfPLimtxHycDt50QoJyx7elavd/tipnz+d4LPLAoGABwjOaQLSLXmMR0LwUpxC51MQ1NbiMAJFQyWW5vGk3kVlmJluLnWTZWFm/doNxzH8uKJmsTdl9Xay3edwxMQmeq0vv0UOZgsaJ6PGGMQUpx/rLCVkKjqVKnFjo3NubJnr2StXTYpvD+5pWwyKoW2P0VCS1eF28emQZNHK9XbatnU=";

    /** Public half (X.509, Base64); the SDK's Constants.rsaPublicKey holds the same text. */
    public static final String RSA_PUBLIC_KEY = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAsZSt1ZbQBFtScIB9yf3zsH+H/4N7qSHW+BweToxRHEVpgnAfbIedlgFQuVUEPQcdsqRGmej1kIcvMijRC1O1aDCwZhtsEmh8EEAUFVVK3zDOWgYkAn6X52Db8KXMrIGdtXdINyvLr0a8mH4Ej5l319xFzo9HLFUtdOWBxHCRSmtCP1M/vXaGs3qC0q5pihoHHtVqK8TGZtghfC3K4RGs9EHtjNLySlZ1/4xcCR9HGP8+rwG+OlkwSX4Pj3qpAM/oR1+BPLXzqohiu5HMNrIR/OceFK2E3nJ8rMegjkJ/DYfSW+/eFyQ9W0f9WaSQWwG+WPHKiBI/SrWm+Og/6yiLHQIDAQAB";

    private static final SecureRandom RANDOM = new SecureRandom();

    /** The cipher mode a body was found in; replies go back in the same mode. */
    public enum Mode { XOR, CBC, GCM }

    private StandInCrypto() {
    }

    static byte[] decodeBase64(String text) {
        String s = text.trim();
        if (s.contains("%")) {
            try {
                s = URLDecoder.decode(s, "UTF-8");
            } catch (Exception ignored) {
            }
        }
        s = s.replaceAll("\\s", "");
        try {
            return Base64.getDecoder().decode(s);
        } catch (IllegalArgumentException e) {
            return Base64.getUrlDecoder().decode(s);
        }
    }

    static String encodeBase64(byte[] bytes) {
        return Base64.getEncoder().encodeToString(bytes);
    }

    /** Undoes the SDK's RSA step: Base64 (maybe URL-encoded) of blocks of the modulus size, PKCS#1 v1.5 or OAEP. */
    static String rsaDecrypt(String body) throws Exception {
        PrivateKey key = KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(Base64.getDecoder().decode(RSA_PRIVATE_KEY)));
        int block = (((RSAPrivateCrtKey) key).getModulus().bitLength() + 7) / 8;
        byte[] all = decodeBase64(body);
        Exception last = null;
        for (int variant = 0; variant < 3; variant++) {
            try {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                for (int off = 0; off < all.length; off += block) {
                    Cipher cipher;
                    if (variant == 0) {
                        cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
                        cipher.init(Cipher.DECRYPT_MODE, key);
                    } else if (variant == 1) {
                        cipher = Cipher.getInstance("RSA/ECB/OAEPWithSHA-1AndMGF1Padding");
                        cipher.init(Cipher.DECRYPT_MODE, key);
                    } else {
                        cipher = Cipher.getInstance("RSA/ECB/OAEPPadding");
                        cipher.init(Cipher.DECRYPT_MODE, key, new OAEPParameterSpec("SHA-256", "MGF1", MGF1ParameterSpec.SHA256, PSource.PSpecified.DEFAULT));
                    }
                    out.write(cipher.doFinal(all, off, Math.min(block, all.length - off)));
                }
                return new String(out.toByteArray(), StandardCharsets.UTF_8);
            } catch (Exception e) {
                last = e;
            }
        }
        throw last;
    }

    static byte[] deflate(byte[] data) {
        Deflater deflater = new Deflater(Deflater.BEST_COMPRESSION);
        deflater.setInput(data);
        deflater.finish();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        while (!deflater.finished()) {
            out.write(buf, 0, deflater.deflate(buf));
        }
        deflater.end();
        return out.toByteArray();
    }

    static byte[] inflate(byte[] data) throws Exception {
        Inflater inflater = new Inflater();
        inflater.setInput(data);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        while (!inflater.finished()) {
            int n = inflater.inflate(buf);
            if (n == 0 && (inflater.needsInput() || inflater.needsDictionary())) {
                throw new IllegalStateException("truncated deflate data");
            }
            out.write(buf, 0, n);
        }
        inflater.end();
        return out.toByteArray();
    }

    private static byte[] xor(byte[] data, byte[] key) {
        byte[] out = new byte[data.length];
        for (int i = 0; i < data.length; i++) {
            out[i] = (byte) (data[i] ^ key[i % key.length]);
        }
        return out;
    }

    /** CryptoUtils.encryptXor/decryptXor: bytes XOR key, Base64. */
    static String encryptXor(String plain, byte[] key) {
        return encodeBase64(xor(plain.getBytes(StandardCharsets.UTF_8), key));
    }

    static String decryptXor(String text, byte[] key) {
        return new String(xor(decodeBase64(text), key), StandardCharsets.UTF_8);
    }

    /** CryptoUtils.encryptGcm: deflate, AES/GCM/NoPadding with a 12-byte IV and 128-bit tag, Base64(iv || ciphertext). */
    static String encryptGcm(String plain, byte[] key) throws Exception {
        byte[] iv = new byte[12];
        RANDOM.nextBytes(iv);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, iv));
        return encodeBase64(concat(iv, cipher.doFinal(deflate(plain.getBytes(StandardCharsets.UTF_8)))));
    }

    static String decryptGcm(String text, byte[] key) throws Exception {
        byte[] all = decodeBase64(text);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, all, 0, 12));
        return new String(inflate(cipher.doFinal(all, 12, all.length - 12)), StandardCharsets.UTF_8).trim();
    }

    /** CryptoUtils' CBC pair: deflate, AES/CBC/PKCS5Padding with a 16-byte IV, Base64(iv || ciphertext). */
    static String encryptCbc(String plain, byte[] key) throws Exception {
        byte[] iv = new byte[16];
        RANDOM.nextBytes(iv);
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
        return encodeBase64(concat(iv, cipher.doFinal(deflate(plain.getBytes(StandardCharsets.UTF_8)))));
    }

    static String decryptCbc(String text, byte[] key) throws Exception {
        byte[] all = decodeBase64(text);
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(all, 0, 16));
        return new String(inflate(cipher.doFinal(all, 16, all.length - 16)), StandardCharsets.UTF_8).trim();
    }

    static String encrypt(Mode mode, String plain, byte[] key) throws Exception {
        switch (mode) {
            case XOR:
                return encryptXor(plain, key);
            case CBC:
                return encryptCbc(plain, key);
            default:
                return encryptGcm(plain, key);
        }
    }

    static String decrypt(Mode mode, String text, byte[] key) throws Exception {
        switch (mode) {
            case XOR:
                return decryptXor(text, key);
            case CBC:
                return decryptCbc(text, key);
            default:
                return decryptGcm(text, key);
        }
    }

    private static byte[] concat(byte[] a, byte[] b) {
        byte[] out = new byte[a.length + b.length];
        System.arraycopy(a, 0, out, 0, a.length);
        System.arraycopy(b, 0, out, a.length, b.length);
        return out;
    }
}
