/*
 * Runnable that has the LocationReporter singleton sync Wi-Fi lists on the thread that runs it.
 */
package com.lorleza.geek.sdk.location;

public final class SyncWifisTask implements Runnable {
    private final GeekManager owner;

    public SyncWifisTask(final GeekManager owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        LocationReporter.getInstance().syncWifis();
    }
}
