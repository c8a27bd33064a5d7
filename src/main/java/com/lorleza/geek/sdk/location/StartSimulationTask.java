/*
 * Runnable that calls startSimulation on the given GeekManager with the type and time stored at
 * construction.
 */
package com.lorleza.geek.sdk.location;

public final class StartSimulationTask implements Runnable {
    private final GeekManager owner;
    final int type;
    final long time;

    public StartSimulationTask(final GeekManager owner,
                               final int type,
                               final long time) {
        this.owner = owner;
        this.type = type;
        this.time = time;
    }

    @Override
    public void run() {
        owner.startSimulation(type, time);
    }
}
