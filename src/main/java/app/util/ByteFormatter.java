package app.util;

import locale.LocaleProvider;

public abstract class ByteFormatter {

    /**
     * @param bytes input number of bytes
     * @param si true if SI units should be used
     * @param shortFormat true if short format should be used
     * @return the number of bytes formatted for human
     */
    public static String humanReadableByteCount(final long bytes, final boolean si, final boolean shortFormat) {

        final int unit = si ? 1000 : 1024;
        // Values below one unit, including negatives, are printed as plain bytes.
        if (bytes < unit) {
            return bytes + " B";
        }
        // exp is the largest power of unit not above bytes. Example: 1536 with si false gives exp
        // 1, then "1.5 KB" in short format or "1.5 KiB" otherwise.
        final int exp = (int) (Math.log(bytes) / Math.log(unit));
        final String pre = (si ? "kMGTPE" : "KMGTPE").charAt(exp-1) + (shortFormat ? "" : "i");
        return String.format(LocaleProvider.getLocale(), "%.1f %sB", bytes / Math.pow(unit, exp), pre);
    }
}
