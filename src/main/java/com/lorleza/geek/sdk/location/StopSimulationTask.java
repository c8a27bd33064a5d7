/*
 * Runnable that calls stopSimulation on the GeekManager it was given.
 */
package com.lorleza.geek.sdk.location;

public final class StopSimulationTask implements Runnable {
    private final GeekManager owner;

    public StopSimulationTask(final GeekManager owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        owner.stopSimulation();
    }
}
