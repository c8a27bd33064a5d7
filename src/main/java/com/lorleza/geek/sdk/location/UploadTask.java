/*
 * Runnable that starts an upload through the UploadManager singleton on the thread that runs it.
 */
package com.lorleza.geek.sdk.location;

public final class UploadTask implements Runnable {
    private final GeekManager owner;

    public UploadTask(final GeekManager owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        UploadManager.getInstance().upload();
    }
}
