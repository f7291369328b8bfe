package com.pelvevio.xiamen.dvr.utils;

import java.io.File;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Sizes of files and folders, and the size labels shown in the file lists ("1.5MB").
 */
public class FileSizeUtil {

    private static final Pattern NUMBER = Pattern.compile("\\d+(\\.\\d+)?");

    /**
     * Size of a file, or of a folder with everything inside it, as a label such as "1.5MB".
     */
    public static String getAutoFileOrFilesSize(String filePath) {
        return FormetFileSize(getSize(new File(filePath)));
    }

    private static long getSize(File file) {
        if (!file.isDirectory()) {
            return file.length();
        }
        long size = 0;
        File[] files = file.listFiles();
        if (files != null) {
            for (File f : files) {
                size += getSize(f);
            }
        }
        return size;
    }

    /**
     * The number a size text starts with, without its unit or anything after it: "123456" and
     * "123456    downed" give 123456, "1.5MB" gives 1. A text without a number gives 0.
     */
    public static long replaceKB(String size) {
        Matcher m = NUMBER.matcher(size);
        if (m.find()) {
            return (long) Double.parseDouble(m.group());
        }
        return 0;
    }

    /**
     * Bytes as a label with at most two decimals: 0 gives "0B", 1536 gives "1.5KB".
     */
    public static String FormetFileSize(long size) {
        DecimalFormat df = new DecimalFormat("0.##", new DecimalFormatSymbols(Locale.US));
        if (size < 1024L) {
            return size + "B";
        } else if (size < 1024L * 1024L) {
            return df.format(size / 1024.0) + "KB";
        } else if (size < 1024L * 1024L * 1024L) {
            return df.format(size / (1024.0 * 1024.0)) + "MB";
        }
        return df.format(size / (1024.0 * 1024.0 * 1024.0)) + "GB";
    }
}
