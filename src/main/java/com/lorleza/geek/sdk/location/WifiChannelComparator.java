/*
 * Orders ScanSample objects by channel, highest first. For channels 1 and 11, compare returns 11 -
 * 1 = 10, so channel 11 sorts ahead.
 */
package com.lorleza.geek.sdk.location;

import com.lorleza.geek.sdk.model.ScanSample;

import java.util.Comparator;

final class WifiChannelComparator implements Comparator<Object> {
	final LocationReporter reporter;

	WifiChannelComparator(LocationReporter locationReporter) {
		this.reporter = locationReporter;
	}

	@Override
	public int compare(Object e1, Object e2) {
		int x = ((ScanSample) e1).channel;
		int y = ((ScanSample) e2).channel;
		return y - x;
	}
}
