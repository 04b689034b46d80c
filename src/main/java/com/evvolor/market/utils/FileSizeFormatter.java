/*
 * Turns a byte count into a string rounded to two places, with unit B, KB, MB or GB.
 */
package com.evvolor.market.utils;

import my.android.util.StringUtils;

public class FileSizeFormatter {
    public static String formatSize(int fileSize) {
        Double size = fileSize / 1.0;
        String fileSizeString = "";

        // Comparisons are strict, so exactly 1024 bytes stays in B, while 1536 becomes 1.5 and
        // gets KB.
        if (fileSize > 1024 * 1024 * 1024) {
            fileSizeString = "G";
            size /= 1024;
            size /= 1024;
            size /= 1024;
        } else if (fileSize > 1024 * 1024) {
            fileSizeString = "M";
            size /= 1024;
            size /= 1024;
        } else if (fileSize > 1024) {
            fileSizeString = "K";
            size /= 1024;
        }

        fileSizeString = String.valueOf(StringUtils.round(size, 2)) + " " + fileSizeString + "B";
        return fileSizeString;
    }
}
