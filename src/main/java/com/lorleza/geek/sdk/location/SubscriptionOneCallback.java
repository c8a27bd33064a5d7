/*
 * Handles the cell-info answer for the subscription behind slot marker "1" and adds it to a
 * snapshot shared with SubscriptionZeroCallback. It builds the serving-cell JSON and the neighbor
 * array, appends them as one object to the shared cellArray, and removes "1" from the shared slots
 * Vector. Whichever callback empties the Vector puts the cell array and the Wi-Fi JSON into the
 * snapshot and writes it through BackupFiles.write. The order in which the two answers arrive
 * therefore does not matter.
 */
package com.lorleza.geek.sdk.location;

import android.os.Build;
import android.support.annotation.NonNull;
import android.telephony.CellInfo;
import android.telephony.TelephonyManager;

import com.lorleza.geek.sdk.R;
import com.lorleza.geek.sdk.thread.BackupFiles;
import com.lorleza.geek.sdk.thread.SdkLog;

import java.util.List;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;

// sub1
public final class SubscriptionOneCallback extends TelephonyManager.CellInfoCallback {
    final CellManager cellManager;
    final int subId;
    final JSONArray cellArray;
    final Vector slots;
    final JSONObject snapshot;

    /**
     * cellArray, slots and snapshot must be the same instances that are given to the other slot's
     * callback, because the snapshot is written only once the shared Vector is empty.
     */
    public SubscriptionOneCallback(CellManager cellManager, int subId, JSONArray cellArray, Vector slots, JSONObject snapshot) {
        this.cellManager = cellManager;
        this.subId = subId;
        this.cellArray = cellArray;
        this.slots = slots;
        this.snapshot = snapshot;
    }

    @Override
    public final void onCellInfo(@NonNull List<CellInfo> list) {
        try {
            SdkLog.logResource(R.string.geek_sdk_log_994);
            // Below API 24 the answer is ignored and "1" stays in the slots Vector.
            if (Build.VERSION.SDK_INT >= 24) {
                JSONObject connectJson = cellManager.buildConnectedCellJson(cellManager.telephonyManager.createForSubscriptionId(subId), list);
                JSONArray neighborArray = CellManager.buildNeighborCellJson(list);
                JSONObject cellJson = new JSONObject();
                // An entry is added only when a serving cell was found. A null neighbor array
                // leaves "list" out, since org.json's put removes the key for a null value.
                if (connectJson != null) {
                    cellJson.put("connect", connectJson);
                    cellJson.put("list", neighborArray);
                    cellArray.put(cellJson);
                }
                SdkLog.logMessage("snapshotData subId : " + subId + " , cellArray : " + cellJson.toString());
                slots.remove("1");
                if (slots.isEmpty()) {
                    snapshot.put("cell", cellArray);
                    JSONObject wifiJson = WifiScanner.getInstance().buildWifiJson();
                    if (wifiJson != null) {
                        snapshot.put("ap", wifiJson);
                    }

                    BackupFiles.write("sd3436434311463432514046453325132", snapshot.toString());
                }
            }
        } catch (Exception e) {
        }
    }
}
