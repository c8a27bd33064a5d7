/*
 * Plain record of ratio, poiId, ssid and bssid that ApUploader.saveBatch writes to the database in
 * batches.
 */
package com.lorleza.geek.sdk.b.model.scan;

import com.lorleza.geek.sdk.b.model.BaseModel;

public final class ApInfo extends BaseModel{
	public float ratio;
	public String poiId;
	public String ssid;
	public String bssid;
	
    /**
     * Builds a debug string headed Ap{, with each string field in single quotes, so a null field
     * prints as 'null'.
     */
    @Override
    public final String toString() {
        final StringBuilder sb = new StringBuilder("Ap{");
        sb.append("ratio=").append(ratio);
        sb.append(", poiId='").append(poiId).append('\'');
        sb.append(", ssid='").append(ssid).append('\'');
        sb.append(", bssid='").append(bssid).append('\'');
        sb.append('}');
        return sb.toString();
    }
	
}
