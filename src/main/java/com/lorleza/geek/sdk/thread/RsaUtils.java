/*
 * Turns the configured public key text into a key and encrypts bytes with it, with Base64 output.
 * Both the key algorithm and the cipher transformation come from Constants.
 */
package com.lorleza.geek.sdk.thread;

import android.content.Context;
import android.util.Base64;

import com.lorleza.geek.sdk.config.Constants;

import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

public final class RsaUtils {
    /**
     * The server's public key (Base64 of its X.509 encoding).
     */
    public static String readPublicKeyString(Context context) {
        // The context is unused; the key always comes from Constants.
        return Constants.rsaPublicKey;
    }

    public static PublicKey parsePublicKey(String keyText) throws GeneralSecurityException {
        // DEFAULT decoding accepts line breaks in the key text; key bytes that do not parse make
        // generatePublic throw.
        X509EncodedKeySpec spec = new X509EncodedKeySpec(Base64.decode(keyText, Base64.DEFAULT));
        return KeyFactory.getInstance(Constants.keyAlgorithm).generatePublic(spec);
    }

    public static byte[] encryptWithPublicKey(PublicKey publicKey, byte[] data) throws NoSuchAlgorithmException,
            InvalidKeyException, IllegalBlockSizeException, BadPaddingException, NoSuchPaddingException,
            InvalidAlgorithmParameterException {
        Cipher cipher = Cipher.getInstance(Constants.cipherTransformation);
        cipher.init(Cipher.ENCRYPT_MODE, publicKey);
        // All of data is encrypted in one doFinal call with no chunking, so its size is bounded by
        // what the transformation accepts in a single call.
        return cipher.doFinal(data);
    }

    public static String toBase64(byte[] bytes) {
        // NO_WRAP keeps the result on a single line.
        return StringDecoder.encodeBase64(bytes, Base64.NO_WRAP);
    }
}
