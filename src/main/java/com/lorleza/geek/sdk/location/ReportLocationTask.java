/*
 * Runnable that passes the given JSON payload to LocationReporter.reportLocation on the thread
 * that runs it; the payload is not checked or changed here.
 */
package com.lorleza.geek.sdk.location;

import org.json.JSONObject;

public final class ReportLocationTask implements Runnable {
    private final GeekManager owner;
    final JSONObject payload;

    public ReportLocationTask(final GeekManager owner, final JSONObject payload) {
        this.owner = owner;
        this.payload = payload;
    }

    @Override
    public void run() {
        LocationReporter.getInstance().reportLocation(payload);
    }
}
