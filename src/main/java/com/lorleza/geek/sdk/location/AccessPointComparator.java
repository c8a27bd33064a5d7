/*
 * Orders access points by ascending priority, so priorities 2 and 5 give -3 and the priority-2
 * point sorts first.
 */
package com.lorleza.geek.sdk.location;

import com.lorleza.geek.sdk.model.AccessPoint;

import java.util.Comparator;

final class AccessPointComparator implements Comparator {
	AccessPointComparator(SceneManager sceneManager) {
	}

	@Override
	public final int compare(final Object obj, final Object obj2) {
		final AccessPoint accessPoint = (AccessPoint) obj;
		final AccessPoint accessPoint2 = (AccessPoint) obj2;
		return accessPoint.priority
				- accessPoint2.priority;
	}
}
