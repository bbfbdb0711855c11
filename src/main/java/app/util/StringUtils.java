/*
 * Provides a case-insensitive substring test built on a regular expression, and finds the n-th
 * occurrence of a character.
 */
package app.util;

import android.text.TextUtils;

import androidx.annotation.NonNull;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public abstract class StringUtils {

    public static boolean containsIgnoreCase(String string, String query) {
        if (TextUtils.isEmpty(query)) return false;
        // The query is escaped so that its characters match literally, and DOTALL lets the
        // surrounding .* span line breaks.
        Pattern pattern = Pattern.compile("(?i:.*" + escapeRegex(query) + ".*)", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
        Matcher matcher = pattern.matcher(string);
        return matcher.matches();
    }


    public static int indexOfNth(@NonNull CharSequence string, char ch, int n) {
        if (n <= 0) throw new IllegalArgumentException("N must be greater than 0");
        int end = 0;
        // After each hit the search resumes one past it, e.g. "a,b,c" with ',' and n=2 finds index
        // 1, then index 3, and returns 3.
        for (int i = 0; (end = TextUtils.indexOf(string, ch, end)) != -1; ++end) {
            ++i;
            if (i == n) return end;
        }
        return -1;
    }

    private static String escapeRegex(String str) {
        return str.replaceAll("[.\\+*?\\[^\\]$(){}=!<>|:\\-\\\\]", "\\\\$0");
    }
}
