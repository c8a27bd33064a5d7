/*
 * Uploads the current Wi-Fi scan, converted to WifiRecord entries, together with the EventCache
 * items and the device id, and hands the reply to WifiUploadCallback. Coordinates are sent as zero
 * and the remaining optional fields as null.
 */
package com.lorleza.geek.sdk.location;

import com.lorleza.geek.sdk.config.Config;
import com.lorleza.geek.sdk.model.ScanSample;
import com.lorleza.geek.sdk.model.WifiRecord;
import com.lorleza.geek.sdk.payload.ClientManager;
import com.lorleza.geek.sdk.payload.PoiJsonCodec;
import com.lorleza.geek.sdk.thread.DeviceInfo;

import java.util.ArrayList;
import java.util.List;

public final class WifiSyncTask implements Runnable {
	final LocationReporter reporter;

	public WifiSyncTask(LocationReporter locationReporter) {
		this.reporter = locationReporter;
	}

	@Override
	public void run() {
		List rawEvents = EventCache.getInstance().items;
		List<WifiRecord> wifis = new ArrayList<>();
		List<ScanSample> wifiList = WifiScanner.getInstance().getWifiList(0);
		// A null or empty scan still sends the upload, with an empty Wi-Fi list.
		if (null != wifiList && !wifiList.isEmpty()) {
			WifiRecord w;
			for (ScanSample wifiSSID : wifiList) {
				w = new WifiRecord();
				// Each SSID passes through WifiScanner.stripQuotes, and elapsedSeconds becomes the
				// record's timestamp.
				w.ssid = WifiScanner.getInstance().stripQuotes(wifiSSID.ssid);
				w.bssid = wifiSSID.bssid;
				w.bandwidth = wifiSSID.bandwidth;
				w.channel = wifiSSID.channel;
				w.level = wifiSSID.level;
				w.timestamp = wifiSSID.elapsedSeconds;
				wifis.add(w);
			}
		}
		String json = PoiJsonCodec.buildUploadJson(null, wifis,
				rawEvents, DeviceInfo.getDeviceId(), 0.0d,
				0.0d, 0l, null, null, null);
		ClientManager.sendNormal(-1, ApiUrls.getInstance().buildUrl(Config.wifiSyncPath),
				json, new WifiUploadCallback(this.reporter));
	}
}
