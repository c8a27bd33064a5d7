/*
 * Completes one cell signal test request. Both callbacks first shut down ClientManager; then, only
 * while GeekManager reports finished, they turn record.endTime into the time elapsed since
 * record.startTime. onSuccess also saves the record as JSON under the file key that
 * CellSignalTester.readSavedData reads, while holding the shared lock. onFailure saves nothing.
 */
package com.lorleza.geek.sdk.signal;

import com.lorleza.geek.sdk.location.GeekManager;
import com.lorleza.geek.sdk.model.CellSnapshot;
import com.lorleza.geek.sdk.payload.ClientManager;
import com.lorleza.geek.sdk.payload.BaseRequest;
import com.lorleza.geek.sdk.thread.BackupFiles;
import com.lorleza.geek.sdk.thread.SdkLog;

import java.util.concurrent.TimeUnit;

public final class CellTestCallback implements BaseRequest.RequestCallback {
    final CellSignalTester owner;
    final CellSnapshot record;

    public CellTestCallback(CellSignalTester owner, CellSnapshot record) {
        this.owner = owner;
        this.record = record;
    }

    @Override
    public final void onSuccess(String result) {
        ClientManager.shutdown();
        if (GeekManager.getInstance().finished) {
            // endTime becomes a duration, not a timestamp: a startTime of 1000 and a current time
            // of 4500 give 3500.
            this.record.endTime = System.currentTimeMillis() - this.record.startTime;
            SdkLog.logMessage(CellSignalTester.logPrefix + "Consumes time：" + this.record.endTime);
            SdkLog.logMessage(CellSignalTester.logPrefix + "successful.");
            try {
                // If the lock is not gained within 500 ms, the record is dropped without saving;
                // save errors are also swallowed.
                if (CellSignalTester.lock.tryLock(500, TimeUnit.MILLISECONDS)) {
                    try {
                        BackupFiles.saveData("sd343643431840384532433325132", this.record.toJson().toString());
                        SdkLog.logMessage(CellSignalTester.logPrefix + "save data finish.");
                    } catch (Exception e) {
                    } finally {
                        CellSignalTester.lock.unlock();
                    }
                }
            } catch (InterruptedException e) {
            }
        }
    }

    @Override
    public final void onFailure(Throwable throwable, int code) {
        ClientManager.shutdown();
        // The duration is set only on this object; nothing is saved for a failure.
        if (GeekManager.getInstance().finished) {
            this.record.endTime = System.currentTimeMillis() - this.record.startTime;
            SdkLog.logMessage(CellSignalTester.logPrefix + "failed.");
        }
    }
}
