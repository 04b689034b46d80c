/*
 * Converts the wall clock to Unix time in whole seconds, and formats a second count as a
 * yyyy-MM-dd date in the default time zone.
 */
package my.android.util;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Date Utils
 */
public class DateUtils {

    public static long currentTimeSeconds() {
        return new Date().getTime() / 1000L;
    }

    public static String formatDate(int time) {
        return formatDate((long) time);
    }

    public static String formatDate(long time) {
        return new SimpleDateFormat("yyyy-MM-dd").format(time * 1000L);
    }
}
