/*
 * Record of one scene cell with first and last seen times; sets and maps collapse records that
 * share a cellCode.
 */
package com.lorleza.geek.sdk.model;

import java.util.Objects;

public final class SceneCellRecord {
    public String cellCode;
    public String cellType;
    public String password;
    public String poiId;
    public long lastSeenTime;
    public long firstSeenTime;
    public boolean inCache;

    /**
     * poiId and password start null and both seen times 0; only code, type and cache flag are set
     * here.
     */
    public SceneCellRecord(String cellCode, String cellType, boolean inCache) {
        this.cellCode = cellCode;
        this.cellType = cellType;
        this.inCache = inCache;
    }

    /**
     * Equal by cellCode alone, ignoring cellType, password and timestamps. A null cellCode hashes
     * to 31 through Objects.hash.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null || getClass() != obj.getClass()) return false;
        SceneCellRecord other = (SceneCellRecord) obj;
        return Objects.equals(cellCode, other.cellCode);
    }

    @Override
    public int hashCode() {
        return Objects.hash(cellCode);
    }
}
