/*
 * Starts and stops a sensor-driven scan monitor through one shared instance. schedule cancels any
 * queued BackupRunnable on handler 1 and, unless the device is charging, switches on
 * SensorCounter's scan monitoring; stopService switches it off, and release does both before
 * dropping the instance. The runnable starts a WiFi scan and clears the scheduled flag.
 */
package com.lorleza.geek.sdk.location;

import com.lorleza.geek.sdk.R;
import com.lorleza.geek.sdk.sensor.SensorCounter;
import com.lorleza.geek.sdk.thread.DeviceInfo;
import com.lorleza.geek.sdk.thread.SdkLog;
import com.lorleza.geek.sdk.thread.ResourceStrings;

import java.lang.ref.SoftReference;

public class ScheduledBackup {

	BackupRunnable task;

	final Object lock = new Object();

	boolean scheduled;

	private static volatile ScheduledBackup instance = null;

	/**
	 * 获取单实例。
	 *
	 * @return 返回单实例
	 */
	public static ScheduledBackup getInstance() {
		if (instance == null) {
			synchronized (ScheduledBackup.class) {
				if (instance == null) {
					instance = new ScheduledBackup();
				}
			}
		}
		return instance;
	}

	/**
	 * Cancelling first means a queued runnable never outlives a new schedule; while charging it
	 * stops there and no monitor starts.
	 */
	public final void schedule() {
		cancel();
		if (DeviceInfo.isCharging()) {
			SdkLog.logResource(R.string.geek_sdk_log_838);
			return;
		}
		SdkLog.logResource(R.string.geek_sdk_log_840);
		SensorCounter sensorCounter = SensorCounter.getInstance();
		sensorCounter.scanMonitorOn = true;
		sensorCounter.startMonitor(5);
	}


	public final void cancel() {
		synchronized (lock) {
			// The lock and flag make repeated cancels remove the callback only once.
			if (scheduled) {
				SdkLog.logResource(R.string.geek_sdk_log_837);
				HandlerManager.getInstance().getHandler(1).removeCallbacks(task);
				scheduled = false;
			}
		}
	}

	public static void stopService() {
		SdkLog.logResource(R.string.geek_sdk_log_839);
		SensorCounter sensorCounter = SensorCounter.getInstance();
		sensorCounter.stopScanMonitor();
	}

	public static synchronized void release() {
		if (instance != null) {
			instance.cancel();
			stopService();
			instance.task = null;
			instance = null;
		}
	}

	static final class BackupRunnable implements Runnable {

		/**
		 * Soft reference, so a pending runnable does not keep the instance alive; run does nothing
		 * once it is cleared.
		 */
		SoftReference<ScheduledBackup> ref;

		public BackupRunnable(ScheduledBackup scheduledBackup) {
			super();
			this.ref = new SoftReference<ScheduledBackup>(scheduledBackup);
		}

		@Override
		public final void run() {
			ScheduledBackup backup = ref.get();
			if (backup != null) {
				try {
					String backUp = ResourceStrings.getFormattedString(GeekManager.getInstance().context, R.string.geek_sdk_log_841);
					WifiScanner.getInstance().startScan(backUp);
				} catch (Exception e) {
					e.printStackTrace();
				}
				// Cleared even when the scan throws, since the error is only printed.
				backup.scheduled = false;
			}
		}
	}
}
