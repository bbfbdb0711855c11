/*
 * Shared regex constants for input checks, where urlPattern is the same object as URL_PATTERN.
 * With matches(), PASSWORD accepts five or more characters, none of them a line terminator.
 */
package app.util;

import android.util.Patterns;

import java.util.regex.Pattern;

/**
 * Patterns that user input is checked against.
 */
public final class PasswordPatterns {

    /** A password has at least 5 characters, the same minimum the login screen checks. */
    public static final Pattern PASSWORD = Pattern.compile(".{5,}");

    /** A web address. */
    public static final Pattern URL_PATTERN = Patterns.WEB_URL;

    /** Same as {@link #URL_PATTERN}. */
    public static final Pattern urlPattern = URL_PATTERN;

    private PasswordPatterns() {
    }
}
