package com.lorleza.geek.sdk;

/**
 * Relay the app may hand to init: it sends the SDK's request body and answers through the listener.
 */
public interface GeekCloudClient {

    void sendRequest(String body, int type, GeekResponseInterface listener);
}
