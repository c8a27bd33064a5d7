/*
 * Passes log messages through an optional replaceable parser; with none set, messages come back
 * unchanged.
 */
package com.lorleza.geek.sdk.logging;

import com.lorleza.geek.sdk.IParser;

public final class LogParserRegistry {
    private static final LogParserRegistry instance = new LogParserRegistry();

    public volatile IParser logParser;

    public static LogParserRegistry getInstance() {
        return instance;
    }

    public String parse(String message) {
        // Read once into a local, so clearing the parser concurrently cannot land between check
        // and call.
        IParser parser = this.logParser;
        return parser == null ? message : parser.parse(message);
    }
}
