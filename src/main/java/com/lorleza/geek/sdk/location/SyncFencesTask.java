/*
 * Runnable that has the LocationReporter singleton sync fences on the thread that runs it.
 */
package com.lorleza.geek.sdk.location;

public final class SyncFencesTask implements Runnable {
    private final GeekManager owner;

    public SyncFencesTask(final GeekManager owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        LocationReporter.getInstance().syncFences();
    }
}
