/*
 * Runnable that has the SceneManager singleton clear its memory when a thread runs it.
 */
package com.lorleza.geek.sdk.location;

public final class ClearMemoryTask implements Runnable {
    private final GeekManager owner;

    public ClearMemoryTask(final GeekManager owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        SceneManager.getInstance().clearMemory();
    }
}
