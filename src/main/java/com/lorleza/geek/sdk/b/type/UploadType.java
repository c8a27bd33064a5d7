/*
 * Names the four resource kinds plus UNKNOWN, each with a label that is logged and can be looked
 * up.
 */
package com.lorleza.geek.sdk.b.type;

public enum UploadType {
	AP_FULL("ap full"),
	AP_DIFF("ap diff"),
	CELL_FULL("cell full"),
	CELL_DIFF("cell diff"),
	UNKNOWN("unknown");

	public final String label;

	UploadType(String label) {
		this.label = label;
	}
	
	/**
	 * Exact, case-sensitive match on label; no match, or a null label, returns null, not UNKNOWN.
	 */
	public static UploadType fromLabel(String label) {
		for (UploadType uploadType : values()) {
			if (uploadType.label.equals(label)) {
				return uploadType;
			}
		}
		return null;
	}
}
