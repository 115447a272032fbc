/*
 * Formats millisecond timestamps with a pattern string, reusing one SimpleDateFormat per thread
 * through a ThreadLocal, because that class holds mutable state and must not be shared across
 * threads.
 */
package com.belnotra.sysdk.utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DateFormatUtils {

    public static final String YYYY_MM_DD          = "yyyy-MM-dd HH:mm:ss";
    public static final String YYYY_MM_DD_HH_MM_SS = "yyyy-MM-dd HH:mm:ss";
    public static final String MM_DD         = "MM-dd";
    private static final ThreadLocal<SimpleDateFormat> SDF_THREAD_LOCAL;

    static {
        SDF_THREAD_LOCAL = new ThreadLocal<>();
    }

    private DateFormatUtils() {
        throw new UnsupportedOperationException("u can't instantiate me...");
    }

    /**
     * The first call on a thread builds the formatter with the default locale; later calls
     * re-apply the requested pattern, so each caller must pass its pattern rather than rely on the
     * previous one.
     */
    private static SimpleDateFormat getDateFormat(String pattern) {
        SimpleDateFormat simpleDateFormat = SDF_THREAD_LOCAL.get();
        if (simpleDateFormat == null) {
            simpleDateFormat = new SimpleDateFormat(pattern, Locale.getDefault());
            SDF_THREAD_LOCAL.set(simpleDateFormat);
        } else {
            simpleDateFormat.applyPattern(pattern);
        }
        return simpleDateFormat;
    }


    public static String formatTimeStamp(long timestamp, String pattern) {
        return getDateFormat(pattern).format(new Date(timestamp));
    }
}
