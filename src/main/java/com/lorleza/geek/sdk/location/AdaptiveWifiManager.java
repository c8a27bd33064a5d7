/*
 * Records, per shop, the largest channel value among matching scan samples on each run, and
 * applies stored threshold overrides to Config. As a Task, run takes the latest list from
 * WifiScanner, checks the current AccessPoint held by SceneManager, and appends one value to that
 * shop's list in signalRecords. applyAdaptiveThresholds works on its own: it copies six integer
 * preferences into Config fields. Both do nothing unless enabled is set, and run also stops while
 * paused. State lives in the singleton until release drops it.
 */
package com.lorleza.geek.sdk.location;

import android.content.Context;
import android.util.ArrayMap;
import android.text.TextUtils;

import com.lorleza.geek.sdk.config.Config;
import com.lorleza.geek.sdk.listener.Task;
import com.lorleza.geek.sdk.model.AccessPoint;
import com.lorleza.geek.sdk.model.AdaptiveData;
import com.lorleza.geek.sdk.model.ScanSample;
import com.lorleza.geek.sdk.thread.DeviceInfo;
import com.lorleza.geek.sdk.thread.SdkLog;
import com.lorleza.geek.sdk.thread.Prefs;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class AdaptiveWifiManager implements Task {
    private static volatile AdaptiveWifiManager instance = null;
    AdaptiveData scanInfo;
    /**
     * Must be true for run to record anything and for applyAdaptiveThresholds to change Config.
     */
    boolean enabled = false;
    /**
     * While true, run returns without recording; release sets it back to false.
     */
    boolean paused = false;
    long lastUpdate;
    /**
     * Maps shopId to every value run has recorded for it, oldest first; the list only grows until
     * release clears it.
     */
    Map<String, List<Integer>> signalRecords = new ArrayMap();
    Map<String, Integer> signalCounts = new ArrayMap();

    public static AdaptiveWifiManager getInstance() {
        if (instance == null) {
            synchronized (AdaptiveWifiManager.class) {
                if (instance == null) {
                    instance = new AdaptiveWifiManager();
                }
            }
        }
        return instance;
    }

    /**
     * Every early exit returns silently: disabled, paused, a null or empty scan list, no current
     * AccessPoint, an empty or "0" type, or a shop listed in leavingShops. Any exception goes to
     * CrashHandler instead of the caller.
     */
    public final void run() {
        int i;
        try {
            if (this.enabled) {
                if (!this.paused) {
                    List<ScanSample> wifiList = WifiScanner.getInstance().getWifiList(0);
                    if (wifiList != null) {
                        if (!wifiList.isEmpty()) {
                            if (this.signalRecords == null) {
                                this.signalRecords = new ArrayMap();
                            }
                            // The current AccessPoint from SceneManager; its shopId keys
                            // signalRecords, and its wifiIdentities and wifiTags decide which
                            // samples match.
                            AccessPoint currentCity = SceneManager.getInstance().currentAp;
                            if (currentCity != null) {
                                if (!TextUtils.isEmpty(currentCity.type) && !"0".equals(currentCity.type)) {
                                    SceneManager sceneManager = SceneManager.getInstance();
                                    String poi = currentCity.shopId;
                                    // 离店状态下不记录信号值
                                    if (sceneManager.leavingShops != null && sceneManager.leavingShops.containsKey(poi)) {
                                        SdkLog.logMessage(currentCity.shopId + ",处于离店状态,不记录自适应信号值");
                                    } else {
                                        // -99 is the starting floor, so only matching samples with
                                        // channel above -99 can win. For example, matching
                                        // channels -80, -55 and -70 give -55; if every match is
                                        // -99 or lower, nothing is recorded.
                                        i = -99;
                                        for (ScanSample bx : wifiList) {
                                            ScanSample bx2 = bx;
                                            // A sample matches by exact SSID/BSSID identity or by
                                            // any of the wildcard tags.
                                            if (bx2 != null && ((DeviceInfo.hasMatchingAp(bx2.ssid, bx2.bssid, currentCity.wifiIdentities) || DeviceInfo.matchesAnyWildcard(bx2.ssid, currentCity.wifiTags)) && bx2.channel > i)) {
                                                i = bx2.channel;
                                            }
                                        }
                                        if (i != -99) {
                                            List arrayList;
                                            // One value is appended per run, so the list length
                                            // equals the number of runs that recorded this shop.
                                            if (this.signalRecords.containsKey(currentCity.shopId)) {
                                                arrayList = this.signalRecords.get(currentCity.shopId);
                                            } else {
                                                arrayList = new ArrayList();
                                            }
                                            arrayList.add(Integer.valueOf(i));
                                            this.signalRecords.put(currentCity.shopId, arrayList);
                                            SdkLog.logMessage(currentCity.shopId + ",自适应本次店铺最强信号值：" + i + ",记录次数:" + arrayList.size());
                                        }
                                        return;
                                    }
                                }
                                return;
                            }
                            return;
                        }
                    }
                }
            }
        } catch (Exception e) {
            CrashHandler.getInstance().reportException(e);
        }
    }
    /**
     * Each of the six preferences defaults to -1 and overwrites its Config field only when a
     * different value is stored. A saved -1 therefore cannot be applied, and unset keys leave
     * Config's current values in place. This needs GeekManager's context and enabled; otherwise
     * Config is untouched.
     */
    public final void applyAdaptiveThresholds() {
        Context context = GeekManager.getInstance().context;
        if (context == null) {
            return ;
        }
        if (this.enabled) {
            int enterShopLevel = Prefs.getInt(context, "adaptiveWifiMinLevelEnterShopValue", -1);
            int foregroundEnterShopLevel = Prefs.getInt(context, "adaptiveWifiForegroundMinLevelEnterShop", -1);
            int alwaysStrongLevel = Prefs.getInt(context, "adaptiveWifiLevelAlwaysStrongEnterShopValue", -1);
            int sceneSwitchLevel = Prefs.getInt(context, "adaptiveWifiLevelSceneSwitchValue", -1);
            int leaveShopLevel = Prefs.getInt(context, "adaptiveWifiLevelLeaveShopValue", -1);
            int foregroundLeaveShopLevel = Prefs.getInt(context, "adaptiveWifiForegroundLevelLeaveShop", -1);
            if (enterShopLevel != -1) {
                Config.wifiMinLevelEnterShop = enterShopLevel;
                SdkLog.logMessage("读取自适应后台进店门槛：" + enterShopLevel);
            }
            if (foregroundEnterShopLevel != -1) {
                Config.wifiForegroundMinLevelEnterShop = foregroundEnterShopLevel;
                SdkLog.logMessage("读取自适应前台进店门槛：" + foregroundEnterShopLevel);
            }
            if (alwaysStrongLevel != -1) {
                Config.wifiLevelAlwaysStrongEnterShop = alwaysStrongLevel;
                SdkLog.logMessage("读取自适应一直强门槛：" + alwaysStrongLevel);
            }
            if (sceneSwitchLevel != -1) {
                Config.wifiLevelSceneSwitch = sceneSwitchLevel;
                SdkLog.logMessage("读取自适应切换门槛：" + sceneSwitchLevel);
            }
            if (leaveShopLevel != -1) {
                Config.wifiLevelLeaveShop = leaveShopLevel;
                SdkLog.logMessage("读取自适应后台离店门槛：" + leaveShopLevel);
            }
            if (foregroundLeaveShopLevel != -1) {
                Config.wifiForegroundLevelLeaveShop = foregroundLeaveShopLevel;
                SdkLog.logMessage("读取自适应前台离店门槛：" + foregroundLeaveShopLevel);
            }
        }
    }


    /**
     * Clears both maps and drops the singleton; enabled is not reset here, but the next
     * getInstance builds a fresh instance with enabled false.
     */
    public static synchronized void release() {
        synchronized (AdaptiveWifiManager.class) {
            if (instance != null) {
                instance.paused = false;
                if(instance.signalRecords != null){
                    instance.signalRecords.clear();
                }
                if(instance.signalCounts != null){
                    instance.signalCounts.clear();
                }
                instance.paused = false;
                instance = null;
            }
        }
    }
}
