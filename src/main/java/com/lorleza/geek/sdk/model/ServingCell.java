package com.lorleza.geek.sdk.model;

/**
 * The registered serving cell as DeviceInfo.getCellInfo reads it. networkType: 0 LTE, 1 WCDMA,
 * 2 GSM, 3 NR, 4 TD-SCDMA.
 */
public final class ServingCell {
    public int mcc;
    public int mnc;
    public int areaCode;
    public long cellId;
    public int networkType;
    public int pci;
    public int arfcn;
    public int csiRsrp;
    public int csiRsrq;
    public int csiSinr;
    public int ssRsrp;
    public int ssRsrq;
    public int ssSinr;
    public int bandwidth;
    public int earfcn;
    public int rssnr;
    public int rsrq;
    public int rsrp;
    public int cqi;
    public int rssi;
}
