/*
 * The start: runs the app under Robolectric and does the phone's part, no more. It puts a folder on
 * the device's external storage, sets the device's network and consent setting, starts the update
 * server stand-in on a folder of manual zips (an empty one unless given), starts the manifest's
 * launcher activity, lets the main looper and the background tasks run to their end, presses what
 * it is asked to, and prints what the screen shows.
 *
 *   mvn -q test -Dtest=Launcher [-Ddevice=DIR] [-Dserver=DIR] [-Dnetwork=wifi|mobile|none]
 *                               [-Dcta=true] [-Dactions=accept,back,open:LINK,up,locale]
 */
package com.miui.userbook;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.widget.TextView;

import com.miui.userbook.util.LocalUrlUtil;
import com.miui.userbook.util.UserbookUpdateManager;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import miui.provider.ExtraSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSystemProperties;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import updateserver.UpdateServer;

/**
 * Robolectric supplies the Android runtime, so the app runs as a JUnit test whose entry point is
 * start; the thread pool and the screen list are per-instance state shared by settle, start, act
 * and print.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {
    /** The phone's background threads: AsyncTasks run here, one after another. */
    private final ThreadPoolExecutor mBackground =
            new ThreadPoolExecutor(1, 1, 0, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
    /** The screens, the front one last. */
    public final List<ActivityController<? extends Activity>> screens = new ArrayList<>();
    /**
     * Lines gathered while settling, such as toasts; print writes them before the screen and
     * clears them, so each is printed once.
     */
    private final List<String> mShown = new ArrayList<>();
    /**
     * Count of toasts seen so far; settle compares the app's toast list size with it to notice a
     * new toast.
     */
    private int mToasts;
    /**
     * Key of the page last handed to the WebView client: front activity hash, base URL and data
     * hash. A new key fires the load callbacks once per distinct page, and the same page on a new
     * activity still counts as new.
     */
    private String mLastPage;

    public Launcher() {
        // Every AsyncTask the app starts goes onto mBackground, so settle can compare queued and
        // completed task counts to tell whether background work is pending. With one thread, tasks
        // run in the order queued.
        ShadowPausedAsyncTask.overrideExecutor(mBackground);
    }

    /**
     * Device files, network and consent are set before launch so the app sees them on its first
     * start; the server is stopped only after the last action.
     */
    @Test
    public void start() throws Exception {
        // Without -Ddevice, external storage is left as Robolectric provides it.
        if (System.getProperty("device") != null) {
            putOnDevice(new File(System.getProperty("device")));
        }
        setNetwork(System.getProperty("network", "wifi"));
        setConsentRequired(Boolean.getBoolean("cta"));
        String folder = System.getProperty("server");
        // Without -Dserver, a new empty temporary folder is served, so update checks find no
        // manual.
        UpdateServer server = startServer(folder == null ? Files.createTempDirectory("server").toFile() : new File(folder));
        launch();
        print();
        // Actions are comma-separated; empty pieces, such as the one the "" default yields or the
        // gap in "a,,b", are skipped. Each action is echoed with "> " before the screen is printed
        // again.
        for (String action : System.getProperty("actions", "").split(",")) {
            if (!action.isEmpty()) {
                System.out.println("> " + action);
                act(action);
                print();
            }
        }
        server.stop();
    }

    /** Copies the folder's contents onto the device's external storage. */
    public static void putOnDevice(File folder) throws Exception {
        // Files.walk visits the folder itself first; it relativizes to "", so it maps to the
        // storage root. Directories come before their contents, so each parent exists before a
        // file is copied into it.
        Path root = Environment.getExternalStorageDirectory().toPath();
        try (Stream<Path> files = Files.walk(folder.toPath())) {
            for (Path from : (Iterable<Path>) files::iterator) {
                Path to = root.resolve(folder.toPath().relativize(from).toString());
                if (Files.isDirectory(from)) {
                    Files.createDirectories(to);
                } else {
                    // A file already on the device under the same path is overwritten.
                    Files.copy(from, to, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
    }

    /** wifi, mobile or none. */
    public static void setNetwork(String network) {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // Any value other than "wifi", including "none" and unknown strings, picks TYPE_MOBILE.
        int type = "wifi".equals(network) ? ConnectivityManager.TYPE_WIFI : ConnectivityManager.TYPE_MOBILE;
        // "none" sets no active network at all, which NetworkUtil.getNetworkState reports as 0.
        shadowOf(cm).setActiveNetworkInfo("none".equals(network) ? null : ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
    }

    public static void setConsentRequired(boolean required) {
        // Stored as 1 when consent is required and 0 otherwise, in the app's secure settings.
        Settings.Secure.putInt(RuntimeEnvironment.getApplication().getContentResolver(),
                ExtraSettings.Secure.CTA_SUPPORTED, required ? 1 : 0);
    }

    /** Starts the update server stand-in on the folder and points the app at it. */
    public static UpdateServer startServer(File folder) throws Exception {
        UpdateServer server = new UpdateServer(folder);
        // The app finds the server through this overridden system property, so the override must
        // be in place before the app reads it. The caller must stop the returned server.
        ShadowSystemProperties.override(LocalUrlUtil.SERVER_URL_PROPERTY, server.getRequestUrl());
        return server;
    }

    /** Starts the manifest's launcher activity and lets it run to its end. */
    public Activity launch() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // The package manager's launch intent names the manifest's launcher activity; start builds
        // it and settles.
        start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        return front();
    }

    /** The page last given to the activity's WebView, or null. */
    public static ShadowWebView.LoadDataWithBaseURL page(Activity activity) {
        WebView webView = activity.findViewById(R.id.userbook_webview);
        // Null when the front screen has no userbook WebView, or when nothing has been loaded into
        // it with a base URL.
        return webView == null ? null : shadowOf(webView).getLastLoadDataWithBaseURL();
    }

    public Activity front() {
        // The list must not be empty: on an empty list, get(-1) throws.
        return screens.get(screens.size() - 1).get();
    }

    /** accept, back, open:LINK (a link tapped in the page, relative to its base URL), up or locale. */
    public void act(String action) throws Exception {
        Activity front = front();
        // The latest dialog must be an AlertDialog; any other dialog fails the cast.
        if (action.equals("accept")) {
            ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        } else if (action.equals("back")) {
            Dialog dialog = ShadowDialog.getLatestDialog();
            KeyEvent down = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
            KeyEvent up = new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK);
            // A back press goes to the latest dialog when it is showing and is not a
            // ProgressDialog. A loading dialog is passed over, so the press reaches the activity.
            // Down then up is sent, as a real key press would.
            if (dialog != null && dialog.isShowing() && !(dialog instanceof ProgressDialog)) {
                dialog.dispatchKeyEvent(down);
                dialog.dispatchKeyEvent(up);
            } else {
                front.dispatchKeyEvent(down);
                front.dispatchKeyEvent(up);
            }
        } else if (action.startsWith("open:")) {
            WebView webView = front.findViewById(R.id.userbook_webview);
            String link = java.net.URI.create(page(front).baseUrl).resolve(action.substring(5)).toString()
                    .replaceFirst("^file:/(?!/)", "file:///");
            // The client's override hook is called directly, as a tap would, instead of loading
            // the URL, so the app decides what the link does.
            shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, link);
        } else if (action.equals("up")) {
            // Simulates the action bar's up arrow through the home menu item.
            front.onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(android.R.id.home));
        } else if (action.equals("locale")) {
            // A configuration-change broadcast reaches whichever receivers the app registered.
            front.sendBroadcast(new Intent(Intent.ACTION_CONFIGURATION_CHANGED));
        } else {
            throw new IllegalArgumentException("unknown action " + action);
        }
        // Every action ends by settling, so print sees the resulting screen.
        settle();
    }

    /**
     * Runs the main looper and the background tasks until both are idle, following the screens
     * that start and finish, and gives each new page to the WebView's client as loaded.
     */
    public void settle() throws Exception {
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        // The loop ends only after three passes in a row find no work; any busy pass resets the
        // count.
        for (int quiet = 0; quiet < 3; ) {
            main.idle();
            // Robolectric records started activities instead of starting them. One is taken per
            // pass and built here; a pass that starts one counts as busy, so later intents are
            // picked up in later passes.
            Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (started != null) {
                start(started);
            }
            // Finishing screens are destroyed, and the screen beneath is restarted and resumed.
            // The bottom screen is kept even when finishing, so print can report it closed.
            while (screens.size() > 1 && front().isFinishing()) {
                screens.remove(screens.size() - 1).pause().stop().destroy();
                screens.get(screens.size() - 1).restart().resume();
            }
            ShadowWebView.LoadDataWithBaseURL page = page(front());
            String key = page == null ? null : front().hashCode() + page.baseUrl + page.data.hashCode();
            if (key != null && !key.equals(mLastPage)) {
                mLastPage = key;
                // The Robolectric WebView loads nothing by itself, so the client's page-load
                // callbacks are fired here, once per new key.
                shadowOf((WebView) front().findViewById(R.id.userbook_webview)).performSuccessfulPageLoadClientCallbacks();
            }
            int toasts = shadowOf(RuntimeEnvironment.getApplication()).getShownToasts().size();
            if (toasts > mToasts) {
                mToasts = toasts;
                // Only the latest toast's text is recorded, even if several were shown since the
                // last pass.
                mShown.add("toast: " + ShadowToast.getTextOfLatestToast());
            }
            // Busy while a background task is queued or running, while the main looper has due
            // work, or when this pass started a screen.
            boolean busy = mBackground.getCompletedTaskCount() < mBackground.getTaskCount() || !main.isIdle()
                    || started != null;
            if (busy) {
                quiet = 0;
                // The short sleep lets the background thread progress before the next pass.
                Thread.sleep(5);
            } else {
                quiet++;
                // Each quiet pass moves the main clock 250 ms ahead and runs what falls due. Three
                // quiet passes cover 750 ms, so longer delays stay queued.
                main.idleFor(Duration.ofMillis(250));
            }
        }
    }

    private void start(Intent intent) throws Exception {
        // The intent must name its component; the class is loaded from that name.
        Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0) {
            // With FLAG_ACTIVITY_CLEAR_TOP, screens are popped from the top while any screen of
            // the same class remains. The old instance and every screen above it are destroyed,
            // and a fresh one is built.
            while (screens.stream().anyMatch(s -> cls.isInstance(s.get()))) {
                screens.remove(screens.size() - 1).pause().stop().destroy();
            }
        }
        if (!screens.isEmpty()) {
            // The previous front is paused and stopped but kept on the list, so popping back can
            // restart it.
            screens.get(screens.size() - 1).pause().stop();
        }
        // setup drives the new activity through create, start and resume.
        screens.add(Robolectric.buildActivity(cls, intent).setup());
        // Settling from here nests inside any settle already running, so a screen started during a
        // settle is itself settled first.
        settle();
    }

    /** Prints what the screen shows. */
    public void print() {
        for (String shown : mShown) {
            System.out.println(shown);
        }
        mShown.clear();
        // The screen reads closed when there is no screen or the bottom one is finishing.
        if (screens.isEmpty() || front().isFinishing()) {
            System.out.println("screen: closed");
            return;
        }
        Activity front = front();
        System.out.println("screen: " + front.getClass().getSimpleName());
        System.out.println("title: " + (front.getActionBar() == null ? null : front.getActionBar().getTitle()));
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Only the latest dialog is printed, and only while it is showing.
        if (dialog != null && dialog.isShowing()) {
            TextView message = dialog.findViewById(android.R.id.message);
            System.out.println("dialog: " + shadowOf(dialog).getTitle() + " / " + (message == null ? "" : message.getText()));
        }
        ShadowWebView.LoadDataWithBaseURL page = page(front);
        if (page != null) {
            // Lazy and DOTALL: the first title is taken even when it spans lines, and matching
            // stops at the first closing tag. If there is no title, "(no title)" is printed.
            Matcher title = Pattern.compile("<title>(.*?)</title>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL).matcher(page.data);
            System.out.println("page: " + (title.find() ? title.group(1).trim() : "(no title)") + " at " + page.baseUrl);
        } else {
            System.out.println("page: none");
        }
        // The tests expect "0" when no manual version is stored.
        System.out.println("stored manual version: " + UserbookUpdateManager.getLocalVersion(front));
    }
}
