/*
 * Holds one global switch in a public mutable static field, false until code sets it.
 */
package com.lorleza.geek.sdk.data.flags;

/**
 * 特性开关
 */
public final class Flags {

    public static boolean enabled = false;

}
