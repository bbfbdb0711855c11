/*
 * Input filter that tests each inserted character on its own against a compiled pattern. It
 * returns null when every character passes and the reduced text otherwise.
 */
package input;

import android.text.InputFilter;
import android.text.Spanned;

import java.util.regex.Pattern;

/**
 * Keeps only the typed or pasted characters that each match the given one-character pattern;
 * the others are dropped from the edit.
 */
public final class RegexInputFilter implements InputFilter {

    private final Pattern pattern;

    public RegexInputFilter(final String regex) {
        this.pattern = Pattern.compile(regex);
    }

    @Override
    public CharSequence filter(final CharSequence source, final int start, final int end,
            final Spanned dest, final int dstart, final int dend) {
        final StringBuilder kept = new StringBuilder(end - start);
        for (int i = start; i < end; i++) {
            final char c = source.charAt(i);
            // The pattern has to match the single character as a whole. With "[0-9]", pasting
            // "a1b2" keeps "12".
            if (pattern.matcher(String.valueOf(c)).matches()) {
                kept.append(c);
            }
        }
        // null keeps the edit as typed.
        return kept.length() == end - start ? null : kept;
    }
}
