package com.lorleza.geek.sdk.payload;

/**
 * Reads a fence list reply {code, data: {items, text}}: the same reading as ResponseParser.
 */
public final class ListResponseParser extends ResponseParser {
}
