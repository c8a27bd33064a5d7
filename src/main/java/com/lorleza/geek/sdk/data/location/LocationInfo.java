/*
 * Keeps one shared set of cell readings next to a latitude and longitude, and turns those readings
 * into cell entries marked with a point id from the backup state. The readings are a JSON array of
 * objects with type, code and level. The only instance is made through the byte constructor and
 * reached through InstanceHolder. The public fields have no locking, so items must be set before
 * buildItems reads it.
 */
package com.lorleza.geek.sdk.data.location;

import android.text.TextUtils;

import com.lorleza.geek.sdk.location.BackupState;
import com.lorleza.geek.sdk.model.CellEntry;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public final class LocationInfo {

    public JSONArray items;
    public double latitude;
    public double longitude;
    private int status = -1;
    private long lastUpdate = -1L;

    private LocationInfo() {
    }

    LocationInfo(byte b) {
        this();
    }

    /**
     * Converts items into CellEntry objects and fills poiId and inCache for each from
     * BackupState. Returns null, never an empty list, when items is null or holds no entries.
     */
    public final List<CellEntry> buildItems() {
        List<CellEntry> items;
        if (this.items == null) {
            items = null;

        } else {
            items = new ArrayList<>();
            final int count = this.items.length();
            for (int i = 0; i < count; i++) {

                final JSONObject item = this.items.optJSONObject(i);
                // A missing type or code becomes an empty string and a missing level becomes 0,
                // because optString and optInt return defaults.
                final CellEntry cellInfo = new CellEntry(item.optString("type"), item.optString("code"));
                cellInfo.dbm = item.optInt("level");
                items.add(cellInfo);
            }
        }
        if (items != null && !items.isEmpty()) {
            for (CellEntry cellInfo: items) {
                BackupState.getInstance();

                final String poiId = BackupState.buildItem(cellInfo.cellCode).poiId;
                // An entry counts as cached only when the backup state gives a non-empty point id
                // for its cell code.
                cellInfo.inCache = !TextUtils.isEmpty(poiId);
                cellInfo.poiId = poiId;
            }
            return items;
        }
        return null;
    }

    public static final class InstanceHolder {
        private static final LocationInfo instance = new LocationInfo((byte) 0);

        public static LocationInfo getInstance() {
            return instance;
        }
    }
}
