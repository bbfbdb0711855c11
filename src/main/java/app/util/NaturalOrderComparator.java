/*
 * Orders strings so that one differing run of digits compares by numeric value, so "file9" sorts
 * before "file10"; in every other case it falls back to String.compareTo. Each string is split
 * into alternating digit and non-digit runs. Numeric order applies only when both strings have the
 * same number of runs, exactly one run differs, and that run parses as an int on both sides.
 */
package app.util;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class NaturalOrderComparator implements Comparator<String> {
    private final Pattern digitPattern = Pattern.compile("(\\d+|\\D+)");

    private List<String> splitNumbersAndText(String value) {
        List<String> parts = new ArrayList<>();
        Matcher matcher = digitPattern.matcher(value);
        while(matcher.find()) {
            parts.add(matcher.group(1));
        }
        return parts;
    }

    public int compareNatural(String lhs, String rhs) {
        List<String> lhsParts = splitNumbersAndText(lhs);
        List<String> rhsParts = splitNumbersAndText(rhs);
        // An empty string has no runs. Run counts that differ, such as "a1" with 2 runs against
        // "a1b" with 3, also use lexical order.
        if(lhsParts.size() == 0 || lhsParts.size() != rhsParts.size()) {
            return lhs.compareTo(rhs);
        }

        String lhsPart = "";
        String rhsPart = "";

        int index = 0;
        for(; index < lhsParts.size(); index++) {
            lhsPart = lhsParts.get(index);
            rhsPart = rhsParts.get(index);
            if(!lhsPart.equals(rhsPart)) {
                break;
            }
        }

        if(index == lhsParts.size()) {
            return 0;
        }

        int lhsNumber;
        int rhsNumber;
        // A non-digit run, or a digit run above Integer.MAX_VALUE, throws here and falls back to
        // lexical order.
        try {
            lhsNumber = Integer.parseInt(lhsPart);
            rhsNumber = Integer.parseInt(rhsPart);
            index++;
        } catch(NumberFormatException ex) {
            return lhs.compareTo(rhs);
        }

        // Any later run that differs, as in "a2b" against "a10c", drops the numeric rule.
        for(; index < lhsParts.size(); ) {
            lhsPart = lhsParts.get(index);
            rhsPart = rhsParts.get(index);
            if(!lhsPart.equals(rhsPart)) {
                return lhs.compareTo(rhs);
            }
            index++;
        }

        // Equal values with different text, such as "007" and "7", go to compareTo so the result
        // is not 0.
        if(lhsNumber == rhsNumber) {
            return lhs.compareTo(rhs);
        }
        return lhsNumber > rhsNumber ? 1 : -1;
    }

    @Override
    public int compare(String lhs, String rhs) {
        return compareNatural(lhs, rhs);
    }
}
