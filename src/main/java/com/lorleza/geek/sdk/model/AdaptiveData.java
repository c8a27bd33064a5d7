package com.lorleza.geek.sdk.model;

/**
 * Adaptive Wi-Fi scan state held by AdaptiveWifiManager.
 */
public final class AdaptiveData {
}
