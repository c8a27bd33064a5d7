/*
 * Lists data formats, each with a label and an integer code; fromCode maps a code back to its
 * constant.
 */
package com.lorleza.geek.sdk.b.type;

public enum DataFormat {
    UNKNOWN("unknown", -1),
    JSON("json", 0),
    BIN("bin", 1);

    private final String label;
    private final int code;

    DataFormat(String label, int code) {
        this.label = label;
        this.code = code;
    }

    /**
     * Linear search over the three constants; a code with no match, such as 5, gives UNKNOWN
     * rather than null, as does -1.
     */
    public static DataFormat fromCode(int code) {
        for (DataFormat temp : values()) {
            if (temp.code == code) {
                return temp;
            }
        }
        return UNKNOWN;
    }
}
