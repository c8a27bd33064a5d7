/*
 * Downloads the first item of an update list into a local file, hashing the stream with MD5 while
 * it writes. The item is marked downloaded only when that hex digest equals the item's checksum.
 * Nothing runs until GeekManager's finished flag is set. The task id picks the AP lists or the
 * cell lists, and for the AP task the delayed AP-cache download state is reset before the request.
 * The item's file and downloaded flag are what UpdatePackageReader.process checks before it
 * decodes the package.
 */
package com.lorleza.geek.sdk.update;

import android.text.TextUtils;

import com.lorleza.geek.sdk.R;
import com.lorleza.geek.sdk.config.Constants;
import com.lorleza.geek.sdk.event.EventReporter;
import com.lorleza.geek.sdk.location.ApCacheManager;
import com.lorleza.geek.sdk.location.GeekManager;
import com.lorleza.geek.sdk.model.ResourceItem;
import com.lorleza.geek.sdk.payload.CacheUtils;
import com.lorleza.geek.sdk.payload.ClientManager;
import com.lorleza.geek.sdk.ble.scan.CodecUtils;
import com.lorleza.geek.sdk.thread.AuxLog;
import com.lorleza.geek.sdk.thread.SdkLog;
import com.lorleza.geek.sdk.thread.Prefs;
import com.lorleza.geek.sdk.update.cache.FileCache;
import com.lorleza.geek.sdk.b.type.UpdateAction;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public final class UpdateDownloader {

    /**
     * Reused for every read. Each loop pass writes and hashes exactly len bytes, so bytes left
     * over from an earlier read are never used.
     */
    public byte[] buffer = new byte[8192];

    public final void handleUpdate(int taskId, CacheUtils.CacheBundle cacheBundle) {
        if (!GeekManager.getInstance().finished) {
            return;
        }

        if (cacheBundle == null) {
            return;
        }

        List<ResourceItem> updateList = null;
        // 5010 reads the AP lists and 5012 the cell lists; any other id leaves updateList null,
        // and the method returns below.
        switch (taskId) {
            case 5010:
                // The full list wins over the diff list, and a list counts only when its first
                // item has the UPDATE policy. For example, if the first full item is
                // ONLY_UPDATE_VERSION and the first diff item is UPDATE, the diff list is chosen.
                if (cacheBundle.apFullData != null && !cacheBundle.apFullData.isEmpty() && cacheBundle.apFullData.get(0).updatePolicy == UpdateAction.UPDATE) {
                    updateList = cacheBundle.apFullData;
                } else if (cacheBundle.apDiffData != null && !cacheBundle.apDiffData.isEmpty() && cacheBundle.apDiffData.get(0).updatePolicy == UpdateAction.UPDATE) {
                    updateList = cacheBundle.apDiffData;
                }
                break;
            case 5012:
                if (cacheBundle.cellFullData != null && !cacheBundle.cellFullData.isEmpty() && cacheBundle.cellFullData.get(0).updatePolicy == UpdateAction.UPDATE) {
                    updateList = cacheBundle.cellFullData;
                } else if (cacheBundle.cellDiffData != null && !cacheBundle.cellDiffData.isEmpty() && cacheBundle.cellDiffData.get(0).updatePolicy == UpdateAction.UPDATE) {
                    updateList = cacheBundle.cellDiffData;
                }
                break;
            default:
                break;
        }

        if (updateList == null || updateList.isEmpty()) {
            return;
        }

        // Only this first item is fetched; any other items in the list are not touched here.
        ResourceItem up = updateList.get(0);
        if (up == null) {
            return;
        }
        if (TextUtils.isEmpty(up.url)) {
            return;
        }
        if (TextUtils.isEmpty(up.checksum)) {
            return;
        }
        if (up.updatePolicy != UpdateAction.UPDATE) {
            return;
        }

        // The file is stored on the item so the package reader can open it later. It must already
        // exist as a regular file, or no download happens.
        up.file = FileCache.createFile(up.name);
        if (up.file == null || !up.file.exists() || !up.file.isFile()) {
            return;
        }

        if (taskId == 5010) {
            ApCacheManager apCacheManager = ApCacheManager.getInstance();
            SdkLog.logMessage("resetDelayDownloadApCache");
            // Clears a stored preference, drops the in-memory AP cache list and zeroes the delay
            // start, so no pending delayed AP download stays in place.
            Prefs.putString(GeekManager.getInstance().context, "sd5136444746493249560472323439363325132", "");
            apCacheManager.apCacheList = null;
            apCacheManager.delayStartTime = 0L;
        }

        // Reported before the request, so the event fires even when the download later fails.
        EventReporter.InstanceHolder.instance.reportEvent(taskId);

        String url = up.url;
        MessageDigest md5Digest = null;
        // Opening the stream truncates the file, so a failed request leaves it empty rather than
        // holding an older copy.
        try (
                FileOutputStream fop = new FileOutputStream(up.file);
        ) {

            SdkLog.logResourceFormatted(R.string.geek_sdk_log_1016, url);
            OkHttpClient.Builder builder = ClientManager.newClientBuilder();
            if (!"open".equals(Constants.retryOnFailure)) {
                builder.retryOnConnectionFailure(false);
            }

            builder.connectTimeout(5, TimeUnit.SECONDS);
            builder.readTimeout(30, TimeUnit.SECONDS);

            Request.Builder requestBuilder = new Request.Builder().url(url).header(Constants.headerName, Constants.headerValue);
            Request request = requestBuilder.build();
            // The call blocks, so handleUpdate runs the whole download on the caller's thread.
            Response response = ClientManager.getClient().newCall(request).execute();
            SdkLog.logResourceFormatted(R.string.geek_sdk_log_1017, response.code());
            if (response.isSuccessful()) {
                // The digest is created only for a 2xx response. On any other status md5Digest
                // stays null, the finally block is skipped, and up.downloaded keeps its earlier
                // value.
                md5Digest = MessageDigest.getInstance("MD5");
                InputStream is = response.body().byteStream();
                int len;
                while ((len = is.read(buffer)) != -1) {
                    fop.write(buffer, 0, len);
                    // Hashing the same chunk that was just written makes the digest cover exactly
                    // the bytes on disk.
                    md5Digest.update(buffer, 0, len);
                }
                fop.flush();
                is.close();
            }
        } catch (Throwable e) {
            // Catching Throwable means that errors as well as exceptions are only logged, never
            // passed to the caller.
            AuxLog.logResourceFormatted(R.string.geek_sdk_log_1018, e.getMessage());
        } finally {
            // This also runs when the stream broke partway, and then the digest covers only the
            // bytes read so far.
            if (md5Digest != null) {
                String checksum = CodecUtils.toHexString(md5Digest.digest());
                // The comparison is case-sensitive, so up.checksum must use the same hex letter
                // case that CodecUtils.toHexString produces.
                up.downloaded = checksum.equals(up.checksum);
                SdkLog.logResourceFormatted(R.string.geek_sdk_log_1019, up.checksum);
                SdkLog.logResourceFormatted(R.string.geek_sdk_log_1020, checksum);
                SdkLog.logResourceFormatted(R.string.geek_sdk_log_1021, up.downloaded);
            }
        }
    }
}
