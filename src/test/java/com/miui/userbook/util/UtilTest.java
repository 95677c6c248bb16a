/*
 * Robolectric tests check the manual's address and data-folder name against the Build flags and
 * the default locale, and the signed update request. They also cover MD5 hashing of text and
 * files, reading the version line of a cache manifest, and failing stream reads. The tests change
 * global state (the default locale and static Build flags), so restore resets it after each test
 * and the order of tests does not matter.
 */
package com.miui.userbook.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Locale;

import miui.os.Build;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UtilTest {
    /**
     * Captured when the instance is built, which JUnit does for each test, so it holds the locale
     * from before that test.
     */
    private final Locale mLocale = Locale.getDefault();

    @After
    public void restore() {
        Locale.setDefault(mLocale);
        // Puts the flags back to the Build class's own defaults, a MI 3 of the China channel.
        Build.IS_XIAOMI = Build.IS_MITHREE = true;
        Build.IS_HONGMI = Build.IS_TW_BUILD = Build.IS_INTERNATIONAL_BUILD = false;
    }

    private static String folder() {
        return new LocalUrlUtil(RuntimeEnvironment.getApplication()).getBaseDataUrl();
    }

    @Test
    public void theManualPageAddressFollowsBuildAndLocale() {
        Locale.setDefault(Locale.SIMPLIFIED_CHINESE);
        assertEquals("http://www.miui.com/data/attachment/manual/manual_mi3_cn_sd_chs/index.htm", URLUtil.getRequestUrl());
        Locale.setDefault(new Locale("zh", "HK"));
        assertEquals("http://www.miui.com/data/attachment/manual/manual_mi3_cn_sd_cht/index.htm", URLUtil.getRequestUrl());
    }

    @Test
    public void theFolderNameFollowsModelChannelAndLanguage() {
        // With the starting flags and the runner's locale, the language part comes out as en.
        assertEquals("manual_mi3_cn_sd_en_0", folder());
        Locale.setDefault(Locale.TRADITIONAL_CHINESE);
        Build.IS_XIAOMI = false;
        Build.IS_HONGMI = true;
        Build.IS_TW_BUILD = true;
        assertEquals("manual_hm2_tw_sd_cht_0", folder());
        Locale.setDefault(new Locale("ms", "MY"));
        assertEquals("manual_hm2_tw_sd_ml_0", folder());
        Locale.setDefault(new Locale("vi", "VN"));
        // A Vietnamese locale matches no listed language and falls back to en, unlike Malay, which
        // gets ml.
        assertEquals("manual_hm2_tw_sd_en_0", folder());
        Locale.setDefault(new Locale("zh", "SG"));
        assertEquals("manual_hm2_tw_sd_chs_0", folder());
        Locale.setDefault(new Locale("zh", "HK"));
        assertEquals("manual_hm2_tw_sd_cht_0", folder());
        // an international build of no listed region keeps the channel found before
        Build.IS_TW_BUILD = false;
        Build.IS_INTERNATIONAL_BUILD = true;
        assertEquals("manual_hm2_tw_sd_cht_0", folder());
    }

    @Test
    public void theUpdateRequestIsSignedWithItsValuesInKeyOrder() {
        UserbookUpdateManager.persistLocalVersion(RuntimeEnvironment.getApplication(), "7");
        String url = new LocalUrlUtil(RuntimeEnvironment.getApplication()).getUpdateRequestUrl();

        // The token hashes the values in key order (channel 1, lang 3, model 5, operator 0,
        // version 7, giving 13507) followed by the key.
        assertEquals("http://www.miui.com/api.php?mod=manual&channel=1&lang=3&model=5&operator=0&version=7&token="
                + MD5Util.MD5_32("13507YOUR_API_KEY"), url);
        Locale.setDefault(new Locale("zh", "HK"));
        assertTrue(new LocalUrlUtil(RuntimeEnvironment.getApplication()).getUpdateRequestUrl().contains("&lang=2&"));
    }

    @Test
    public void md5OfTextAndFile() throws Exception {
        assertEquals("900150983cd24fb0d6963f7d28e17f72", MD5Util.MD5_32("abc"));
        // The 16-character form is the middle of the 32-character one, characters 8 to 23.
        assertEquals("3cd24fb0d6963f7d", MD5Util.MD5_16("abc"));
        File file = File.createTempFile("md5", ".txt");
        Files.write(file.toPath(), "abc".getBytes());
        assertEquals("900150983cd24fb0d6963f7d28e17f72", MD5Util.MD5_32(file));
        file.delete();
        // Once the file is gone, the file hash gives an empty string rather than throwing.
        assertEquals("", MD5Util.MD5_32(file));
    }

    @Test
    public void theVersionLineOfTheManifest() throws Exception {
        File manifest = File.createTempFile("manual", ".appcache");
        Files.write(manifest.toPath(), "CACHE MANIFEST\n# version : 1.2 \nindex.htm\n".getBytes());
        assertEquals("1.2", FileUtil.getVersionFromManifest(manifest));
        // The version line is found after other lines and without a space before the colon.
        Files.write(manifest.toPath(), "CACHE MANIFEST\nimg/version.png\n# version: 3\n".getBytes());
        assertEquals("3", FileUtil.getVersionFromManifest(manifest));
        Files.write(manifest.toPath(), "CACHE MANIFEST\nindex.htm\n".getBytes());
        assertNull(FileUtil.getVersionFromManifest(manifest));
        manifest.delete();
        // A missing manifest gives null, the same as a manifest without a version line.
        assertNull(FileUtil.getVersionFromManifest(manifest));
    }

    @Test(expected = IOException.class)
    public void aReadErrorReachesTheCaller() throws Exception {
        InputStream failing = new InputStream() {
            private int mRead;

            @Override
            public int read() throws IOException {
                // The first three reads return a letter and the fourth throws, so the failure
                // comes after some data has already been read.
                if (mRead++ < 3) {
                    return 'a';
                }
                throw new IOException("read error");
            }
        };
        StringUtil.convertStreamToString(failing, "utf-8");
    }
}
