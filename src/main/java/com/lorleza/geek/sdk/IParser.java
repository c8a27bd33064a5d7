package com.lorleza.geek.sdk;

/**
 * The app's log-line parser: every log line passes through it before it is recorded.
 */
public interface IParser {

    String parse(String line);
}
