/*
 * Gathers everything about one scan: the scene id, strategy and listener, and which of the wifi,
 * Bluetooth, GPS and mobile radios were on. It also holds a location result with accuracy and
 * latitude, a timestamp, and lists of samples, cells, wifi records, WifiAp entries and Bluetooth
 * devices.
 */
package com.lorleza.geek.sdk.model;

import com.lorleza.geek.sdk.listener.ApListListener;
import com.lorleza.geek.sdk.listener.ScanStrategy;

import java.util.List;

public final class ScanReport {
    public String sceneId;
    public ScanStrategy strategy;
    public ApListListener apListListener;
    public boolean wifiOn;
    public boolean bluetoothOn;
    public boolean gpsOn;
    public boolean mobileOn;
    public LocateResult location;
    public double accuracy;
    public double latitude;
    public long timestamp;
    public List<ScanSample> scanSamples;
    public List<CellEntry> cellList;
    public List<WifiRecord> wifiList;
    public List<WifiAp> sensorList;
    public List<BleDevice> bluetoothList;
}
