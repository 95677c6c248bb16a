/*
 * Checks the topic screen, mostly by driving the app through the launcher. A link tapped in the
 * guide opens the topic activity with its file URL, and the page loads from that file's folder.
 * Back first steps back in the WebView, then returns to the guide, as do the up arrow and a
 * configuration change. An index link stays in the guide. Offline, the topic WebView reads only
 * from cache.
 */
package com.miui.userbook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;
import android.webkit.WebSettings;
import android.webkit.WebView;

import java.io.File;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class GuideDetailActivityTest extends AppTestBase {

    /**
     * Puts version 3 on the device, launches the guide, taps its camera link and returns the topic
     * screen now in front.
     */
    private Activity openCamera() throws Exception {
        manualZip(new File(device, NAME + "_3.zip"), "3");
        launcher.launch();
        launcher.act("open:topics/camera.htm");
        return launcher.front();
    }

    private void assertBackOnTheGuide(Activity detail) {
        // The topic screen must be finishing, with the guide in front again still showing version
        // 3's index.
        assertTrue(detail.isFinishing());
        Activity guide = launcher.front();
        assertTrue(guide instanceof GuideListActivity);
        assertEquals(baseUrl(NAME + "_3"), page(guide).baseUrl);
    }

    @Test
    public void aTopicLinkOpensTheTopicScreenWithItsFile() throws Exception {
        Activity detail = openCamera();

        assertTrue(detail instanceof GuideDetailActivity);
        // The detail_url extra carries the resolved file URL of the link, and the page's base is
        // that file's folder plus "blank".
        assertEquals("file://" + device + "/" + NAME + "_3/topics/camera.htm", detail.getIntent().getStringExtra("detail_url"));
        assertEquals("file://" + device + "/" + NAME + "_3/topics/blank", page(detail).baseUrl);
        assertTrue(page(detail).data.contains("Camera 3"));
        assertEquals("User Guide", detail.getActionBar().getTitle());
        assertEquals(WebSettings.LOAD_DEFAULT, webView(detail).getSettings().getCacheMode());
    }

    @Test
    public void anIndexLinkLoadsInPlace() throws Exception {
        manualZip(new File(device, NAME + "_3.zip"), "3");
        Activity guide = launcher.launch();
        String index = "file://" + device + "/" + NAME + "_3/index.htm";

        // An index link is handled by loading it into the same WebView: the hook returns true and
        // no activity is started.
        assertTrue(shadowOf(webView(guide)).getWebViewClient().shouldOverrideUrlLoading(webView(guide), index));
        assertEquals(index, shadowOf(webView(guide)).getLastLoadedUrl());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void backGoesBackInThePageThenToTheGuide() throws Exception {
        Activity detail = openCamera();
        WebView webView = webView(detail);
        // The Robolectric WebView has no history of its own, so whether it can go back is set by
        // hand.
        shadowOf(webView).setCanGoBack(true);

        launcher.act("back");
        // With history, the first back press goes back once in the page and leaves the screen
        // open.
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
        assertFalse(detail.isFinishing());
        shadowOf(webView).setCanGoBack(false);
        launcher.act("back");
        assertBackOnTheGuide(detail);
    }

    @Test
    public void theUpArrowReturnsToTheGuide() throws Exception {
        Activity detail = openCamera();
        launcher.act("up");
        assertBackOnTheGuide(detail);
    }

    @Test
    public void aConfigurationChangeReturnsToTheGuide() throws Exception {
        Activity detail = openCamera();
        launcher.act("locale");
        assertBackOnTheGuide(detail);
    }

    @Test
    public void offlineTheTopicUsesTheCacheOnly() throws Exception {
        // The activity is built directly, not through the launcher, so nothing is settled. Only
        // its creation is checked.
        Launcher.setNetwork("none");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), GuideDetailActivity.class)
                .putExtra("detail_url", "file:///missing/page.htm");
        Activity detail = org.robolectric.Robolectric.buildActivity(GuideDetailActivity.class, intent).setup().get();

        assertEquals(WebSettings.LOAD_CACHE_ONLY, webView(detail).getSettings().getCacheMode());
        // A missing file still yields a base URL from its folder, with empty page data.
        assertEquals("file:///missing/blank", page(detail).baseUrl);
        assertEquals("", page(detail).data);
    }
}
