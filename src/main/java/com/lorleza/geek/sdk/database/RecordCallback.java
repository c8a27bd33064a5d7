package com.lorleza.geek.sdk.database;

public interface RecordCallback {

    /**
     * Called once per cache download with success, the decrypted data, whether it was a full sync,
     * the city code and the action code.
     */
    public void onRecordUpdated(boolean ok, String data, boolean full, int code, int action);
}
