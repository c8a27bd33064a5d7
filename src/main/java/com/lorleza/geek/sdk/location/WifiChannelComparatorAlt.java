package com.lorleza.geek.sdk.location;

import com.lorleza.geek.sdk.model.ScanSample;

import java.util.Comparator;

/**
 * Sorts scan samples by descending channel; any other element type throws ClassCastException.
 */
final class WifiChannelComparatorAlt implements Comparator<Object> {
	final LocationReporter reporter;

	WifiChannelComparatorAlt(LocationReporter locationReporter) {
		this.reporter = locationReporter;
	}

	@Override
	public int compare(Object e1, Object e2) {
		int x = ((ScanSample) e1).channel;
		int y = ((ScanSample) e2).channel;
		return y - x;
	}
}
