package com.lorleza.geek.sdk.location;

import com.lorleza.geek.sdk.R;
import com.lorleza.geek.sdk.config.Config;
import com.lorleza.geek.sdk.database.DatabaseUtil;
import com.lorleza.geek.sdk.model.LatLng;
import com.lorleza.geek.sdk.thread.FenceBufferUtil;
import com.lorleza.geek.sdk.thread.PolygonUtil;
import com.lorleza.geek.sdk.thread.SdkLog;

import java.util.List;

import org.json.JSONArray;

final class FenceManager$1 implements DatabaseUtil.PointMatcher<Boolean> {
    final FenceManager fenceManager;

    FenceManager$1(FenceManager fenceManager) {
        this.fenceManager = fenceManager;
    }

    @Override
    public final Boolean match(double latitude, double longitude, List<LatLng> list, JSONArray bufferStringsList, String scene) {
        Integer fenceBufferByCategory = FenceBufferUtil.findBufferByCategoryArray(bufferStringsList);

        SdkLog.logMessage(new StringBuilder("fence buffer for enter is ").append(Config.defaultEnterBuffer).append(" , getFenceBufferByCategory : ").append(fenceBufferByCategory).toString());
        long buffer;
        if (fenceBufferByCategory == null) {
            long nationalBuffer = FenceManager.getNationalBuffer(bufferStringsList, scene);
            if (nationalBuffer != 0) {
                buffer = nationalBuffer;
            } else {
                buffer = Config.defaultEnterBuffer;
            }
        } else {
            buffer = fenceBufferByCategory;
        }
        float fenceBufferDistance = PolygonUtil.distanceToPolygon(latitude, longitude, list);

        if (fenceBufferDistance != -1.0F) {
            SdkLog.logMessage(new StringBuilder().append("nationalBuffer distance ").append(fenceBufferDistance).toString());
            boolean leave = fenceBufferDistance < buffer;
            if (leave) {
                SdkLog.logResourceFormatted(R.string.geek_sdk_log_794, new Object[]{longitude, latitude});
                return true;
            }
        }

        return false;
    }
}
