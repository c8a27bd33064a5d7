/*
 * Holds one cell reading: its code and type, linked poi and location strings, a dbm value, record,
 * start and end times, a cache flag, a set of integer radio measurements and a list of neighbor
 * codes. Identity rests only on cellCode, so entries with the same code collapse in sets and maps.
 */
package com.lorleza.geek.sdk.model;

import java.util.List;

public final class CellEntry {
    public String cellCode;
    public String cellType;
    public String poiId;
    public String location;
    public int dbm;
    public long recordTime;
    public boolean inCache;
    public int nrarfcn;
    public int csiRsrp;
    public int csiRsrq;
    public int csiSinr;
    public int ssRsrp;
    public int ssRsrq;
    public int ssSinr;
    public int pci;
    public int bandwidth;
    public int earfcn;
    public int rssnr;
    public int rsrq;
    public int rsrp;
    public int cqi;
    public int rssi;
    public List<String> neighborCodes;
    public boolean primary;
    public long startTime;
    public long endTime;

    /**
     * The type comes first and the code second. Every other field keeps its default of 0, false or
     * null.
     */
    public CellEntry(String type, String code) {
        this.cellCode = code;
        this.cellType = type;
    }

    /**
     * Leaves cellCode null, and such entries all compare equal to each other.
     */
    public CellEntry() {
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null || getClass() != obj.getClass()) return false;
        CellEntry other = (CellEntry) obj;
        // Only cellCode is compared; the measurements, times and neighbors are ignored.
        return cellCode != null ? cellCode.equals(other.cellCode) : other.cellCode == null;
    }

    @Override
    public int hashCode() {
        return cellCode != null ? cellCode.hashCode() : 0;
    }

    @Override
    public String toString() {
        // Prints every scalar field except primary, and leaves out neighborCodes; cellCode appears
        // under the label code.
        return "Cell{" +
                "code='" + cellCode + '\'' +
                ", type='" + cellType + '\'' +
                ", poiId='" + poiId + '\'' +
                ", dbm=" + dbm +
                ", location='" + location + '\'' +
                ", recordTime=" + recordTime +
                ", startTime=" + startTime +
                ", endTime=" + endTime +
                ", inCache=" + inCache +
                ", nrarfcn=" + nrarfcn +
                ", csiRsrp=" + csiRsrp +
                ", csiRsrq=" + csiRsrq +
                ", csiSinr=" + csiSinr +
                ", ssRsrp=" + ssRsrp +
                ", ssRsrq=" + ssRsrq +
                ", ssSinr=" + ssSinr +
                ", pci=" + pci +
                ", bandwidth=" + bandwidth +
                ", earfcn=" + earfcn +
                ", rssnr=" + rssnr +
                ", rsrq=" + rsrq +
                ", rsrp=" + rsrp +
                ", cqi=" + cqi +
                ", rssi=" + rssi +
                '}';
    }
}
