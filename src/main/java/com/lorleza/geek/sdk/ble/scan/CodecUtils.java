/*
 * Static helpers that filter access points by signal strength into a new list and render bytes as
 * upper-case hex text.
 */
package com.lorleza.geek.sdk.ble.scan;

import com.lorleza.geek.sdk.model.WifiAp;

import java.util.ArrayList;
import java.util.List;

/**
 * 编码转换工具类型
 */
public final class CodecUtils {
    private static final byte[] HEX_DIGITS = "0123456789ABCDEF".getBytes();

    /**
     * Keeps the access points whose signal is at least {@code level}.
     */
    public static List<WifiAp> filterAtLeast(List<WifiAp> datas, int level){
        List<WifiAp> needs = new ArrayList<WifiAp>();
        if (datas != null){
            for (WifiAp ap : datas){
                // The check is inclusive: with level -70, an access point at -70 is kept.
                if (ap.rssi >= level){
                    needs.add(ap);
                }
            }
        }
        return needs;
    }

    /**
     * Encodes the bytes as upper-case hex.
     */
    public static String toHexString(byte[] data) {
        byte[] buf = new byte[2 * data.length];
        for (int i = 0; i < data.length; i++) {
            // The mask undoes sign extension, so byte 0xA5 gives the digits A then 5.
            buf[2 * i] = HEX_DIGITS[(data[i] >> 4) & 0x0f];
            buf[2 * i + 1] = HEX_DIGITS[data[i] & 0x0f];
        }
        return new String(buf);
    }
}
