/*
 * Runnable that tells the SceneManager singleton to load its saved state from storage.
 */
package com.lorleza.geek.sdk.location;

public final class LoadStorageTask implements Runnable {
    private final GeekManager owner;

    public LoadStorageTask(final GeekManager owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        final SceneManager manager = SceneManager.getInstance();
        manager.loadFromStorage();
    }
}
