/*
 * Inflates a zlib stream held in one shared byte-array reference into another, so the caller can
 * reuse an output buffer and receive the grown one.
 */
package com.lorleza.geek.sdk.thread;

import java.util.concurrent.atomic.AtomicReference;
import java.util.zip.Inflater;

public final class Decompressor {
    /**
     * Inflates the first len bytes of input (zlib) into output, growing output as needed.
     * Returns the inflated length, or -1 on failure.
     */
    public static int decompress(AtomicReference<byte[]> input, int len, AtomicReference<byte[]> output) {
        byte[] inputBytes = input.get();
        byte[] outputBytes = output.get();
        if (inputBytes == null || len <= 0 || len > inputBytes.length) {
            return -1;
        }
        if (outputBytes == null || outputBytes.length == 0) {
            // With no buffer, it starts at twice the input and doubles as it fills: len 100 gives
            // 200 bytes, then 400, then 800.
            outputBytes = new byte[len * 2];
        }
        Inflater inflater = new Inflater();
        inflater.setInput(inputBytes, 0, len);
        int total = 0;
        try {
            while (!inflater.finished()) {
                if (total == outputBytes.length) {
                    byte[] grown = new byte[outputBytes.length * 2];
                    System.arraycopy(outputBytes, 0, grown, 0, total);
                    outputBytes = grown;
                }
                int n = inflater.inflate(outputBytes, total, outputBytes.length - total);
                // Getting no output while the inflater wants more input or a preset dictionary
                // means the stream cannot finish; without this return the loop would never end.
                if (n == 0 && (inflater.needsInput() || inflater.needsDictionary())) {
                    return -1;
                }
                total += n;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return -1;
        } finally {
            // end frees the inflater's native memory on every path.
            inflater.end();
        }
        // The buffer is set only on success, and it may be longer than the data, so use the
        // returned length.
        output.set(outputBytes);
        return total;
    }
}
