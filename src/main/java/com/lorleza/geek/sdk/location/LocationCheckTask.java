/*
 * Re-checks the first scene that SceneManager reports as entered, and either keeps it, exits it or
 * resets. With a location fix, the fix is converted from WGS-84 to GCJ-02 and tested against the
 * scene's boundary polygons. Outside the polygons, the scene is kept only while the distance to
 * them is below Config.exitDistance. Without a fix, the decision falls back on whether CellManager
 * accepts the scene's cell codes. Every failure is caught and logged, so the task never throws to
 * its executor.
 */
package com.lorleza.geek.sdk.location;

import android.location.Location;
import android.util.Log;

import com.lorleza.geek.sdk.R;
import com.lorleza.geek.sdk.config.Config;
import com.lorleza.geek.sdk.model.AccessPoint;
import com.lorleza.geek.sdk.model.LatLng;
import com.lorleza.geek.sdk.thread.CoordUtil;
import com.lorleza.geek.sdk.thread.DeviceInfo;
import com.lorleza.geek.sdk.thread.PolygonUtil;
import com.lorleza.geek.sdk.thread.Logger;
import com.lorleza.geek.sdk.thread.SdkLog;

import java.util.List;

/**
 * Checks whether the current location is still inside the entered scene.
 */
final class LocationCheckTask implements Runnable {
	final Location location;
	final SceneManager outer;

	LocationCheckTask(SceneManager sceneManager, Location location) {
		outer = sceneManager;
		this.location = location;
	}

	@Override
	public final void run() {
		try {
			final SceneManager mgr = outer;
			try {
				final AccessPoint ab = mgr
						.findFirstEnteredScene();
				// With no entered scene, or with geo checking turned off for it, there is nothing
				// to verify, so the manager state is reset.
				if (ab == null || !ab.geoCheckEnabled) {
					mgr.reset();
					return;
				}
				// A longitude of exactly 0.0 is treated the same as having no fix and goes down
				// the cell-code branch.
				if (location != null
						&& location.getLongitude() != 0.0D) {
					final double[] lonLat = CoordUtil.wgs84ToGcj02(
							location.getLongitude(), location.getLatitude());
					// The converter returns longitude at index 0 and latitude at index 1, while
					// LatLng takes latitude first, so the indices are swapped here.
					LatLng gps = new LatLng(lonLat[1], lonLat[0]);
					Logger.logResource(R.string.geek_sdk_log_917, new Object[] {
							Double.valueOf(gps.longitude),
							Double.valueOf(gps.latitude) });
					List geos = ab.boundaries;
					if (PolygonUtil.containsPoint(gps, geos)) {
						Logger.logResource(R.string.geek_sdk_log_495, new Object[] {
								ab.name });
						mgr.updateScene(null, null);
						return;
					} else {
						float distance = PolygonUtil.minDistanceToPolygons(lonLat[1],
								lonLat[0], geos);
						Logger.logResource(R.string.geek_sdk_log_493,
								new Object[] { Float.valueOf(distance) });
						// Example: with an exitDistance of 200 and a measured distance of 250, the
						// scene is exited; at 150 it is kept.
						if (distance >= Config.exitDistance) {
							mgr.exitScene(ab);
							mgr.reset();
							return;
						}
						Logger.logResource(R.string.geek_sdk_log_494, new Object[] {
								Long.valueOf(Config.exitDistance), ab.name });
						mgr.updateScene(null, null);
						return;
					}
				} else {
					Logger.logResource(R.string.geek_sdk_log_916, new Object[0]);
					// When CellManager accepts the scene's cell codes, the scene is exited and
					// state reset; otherwise the scene is kept.
					if (CellManager.getInstance().checkCellAllowed(ab.cellCodes)) {
						Logger.logResource(R.string.geek_sdk_log_490, new Object[] {
								ab.name });
						mgr.exitScene(ab);
						mgr.reset();
						return;
					} else {
						Logger.logResource(R.string.geek_sdk_log_491, new Object[] {
								ab.name });
						mgr.updateScene(null, null);
						// Backdates lastUpdate by half of Config.checkInterval; an interval of
						// 60000 ms sets it to now minus 30000.
						mgr.lastUpdate = System.currentTimeMillis()
								- (Config.checkInterval / 2L);
						Logger.logResource(R.string.geek_sdk_log_492, new Object[] {
								DeviceInfo.formatDateTime(mgr.lastUpdate) });
					}

				}
			} catch (Exception e) {
				// Exceptions from the checks end the run and are logged below.
				throw e;
			}
		} catch (Exception e) {
			SdkLog.logResourceFormatted(R.string.geek_sdk_log_915, new Object[] {
					Log.getStackTraceString(e) });
		}
	}
}
