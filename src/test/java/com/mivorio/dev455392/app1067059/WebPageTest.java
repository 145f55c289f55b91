/*
 * Drives the web page activity Custompage963271, which loads an asset URL into its WebView wv. The
 * activity is opened either from the launcher's first item or directly with a page extra. The
 * tests fetch the page's WebViewClient and DownloadListener from the WebView shadow and call them
 * as the WebView would. Each test then reads back what the page did: the started intent, the
 * latest toast, the dialog raised or the last loaded URL. Back and Up, renderer loss, link routing
 * by scheme, error retry and downloads each get their own test.
 */
package com.mivorio.dev455392.app1067059;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ListView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class WebPageTest {
    /**
     * The asset URL loaded when no sub-page is asked for.
     */
    private static final String CONTENT = "file:///android_asset/Custompage963271/index.html";

    /**
     * Checks that the first launcher item is the page and clicks it. It then builds the activity
     * from the very intent the launcher started, so the launcher's extras are the ones used.
     */
    private Custompage963271 openFromLauncher() {
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        ListView list = (ListView) shadowOf(launcher).getContentView();
        assertEquals("About Mivorio", list.getAdapter().getItem(0));
        shadowOf(list).performItemClick(0);
        Intent intent = shadowOf(launcher).getNextStartedActivity();
        assertEquals(Custompage963271.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(Custompage963271.class, intent).setup().get();
    }

    /**
     * Fetched from the shadow on every call, so it is whichever client the page last set on wv.
     */
    private static WebViewClient client(Custompage963271 page) {
        return shadowOf(page.wv).getWebViewClient();
    }

    @Test
    public void launcherOpensTheWebPageAndUpReturnsToIt() {
        Custompage963271 page = openFromLauncher();
        assertEquals(CONTENT, shadowOf(page.wv).getLastLoadedUrl());
        // Up must both start the launcher and finish the page.
        assertTrue(page.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));
        assertEquals(LauncherActivity.class.getName(), shadowOf(page).getNextStartedActivity().getComponent().getClassName());
        assertTrue(page.isFinishing());
    }

    @Test
    public void subPageOpensAndBackStepsThroughHistoryBeforeLeaving() {
        // The extra is appended to the asset folder, so "/about.html" becomes
        // ".../Custompage963271/about.html".
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), Custompage963271.class)
                .putExtra("com.mivorio.dev455392.app1067059.NAVIGATION_PAGE", "/about.html");
        Custompage963271 page = Robolectric.buildActivity(Custompage963271.class, intent).setup().get();
        assertEquals("file:///android_asset/Custompage963271/about.html", shadowOf(page.wv).getLastLoadedUrl());

        // A second load gives the WebView a history entry, so the first back key is consumed and
        // the page stays open.
        page.wv.loadUrl(CONTENT);
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        assertTrue(page.onKeyDown(KeyEvent.KEYCODE_BACK, back));
        assertFalse(page.isFinishing());
        // With that entry used up, a full down/up back press reaches the activity's own back
        // handling, which finishes it once the looper runs.
        page.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        page.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        ShadowLooper.idleMainLooper();
        assertTrue(page.isFinishing());
    }

    @Test
    public void backAfterTheRendererDiedLeavesThePage() {
        Custompage963271 page = openFromLauncher();
        // Null is passed for the crash detail; returning true means the page handles the loss, and
        // the next back press must still close it.
        assertTrue(client(page).onRenderProcessGone(page.wv, null));
        page.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        page.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        ShadowLooper.idleMainLooper();
        assertTrue(page.isFinishing());
    }

    @Test
    public void linksGoToTheAppThatTakesThem() {
        Custompage963271 page = openFromLauncher();
        WebViewClient client = client(page);

        // tel: opens the dialer with ACTION_DIAL, so nothing is called without the user.
        assertTrue(client.shouldOverrideUrlLoading(page.wv, "tel:5551234"));
        Intent dial = shadowOf(page).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:5551234", dial.getDataString());

        // mailto, geo and market links are all passed on as ACTION_VIEW with the URL unchanged.
        for (String url : new String[] {"mailto:a@b.test", "geo:1,2", "market://details?id=x"}) {
            assertTrue(client.shouldOverrideUrlLoading(page.wv, url));
            Intent view = shadowOf(page).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, view.getAction());
            assertEquals(url, view.getDataString());
        }

        // An upper-case scheme is still treated as web: the intent is BROWSABLE and its data has
        // the scheme lowered to "http".
        assertTrue(client.shouldOverrideUrlLoading(page.wv, "HTTP://www.example.test/page"));
        Intent browser = shadowOf(page).getNextStartedActivity();
        assertTrue(browser.hasCategory(Intent.CATEGORY_BROWSABLE));
        assertEquals("http://www.example.test/page", browser.getDataString());

        // Asset URLs return false, so the WebView loads them itself and no activity starts.
        assertFalse(client.shouldOverrideUrlLoading(page.wv, "file:///android_asset/Custompage963271/about.html"));
        assertNull(shadowOf(page).getNextStartedActivity());
    }

    @Test
    public void linkWithNoAppToTakeItShowsItsToast() {
        Custompage963271 page = openFromLauncher();
        // With activity checking on, startActivity throws when nothing resolves the intent, and
        // that is what makes the page show its toasts.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        // geo: gets its own map message. The unknown scheme below falls to the general message
        // with the URL filled in.
        assertTrue(client(page).shouldOverrideUrlLoading(page.wv, "geo:1,2"));
        assertEquals(page.getString(R.string.no_app_found_to_open_map_location), ShadowToast.getTextOfLatestToast());
        assertTrue(client(page).shouldOverrideUrlLoading(page.wv, "mivorio://NoSuchPage"));
        assertEquals(page.getString(R.string.failed_to_open_url, "mivorio://NoSuchPage"), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void connectionErrorOffersRetryAndRefreshReloadsTheFailedUrl() {
        Custompage963271 page = openFromLauncher();
        String failing = "https://www.example.test/news";
        // Starting the page first makes the client record the URL that then fails.
        client(page).onPageStarted(page.wv, failing, null);
        // A connection error swaps the view to about:blank and raises a retry dialog.
        client(page).onReceivedError(page.wv, WebViewClient.ERROR_CONNECT, "down", failing);
        assertEquals("about:blank", shadowOf(page.wv).getLastLoadedUrl());

        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The positive button reloads the failed URL once the looper runs.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(failing, shadowOf(page.wv).getLastLoadedUrl());

        client(page).onReceivedError(page.wv, WebViewClient.ERROR_CONNECT, "down", failing);
        // The negative button only dismisses, leaving about:blank, but the failed URL is still
        // kept for the Refresh menu item.
        Dialog second = ShadowDialog.getLatestDialog();
        ((AlertDialog) second).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(second.isShowing());
        assertEquals("about:blank", shadowOf(page.wv).getLastLoadedUrl());

        assertTrue(page.onOptionsItemSelected(new RoboMenuItem(R.id.refresh)));
        assertEquals(failing, shadowOf(page.wv).getLastLoadedUrl());
    }

    @Test
    public void downloadGoesToAnAppForItsTypeElseToTheBrowser() throws Exception {
        Custompage963271 page = openFromLauncher();
        WebView wv = page.wv;
        // Only activities registered below resolve, and that decides whether the download goes to
        // the browser or the player.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        // A browser-like filter for https views; DEFAULT is needed for an implicit startActivity
        // to match it.
        IntentFilter browsable = new IntentFilter(Intent.ACTION_VIEW);
        browsable.addCategory(Intent.CATEGORY_BROWSABLE);
        browsable.addCategory(Intent.CATEGORY_DEFAULT);
        browsable.addDataScheme("https");
        ComponentName browserApp = new ComponentName("test.browser", "test.browser.Main");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(browserApp);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(browserApp, browsable);

        String url = "https://www.example.test/episode.mp3";
        // With only the browser matching, the download opens as a BROWSABLE view with no MIME type
        // set.
        shadowOf(wv).getDownloadListener().onDownloadStart(url, "agent", "", "audio/mpeg", 100);
        Intent toBrowser = shadowOf(page).getNextStartedActivity();
        assertTrue(toBrowser.hasCategory(Intent.CATEGORY_BROWSABLE));
        assertNull(toBrowser.getType());

        // Once an audio/mpeg player exists, the same download goes to an intent typed audio/mpeg,
        // with the URL as its data.
        IntentFilter player = new IntentFilter(Intent.ACTION_VIEW, "audio/mpeg");
        player.addCategory(Intent.CATEGORY_DEFAULT);
        player.addDataScheme("https");
        ComponentName playerApp = new ComponentName("test.player", "test.player.Main");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(playerApp);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(playerApp, player);
        shadowOf(wv).getDownloadListener().onDownloadStart(url, "agent", "", "audio/mpeg", 100);
        Intent toPlayer = shadowOf(page).getNextStartedActivity();
        assertEquals("audio/mpeg", toPlayer.getType());
        assertEquals(url, toPlayer.getDataString());
    }
}
