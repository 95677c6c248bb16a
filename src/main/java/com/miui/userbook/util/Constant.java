/*
 * Shared constants: a broadcast action, an extra key, a system property name, a cache size and an
 * SD card subdirectory.
 */
package com.miui.userbook.util;

public class Constant {
    public static final String CONNECTIVITY_CHANGE_ACTION = "android.net.conn.CONNECTIVITY_CHANGE";
    public static final String DETAIL_URL="detail_url";
    public static final String SD2_BOOT_MOUNTED_PROPERTY = "sys.sd2_boot_mounted";
    /**
     * 80 * 1024 * 1024 = 83,886,080 bytes.
     */
    public static final int CACHE_SIZE = 80 * 1024 * 1024;
    public static final String SD_CACHE_DIR = "/MIUI/userbook";
}
