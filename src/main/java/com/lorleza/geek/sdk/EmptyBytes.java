/*
 * Holds six public zero-length byte array constants, shared as static final fields.
 */
package com.lorleza.geek.sdk;

public final class EmptyBytes {

	public static final byte[] EMPTY_BYTES_A = new byte[] {};
	public static final byte[] EMPTY_BYTES_B = new byte[] {};
	public static final byte[] EMPTY_BYTES_C = new byte[] {};
	public static final byte[] EMPTY_BYTES_D = new byte[] {};
	public static final byte[] keyBytes = new byte[] {};
	public static final byte[] seedBytes = new byte[] {};
}
