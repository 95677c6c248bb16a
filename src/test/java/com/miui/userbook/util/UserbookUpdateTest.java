/*
 * Checks the manual updates the app runs at launch against the update server. A device with no
 * manual downloads the newest only on Wi-Fi. A kept older version is patched when the server has
 * it, or replaced in full when it does not. Old versions and patches are then removed. Several
 * tests call UserbookUpdateManager directly to reach cases a launch can't set up: an MD5 mismatch,
 * a patch with no zip to apply to, a zip entry leaving its folder, and cleanup by name. Another
 * test rewrites the last check time to test the check interval.
 */
package com.miui.userbook.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.miui.userbook.AppTestBase;
import com.miui.userbook.Launcher;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

public class UserbookUpdateTest extends AppTestBase {

    /**
     * Waits at most 100 × 20 ms for names ending _1, _1.zip or patch to disappear, then 200 ms
     * more, and returns the sorted listing. The pattern matches whole names, so NAME_10 and
     * NAME_10.zip don't count as old.
     */
    private String[] deviceFiles() throws Exception {
        // cleanOldData runs on a thread of its own: wait until it has removed the old version's files
        for (int i = 0; i < 100 && Arrays.stream(device.list()).anyMatch(n -> n.matches(".*_1(\\.zip)?|.*patch")); i++) {
            Thread.sleep(20);
        }
        Thread.sleep(200);
        String[] names = device.list();
        Arrays.sort(names);
        return names;
    }

    @Test
    public void withNoManualOnWifiTheNewestIsDownloadedAndShown() throws Exception {
        // On Wi-Fi the newest of the two served versions, 2, is downloaded, unpacked and shown.
        manualZip(new File(serverFolder, NAME + "_1.zip"), "1");
        manualZip(new File(serverFolder, NAME + "_2.zip"), "2");
        Activity activity = launcher.launch();

        assertEquals("Downloading the user guide…", ShadowToast.getTextOfLatestToast());
        assertEquals(baseUrl(NAME + "_2"), page(activity).baseUrl);
        assertTrue(page(activity).data.contains("Guide 2"));
        assertEquals("2", UserbookUpdateManager.getLocalVersion(activity));
    }

    @Test
    public void withNoManualOnMobileDataNothingIsDownloaded() throws Exception {
        manualZip(new File(serverFolder, NAME + "_2.zip"), "2");
        // On mobile data the app only shows the toast, loads no page and leaves the device folder
        // empty.
        Launcher.setNetwork("mobile");
        Activity activity = launcher.launch();

        assertEquals("Not on Wi-Fi: the user guide will be downloaded over Wi-Fi", ShadowToast.getTextOfLatestToast());
        assertNull(page(activity));
        assertArrayEquals(new String[0], device.list());
    }

    @Test
    public void aPatchUpdatesTheKeptZipAndRemovesTheOldVersion() throws Exception {
        // Version 1 is kept on the device and also on the server, so the app can patch from it to
        // version 10. Afterwards only version 10's zip and folder remain.
        manualZip(new File(device, NAME + "_1.zip"), "1");
        manualZip(new File(serverFolder, NAME + "_1.zip"), "1");
        manualZip(new File(serverFolder, NAME + "_10.zip"), "10");
        Activity activity = launcher.launch();

        assertEquals(baseUrl(NAME + "_10"), page(activity).baseUrl);
        assertEquals("10", UserbookUpdateManager.getLocalVersion(activity));
        assertArrayEquals(new String[] {NAME + "_10", NAME + "_10.zip"}, deviceFiles());
        // the new version was kept, so it was not lost and downloaded again
        assertEquals(0, ShadowToast.shownToastCount());
    }

    @Test
    public void aFullUpdateWhenTheServerLacksTheKeptVersion() throws Exception {
        // The server has no version 1 to patch from, so version 2 is fetched whole, and version 1
        // is cleaned away.
        manualZip(new File(device, NAME + "_1.zip"), "1");
        manualZip(new File(serverFolder, NAME + "_2.zip"), "2");
        Activity activity = launcher.launch();

        assertEquals(baseUrl(NAME + "_2"), page(activity).baseUrl);
        assertArrayEquals(new String[] {NAME + "_2", NAME + "_2.zip"}, deviceFiles());
    }

    @Test
    public void anUpToDateManualIsKeptAndNotCheckedAgainForADay() throws Exception {
        manualZip(new File(device, NAME + "_2.zip"), "2");
        manualZip(new File(serverFolder, NAME + "_2.zip"), "2");
        Activity activity = launcher.launch();

        assertEquals(baseUrl(NAME + "_2"), page(activity).baseUrl);
        assertArrayEquals(new String[] {NAME + "_2", NAME + "_2.zip"}, deviceFiles());
        // Right after a check, none is due. A last check time one minute inside UPDATE_INTERVAL
        // keeps it so, while one millisecond past the interval makes it due.
        assertFalse(UserbookUpdateManager.shouldCheckUpdate(activity));
        long dayAgo = System.currentTimeMillis() - UserbookUpdateManager.UPDATE_INTERVAL;
        activity.getSharedPreferences("UserbookVersionFile", 0).edit().putLong("last_update_time", dayAgo + 60000).commit();
        assertFalse(UserbookUpdateManager.shouldCheckUpdate(activity));
        activity.getSharedPreferences("UserbookVersionFile", 0).edit().putLong("last_update_time", dayAgo - 1).commit();
        assertTrue(UserbookUpdateManager.shouldCheckUpdate(activity));
    }

    @Test
    public void aFailedCheckChangesNothingAndIsRetriedLater() throws Exception {
        manualZip(new File(device, NAME + "_1.zip"), "1");
        // The server is still empty here, so the check at launch finds nothing newer and version 1
        // is shown.
        Activity activity = launcher.launch();
        assertEquals(baseUrl(NAME + "_1"), page(activity).baseUrl);
        assertEquals("1", UserbookUpdateManager.getLocalVersion(activity));

        manualZip(new File(serverFolder, NAME + "_2.zip"), "2");
        // Moving the main clock 30 minutes runs any retry the app scheduled in that time; settle
        // then waits for the download and the new page.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(30));
        launcher.settle();
        assertEquals(baseUrl(NAME + "_2"), page(activity).baseUrl);
    }

    @Test
    public void aZipWhoseMd5DiffersIsNotUnpacked() throws Exception {
        manualZip(new File(device, NAME + "_1.zip"), "1");
        manualZip(new File(serverFolder, NAME + "_2.zip"), "2");
        // Offline, the launch performs no update, so update below is the only attempt.
        Launcher.setNetwork("none");
        Activity activity = launcher.launch();
        // The request URL's path from /api.php on is replaced by the path of the served zip.
        String fullurl = server.getRequestUrl().replaceFirst("/api.php.*", "/files/" + NAME + "_2.zip");

        // The announced MD5 is that of "other", not of the zip, so update returns false, nothing
        // is unpacked and version 1 stays stored.
        assertFalse(UserbookUpdateManager.getInstance().update(activity, "{upgrade:'2', lastver:'2', otaurl:'', fullurl:'"
                + fullurl + "', md5:'" + MD5Util.MD5_32("other") + "'}"));
        assertFalse(new File(device, NAME + "_2").exists());
        assertEquals("1", UserbookUpdateManager.getLocalVersion(activity));
    }

    @Test
    public void aPatchThatCannotBeAppliedShowsAnError() throws Exception {
        // version 1 is on the device unpacked, without the zip that a patch applies to
        UserbookUpdateManager.getInstance().unZipFile(manualZip(new File(serverFolder, NAME + "_1.zip"), "1").getPath(),
                new File(device, NAME + "_1").getPath());
        // The stored version says 1 is installed, although NAME_1.zip is absent from the device.
        UserbookUpdateManager.persistLocalVersion(RuntimeEnvironment.getApplication(), "1");
        manualZip(new File(serverFolder, NAME + "_2.zip"), "2");
        Activity activity = launcher.launch();

        // The failed update shows the error toast, and version 1 stays shown and stored.
        assertEquals("The user guide could not be downloaded", ShadowToast.getTextOfLatestToast());
        assertEquals(baseUrl(NAME + "_1"), page(activity).baseUrl);
        assertEquals("1", UserbookUpdateManager.getLocalVersion(activity));
    }

    @Test
    public void unZipFileSkipsEntriesOutsideItsFolder() throws Exception {
        File zip = new File(serverFolder, "evil.zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            // "../outside.txt" would land in device, beside the target folder x, if its path were
            // followed.
            for (String name : new String[] {"../outside.txt", "inside.txt"}) {
                out.putNextEntry(new ZipEntry(name));
                out.write(1);
            }
        }
        UserbookUpdateManager.getInstance().unZipFile(zip.getPath(), new File(device, "x").getPath());

        // The entry inside the folder is unpacked, while the one leading out of it is skipped.
        assertTrue(new File(device, "x/inside.txt").exists());
        assertFalse(new File(device, "outside.txt").exists());
    }

    @Test
    public void cleanOldDataRemovesOnlyTheOldVersionAndPatches() throws Exception {
        for (String name : new String[] {"m_1.zip", "m_10.zip", "m_1_10.patch", "m_2.zip"}) {
            new File(device, name).createNewFile();
        }
        new File(device, "m_1").mkdir();
        new File(device, "m_10").mkdir();
        // Called directly, the cleanup has finished when the listing below is read.
        UserbookUpdateManager.getInstance().cleanOldData(RuntimeEnvironment.getApplication(), "m_1");

        String[] left = device.list();
        Arrays.sort(left);
        // Only m_1, m_1.zip and the patch are removed. m_10 and m_10.zip share the prefix m_1 yet
        // stay, and m_2.zip stays too.
        assertArrayEquals(new String[] {"m_10", "m_10.zip", "m_2.zip"}, left);
    }
}
