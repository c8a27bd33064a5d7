/*
 * Describes one downloadable resource: name, tag, source url, checksums, local file and path,
 * size, download flag and progress, version, priority, kind, update policy, status and retry
 * counts.
 */
package com.lorleza.geek.sdk.model;

import com.lorleza.geek.sdk.b.type.DataFormat;
import com.lorleza.geek.sdk.b.type.UpdateAction;
import com.lorleza.geek.sdk.b.type.UploadType;

import java.io.File;

public final class ResourceItem {
    {
        // The initializer gives the three enum fields defined starting values instead of null; the
        // other fields keep Java defaults.
        this.resourceType = UploadType.UNKNOWN;
        this.updatePolicy = UpdateAction.DO_NOT_UPDATE;
        this.status = DataFormat.UNKNOWN;
    }

    public String name;
    public String tag;
    public String url;
    public String md5;
    public String checksum;
    public File file;
    public String savePath;
    public long sizeBytes;
    public boolean downloaded;
    public int progress;
    public int versionCode;
    public int priority;
    public UploadType resourceType;
    public UpdateAction updatePolicy;
    public DataFormat status;
    public int retryCount;
    public int maxRetries;
}
