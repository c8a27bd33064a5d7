/*
 * Holds a single measured amount as a double-precision value.
 */
package com.lorleza.geek.sdk.codec.measure;

public final class Measure {
    public double amount;

}
