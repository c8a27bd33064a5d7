/*
 * Encrypts and decrypts strings using the cipher transformations named in Constants. In the CBC
 * and GCM paths, text is compressed, encrypted under a fresh random IV, prefixed with that IV and
 * Base64 encoded; decryption splits the IV back off, decrypts and decompresses. A separate XOR
 * path Base64-encodes the raw XOR output. One static key is set during class initialization and
 * can be replaced through setKey; most public methods read it at call time. Cipher errors are
 * caught and become null, which the string methods turn into an empty string.
 */
package com.lorleza.geek.sdk.thread;

import android.text.TextUtils;
import android.util.Base64;

import com.lorleza.geek.sdk.EmptyBytes;
import com.lorleza.geek.sdk.config.Constants;
import com.lorleza.geek.sdk.location.GeekManager;

import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class CryptoUtils {
    private static final byte[] fallbackKey = StringDecoder.unscramble(new byte[]{});
    private static final byte[] fallbackSeed = StringDecoder.unscramble(new byte[]{});
    /**
     * Shared key read by encryptCbc, decryptCbc, the derived and XOR methods, encryptGcm and
     * decryptGcm. It stays null when the preference path finds no stored value, which hasKey
     * reports.
     */
    private static byte[] key = null;

    static {
        // 开关打开时从偏好设置读取密钥，否则使用内置密钥
        if (!"open".equals(Constants.KEY_SOURCE_SWITCH) && !"open".equals(Constants.FIRST_OPEN_SWITCH)) {
            key = StringDecoder.unscramble(EmptyBytes.keyBytes);
        } else {
            // This read happens once, during class initialization, so GeekManager's context must
            // already be set when this class is first touched. Prefs returns null for a null
            // context, which leaves key null. The stored value is Base64 text that is decoded and
            // then unscrambled, the same as the built-in bytes.
            String storedKey = Prefs.getString(GeekManager.getInstance().context, "", null);
            if (storedKey != null) {
                key = StringDecoder.unscramble(Base64.decode(storedKey.getBytes(), 0));
            }
        }
    }

    /**
     * Expects Base64 of a 16-byte IV followed by ciphertext, the layout encryptCbcWithKey writes.
     * A payload that decodes to fewer than 16 bytes makes the copy throw rather than return empty.
     * A failed decrypt or decompression yields an empty string.
     */
    public static String decryptCbcWithKey(String payload, byte[] rawKey) {
        if (!TextUtils.isEmpty(payload)) {
            byte[] combinedRaw = Base64.decode(payload.getBytes(), 0);
            byte[] iv = new byte[16];
            System.arraycopy(combinedRaw, 0, iv, 0, 16);
            byte[] cipherPart = new byte[(combinedRaw.length - 16)];
            System.arraycopy(combinedRaw, 16, cipherPart, 0, combinedRaw.length - 16);
            byte[] decrypted = cipherWithIv(Cipher.DECRYPT_MODE, cipherPart, rawKey, iv);
            if (decrypted != null) {
                byte[] plain = DeviceInfo.decompressBytes(decrypted);
                if (plain != null) {
                    return new String(plain).trim();
                }
                return "";
            }
        }
        return "";
    }

    /**
     * Single worker for both directions, where opMode selects encrypt or decrypt. Any Throwable,
     * such as a bad key length or bad padding, is printed and returned as null.
     */
    private static byte[] cipherWithIv(int opMode, byte[] data, byte[] rawKey, byte[] iv) {
        if (data == null || rawKey == null || iv == null) {
            return null;
        }
        try {
            SecretKeySpec secretKeySpec = new SecretKeySpec(rawKey, Constants.KEY_ALGORITHM);
            Cipher instance = Cipher.getInstance(Constants.CBC_TRANSFORMATION);
            instance.init(opMode, secretKeySpec, new IvParameterSpec(iv));
            return instance.doFinal(data);
        } catch (Throwable th) {
            th.printStackTrace();
            return null;
        }
    }

    /**
     * True only for a non-null key with at least one byte, so a zero-length array counts as
     * absent.
     */
    public static boolean hasKey() {
        return key != null && key.length > 0;
    }

    /**
     * Stores the array as given, without copying it, so later changes the caller makes to that
     * array are seen by every method that reads key.
     */
    public static void setKey(byte[] newKey) {
        key = newKey;
    }

    /**
     * Returns only the ciphertext under the caller's IV, with no compression, IV prefix or Base64.
     */
    public static byte[] encryptRaw(byte[] data, byte[] rawKey, byte[] iv) {
        return cipherWithIv(Cipher.ENCRYPT_MODE, data, rawKey, iv);
    }

    public static String encryptCbc(String str) {
        return encryptCbcWithKey(str, key);
    }

    public static String decryptCbc(String str) {
        return decryptCbcWithKey(str, key);
    }

    public static String encryptCbcFallback(String str) {
        return encryptCbcWithKey(str, fallbackKey);
    }

    public static String decryptCbcFallback(String str) {
        return decryptCbcWithKey(str, fallbackKey);
    }

    /**
     * Builds the key on each call: the shared key and the built-in seed are each unscrambled to
     * text and combined by DeviceInfo.xorEncode, and the resulting bytes are scrambled to form the
     * CBC key. key must be non-null here, because unscramble reads its length.
     */
    public static String encryptDerived(String str) {
        return encryptCbcWithKey(str, StringDecoder.scramble(DeviceInfo.xorEncode(StringDecoder.unscrambleString(key), StringDecoder.unscrambleString(EmptyBytes.seedBytes)).getBytes()));
    }

    /**
     * Rebuilds the same key as encryptDerived, so a payload only round-trips if the shared key has
     * not changed between the two calls.
     */
    public static String decryptDerived(String str) {
        return decryptCbcWithKey(str, StringDecoder.scramble(DeviceInfo.xorEncode(StringDecoder.unscrambleString(key), StringDecoder.unscrambleString(EmptyBytes.seedBytes)).getBytes()));
    }

    public static String encryptXor(String str) {
        return xorEncrypt(str);
    }

    public static String decryptXor(String str) {
        return xorDecrypt(str);
    }

    public static String decryptXorWithKey(String str, String xorKey) {
        return xorDecryptWithKey(str, xorKey);
    }

    /**
     * Decodes the Base64 first, then XORs each byte with the key string's bytes, repeating the
     * key. A null or empty xorKey throws inside the try and returns an empty string.
     */
    private static String xorDecryptWithKey(String str, String xorKey) {
        try {
            if (TextUtils.isEmpty(str)) {
                return "";
            }
            byte[] bytes = xorKey.getBytes();
            byte[] decode = Base64.decode(str.getBytes(), 0);
            byte[] output = new byte[decode.length];
            int length = decode.length;
            for (int i = 0; i < length; i++) {
                // The key cycles by index. For example, with a 3-byte key, decoded byte 4 uses key
                // byte 1, since 4 % 3 = 1.
                output[i] = (byte) (decode[i] ^ bytes[i % bytes.length]);
            }
            return new String(output);
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * XORs the string's default-charset bytes with the shared key, cycling it, then Base64 encodes
     * the result. xorDecrypt reverses this because XOR with the same key byte undoes itself.
     */
    private static String xorEncrypt(String str) {
        try {
            if (TextUtils.isEmpty(str)) {
                return "";
            }
            if (key == null) {
                return "";
            }
            byte[] bytes = str.getBytes();
            byte[] output = new byte[bytes.length];
            int length = bytes.length;
            for (int i = 0; i < length; i++) {
                output[i] = (byte) (bytes[i] ^ key[i % key.length]);
            }
            return StringDecoder.encodeBase64(output, 0);
        } catch (Exception e) {
            return "";
        }
    }

    private static String xorDecrypt(String str) {
        try {
            if (TextUtils.isEmpty(str)) {
                return "";
            }
            if (key == null) {
                return "";
            }
            byte[] decode = Base64.decode(str.getBytes(), 0);
            byte[] output = new byte[decode.length];
            int length = decode.length;
            for (int i = 0; i < length; i++) {
                output[i] = (byte) (decode[i] ^ key[i % key.length]);
            }
            return new String(output);
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Appends n digits, each from 0 to 9; an n of 0 or less gives an empty string.
     */
    private static String randomDigits(int n) {
        StringBuilder builder = new StringBuilder();
        SecureRandom random = new SecureRandom();
        for (int i = 0; i < n; i++) {
            builder.append(random.nextInt(10));
        }
        return builder.toString();
    }

    /**
     * Called for every IV, so encrypting the same text twice produces different output.
     */
    private static byte[] randomBytes(int n) {
        byte[] bytes = new byte[n];
        new SecureRandom().nextBytes(bytes);
        return bytes;
    }

    /**
     * Uses the same framing as the CBC path but with a 12-byte IV. The key is read once at entry,
     * so a setKey during the call does not affect it. The 128-bit tag adds 16 bytes, so n
     * compressed bytes become 12 + n + 16 bytes before Base64.
     */
    public static String encryptGcm(String str) {
        byte[] currentKey = key;
        if (TextUtils.isEmpty(str)) {
            return "";
        }
        byte[] compressBytes = DeviceInfo.compressBytes(str.getBytes());
        if (compressBytes == null) {
            return "";
        }
        byte[] iv = randomBytes(12);
        byte[] gcmCrypt = gcmCrypt(currentKey, compressBytes, iv, Cipher.ENCRYPT_MODE);
        if (gcmCrypt == null) {
            return "";
        }
        byte[] combined = new byte[(iv.length + gcmCrypt.length)];
        System.arraycopy(iv, 0, combined, 0, iv.length);
        System.arraycopy(gcmCrypt, 0, combined, iv.length, gcmCrypt.length);
        return new String(Base64.encode(combined, 0)).trim();
    }

    public static String decryptGcm(String payload) {
        return decryptGcmWithKey(payload, key);
    }

    /**
     * Treats the first 12 decoded bytes as the IV; the tag rides at the end of cipherPart and is
     * checked by doFinal. A wrong key or an altered payload therefore fails there and yields an
     * empty string. A payload decoding to fewer than 12 bytes throws in the copy.
     */
    public static String decryptGcmWithKey(String payload, byte[] rawKey) {
        if (!TextUtils.isEmpty(payload)) {
            byte[] combinedRaw = Base64.decode(payload.getBytes(), 0);
            if (combinedRaw == null) {
                return "";
            }
            byte[] iv = new byte[12];
            System.arraycopy(combinedRaw, 0, iv, 0, 12);
            byte[] cipherPart = new byte[(combinedRaw.length - 12)];
            System.arraycopy(combinedRaw, 12, cipherPart, 0, combinedRaw.length - 12);
            byte[] decrypted = gcmCrypt(rawKey, cipherPart, iv, Cipher.DECRYPT_MODE);
            if (decrypted == null) {
                return "";
            }
            byte[] plain = DeviceInfo.decompressBytes(decrypted);
            if (plain == null) {
                return "";
            }
            return new String(plain).trim();
        }
        return "";
    }

    /**
     * GCM worker with a 128-bit tag. Unlike cipherWithIv, it catches Exception rather than
     * Throwable.
     */
    private static byte[] gcmCrypt(byte[] rawKey, byte[] data, byte[] iv, int opMode) {
        if (rawKey == null || data == null || iv == null) {
            return null;
        }
        try {
            SecretKeySpec secretKeySpec = new SecretKeySpec(rawKey, Constants.KEY_ALGORITHM);
            Cipher gcmCipher = Cipher.getInstance(Constants.GCM_TRANSFORMATION);
            gcmCipher.init(opMode, secretKeySpec, new GCMParameterSpec(128, iv));
            return gcmCipher.doFinal(data);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Writes Base64 of the 16-byte IV followed by the ciphertext, the layout decryptCbcWithKey
     * reads. Empty input, a failed compression or a failed encryption each return an empty string.
     */
    private static String encryptCbcWithKey(String str, byte[] rawKey) {
        String result = "";
        if (TextUtils.isEmpty(str)) {
            return result;
        }
        byte[] compressBytes = DeviceInfo.compressBytes(str.getBytes());
        byte[] combined = null;
        if (compressBytes == null) {
            return result;
        }
        byte[] iv = randomBytes(16);
        byte[] cipherWithIv = cipherWithIv(Cipher.ENCRYPT_MODE, compressBytes, rawKey, iv);
        if (cipherWithIv == null) {
            return result;
        }
        if (!(iv == null || cipherWithIv == null)) {
            combined = new byte[(iv.length + cipherWithIv.length)];
            System.arraycopy(iv, 0, combined, 0, iv.length);
            System.arraycopy(cipherWithIv, 0, combined, iv.length, cipherWithIv.length);
        }
        if (combined != null) {
            result = StringDecoder.encodeBase64(combined, 0);
        }
        return result;
    }
}
