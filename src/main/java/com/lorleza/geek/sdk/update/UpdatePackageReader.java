/*
 * Decodes a downloaded update package and hands its records to the AP or cell uploader. process
 * chooses the uploader from the first item's type and finishes version-only updates without
 * reading any file. Otherwise it needs an existing file whose download passed the checksum test.
 * The file is a run of length-prefixed blocks: each is decrypted with GCM or CBC, decompressed,
 * and, for full types, parsed into records for recordUploaded. Two buffers held in
 * AtomicReferences are reused across blocks: the encrypted block goes into inputBuffer, the plain
 * text into outputBuffer, and the decompressed bytes back into inputBuffer. The helpers can swap
 * in a larger array through the reference.
 */
package com.lorleza.geek.sdk.update;

import com.lorleza.geek.sdk.R;
import com.lorleza.geek.sdk.config.Constants;
import com.lorleza.geek.sdk.model.ResourceItem;
import com.lorleza.geek.sdk.thread.Decompressor;
import com.lorleza.geek.sdk.thread.DeviceInfo;
import com.lorleza.geek.sdk.thread.SdkLog;
import com.lorleza.geek.sdk.b.model.scan.ApInfo;
import com.lorleza.geek.sdk.b.model.scan.CellLocationEntry;
import com.lorleza.geek.sdk.b.type.UpdateAction;
import com.lorleza.geek.sdk.b.upload.BaseUploader;
import com.lorleza.geek.sdk.b.upload.impl.ApUploader;
import com.lorleza.geek.sdk.b.upload.impl.CellUploader;

import java.io.FileInputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * 更新包解析与上报
 */
public final class UpdatePackageReader {

    /**
     * The buffers start at 53,248 bytes and only grow. A larger array replaces the old one and is
     * kept for later blocks and later packages.
     */
    private final int bufferSize = 52 * 1024;
    private AtomicReference<byte[]> inputBuffer = new AtomicReference<>(new byte[bufferSize]);
    private AtomicReference<byte[]> outputBuffer = new AtomicReference<>(new byte[bufferSize]);

    /**
     * After this, a process call fails at its first block: reading the null buffer throws, and the
     * catch marks the item failed.
     */
    public final void release() {
        inputBuffer.set(null);
        outputBuffer.set(null);
    }

    public final void process(List<ResourceItem> resourceItemList) {
        if (resourceItemList == null || resourceItemList.isEmpty()) {
            return;
        }

        // As in the downloader, the first item alone decides the uploader, the policy and the
        // file.
        ResourceItem resourceItem = resourceItemList.get(0);
        if (resourceItem == null) {
            return;
        }

        BaseUploader baseUploader = null;
        switch (resourceItem.resourceType) {
            case AP_FULL:
            case AP_DIFF:
                baseUploader = ApUploader.getInstance();
                break;
            case CELL_FULL:
            case CELL_DIFF:
                baseUploader = CellUploader.getInstance();
                break;
            // Types other than the four listed return before prepare, so the uploader is never
            // called for them.
            default:
                return;
        }

        if (resourceItem.updatePolicy == UpdateAction.DO_NOT_UPDATE) {
            return;
        }

        // A version-only update calls finish without reading any file.
        if (resourceItem.updatePolicy == UpdateAction.ONLY_UPDATE_VERSION) {
            SdkLog.logResourceFormatted(R.string.geek_sdk_log_1022, resourceItem.resourceType.label);
            baseUploader.finish(resourceItem);
            return;
        }

        if (resourceItem.file == null || !resourceItem.file.exists()) {
            return;
        }

        // UpdateDownloader sets this flag only when the MD5 of the downloaded bytes matched, so a
        // mismatched or unfinished download stops here.
        if (!resourceItem.downloaded) {
            SdkLog.logResourceFormatted(R.string.geek_sdk_log_1023, resourceItem.file.getName());
            return;
        }

        // From prepare onward, the finally block makes each run end in exactly one call, either
        // finish or fail.
        boolean isSuccess = true;
        baseUploader.prepare(resourceItem);
        try (
                FileInputStream fis = new FileInputStream(resourceItem.file);
        ) {
            SdkLog.logResourceFormatted(R.string.geek_sdk_log_1024, resourceItem.resourceType.label);
            byte[] readLenBuffer = new byte[4];
            int readLen = 0;
            int rootUnitLen = 0;
            int decryptOutputLen = 0;
            int decompressOutputLen = 0;

            // The loop ends only when read returns -1 at a block boundary. A header shorter than 4
            // bytes throws.
            while ((readLen = fis.read(readLenBuffer)) != -1) {
                if (readLen != 4) {
                    throw new Exception(DeviceInfo.getStringOrError(R.string.geek_sdk_log_1027, "readLen != 4"));
                }

                // The length is big-endian: bytes 00 00 01 00 give 256.
                rootUnitLen = ((readLenBuffer[0] & 255) << 24)
                        | ((readLenBuffer[1] & 255) << 16)
                        | ((readLenBuffer[2] & 255) << 8)
                        | (readLenBuffer[3] & 255);
                SdkLog.logResourceFormatted(R.string.geek_sdk_log_1025, rootUnitLen);

                // The cap is 104,857,600 bytes (100 MiB), checked before any buffer is grown to
                // that size.
                if (rootUnitLen > 100 * 1024 * 1024) {
                    throw new Exception(DeviceInfo.getStringOrError(R.string.geek_sdk_log_1027, "rootUnitLen > 100 * 1024 * 1024"));
                }

                if (rootUnitLen > inputBuffer.get().length) {
                    inputBuffer.set(new byte[rootUnitLen]);
                }
                // A single read must return the whole block; a short read fails the package
                // instead of trying again.
                readLen = fis.read(inputBuffer.get(), 0, rootUnitLen);
                if (readLen != rootUnitLen) {
                    throw new Exception(DeviceInfo.getStringOrError(R.string.geek_sdk_log_1027, "readLen != rootUnitLen"));
                }

                if ("open".equals(Constants.gcmMode)) {
                    // The key is the raw bytes of the item's md5 string, not the digest decoded
                    // from hex. The mode is GCM only when Constants.gcmMode is exactly "open".
                    decryptOutputLen = gcmDecrypt(inputBuffer, 0, readLen, resourceItem.md5.getBytes(), outputBuffer);
                } else {
                    decryptOutputLen = cbcDecrypt(inputBuffer, 0, readLen, resourceItem.md5.getBytes(), outputBuffer);
                }

                if (decryptOutputLen <= 0) {
                    throw new Exception(DeviceInfo.getStringOrError(R.string.geek_sdk_log_1027, "decryptOutputLen <= 0"));
                }

                // The plain text in outputBuffer is decompressed into inputBuffer, whose encrypted
                // block has already been used. The result is read back from that reference, and -1
                // signals failure.
                decompressOutputLen = Decompressor.decompress(outputBuffer, decryptOutputLen, inputBuffer);
                if (decompressOutputLen == -1) {
                    throw new Exception(DeviceInfo.getStringOrError(R.string.geek_sdk_log_1027, "decompressOutputLen == -1"));
                }

                SdkLog.logResourceFormatted(R.string.geek_sdk_log_1026, decompressOutputLen);
                byte[] decompressed = inputBuffer.get();
                // This keeps the parser inside the filled part of the array, since the array may
                // be longer than this block's data.
                if (decompressed == null || decompressOutputLen <= 0 || decompressOutputLen > decompressed.length) {
                    throw new Exception("Invalid param");
                }
                List results = null;
                // AP_DIFF and CELL_DIFF blocks are decrypted and decompressed, but this switch
                // turns them into no records.
                switch (resourceItem.resourceType) {
                    case AP_FULL:
                        results = parseApEntries(decompressed, decompressOutputLen, resourceItem);
                        baseUploader.recordUploaded(null, results, resourceItem);
                        break;
                    case CELL_FULL:
                        results = parseCellEntries(decompressed, decompressOutputLen, resourceItem);
                        baseUploader.recordUploaded(null, results, resourceItem);
                        break;
                    default:
                        break;
                }
            }
        } catch (Exception e) {
            // Any error in any block fails the whole package. Records from earlier blocks have
            // already gone to recordUploaded by then.
            isSuccess = false;
            SdkLog.logException(resourceItem.resourceType.label, e);
        } finally {
            if (isSuccess) {
                baseUploader.finish(resourceItem);
            } else {
                baseUploader.fail(resourceItem);
            }
        }
    }

    // The block starts with a 12-byte IV; the plain text goes to the output buffer, which grows if needed.
    private static int gcmDecrypt(AtomicReference<byte[]> input, int offset, int len, byte[] key,
                                  AtomicReference<byte[]> output) throws Exception {
        byte[] inputBytes = input.get();
        byte[] outputBytes = output.get();
        // len must exceed 28, which is the 12-byte IV plus the 16-byte tag that
        // GCMParameterSpec(128) implies. For example, len 29 leaves 17 cipher bytes, which is 1
        // byte of plain text.
        if (inputBytes == null || offset + len > inputBytes.length || len <= 28 || key == null || key.length == 0) {
            throw new Exception("Invalid param");
        }

        byte[] iv = new byte[12];
        System.arraycopy(inputBytes, offset, iv, 0, 12);
        Cipher cipher = Cipher.getInstance(Constants.gcmTransformation);
        GCMParameterSpec spec = new GCMParameterSpec(128, iv);
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, Constants.KEY_ALGORITHM), spec);
        int cipherLen = len - 12;
        int outputSize = cipher.getOutputSize(cipherLen);
        if (outputSize > outputBytes.length) {
            outputBytes = new byte[outputSize];
            // Setting the reference lets process find the larger array when it decompresses from
            // outputBuffer.
            output.set(outputBytes);
        }
        // doFinal checks the tag and throws AEADBadTagException if it does not match, which
        // process reports as a failure. The return value is the number of plain bytes written.
        return cipher.doFinal(inputBytes, offset + 12, cipherLen, outputBytes, 0);
    }

    // The block starts with a 16-byte IV; the plain text goes to the output buffer, which grows if needed.
    private static int cbcDecrypt(AtomicReference<byte[]> input, int offset, int len, byte[] key,
                                  AtomicReference<byte[]> output) throws Exception {
        byte[] inputBytes = input.get();
        byte[] outputBytes = output.get();
        // Unlike the GCM path, this only needs len > 0, even though the IV alone takes 16 bytes.
        if (inputBytes == null || offset >= inputBytes.length || len <= 0 || len > inputBytes.length - offset
                || key == null || key.length == 0) {
            throw new Exception("Invalid param");
        }

        Cipher cipher = Cipher.getInstance(Constants.cbcTransformation);
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, Constants.KEY_ALGORITHM),
                new IvParameterSpec(inputBytes, offset, 16));
        // The size is taken from the full len, IV included, so it is at least what the len - 16
        // cipher bytes need.
        int outputSize = cipher.getOutputSize(len);
        if (outputSize > outputBytes.length) {
            outputBytes = new byte[outputSize];
            output.set(outputBytes);
        }
        return cipher.doFinal(inputBytes, offset + 16, len - 16, outputBytes);
    }

    /**
     * Layout: an int count of ratio groups, then for each group a float ratio, an int count of
     * APs, and per AP a 1-byte poiId length with its bytes, a 2-byte ssid length with its bytes,
     * and a 1-byte bssid length with its bytes. ByteBuffer reads big-endian by default, and wrap
     * sets the limit at inputLen. Reading past the limit raises BufferUnderflowException, which
     * process catches.
     */
    private static List<ApInfo> parseApEntries(byte[] input, int inputLen, ResourceItem resourceItem) {
        List<ApInfo> apInfoList = new ArrayList<>();
        ByteBuffer byteBuffer = ByteBuffer.wrap(input, 0, inputLen);
        int ratioCount = byteBuffer.getInt();
        for (int i = 0; i < ratioCount; i++) {
            float ratio = byteBuffer.getFloat();
            int apInfoCount = byteBuffer.getInt();
            for (int j = 0; j < apInfoCount; j++) {
                int poiIdLen = byteBuffer.get() & 0xFF;
                byte[] poiIdBuffer = new byte[poiIdLen];
                byteBuffer.get(poiIdBuffer);
                // Two bytes, big-endian: 01 02 gives 258, so an SSID field can hold up to 65,535
                // bytes, while poiId and bssid stop at 255.
                int ssidLen = ((byteBuffer.get() & 0xFF) << 8)
                        | (byteBuffer.get() & 0xFF);
                byte[] ssidBuffer = new byte[ssidLen];
                byteBuffer.get(ssidBuffer);
                int bssidLen = byteBuffer.get() & 0xFF;
                byte[] bssidBuffer = new byte[bssidLen];
                byteBuffer.get(bssidBuffer);
                ApInfo apInfo = new ApInfo();
                apInfo.ratio = ratio;
                // new String(byte[]) decodes with the platform default charset, which is UTF-8 on
                // Android.
                apInfo.poiId = new String(poiIdBuffer);
                apInfo.ssid = new String(ssidBuffer);
                apInfo.bssid = new String(bssidBuffer);
                apInfoList.add(apInfo);
            }
        }

        SdkLog.logResourceFormatted(R.string.geek_sdk_log_1028, resourceItem.resourceType.label, apInfoList.size());
        return apInfoList;
    }

    /**
     * Layout: an int count of location codes, then for each a long code, an int count of cells,
     * and per cell a 1-byte id length with its bytes. Every cell shares its group's code.
     */
    private static List<CellLocationEntry> parseCellEntries(byte[] input, int inputLen, ResourceItem resourceItem) {
        List<CellLocationEntry> cellInfoList = new ArrayList<>();
        ByteBuffer byteBuffer = ByteBuffer.wrap(input, 0, inputLen);
        int locationCodeCount = byteBuffer.getInt();
        for (int i = 0; i < locationCodeCount; i++) {
            long locationCode = byteBuffer.getLong();
            int cellCount = byteBuffer.getInt();
            for (int j = 0; j < cellCount; j++) {
                int cellIdLen = byteBuffer.get() & 0xFF;
                byte[] cellIdBuffer = new byte[cellIdLen];
                byteBuffer.get(cellIdBuffer);
                CellLocationEntry cellEntry = new CellLocationEntry();
                // The code is stored as decimal text; for example, the long 4096 becomes "4096".
                cellEntry.locationCode = String.valueOf(locationCode);
                cellEntry.cellId = new String(cellIdBuffer);
                cellInfoList.add(cellEntry);
            }
        }

        SdkLog.logResourceFormatted(R.string.geek_sdk_log_1028, resourceItem.resourceType.label, cellInfoList.size());
        return cellInfoList;
    }
}
