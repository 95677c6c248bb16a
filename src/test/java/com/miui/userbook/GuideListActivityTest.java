/*
 * Checks the guide screen the launcher starts. It finds a manual as a versioned zip, an
 * unversioned zip or an unpacked folder, and reads the stored version from the appcache. It can
 * ask for consent once, show a loading dialog, and warn on a first back press. Each test lays out
 * files in device, launches, then asserts on the page, dialogs, toasts and stored version.
 */
package com.miui.userbook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.view.KeyEvent;

import com.miui.userbook.util.UserbookUpdateManager;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

public class GuideListActivityTest extends AppTestBase {

    @Test
    public void opensTheGuideFromAManualZipOnTheDevice() throws Exception {
        manualZip(new File(device, NAME + "_3.zip"), "3");
        Activity activity = launcher.launch();

        assertEquals(baseUrl(NAME + "_3"), page(activity).baseUrl);
        assertTrue(page(activity).data.contains("<title>Guide 3</title>"));
        assertEquals("3", UserbookUpdateManager.getLocalVersion(activity));
        assertEquals("User Guide", activity.getActionBar().getTitle());
        // After loading, the last URL given to the WebView is this javascript: call.
        assertEquals("javascript:window.rangge()", shadowOf(webView(activity)).getLastLoadedUrl());
    }

    @Test
    public void theLoadingDialogIsGoneOnceThePageIsLoaded() throws Exception {
        manualZip(new File(device, NAME + "_3.zip"), "3");
        launcher.launch();

        // The latest dialog is the loading ProgressDialog, and it has been dismissed once the page
        // loaded.
        Dialog loading = ShadowDialog.getLatestDialog();
        assertEquals("Loading the user guide…", shadowOf((android.app.ProgressDialog) loading).getMessage());
        assertFalse(loading.isShowing());
    }

    @Test
    public void findsAZipWithoutVersion() throws Exception {
        // A zip without a version suffix is still found; version 4 comes from its appcache and
        // unpacks into the folder NAME.
        manualZip(new File(device, NAME + ".zip"), "4");
        Activity activity = launcher.launch();

        assertEquals(baseUrl(NAME), page(activity).baseUrl);
        assertEquals("4", UserbookUpdateManager.getLocalVersion(activity));
    }

    @Test
    public void findsAnUnpackedFolder() throws Exception {
        // A folder with no zip beside it is used as it stands.
        new File(device, NAME).mkdirs();
        Files.write(new File(device, NAME + "/index.htm").toPath(), "<title>Guide 5</title>".getBytes());
        Files.write(new File(device, NAME + "/manual.appcache").toPath(), "# version: 5\n".getBytes());
        Activity activity = launcher.launch();

        assertEquals(baseUrl(NAME), page(activity).baseUrl);
        assertEquals("5", UserbookUpdateManager.getLocalVersion(activity));
    }

    @Test
    public void withNoManualAndNothingOnTheServerNoPageIsShown() throws Exception {
        // With nothing on the device or the server, the app still shows the download toast, loads
        // no page and reports version "0".
        Activity activity = launcher.launch();

        assertNull(page(activity));
        assertEquals("Downloading the user guide…", ShadowToast.getTextOfLatestToast());
        assertEquals("0", UserbookUpdateManager.getLocalVersion(activity));
    }

    @Test
    public void consentIsAskedOnceAndAcceptingLoadsTheGuide() throws Exception {
        manualZip(new File(device, NAME + "_3.zip"), "3");
        Launcher.setConsentRequired(true);
        Activity activity = launcher.launch();
        Dialog consent = ShadowDialog.getLatestDialog();
        // A volume key neither dismisses the consent dialog nor lets the guide load.
        consent.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        assertTrue(consent.isShowing());
        assertNull(page(activity));

        launcher.act("accept");
        assertEquals(baseUrl(NAME + "_3"), page(activity).baseUrl);
        assertTrue(UserbookUpdateManager.isCtaDialogPoped(activity));

        // once accepted, the next start shows the guide at once
        setUpDevice();
        // The recorded dialogs are cleared, so only dialogs from the second start are checked: all
        // must be loading dialogs.
        ShadowDialog.reset();
        activity = launcher.launch();
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            assertTrue(dialog instanceof android.app.ProgressDialog);
        }
        assertEquals(baseUrl(NAME + "_3"), page(activity).baseUrl);
    }

    @Test
    public void backOnTheConsentDialogClosesTheScreen() throws Exception {
        Launcher.setConsentRequired(true);
        Activity activity = launcher.launch();

        // Because the consent dialog is showing and is not a ProgressDialog, the launcher sends
        // back to it.
        launcher.act("back");
        assertTrue(activity.isFinishing());
        assertFalse(UserbookUpdateManager.isCtaDialogPoped(activity));
    }

    @Test
    public void leavingBeforeTheGuideIsReadDoesNotCrash() throws Exception {
        manualZip(new File(device, NAME + "_3.zip"), "3");
        List<Runnable> background = new ArrayList<>();
        // Background tasks are collected, not run, so the activity can be destroyed before they do
        // any work.
        ShadowPausedAsyncTask.overrideExecutor(background::add);
        Robolectric.buildActivity(GuideListActivity.class).setup().pause().stop().destroy();

        // The size is read on each pass, so tasks queued by earlier tasks also run; then the main
        // looper delivers their results to the destroyed activity.
        for (int i = 0; i < background.size(); i++) {
            background.get(i).run();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void backTwiceWithinTwoSecondsLeavesTheGuide() throws Exception {
        manualZip(new File(device, NAME + "_3.zip"), "3");
        Activity activity = launcher.launch();

        // The first back press only shows the warning toast.
        launcher.act("back");
        assertEquals("Press Back again to leave the guide", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        launcher.act("back");
        assertTrue(activity.isFinishing());
    }

    @Test
    public void backAfterTwoSecondsOnlyWarnsAgain() throws Exception {
        // No manual is needed: the back warning works on an empty guide.
        Activity activity = launcher.launch();

        launcher.act("back");
        // Together with the time settle's quiet passes advance, more than two seconds pass between
        // the presses, so the second press warns again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        launcher.act("back");
        assertFalse(activity.isFinishing());
    }
}
