/*
 * Sets up each app test as a fresh device start. Before each test it clears two static singletons
 * of the app by reflection, builds a new Launcher, creates MIUI/userbook on external storage,
 * starts the update server on a new empty folder and selects Wi-Fi. After each test it stops the
 * server. Tests place manual zips into device or serverFolder with manualZip, then launch through
 * the launcher, and read the shown page through page.
 */
package com.miui.userbook;

import android.app.Activity;
import android.os.Environment;
import android.webkit.WebView;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

import updateserver.UpdateServer;

/** Runs the app as the launcher does, on a device whose manuals and update server each test lays out. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    /**
     * Base name of the manuals the tests lay out. Versioned zips are named NAME_N.zip and unpack
     * into the folder NAME_N.
     */
    public static final String NAME = "manual_mi3_cn_sd_en";

    protected Launcher launcher;
    protected File device;
    protected File serverFolder;
    protected UpdateServer server;

    @Before
    public void setUpDevice() throws Exception {
        // the app's singletons outlive a test: start each test as a new process would
        for (String[] field : new String[][] {{"LocalUrlUtil", "urlInstance"}, {"UserbookUpdate", "mUserbookUpdate"}}) {
            java.lang.reflect.Field f = Class.forName("com.miui.userbook.util." + field[0]).getDeclaredField(field[1]);
            f.setAccessible(true);
            // Both fields are static, so they are set with a null target; the app then builds new
            // instances on first use.
            f.set(null, null);
        }
        launcher = new Launcher();
        device = new File(Environment.getExternalStorageDirectory(), "MIUI/userbook");
        device.mkdirs();
        // A new folder for each test, so no manual from an earlier test is served.
        serverFolder = java.nio.file.Files.createTempDirectory("server").toFile();
        server = Launcher.startServer(serverFolder);
        Launcher.setNetwork("wifi");
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** A manual zip: index.htm titled "Guide N" with a topic link, topics/camera.htm, manual.appcache of version N. */
    public static File manualZip(File zip, String version) throws Exception {
        // Closing the stream in try-with-resources finishes the last entry and the zip's
        // directory.
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            String[][] entries = {
                    {"index.htm", "<html><head><title>Guide " + version + "</title></head><body><a href=\"topics/camera.htm\">Camera</a></body></html>"},
                    {"topics/camera.htm", "<html><body>Camera " + version + "</body></html>"},
                    {"manual.appcache", "CACHE MANIFEST\n# version: " + version + "\nindex.htm\n"}};
            for (String[] entry : entries) {
                out.putNextEntry(new ZipEntry(entry[0]));
                out.write(entry[1].getBytes(StandardCharsets.UTF_8));
            }
        }
        return zip;
    }

    public static WebView webView(Activity activity) {
        return activity.findViewById(R.id.userbook_webview);
    }

    public static ShadowWebView.LoadDataWithBaseURL page(Activity activity) {
        return Launcher.page(activity);
    }

    protected String baseUrl(String folder) {
        return "file://" + new File(device, folder) + "/blank";
    }
}
