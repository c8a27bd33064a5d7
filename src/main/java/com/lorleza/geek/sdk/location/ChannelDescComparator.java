/*
 * Orders scan samples by descending channel; channels 1 and 11 give 11 - 1 = 10, so channel 11
 * comes first.
 */
package com.lorleza.geek.sdk.location;

import com.lorleza.geek.sdk.model.ScanSample;

import java.util.Comparator;

final class ChannelDescComparator implements Comparator {
	ChannelDescComparator(SceneManager sceneManager) {
	}

	@Override
	public final int compare(final Object obj, final Object obj2) {
		final ScanSample scanSample = (ScanSample) obj;
		return ((ScanSample) obj2).channel - scanSample.channel;
	}
}
