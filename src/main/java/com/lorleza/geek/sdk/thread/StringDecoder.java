/*
 * Reversible byte scrambling plus a Base64 helper. scramble XORs each byte with the next input
 * byte, and the last byte with output[0], then XORs with 113 and rotates right by one bit.
 * unscramble walks backward, rotating left and undoing each XOR with output it has already
 * restored, so unscramble(scramble(x)) returns x.
 */
package com.lorleza.geek.sdk.thread;

import android.util.Base64;

public final class StringDecoder {
    public static byte[] scramble(byte[] input) {
        byte b;
        byte[] output = new byte[input.length];
        for (int i = 0; i < input.length; i++) {
            // The last byte pairs with output[0], which the first iteration has already filled.
            if (i == input.length - 1) {
                b = (byte) (input[i] ^ output[0]);
            } else {
                byte current = input[i];
                b = (byte) (input[i + 1] ^ current);
            }
            int mixed = b ^ 113;
            int unsigned = mixed & 255;
            output[i] = (byte) ((unsigned >>> 1) | (unsigned << 7));
        }
        return output;
    }

    public static String unscrambleString(byte[] input) {
        return new String(unscramble(input));
    }

    public static byte[] unscramble(byte[] input) {
        byte[] output = new byte[input.length];
        for (int length = input.length - 1; length >= 0; length--) {
            int unsigned = input[length] & 255;
            int rotated = ((unsigned << 1) | (unsigned >>> 7)) & 255;
            byte b = length == input.length - 1 ? (byte) (rotated ^ input[0]) : (byte) (rotated ^ output[length + 1]);
            output[length] = (byte) (b ^ 113);
        }
        return output;
    }

    /**
     * Base64 编码并去除首尾空白
     */
    public static String encodeBase64(byte[] bytes, int flags) {
        return new String(Base64.encode(bytes, flags)).trim();
    }
}
