/*
 * Runs repeating Bluetooth LE scan windows and collects each device seen into a shared set.
 * iBeacon advertisements are keyed by a UUID-major-minor string and all other devices by address.
 * When a window ends, ScanCycleTask copies the set and passes it to two ScanStrategy objects, and
 * their results decide whether to rescan at once with a growing delay or to back off for
 * Config.bleScanInterval. start registers a receiver for adapter-state and screen on/off
 * broadcasts, which StateChangeTask turns into onScanTrigger, reset or blacklistSsids. As the
 * strategies' callback target, the class reports matches to SceneManager, stores the Wi‑Fi list
 * seen per shop and compares it again in hasFilter. Scan work is serialized on the handler
 * HandlerManager returns for id 4, and the connecting flag pauses the primary strategy and new
 * triggers while a report is outstanding.
 */
package com.lorleza.geek.sdk.ble.scan;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.TextUtils;
import android.util.ArrayMap;
import android.util.Log;

import com.lorleza.geek.sdk.R;
import com.lorleza.geek.sdk.e.a.cache.ScanCache;
import com.lorleza.geek.sdk.codec.measure.Batch;
import com.lorleza.geek.sdk.e.a.strategy.ApCountFilter;
import com.lorleza.geek.sdk.e.a.strategy.ApSelector;
import com.lorleza.geek.sdk.config.Config;
import com.lorleza.geek.sdk.event.EventType;
import com.lorleza.geek.sdk.listener.ApListListener;
import com.lorleza.geek.sdk.listener.ScanStrategy;
import com.lorleza.geek.sdk.listener.ScanListener;
import com.lorleza.geek.sdk.location.CrashHandler;
import com.lorleza.geek.sdk.location.GeekManager;
import com.lorleza.geek.sdk.location.HandlerManager;
import com.lorleza.geek.sdk.location.LocationTracker;
import com.lorleza.geek.sdk.location.SceneManager;
import com.lorleza.geek.sdk.location.WifiScanner;
import com.lorleza.geek.sdk.model.AccessPoint;
import com.lorleza.geek.sdk.model.MotionDetector;
import com.lorleza.geek.sdk.model.ScanReport;
import com.lorleza.geek.sdk.model.ScanSample;
import com.lorleza.geek.sdk.model.WifiAp;
import com.lorleza.geek.sdk.thread.DeviceInfo;
import com.lorleza.geek.sdk.thread.Logger;
import com.lorleza.geek.sdk.thread.SdkLog;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CopyOnWriteArraySet;

public final class BluetoothScanner implements ScanListener, ApListListener {
    /**
     * Fixed once at class load. It is true on API 21 and above, where BluetoothLeScanner with
     * scanCallback is used, and below that the adapter's startLeScan/stopLeScan with
     * leScanCallback are used. startScan, stopScan and both callbacks branch on this same flag, so
     * the callback that was started is the one that gets stopped.
     */
    public static final boolean useLeScanner;
    static {
        useLeScanner = Build.VERSION.SDK_INT >= 21;
    }
    /**
     * Guards only receiverRegistered and the register/unregister calls for stateReceiver. It is
     * separate from the instance monitor that the synchronized methods use.
     */
    private final Object lock = new Object();

    public Context context;
    public BluetoothAdapter bluetoothAdapter;

	public BluetoothLeScanner leScanner;
	public Runnable rescanTask;

    /**
     * Devices found in the current scan window. Only runnables posted to handler 4 add to it.
     * startScan, stopScan and reset clear it, so ScanCycleTask must copy it before it calls
     * stopScan.
     */
    public CopyOnWriteArraySet<WifiAp> scannedDevices;
	StateChangeTask stateTask;
    public BluetoothAdapter.LeScanCallback leScanCallback;
	public boolean enabled;
	public ScanCallback scanCallback;
	private boolean scanning;
	/**
	 * Volatile because StateChangeTask (on handler 0) and startScan write it, while onScanTrigger
	 * and the state task read it, with no lock shared between them.
	 */
	private volatile boolean bluetoothOn;
	private boolean receiverRegistered;
	public BroadcastReceiver stateReceiver;
    public ScanSettings scanSettings;
    /**
     * Becomes true only after start passes the Bluetooth LE support check, and stop clears it. The
     * broadcast receiver drops every event while it is false.
     */
    volatile boolean started;

    private Runnable scanCycleTask;
    private ScanStrategy primaryStrategy;
    private ScanStrategy secondaryStrategy;

    /**
     * Maps a shopId to the Wi‑Fi sample list that was current when onApList last reported that
     * shop. It is created lazily, entries are removed by blacklistSsids, it is cleared by stop,
     * and hasFilter compares it with a fresh list.
     */
    private Map<String, List<ScanSample>> lastSeenLists;
    /**
     * Becomes true while reportScanResult has a match or location request outstanding. While it is
     * true, runPrimaryStrategy returns false and onScanTrigger refuses to start a scan.
     * clearResults and stop clear it, and so does reportScanResult when none of its branches went
     * ahead.
     */
    private boolean connecting;

	/**
	 * Wall-clock milliseconds at which the last scan actually started. onScanTrigger measures
	 * Config.bleScanInterval from it. Its initial value of 0 makes the first trigger count as
	 * fully elapsed.
	 */
	private long scanStartTime;
	private final MotionDetector scanFilter;
	private List<ScanSample> currentList;
	/**
	 * Counts consecutive cycles in which a strategy returned true. It lengthens the rescan delay
	 * and is reset to 0 on a completed match, on reaching Config.bleMaxScanRounds, on a cycle
	 * where both strategies return false, or by reset.
	 */
	private int idleRounds;
	
	/**
	 * Private, so the only instance comes from InstanceHolder. Tasks, strategies and the receiver
	 * are created lazily in start rather than here.
	 */
	private BluetoothScanner() {
		scannedDevices=new CopyOnWriteArraySet<WifiAp>();
		scanCallback=null;
		leScanCallback=null;
		rescanTask=null;
		scanning=false;
		receiverRegistered=false;
		stateReceiver=null;
		scanSettings=null;
		started=false;
		this.scanFilter=new MotionDetector();
		idleRounds=0;
		connecting=false;
	}
	
	public static BluetoothScanner getInstance() {
		return InstanceHolder.instance;
	}

	/**
	 * Holder idiom: the instance is built on the first getInstance call, and JVM class
	 * initialization ensures it is built only once, even across threads.
	 */
	private static final class InstanceHolder {
		private static final BluetoothScanner instance = new BluetoothScanner();
	}

    /**
     * Posted to run after the back-off gap. If a scan is still running it only stops it; otherwise
     * restartScan starts a fresh window, which posts ScanCycleTask again.
     */
    final class RescanTask
    implements Runnable {
        RescanTask() {
        }

        @Override
        public final void run() {
            if (BluetoothScanner.this.scanning) {
                BluetoothScanner.this.stopScan();
                return;
            }
            BluetoothScanner.this.restartScan();
        }
    }

    /**
     * Runs Config.bleScanDuration (or the extended delay) after a window starts and decides
     * between rescanning at once and backing off.
     */
    final class ScanCycleTask
    implements Runnable {
        ScanCycleTask() {
        }

        @Override
        public final void run() {
            // The copy is taken first because stopScan below clears scannedDevices; both
            // strategies work on this snapshot.
            CopyOnWriteArrayList<WifiAp> results = new CopyOnWriteArrayList<WifiAp>(scannedDevices);
            
			if (GeekManager.getInstance().debugEnabled) {
            	SdkLog.logResource(R.string.geek_sdk_log_955);
                for (WifiAp ap : results) {
                	SdkLog.logResourceFormatted(R.string.geek_sdk_log_956, ap.toString());
                }
            }
			// The secondary strategy runs only when SceneManager has a non-empty ready list. The
			// primary is always called, though it returns false while connecting is true.
			boolean hasWifiList=false;
            List<AccessPoint> apList = SceneManager.getInstance().getReadyList();
            if (apList != null && !apList.isEmpty()) {
            	hasWifiList=true;
            }
            boolean primaryResult = BluetoothScanner.this.runPrimaryStrategy(results);
            boolean secondaryResult = false;
            if(hasWifiList){
            	secondaryResult=BluetoothScanner.this.runSecondaryStrategy(results);
            }else{
            	Logger.logResource(R.string.geek_sdk_log_957);
            }
            boolean shouldContinue = false;
            // A cycle counts only when a strategy returned true. A secondary hit with a complete
            // match resets the secondary strategy and backs off, and reaching bleMaxScanRounds
            // also backs off; otherwise scanning continues. For example, with bleMaxScanRounds 3
            // and hits on every cycle, idleRounds goes 1 and 2 (continue) and then 3 (back off,
            // reset to 0).
            if (primaryResult || secondaryResult) {
            	idleRounds++;
                if (secondaryResult && SceneManager.getInstance().isMatchComplete()) {
                	Logger.logResource(R.string.geek_sdk_log_958);
                    idleRounds = 0;
                    try {
                        BluetoothScanner.this.secondaryStrategy.reset();
                    }
                    catch (Exception e) {
                        e.printStackTrace();
                    }
                } else if (idleRounds == Config.bleMaxScanRounds) {
                	idleRounds = 0;
                    
                } else {
                    shouldContinue = true;
                }
            } else {
                idleRounds = 0;
            }
            if (shouldContinue) {
            	BluetoothScanner.this.stopScan();
            	BluetoothScanner.this.restartScan();
            	// The window grows by one second per counted round. With bleScanDuration 5000 and
            	// idleRounds 2, the next cycle check comes after 7000 ms.
            	long delay=(long)(Config.bleScanDuration+idleRounds*1000L);
            	Logger.logResource(R.string.geek_sdk_log_959,primaryResult,secondaryResult,delay);
            	// restartScan has just posted scanCycleTask at the plain duration. Removing it
            	// first leaves only the longer-delayed post pending.
            	HandlerManager.getInstance().getHandler(4).removeCallbacks(scanCycleTask);
            	HandlerManager.getInstance().getHandler(4).postDelayed(scanCycleTask, delay);
            } else {
                // Back-off path: the scan stops, any pending cycle or rescan posts are removed,
                // and a single RescanTask is queued after bleScanInterval.
                BluetoothScanner.this.stopScan();
                Logger.logResource(R.string.geek_sdk_log_960,Config.bleScanInterval);
                long delay=Config.bleScanInterval;
            	HandlerManager.getInstance().getHandler(4).removeCallbacks(scanCycleTask);
            	HandlerManager.getInstance().getHandler(4).removeCallbacks(rescanTask);
                // start normally creates rescanTask; creating it here too ensures postDelayed
                // never receives null.
                if (rescanTask == null) {
                	rescanTask = new RescanTask();
                }
            	HandlerManager.getInstance().getHandler(4).postDelayed(rescanTask, delay);
            }
        }
    }
    /**
     * A single reused instance. The receiver stores the latest intent in it and reposts it on
     * handler 0 after removing any pending post, so a burst of broadcasts collapses into
     * processing only the last one. It holds the scanner through a SoftReference and does nothing
     * once that is cleared.
     */
    static final class StateChangeTask
    implements Runnable {
        Intent intent;
        SoftReference<BluetoothScanner> scannerRef;

        private StateChangeTask(BluetoothScanner bluetoothScanner) {
            this.scannerRef = new SoftReference<BluetoothScanner>(bluetoothScanner);
        }

        @Override
        public final void run() {
            try {
            	BluetoothScanner bluetoothScanner = this.scannerRef.get();
				if (bluetoothScanner == null){
                	return;
                }
                String string = this.intent.getAction();
                if ("android.bluetooth.adapter.action.STATE_CHANGED".equals(string)) {
                    // 12 and 10 match BluetoothAdapter.STATE_ON and STATE_OFF. The
                    // Integer.MIN_VALUE default and the turning-on/turning-off states fall through
                    // and are ignored.
                    int n = this.intent.getIntExtra("android.bluetooth.adapter.extra.STATE", Integer.MIN_VALUE);
                    switch (n) {
                        case 12: {
                            bluetoothScanner.bluetoothOn = true;
                        	Logger.logResource(R.string.geek_sdk_log_470);
                            bluetoothScanner.onScanTrigger(3);
                            break;
                        }
                        case 10: {
                        	bluetoothScanner.bluetoothOn = false;
                        	Logger.logResource(R.string.geek_sdk_log_469);
                            // On Bluetooth off, scanning is reset, and then on handler 4 every
                            // shop in the ready list is passed by shopId to blacklistSsids, which
                            // looks each one up in entryMap.
                            bluetoothScanner.reset();
                            HandlerManager.getInstance().getHandler(4).post(new Runnable() {
                                @Override
                                public final void run() {
                                    List<AccessPoint> discovered = SceneManager.getInstance().getReadyList();
                                    if (discovered == null || discovered.isEmpty()) {
                                        return;
                                    }
                                    Logger.logResource(R.string.geek_sdk_log_941);
                                    ArrayList<String> ssids = new ArrayList<String>();
                                    for (AccessPoint ap : discovered) {
                                        ssids.add(ap.shopId);
                                    }
                                    bluetoothScanner.blacklistSsids(ssids);
                                }
                            });
                            break;
                        }
                    }
                    return;
                }
                else if ("android.intent.action.SCREEN_ON".equals(string)) {
                    if (bluetoothScanner.bluetoothOn) {
                        if (bluetoothScanner.bluetoothOn) {
                            bluetoothScanner.onScanTrigger(2);
                        }
                        return;
                    }
                }
                else {
                    // Screen off resets scanning while Bluetooth is on. Any other action returns
                    // without effect.
                    if (!"android.intent.action.SCREEN_OFF".equals(string)) return;
                    if (bluetoothScanner.bluetoothOn) {
                        bluetoothScanner.reset();
                    }
                }
                return;
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Maps trigger codes to labels used only in log messages: 2 comes from screen on and 3 from
     * Bluetooth on, and any other code gives "unknown".
     */
    private static String stateName(int transition) {
        switch (transition) {
            case 1: {
                return "WiFi";
            }
            case 2: {
                return "亮屏";
            }
            case 3: {
                return "蓝牙打开";
            }
        }
        return "unknown";
    }

    /**
     * Returns early while Bluetooth is off or the screen is off. Otherwise the rest runs on
     * handler 4, where it gives way to a pending report or a running scan before it schedules a
     * new one.
     */
    private void onScanTrigger(int type) {
        if (!this.bluetoothOn) return;
        if(DeviceInfo.isScreenOff()){
        	SdkLog.logResourceFormatted(R.string.geek_sdk_log_936,type);
        	return;
        }
        HandlerManager.getInstance().getHandler(4).post(new Runnable() {

            @Override
            public final void run() {
                String string;
                long interval;
            	List<ScanSample> current;
    			try {
                if (connecting || scanning) {
                	SdkLog.logResourceFormatted(R.string.geek_sdk_log_937,stateName(type)); 
                    return;
                }

                string = BluetoothScanner.stateName(type);
                Logger.logResource(R.string.geek_sdk_log_938, string);
                interval = System.currentTimeMillis() - scanStartTime;
                current = WifiScanner.getInstance().getWifiList(0);
                
                // For types other than 1, a scan starts now once bleScanInterval has elapsed, and
                // otherwise after the remainder. For example, with an interval of 30000 and 12000
                // elapsed, the scan is scheduled in 18000 ms and 18 is logged. Type 1 only logs
                // and never schedules here.
                boolean reached = type != 1 && interval >= Config.bleScanInterval;
				
                if (reached) {
                    BluetoothScanner.this.scheduleScan(current, 0);
                    return;
                }
                if(interval>=Config.bleScanInterval||type==1){
                	Logger.logResource(R.string.geek_sdk_log_940,true,interval);
                }else if(interval<Config.bleScanInterval){
                	long remaining=Config.bleScanInterval-interval;
                    Logger.logResource(R.string.geek_sdk_log_939,(long)(remaining/1000));
                    BluetoothScanner.this.scheduleScan(current, remaining);
				}
				
    			}catch (Exception e) {
    				CrashHandler.getInstance().reportException(e);
    			}
            }
        });
    }

    /**
     * Clears everything pending on handler 4 before posting, so an earlier scheduled scan or a
     * queued cycle or rescan task is dropped. startScan still returns at once if a scan is
     * running, and the reference list becomes currentList.
     */
    private void scheduleScan(final List<ScanSample> reference, long delayMs) {
        this.cancelPendingCallbacks();
        HandlerManager.getInstance().getHandler(4).postDelayed(new Runnable() {
            @Override
            public final void run() {
                startScan(reference);
            }
        }, delayMs);
    }

    @Override
    public final List<AccessPoint> getApList() {
        return SceneManager.getInstance().getReadyList();
    }

    /**
     * Returns true when any of the beacon, Wi‑Fi, cell or GPS rule lists is non-empty, and then
     * adds the shopId to SceneManager.filteredIds once, under that list's monitor. For example, an
     * entry with only wifiRules set returns true and is recorded. blacklistSsids skips entries
     * that return true.
     */
    private static boolean blacklistIfFiltered(AccessPoint ap) {
        boolean filtered = false;
        if (!(ap.beaconRules == null || ap.beaconRules.isEmpty())
         || ! (ap.wifiRules == null || ap.wifiRules.isEmpty())
         || !(ap.cellRules == null || ap.cellRules.isEmpty())
         || !(ap.gpsRules == null || ap.gpsRules.isEmpty())) {
            filtered = true;
        }
        if (filtered) {
            String shopId = ap.shopId;
            SceneManager sceneManager = SceneManager.getInstance();
            synchronized (sceneManager.filteredIds) {
                if (!sceneManager.filteredIds.contains(shopId)) {
                    sceneManager.filteredIds.add(shopId);
                }
            }
        	Logger.logResource(R.string.geek_sdk_log_942,shopId);
        }
        return filtered;
    }

    @Override
    public final void reportScanResult(Batch batch, final ScanReport scanReport) {
        this.connecting = true;
        Logger.logResource(R.string.geek_sdk_log_943);
        scanReport.sensorList = batch.items;
        scanReport.apListListener= this;
        boolean location = false;
        SceneManager sm = SceneManager.getInstance();
        // Only the matchLocation and requestLocation branches leave connecting true until
        // clearResults. The state check and the cannot-skip branch only log and release the flag
        // below.
        if (sm.state == 830) {
            SdkLog.logResource(R.string.geek_sdk_log_104);
        } else if(sm.matchLocation("", "", scanReport, 3)){
			SceneManager.notifyListener(scanReport);
        	location = true;
        }else if(!sm.canSkipLocate()){
        	SdkLog.logResource(R.string.geek_sdk_log_974);
        }else{
            sm.requestLocation(scanReport, 3,false);
            location = true;
        }
        if (!location) {
            this.connecting = false;
        }
    }

    @Override
    public final void clearResults() {
        this.connecting = false;
    }

    @Override
    public final void setFilters(List<String> ssidList) {
        this.blacklistSsids(ssidList);
    }

    @Override
    public final void addFilter(String ssid) {
        SceneManager.getInstance().removeFromPending(ssid);
    }

    /**
     * For each id found in entryMap whose entry has no rules, this removes it from lastSeenLists
     * (by the entry's shopId), location fences and SceneManager's cache, local, history, reported
     * and matched sets. It then makes one removeShops call with all such ids and the last entry
     * handled. Ids that are missing or rule-filtered are skipped, and an empty list does nothing.
     */
    final void blacklistSsids(List<String> ssidList) {
        AccessPoint ap=null;
        ArrayList<String> shopIds = null;
        for (String ssid : ssidList) {
            SceneManager sm = SceneManager.getInstance();
            AccessPoint entry = sm.entryMap != null && !sm.entryMap.isEmpty() ? sm.entryMap.get(ssid) : null;
            if(entry==null||blacklistIfFiltered(entry))
            	continue;
            if (shopIds == null) {
                shopIds = new ArrayList<String>(1);
            }
            shopIds.add(ssid);
            ap = entry;
            
        	Logger.logResource(R.string.geek_sdk_log_944);
        	try {
                if (this.lastSeenLists != null) {
                    this.lastSeenLists.remove(entry.shopId);
                }
            }
            catch (Exception e) {
                e.printStackTrace();
            }
            SceneManager manager = SceneManager.getInstance();
            LocationTracker.getInstance().removeFenceById(ssid);
            manager.removeFromCache(ssid);
            manager.removeFromLocal(ssid);
            manager.removeFromHistory(ssid);
            manager.removeFromReported(ssid);
            manager.removeFromMatched(ssid);
        }
        if (shopIds != null) {
            SceneManager.getInstance().removeShops(shopIds, ap);
        }
    }

    @Override
    public final boolean hasFilter(String targetShopId) {
        try {
			if(lastSeenLists == null){
            	Logger.logResource(R.string.geek_sdk_log_945);
            	return true;
            }
            List<ScanSample> last = lastSeenLists.get(targetShopId);
            if(last == null||last.isEmpty()){
				Logger.logResource(R.string.geek_sdk_log_946);
				return true;
            }
            List<ScanSample> current = WifiScanner.getInstance().getWifiList(0);
            this.scanFilter.configure(Config.motionCheckThreshold, Config.motionCheckLimit,last,current);
            boolean moving = this.scanFilter.isMoving();
            Logger.logResource(R.string.geek_sdk_log_947,targetShopId,moving);
            return moving;
        }
        catch (Exception ee) {
            ee.printStackTrace();
            Logger.logResource(R.string.geek_sdk_log_948,Log.getStackTraceString(ee));
        }
        return true;
    }

    /**
     * removeCallbacksAndMessages(null) empties all of handler 4's queue, including the anonymous
     * runnables from onScanTrigger, scheduleScan and the scan-result callbacks, so results not yet
     * processed are discarded too.
     */
    private void cancelPendingCallbacks() {
    	HandlerManager.getInstance().getHandler(4).removeCallbacks(rescanTask);
    	HandlerManager.getInstance().getHandler(4).removeCallbacks(scanCycleTask);
    	HandlerManager.getInstance().getHandler(4).removeCallbacksAndMessages(null);
    }

    @Override
    public final void onApList(List<AccessPoint> discoveredList) {
        List<ScanSample> current = WifiScanner.getInstance().getWifiList(0);
        for (AccessPoint ap : discoveredList) {
            try {
                if (this.lastSeenLists == null) {
                    this.lastSeenLists = new ArrayMap<String, List<ScanSample>>();
                }
                this.lastSeenLists.put(ap.shopId, current);
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Does nothing unless enabled and given a non-null context, and the started guard makes
     * repeated calls no-ops. started is set only after the support check passes, so a failed start
     * can be retried. It then builds missing tasks and strategies, registers the receiver once,
     * and opens the first scan window.
     */
    public final synchronized void start(Context context) {
		if (!enabled)
			return;
		if (context!= null){
			this.context = context;
		}else{
			SdkLog.logResource(R.string.geek_sdk_log_465);
			return;
		}
    	if (started) {
    		return;
    	}
    	if(!checkBluetoothSupport()){
    		return;
    	}
    	started=true;
        try {
        	if (scannedDevices == null) {
        		scannedDevices=new CopyOnWriteArraySet<WifiAp>();
        	}
        	if (rescanTask == null) {
        		rescanTask=new RescanTask();
        	}
        	if (scanCycleTask == null) {
        		scanCycleTask=new ScanCycleTask();
        	}
        	if (primaryStrategy == null) {
        		primaryStrategy = new ApSelector();
        	}
        	if (secondaryStrategy == null) {
        		secondaryStrategy=new ApCountFilter(); 
        	}
        }catch (Exception ee) {
            ee.printStackTrace();
        }
		synchronized (lock) {
			if (!receiverRegistered) {
				if(stateReceiver==null)
					stateReceiver = new BroadcastReceiver() {
						@Override
						public void onReceive(Context arg0, Intent intent) {

							// Broadcasts delivered after stop has cleared started, but before the
							// receiver is unregistered, are dropped here.
							if (!started ) {
								return;
							}
							try {
								if (stateTask == null) {
									stateTask = new StateChangeTask(
											BluetoothScanner.this);
								}
								stateTask.intent = intent;
								HandlerManager.getInstance().getHandler(0)
										.removeCallbacks(stateTask);
								HandlerManager.getInstance().getHandler(0)
										.post(stateTask);
							} catch (Exception ee) {
								ee.printStackTrace();
							}
						}
					};
				IntentFilter intentFilter = new IntentFilter();
				intentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
				intentFilter.addAction(Intent.ACTION_SCREEN_ON);
				intentFilter.addAction(Intent.ACTION_SCREEN_OFF);
				context.registerReceiver(stateReceiver, intentFilter);
				receiverRegistered = true;
			}
		}
		restartScan();
	}

	/**
	 * Requires context. Fails when the device lacks the Bluetooth LE feature or has no adapter; on
	 * success it caches bluetoothAdapter, which startScan and stopScan then dereference.
	 */
	private boolean checkBluetoothSupport() {
		if (context == null) {
			return false;
		}
		if (!context.getPackageManager().hasSystemFeature(
				PackageManager.FEATURE_BLUETOOTH_LE)) {
			SdkLog.logResource(R.string.geek_sdk_log_961);
			return false;
		}
		BluetoothManager bluetoothManager = (BluetoothManager) context
				.getApplicationContext().getSystemService(
						Context.BLUETOOTH_SERVICE);
		bluetoothAdapter = bluetoothManager.getAdapter();
		if (bluetoothAdapter == null) {
			SdkLog.logResource(R.string.geek_sdk_log_962);
			return false;
		}
		return true;
	}

	private synchronized void restartScan() {
		startScan(null);
	}
	
	/**
	 * A no-op while scanning. If the adapter is disabled, it marks Bluetooth off and returns
	 * without scanning. The callbacks and settings are built once and reused on later windows.
	 * Exceptions are swallowed, and one thrown before scanning is set leaves the scanner idle with
	 * no cycle task posted.
	 */
	private synchronized void startScan( List<ScanSample> list) {		
		try {
			if(scanning){
				return;
			}
	        scannedDevices.clear();
			if (!bluetoothAdapter.isEnabled()) {
				bluetoothOn = false;
				SdkLog.logResource(R.string.geek_sdk_log_949);
				return;
			}
			bluetoothOn = true;
            if (useLeScanner) {
                if (leScanner == null) {
                    leScanner = bluetoothAdapter.getBluetoothLeScanner();
                }
                if (leScanner == null) {
                	SdkLog.logResource(R.string.geek_sdk_log_950);
                    return;
                }
                if (scanCallback == null) {
                    scanCallback = new ScanCallback() {
                        @Override
                        public final void onScanResult(int callbackType, final ScanResult result) {
                            super.onScanResult(callbackType, result);
							if(result==null){
                                return;
                            }
							final int rssi=result.getRssi();
                        	final byte[] scanBytes=null;
                        	final BluetoothDevice scanDevice=null;
							try {
                        	HandlerManager.getInstance().getHandler(4).post(new Runnable() {
                        		@Override
                        		public void run() {							
                        	GeekManager.getInstance().reportScanEvent(EventType.GET_BLUETOOTH);
                        	try {
                        	if (scannedDevices == null) {
                        		return;
                        	}
                        	byte[] scanBytes2=null;
                        	BluetoothDevice scanDevice2=null;
                        	if(useLeScanner){
                        		if(result==null)
                        			return;
                        		ScanRecord scanRecord=result.getScanRecord();
								if(scanRecord!=null)
									scanBytes2=scanRecord.getBytes();
								scanDevice2=result.getDevice();	
                        	}else{
                        		scanBytes2=scanBytes;
                        		scanDevice2=scanDevice;
                        	}
                                String string = null;
                                
                                boolean iBeacon=false;
                                if(scanBytes2!=null){
                                    byte[] scanBytes=scanBytes2;
                                    // iBeacon prefix: company id 0x004C, type 0x02, length 0x15
                                    if (scanBytes[5] == 76 && scanBytes[6] == 0 && scanBytes[7] == 2 && scanBytes[8] == 21) {
                                        // Bytes 9 to 24 hold the 16-byte UUID and bytes 25 to 28
                                        // hold major and minor. The key is the UUID hex joined
                                        // without dashes, followed by "-major" and "-minor". A
                                        // record shorter than 9 bytes, or one that matches the
                                        // prefix but is shorter than 29 bytes, throws here, and
                                        // the catch drops that device.
                                        byte[] deviceId = new byte[16];
                                        System.arraycopy(scanBytes, 9, deviceId, 0, 16);
                                        
                                        StringBuilder sb = new StringBuilder();
                                        String hexString = CodecUtils.toHexString(deviceId);
                                    	sb.append(hexString.substring(0, 8));
                                    	sb.append(hexString.substring(8, 12));
                                    	sb.append(hexString.substring(12, 16));
                                    	sb.append(hexString.substring(16, 20));
                                    	sb.append(hexString.substring(20, 32));
                                        byte [] major=new byte[]{scanBytes[25],scanBytes[26]};
                                        byte [] minor=new byte[]{scanBytes[27],scanBytes[28]};
                                    	sb.append("-").append(CodecUtils.toHexString(major));
                                    	sb.append("-").append(CodecUtils.toHexString(minor));                                    	
                                    string = sb.toString();
                                    }
                                    if(!TextUtils.isEmpty(string)){
                                    	iBeacon=true;
                                    }
                                }
                                if (scanDevice2 == null) {
                                    return;
                                }
                                String address = scanDevice2.getAddress();
                                // Devices that are not iBeacons are keyed by their address. Key
                                // and address are lowercased so that the same device reported in
                                // different case produces equal values.
                                string=string!=null?string:address;
                                WifiAp wifiAp=null;
								if (!TextUtils.isEmpty(string)) {
                                   wifiAp=new WifiAp(scanDevice2.getName(),string.toLowerCase(), address.toLowerCase(), rssi,iBeacon);
                                }
                                if(wifiAp==null){
                                	return;
                                }
                                scannedDevices.add(wifiAp);
                            }
                            catch (Exception ee) {
                                ee.printStackTrace();
                            }
                        }
                    	});} catch (Exception e) {
							e.printStackTrace();
						}
                        }

						@Override
                        public final void onBatchScanResults(List<ScanResult> list) {
                            super.onBatchScanResults(list);
                        }

                        @Override
                        public final void onScanFailed(int errorCode) {
                            super.onScanFailed(errorCode);
                        }
                    };
                }
                // Built on the first scan and reused afterwards. A report delay of 0 asks for each
                // result immediately rather than in batches.
                if (scanSettings == null) {
                    ScanSettings.Builder settingsBuilder = new ScanSettings.Builder().setScanMode(2);
                    if (Build.VERSION.SDK_INT >= 23) {
                        settingsBuilder.setCallbackType(1);
                        settingsBuilder.setMatchMode(2);
                    }
                    if (bluetoothAdapter.isOffloadedScanBatchingSupported()) {
                    	final long reportDelay=0L;
                        settingsBuilder.setReportDelay(reportDelay);
                    }
                    scanSettings = settingsBuilder.build();
                }
                GeekManager.getInstance().reportScanEvent(EventType.SCAN_BLUETOOTH);
                // A null filter list asks for every advertisement and leaves selection to the
                // strategies.
                leScanner.startScan(null, scanSettings, scanCallback);
            } else {
                if (leScanCallback == null) {
                    leScanCallback = new BluetoothAdapter.LeScanCallback() {
                        // Same parsing as the LE callback. Here useLeScanner is false, so the
                        // record and device come straight from the callback arguments, and result
                        // is never read.
                        public final void onLeScan(final BluetoothDevice device, final int rssi, final byte[] scanRecord) {
                        	final ScanResult result=null;
                        	final BluetoothDevice scanDevice=device;
                	        final byte[] scanBytes=scanRecord;
                        	try {
                        HandlerManager.getInstance().getHandler(4).post(new Runnable() {
								@Override
                                public void run() {
								GeekManager.getInstance().reportScanEvent(EventType.GET_BLUETOOTH);
								try {
								if (scannedDevices == null) {
									return;
								}
                                byte[] scanBytes2=null;
                                BluetoothDevice scanDevice2=null;
                                if(useLeScanner){
                                	if(result==null)
                                		return;
                                	ScanRecord scanRecord=result.getScanRecord();
                                	if(scanRecord!=null)
                                		scanBytes2=scanRecord.getBytes();
                                	scanDevice2=result.getDevice();	
                                }else{
                                	scanBytes2=scanBytes;
                                	scanDevice2=scanDevice;
                                }
                                    String string = null;
                                    
                                    boolean iBeacon=false;
                                    if(scanBytes2!=null){
                                    	byte[] scanBytes=scanBytes2;
                                        // iBeacon prefix: company id 0x004C, type 0x02, length 0x15
                                        if (scanBytes[5] == 76 && scanBytes[6] == 0 && scanBytes[7] == 2 && scanBytes[8] == 21) {
                                            byte[] deviceId = new byte[16];
                                            System.arraycopy(scanBytes, 9, deviceId, 0, 16);
                                            
                                            StringBuilder sb = new StringBuilder();
                                            String hexString = CodecUtils.toHexString(deviceId);
                                        	sb.append(hexString.substring(0, 8));
                                        	sb.append(hexString.substring(8, 12));
                                        	sb.append(hexString.substring(12, 16));
                                        	sb.append(hexString.substring(16, 20));
                                        	sb.append(hexString.substring(20, 32));
                                            byte [] major=new byte[]{scanBytes[25],scanBytes[26]};
                                            byte [] minor=new byte[]{scanBytes[27],scanBytes[28]};
                                        	sb.append("-").append(CodecUtils.toHexString(major));
                                        	sb.append("-").append(CodecUtils.toHexString(minor));                                    	
                                        string = sb.toString();
                                        }
                                        if(!TextUtils.isEmpty(string)){
                                        	iBeacon=true;
                                        }
                                    }
                                    if (scanDevice2 == null) {
                                        return;
                                    }
                                    String address = scanDevice2.getAddress();
                                    string=string!=null?string:address;
                                    WifiAp wifiAp=null;
									if (!TextUtils.isEmpty(string)) {
                                       wifiAp=new WifiAp(scanDevice2.getName(),string.toLowerCase(), address.toLowerCase(), rssi,iBeacon);
                                    }
                                    if(wifiAp==null){
                                    	return;
                                    }
                                    scannedDevices.add(wifiAp);
                                }
                                catch (Exception ee) {
                                    ee.printStackTrace();
                                }
                            }
                        	});
                        	} catch (Exception e) {
								e.printStackTrace();
							}
                        }
                    };
                }
                GeekManager.getInstance().reportScanEvent(EventType.SCAN_BLUETOOTH);
                this.bluetoothAdapter.startLeScan(this.leScanCallback);
            }
            // Set only after a scanner actually started; any early return above leaves it false,
            // so stopScan then returns at once.
            this.scanning = true;
            this.scanStartTime = System.currentTimeMillis();
            if (list == null) {
				// The Wi‑Fi reference for this window: a fresh fetch on restarts, or the list
				// captured by onScanTrigger when a scan was scheduled.
				currentList = WifiScanner.getInstance().getWifiList(0);
            } else {
            	currentList = list;
            }
            Logger.logResource(R.string.geek_sdk_log_951);
            if (this.scanCycleTask == null) {
            	this.scanCycleTask = new ScanCycleTask();
            }
            HandlerManager.getInstance().getHandler(4).postDelayed(this.scanCycleTask, Config.bleScanDuration);
        }catch (Exception ee) {
        	ee.printStackTrace();
        }
	}

	/**
	 * When the adapter is already disabled it only clears the flag and skips the stop call. An
	 * exception from the stop call is swallowed and the flag is still cleared, so a later
	 * startScan is not blocked.
	 */
	private synchronized void stopScan() {
		if (!this.scanning) {
			Logger.logResource(R.string.geek_sdk_log_952);
			return;
		}
		try {
			scannedDevices.clear();
			if (!this.bluetoothAdapter.isEnabled()) {
                this.scanning = false;
				Logger.logResource(R.string.geek_sdk_log_953);
                return;
            }
        }catch (Exception ee) {
        	ee.printStackTrace();
        }
		try {
            if (useLeScanner) {
            	leScanner.stopScan(scanCallback);
            } else {
            	bluetoothAdapter.stopLeScan(leScanCallback);
            }
        }catch (Exception ee) {
        	ee.printStackTrace();
        }
        this.scanning = false;
        Logger.logResource(R.string.geek_sdk_log_954);
	}

	/**
	 * Stops the scan, resets both strategies, drops all queued handler 4 work, zeroes idleRounds
	 * and clears the device set. The receiver, started, lastSeenLists and connecting are left
	 * unchanged. Called on Bluetooth off, on screen off and by stop.
	 */
	private synchronized void reset() {
        try {
			this.stopScan();
			if(secondaryStrategy!=null){
				secondaryStrategy.reset();
			}
			if(primaryStrategy!=null){
				primaryStrategy.reset();
			}
            this.cancelPendingCallbacks();
            idleRounds=0;
	        if (this.scannedDevices != null) {
	        	this.scannedDevices.clear();
	        }
        }catch (Exception ee) {
        	ee.printStackTrace();
        }
	}

	/**
	 * Recreates ApCountFilter if stop released it. An exception from the strategy counts as a
	 * false result.
	 */
	private boolean runSecondaryStrategy(CopyOnWriteArrayList<WifiAp> results) {
		boolean result = false;
        try {
    		if (this.secondaryStrategy == null) {
                this.secondaryStrategy = new ApCountFilter();
            }
			result = this.secondaryStrategy.processScanResults(results, this);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
		return result;
	}

	/**
	 * Returns false without consulting the strategy while a report is outstanding. The strategy is
	 * recreated if missing, and exceptions count as false.
	 */
	private boolean runPrimaryStrategy(CopyOnWriteArrayList<WifiAp> results) {
		boolean result = false;
		if (!this.connecting) {
            try {
                if (this.primaryStrategy == null) {
                	this.primaryStrategy = new ApSelector();
                }
                result = this.primaryStrategy.processScanResults(results, this);
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
		return result;
	}

	/**
	 * Undoes start. Flags are cleared first so that late broadcasts are ignored, then scanning is
	 * reset. The strategies are released and nulled so the next start rebuilds them, the pending
	 * state task is removed, the receiver is unregistered under lock, and the cached lists and
	 * ScanCache are cleared.
	 */
	public final synchronized void stop() {
		if (!enabled)
			return;
		started = false;
		bluetoothOn = false;
		reset();
		SdkLog.logResource(R.string.geek_sdk_log_467);
		try {
            if (this.secondaryStrategy != null) {
            	this.secondaryStrategy.release();
                this.secondaryStrategy = null;
            }
            if (this.primaryStrategy != null) {
            	this.primaryStrategy.release();
                this.primaryStrategy = null;
            }
            if (this.stateTask != null){
                HandlerManager.getInstance().getHandler(0).removeCallbacks(this.stateTask);
            }
            this.stateTask = null;
            synchronized (this.lock) {
                if (this.receiverRegistered) {
                    context.unregisterReceiver(this.stateReceiver);
                    this.receiverRegistered = false;
                }
            }
            if (this.lastSeenLists != null) {
            	this.lastSeenLists.clear();
            }
            if (this.currentList != null) {
            	this.currentList.clear();
            }
			//clean cache
        	ScanCache.getInstance().clear();
        }catch (Exception ee) {
        	ee.printStackTrace();
        }
		currentList=null;
		connecting = false;
	}
}
