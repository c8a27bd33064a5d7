/*
 * Turns the CellInfo list reported by Android telephony into a snapshot of nearby cells, and
 * serializes it to JSON. Each LTE, WCDMA or GSM entry, and on API 29 and up each NR or TDSCDMA
 * entry, becomes a CellRecord subclass whose cellId joins the country, network, area and cell
 * codes with dashes. LTE, WCDMA and GSM entries with an invalid cell or area code are dropped; NR
 * and TDSCDMA entries are kept without that check. The constructor fills only cells. Coordinates,
 * area code and scan times are public fields the caller sets before toJson writes everything under
 * keys from Constants.
 */
package com.lorleza.geek.sdk.model;

import android.os.Build;
import android.telephony.CellIdentityGsm;
import android.telephony.CellIdentityLte;
import android.telephony.CellIdentityNr;
import android.telephony.CellIdentityTdscdma;
import android.telephony.CellIdentityWcdma;
import android.telephony.CellInfo;
import android.telephony.CellInfoGsm;
import android.telephony.CellInfoLte;
import android.telephony.CellInfoNr;
import android.telephony.CellInfoTdscdma;
import android.telephony.CellInfoWcdma;
import android.telephony.CellSignalStrengthLte;
import android.telephony.CellSignalStrengthNr;

import com.lorleza.geek.sdk.location.CellManager;
import com.lorleza.geek.sdk.config.Constants;
import com.lorleza.geek.sdk.thread.DeviceInfo;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 基站信息快照：经纬度、地名、扫描起止时间以及周围小区列表。
 * 支持的小区类型：
 * LTE 类型的小区包含MCC,MNC,TAC,CI,EARFCN,带宽,PCI,rssnr,rsrq,rsrp,cqi 字段
 * WCDMA 类型的小区包含MCC,MNC,LAC,CID 字段
 * TDSCDMA 类型的小区包含MCC,MNC,LAC,CID 字段
 * GSM 类型的小区包含MCC,MNC,LAC,CID 字段
 * NR 类型的小区包含MCC,MNC,TAC,NCI,NRARFCN,PCI 以及 CSI/SS 信号字段
 * dbm:信号强度
 */
public final class CellSnapshot {

    /**
     * Private, so code outside this class must go through the constructor that takes a CellInfo
     * list.
     */
    private CellSnapshot() {}

    /**
     * 周围小区列表
     */
    public List<CellRecord> cells = new ArrayList<>();

    /**
     * 经度
     */
    public double longitude = 0;
    /**
     * 纬度
     */
    public double latitude = 0;
    /**
     * 地名
     */
    public String areaCode;
    /**
     * 扫描开始时间
     */
    public long startTime;
    /**
     * 扫描结束时间
     */
    public long endTime;

    /**
     * Walks allInfos once in list order, appending at most one record per entry; a null or empty
     * list returns at once and leaves cells empty. Coordinates stay 0, and areaCode and the times
     * keep their defaults in every case.
     */
    public CellSnapshot(List<CellInfo> allInfos) {
        if (allInfos == null || allInfos.isEmpty()) return;
        // The default SIM slot number is compared with each entry's list position to set serving;
        // with slot 0, only the first entry of allInfos can be marked serving, and if that entry
        // is skipped no record is.
        int registeredIndex = DeviceInfo.getDefaultSimSlot();
        // Starts at -1 so the first registered entry gets index 0, the second 1, and so on; the
        // index is used only for the rssnr fallback below.
        int registeredCount = -1;
        for (int idx = 0; idx < allInfos.size(); idx++) {
            CellInfo info = allInfos.get(idx);
            boolean isRegistered = info.isRegistered();
            // Counted before the type checks and validity skips, so registered entries that are
            // later dropped, or are of a type not handled here, still move the index on.
            if (isRegistered) registeredCount++;
            if (info instanceof CellInfoLte) {
                CellInfoLte cellInfoLte = (CellInfoLte) info;
                LteCell lte = new LteCell();
                CellIdentityLte identity = cellInfoLte.getCellIdentity();
                // Skips the entry when either CI or TAC is rejected by isInvalidCellId; any
                // registered count was already taken above.
                if (isInvalidCellId(identity.getCi()) || isInvalidCellId(identity.getTac())) continue;
                int mcc, mnc, tac, ci, pci, bandwidth, earfcn;
                mcc = identity.getMcc();
                mnc = identity.getMnc();
                tac = identity.getTac();
                ci = identity.getCi();
                pci = identity.getPci();
                // MCC and MNC are ints here, so leading zeros are lost: 460, 1, TAC 12345 and CI
                // 67890 give "460-1-12345-67890".
                String cellId = mcc + "-" + mnc + "-" + tac + "-" + ci;
                CellSignalStrengthLte signalStrengthLte = cellInfoLte.getCellSignalStrength();
                // Below API 28 both are stored as 0 rather than read.
                if (Build.VERSION.SDK_INT >= 28) {
                    bandwidth = identity.getBandwidth();
                    earfcn = identity.getEarfcn();
                } else {
                    bandwidth = 0;
                    earfcn = 0;
                }
                int signal = signalStrengthLte.getDbm();
                lte.registered = cellInfoLte.isRegistered();
                lte.serving = registeredIndex == idx;
                lte.pci = pci;
                lte.mcc = mcc;
                lte.mnc = mnc;
                lte.tac = tac;
                lte.ci = ci;
                lte.cellId = cellId;
                lte.signal = signal;
                lte.bandwidth = bandwidth;
                lte.earfcn = earfcn;
                // getRssnr, getRsrq, getRsrp and getCqi exist from API 26. Below that, the four
                // keep their defaults.
                if (Build.VERSION.SDK_INT >= 26) {
                    int rssnr = signalStrengthLte.getRssnr();
                    // For a registered cell whose rssnr reads UNAVAILABLE, the value comes from
                    // CellManager instead, looked up by the running registered index; an
                    // unregistered cell keeps UNAVAILABLE as read.
                    if (isRegistered && rssnr == CellInfo.UNAVAILABLE) {
                        rssnr = CellManager.getInstance().getSimCellCount(registeredCount);
                    }
                    lte.rssnr = rssnr;
                    lte.rsrq = signalStrengthLte.getRsrq();
                    lte.rsrp = signalStrengthLte.getRsrp();
                    lte.cqi = signalStrengthLte.getCqi();
                }
                cells.add(lte);
            } else if (info instanceof CellInfoWcdma) {
                CellInfoWcdma cellWcdma = (CellInfoWcdma) info;
                WcdmaCell wcdma = new WcdmaCell();
                CellIdentityWcdma identity = cellWcdma.getCellIdentity();
                if (isInvalidCellId(identity.getCid()) || isInvalidCellId(identity.getLac()))
                    continue;
                // Same dash format as LTE, with LAC and CID in place of TAC and CI.
                String cellId = identity.getMcc() + "-" + identity.getMnc() + "-" + identity.getLac() +
                        "-" + identity.getCid();
                int signal = cellWcdma.getCellSignalStrength().getDbm();
                wcdma.registered = cellWcdma.isRegistered();
                wcdma.serving = registeredIndex == idx;
                wcdma.cellId = cellId;
                wcdma.signal = signal;
                cells.add(wcdma);
            } else if (info instanceof CellInfoGsm) {
                CellInfoGsm cellInfoGsm = (CellInfoGsm) info;
                GsmCell gsm = new GsmCell();
                CellIdentityGsm identity = cellInfoGsm.getCellIdentity();
                if (isInvalidCellId(identity.getCid()) || isInvalidCellId(identity.getLac()))
                    continue;
                String cellId = identity.getMcc() + "-" + identity.getMnc() + "-" + identity.getLac() +
                        "-" + identity.getCid();
                int signal = cellInfoGsm.getCellSignalStrength().getDbm();
                gsm.registered = cellInfoGsm.isRegistered();
                gsm.serving = registeredIndex == idx;
                gsm.cellId = cellId;
                gsm.signal = signal;
                cells.add(gsm);
            }

            // A separate if after the chain above, so NR and TDSCDMA entries are read only on API
            // 29 and up and dropped below it. The types are distinct, so no entry is added twice.
            // No isInvalidCellId check is applied to these two types.
            if (Build.VERSION.SDK_INT >= 29) {
                if (info instanceof CellInfoNr) {
                    CellInfoNr cellInfoNr = (CellInfoNr) info;
                    NrCell nr = new NrCell();
                    // getCellIdentity and getCellSignalStrength return the base types for NR,
                    // hence the casts here and for the signal below.
                    CellIdentityNr identity = (CellIdentityNr) cellInfoNr.getCellIdentity();
                    // These are strings; if either is null, string concatenation writes the text
                    // null into cellId.
                    String mccString = identity.getMccString();
                    String mncString = identity.getMncString();
                    int tac = identity.getTac();
                    // NCI is held as a long, and cellId prints it in full.
                    long nci = identity.getNci();
                    int pci = identity.getPci();
                    int arfcn = identity.getNrarfcn();
                    String cellId = mccString + "-" + mncString + "-" + tac + "-" + nci;
                    int signal = cellInfoNr.getCellSignalStrength().getDbm();
                    CellSignalStrengthNr strengthNr = (CellSignalStrengthNr) cellInfoNr.getCellSignalStrength();
                    int csiRsrp = strengthNr.getCsiRsrp();
                    int csiRsrq = strengthNr.getCsiRsrq();
                    int csiSinr = strengthNr.getCsiSinr();
                    int ssRsrp = strengthNr.getSsRsrp();
                    int ssRsrq = strengthNr.getSsRsrq();
                    int ssSinr = strengthNr.getSsSinr();
                    nr.registered = cellInfoNr.isRegistered();
                    nr.serving = registeredIndex == idx;
                    nr.pci = pci;
                    nr.mccString = mccString;
                    nr.mncString = mncString;
                    nr.tac = tac;
                    nr.nci = nci;
                    nr.cellId = cellId;
                    nr.signal = signal;
                    nr.arfcn = arfcn;
                    nr.csiRsrp = csiRsrp;
                    nr.csiRsrq = csiRsrq;
                    nr.csiSinr = csiSinr;
                    nr.ssRsrp = ssRsrp;
                    nr.ssRsrq = ssRsrq;
                    nr.ssSinr = ssSinr;
                    cells.add(nr);
                } else if (info instanceof CellInfoTdscdma) {
                    CellInfoTdscdma cellInfoTdscdma = (CellInfoTdscdma) info;
                    TdscdmaCell tdscdma = new TdscdmaCell();
                    CellIdentityTdscdma identity = cellInfoTdscdma.getCellIdentity();
                    String mccString = identity.getMccString();
                    String mncString = identity.getMncString();
                    int lac = identity.getLac();
                    long cid = identity.getCid();
                    // Format matches the other types, for example "460-00-4096-123456" when the
                    // MCC and MNC strings keep their leading zeros.
                    String cellId = mccString + "-" + mncString + "-" + lac + "-" + cid;
                    int signal = cellInfoTdscdma.getCellSignalStrength().getDbm();
                    tdscdma.registered = cellInfoTdscdma.isRegistered();
                    tdscdma.serving = registeredIndex == idx;
                    tdscdma.cellId = cellId;
                    tdscdma.signal = signal;
                    cells.add(tdscdma);
                }
            }
        }
    }

    /**
     * Non-static inner class, so each instance is bound to the CellSnapshot that created it; it
     * adds only the type tag.
     */
    public final class TdscdmaCell extends CellRecord {
        public TdscdmaCell() {
            super();
            type = "TDSCDMA";
        }
    }

    public final class WcdmaCell extends CellRecord {
        public WcdmaCell() {
            super();
            type = "WCDMA";
        }
    }

    public final class GsmCell extends CellRecord {
        public GsmCell() {
            super();
            type = "GSM";
        }
    }

    /**
     * Fields shared by every cell type. type is set only by the subclass constructors, so a plain
     * CellRecord keeps a null type. Unset int fields stay 0 and booleans stay false.
     */
    public class CellRecord {
        /**
         * 基站类型
         */
        public String type;

        /**
         * 是否注册
         */
        public boolean registered;

        /**
         * 是否正在使用
         */
        public boolean serving;

        /**
         * 基站信息
         */
        public String cellId;

        /**
         * 接收信号强度
         */
        public int signal;
    }

    /**
     * rssnr, rsrq, rsrp and cqi stay 0 below API 26, and bandwidth and earfcn stay 0 below API 28,
     * so 0 can mean "not read" as well as a reading.
     */
    public final class LteCell extends CellRecord {
        /**
         * 频宽
         */
        public int bandwidth;

        /**
         * 频点
         */
        public int earfcn;

        /**
         * 参考信号信噪比
         */
        public int rssnr;

        /**
         * 小区参考信号接收质量
         */
        public int rsrq;

        /**
         * 小区参考信号接收强度
         */
        public int rsrp;

        /**
         * 信道质量指示
         */
        public int cqi;

        /**
         * 移动国家代码
         */
        public int mcc;

        /**
         * 移动网号
         */
        public int mnc;

        /**
         * 跟踪区域代码
         */
        public int tac;

        /**
         * 小区ID
         */
        public int ci;

        /**
         * 物理小区识别码
         */
        public int pci;

        public LteCell() {
            super();
            type = "LTE";
        }
    }

    /**
     * Keeps MCC and MNC as strings, unlike LteCell, and holds both CSI- and SS-based readings as
     * reported.
     */
    public final class NrCell extends CellRecord {
        /**
         * NR中的无线频点信道号
         */
        public int arfcn;

        /**
         * 基于CSI RS 的参考信号接收功率
         */
        public int csiRsrp;

        /**
         * 基于CSI RS 的参考信号接收质量
         */
        public int csiRsrq;

        /**
         * 基于CSI RS 的 信号与干扰以及噪声比
         */
        public int csiSinr;

        /**
         * 基于SS 的参考信号接收功率
         */
        public int ssRsrp;

        /**
         * 基于SS 的参考信号接收质量
         */
        public int ssRsrq;

        /**
         * 基于SS 的信号与干扰以及噪声比
         */
        public int ssSinr;

        /**
         * 移动国家代码
         */
        public String mccString;

        /**
         * 移动网号
         */
        public String mncString;

        /**
         * 跟踪区域代码
         */
        public int tac;

        /**
         * NR 小区全局识别码
         */
        public long nci;

        /**
         * 物理小区识别码
         */
        public int pci;

        public NrCell() {
            super();
            type = "NR";
        }
    }

    /**
     * Rejects CellInfo.UNAVAILABLE (Integer.MAX_VALUE), 0, 0xffff and -1; for example a TAC of
     * 65535 or a CI of 0 makes the constructor skip that entry.
     */
    private static boolean isInvalidCellId(int cellId) {
        return cellId == CellInfo.UNAVAILABLE || cellId == 0 || cellId == 0xffff || cellId == -1;
    }

    /**
     * 将基站信息转换为JSON
     *
     * @return 基站信息的JSON对象
     */
    public final JSONObject toJson() {
        // Created outside the try, so if a put throws, the object is still returned with whatever
        // keys were added before the failure.
        JSONObject object = new JSONObject();
        try {
            JSONArray cellArray = new JSONArray();
            // cells is public and can be reassigned, so null is tolerated and yields an empty cell
            // list.
            if (cells != null) {
                for (int i = 0; i < cells.size(); i++) {
                    CellRecord record = cells.get(i);
                    JSONObject obj = new JSONObject();
                    obj.put(Constants.KEY_CELL_TYPE, record.type);
                    obj.put(Constants.KEY_REGISTERED, record.registered);
                    obj.put(Constants.KEY_SERVING, record.serving);
                    obj.put(Constants.KEY_CELL_ID, record.cellId);
                    obj.put(Constants.KEY_SIGNAL, record.signal);
                    // Only NR and LTE records get type-specific keys; GSM, WCDMA and TDSCDMA
                    // records carry just the five common keys.
                    if (record instanceof NrCell) {
                        NrCell nr = (NrCell) record;
                        obj.put(Constants.KEY_NR_ARFCN, nr.arfcn);
                        obj.put(Constants.KEY_NR_CSI_RSRP, nr.csiRsrp);
                        obj.put(Constants.KEY_NR_CSI_RSRQ, nr.csiRsrq);
                        obj.put(Constants.KEY_NR_CSI_SINR, nr.csiSinr);
                        obj.put(Constants.KEY_NR_SS_RSRP, nr.ssRsrp);
                        obj.put(Constants.KEY_NR_SS_RSRQ, nr.ssRsrq);
                        obj.put(Constants.KEY_NR_SS_SINR, nr.ssSinr);
                        // org.json drops a key whose value is null, so a null MCC or MNC string
                        // leaves that key out; the same holds for areaCode below.
                        obj.put(Constants.KEY_NR_MCC, nr.mccString);
                        obj.put(Constants.KEY_NR_MNC, nr.mncString);
                        obj.put(Constants.KEY_NR_TAC, nr.tac);
                        obj.put(Constants.KEY_NR_NCI, nr.nci);
                        obj.put(Constants.KEY_NR_PCI, nr.pci);
                    } else if (record instanceof LteCell) {
                        LteCell lte = (LteCell) record;
                        obj.put(Constants.KEY_LTE_BANDWIDTH, lte.bandwidth);
                        obj.put(Constants.KEY_LTE_EARFCN, lte.earfcn);
                        obj.put(Constants.KEY_LTE_RSSNR, lte.rssnr);
                        obj.put(Constants.KEY_LTE_RSRQ, lte.rsrq);
                        obj.put(Constants.KEY_LTE_RSRP, lte.rsrp);
                        obj.put(Constants.KEY_LTE_CQI, lte.cqi);
                        obj.put(Constants.KEY_LTE_MCC, lte.mcc);
                        obj.put(Constants.KEY_LTE_MNC, lte.mnc);
                        obj.put(Constants.KEY_LTE_TAC, lte.tac);
                        obj.put(Constants.KEY_LTE_CI, lte.ci);
                        obj.put(Constants.KEY_LTE_PCI, lte.pci);
                    }
                    cellArray.put(obj);
                }
            }
            // org.json rejects NaN or infinite doubles with an exception; that skips the rest of
            // the top-level keys, including the cell list.
            object.put(Constants.KEY_LONGITUDE, longitude);
            object.put(Constants.KEY_LATITUDE, latitude);
            object.put(Constants.KEY_AREA_CODE, areaCode);
            object.put(Constants.KEY_START_TIME, startTime);
            object.put(Constants.KEY_END_TIME, endTime);
            object.put(Constants.KEY_CELL_LIST, cellArray);
        } catch (Exception ignored) {
        }
        // Always returns a JSONObject, never null.
        return object;
    }
}
