package utils;

import java.util.regex.Pattern;

public final class RegexPatterns {

    /**
     * A published icon's image URL: an http(s) URL whose path ends in an image file name.
     */
    public static final Pattern ICON_URL =
            Pattern.compile("^https?://[^\\s/?#]+/[^\\s?#]*\\.(?:gif|png|jpe?g|webp)(?:[?#]\\S*)?$", Pattern.CASE_INSENSITIVE);

    private RegexPatterns() {
    }
}
