/*
 * Runnable that calls stopServices on the GeekManager it was given.
 */
package com.lorleza.geek.sdk.location;

public final class StopServicesTask implements Runnable {
    private final GeekManager owner;

    public StopServicesTask(final GeekManager owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        owner.stopServices();
    }
}
