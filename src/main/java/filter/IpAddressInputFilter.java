/*
 * Checks every edit against the text it would produce and keeps or rejects the whole edit. filter
 * splices the new text into the field, and isPartialIpAddress accepts it only if each
 * dot-separated group is empty (last group only) or one to three digits with a value of at most
 * 255.
 */
package filter;

import android.text.InputFilter;
import android.text.Spanned;

/**
 * Lets through only edits that keep the field a valid IPv4 address or the start of one: up to
 * four dot-separated groups of digits, each group 0-255.
 */
public final class IpAddressInputFilter implements InputFilter {

    @Override
    public CharSequence filter(final CharSequence source, final int start, final int end,
            final Spanned dest, final int dstart, final int dend) {
        // The kept prefix, the inserted text, then the kept suffix; e.g. dest "192.16" with dstart
        // = dend = 6 and source "8" gives "192.168".
        final String result = dest.subSequence(0, dstart).toString()
                + source.subSequence(start, end)
                + dest.subSequence(dend, dest.length());
        // null keeps the edit as typed; an empty string rejects it.
        return isPartialIpAddress(result) ? null : "";
    }

    private static boolean isPartialIpAddress(final String text) {
        // A limit of -1 keeps trailing empty groups, so "10." gives ["10", ""] and is accepted; an
        // empty field gives [""] and passes.
        final String[] groups = text.split("\\.", -1);
        // e.g. "1.2.3.4." splits into five groups and is rejected.
        if (groups.length > 4) {
            return false;
        }
        for (int i = 0; i < groups.length; i++) {
            final String group = groups[i];
            // Only the last group may still be empty (just after a dot, or an empty field).
            if (group.isEmpty()) {
                if (i != groups.length - 1) {
                    return false;
                }
                continue;
            }
            // At most three digits, which also keeps parseInt well inside the int range.
            if (group.length() > 3) {
                return false;
            }
            for (int j = 0; j < group.length(); j++) {
                if (!Character.isDigit(group.charAt(j))) {
                    return false;
                }
            }
            // "256" is rejected, while "255" and "007" pass, since leading zeros are not checked.
            if (Integer.parseInt(group) > 255) {
                return false;
            }
        }
        return true;
    }
}
