/*
 * Runnable that calls startServices on the GeekManager it was given.
 */
package com.lorleza.geek.sdk.location;

public final class StartServicesTask implements Runnable {
    private final GeekManager owner;

    public StartServicesTask(final GeekManager owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        owner.startServices();
    }
}
