/*
 * Turns typed text into an address to load: resolveUrl sorts it by two patterns, and fallbackUrl
 * builds the search address used for everything that is not an address.
 */
package com.free.videodownloader.browser.util;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class UrlUtils {
    private static final String SEARCH_URL = "https://www.google.com/search?q=";

    /** An address with a scheme stays, a bare host gets http://, anything else becomes a web search. */
    public static String resolveUrl(String input) {
        String text = input.trim();
        if (text.matches("(?i)[a-z][a-z0-9+.-]*://\\S*|(?i)(about|javascript):.*")) {
            return text;
        }
        if (text.matches("(?i)(localhost|[a-z0-9-]+(\\.[a-z0-9-]+)+)(:\\d+)?([/?#]\\S*)?")) {
            return "http://" + text;
        }
        return fallbackUrl(text);
    }

    /** The page loaded when an address does not answer: a web search for what was typed. */
    public static String fallbackUrl(String input) {
        try {
            return SEARCH_URL + URLEncoder.encode(input.trim(), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // Every Java runtime supports UTF-8, so this branch is not reached in practice.
            throw new IllegalStateException(e);
        }
    }
}
