package com.lorleza.geek.sdk.database;

public interface RecordCallback {

    /**
     * Called once per record update with the BSSID, whether it is connected, and two integer
     * status codes.
     */
    public void onRecordUpdated(boolean subsequentScan, String bssid, boolean connected, int scanStatus, int networkStatus);
}
