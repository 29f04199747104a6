/*
 * Tests start the real MainActivity under Robolectric and call its WebView callbacks directly, the
 * way the WebView would. The helpers reach through the shadow WebView to the activity's
 * WebViewClient, its WebChromeClient and the object registered for the page as "AndroidApp". Each
 * test then checks the splash (bar, percent text, status), the error box and the WebView's last
 * loaded URL or evaluated script. Calls on the bridge are followed by draining the main looper, so
 * anything they post runs before the assertions.
 */
package top.combats.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;

import java.time.Duration;
import java.util.Locale;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Tests compare against this mask with a bitwise AND, so any other system UI flags the
     * activity sets do not affect the checks.
     */
    static final int IMMERSIVE = View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
        | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;

    /**
     * setup() runs create, start and resume, so the activity is fully shown when a test gets it.
     */
    MainActivity start() { return Robolectric.buildActivity(MainActivity.class).setup().get(); }

    static ShadowWebView web(MainActivity a) { return shadowOf(a.web); }

    static WebViewClient client(MainActivity a) { return web(a).getWebViewClient(); }

    /**
     * This is the object the activity exposed to page script; the page's calls such as
     * AndroidApp.ready() land here.
     */
    static MainActivity.Bridge bridge(MainActivity a) { return (MainActivity.Bridge) web(a).getJavascriptInterface("AndroidApp"); }

    /**
     * Runs the tasks already queued on the main looper without advancing its clock, so delayed
     * work such as the fade does not finish here.
     */
    static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    /** A request as the WebView hands it to its client. */
    static WebResourceRequest request(String url, boolean mainFrame) {
        // Only the URL and the main-frame flag vary; the other fields are fixed because the
        // activity's client is only tested on those two.
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return mainFrame; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return true; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }

    /**
     * The percent text is checked separately from the bar, because after an error the bar keeps
     * its value while the text is cleared.
     */
    static void assertSplash(MainActivity a, int progress, String percent, String status) {
        assertEquals(progress, a.bar.getProgress());
        assertEquals(percent, a.percent.getText().toString());
        assertEquals(status, a.status.getText().toString());
    }

    @Test public void launchCoversTheGameWithTheSplash() {
        MainActivity a = start();
        // The WebView sits at index 0 and the splash at index 1, so the splash is drawn over the
        // game until it is hidden.
        assertSame(a.web, a.root.getChildAt(0));
        assertSame(a.splash, a.root.getChildAt(1));
        assertNotNull(((ImageView) a.splash.getChildAt(0)).getDrawable());
        assertEquals("https://game.example/", web(a).getLastLoadedUrl());
        assertSplash(a, 0, "0%", "Connecting to server…");
        assertNotNull(bridge(a));
        assertTrue((a.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);

        // This confirms the manifest makes MainActivity the launcher entry for this package.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(a.getPackageName());
        ResolveInfo r = a.getPackageManager().resolveActivity(launcher, 0);
        assertEquals(MainActivity.class.getName(), r.activityInfo.name);
    }

    @Test public void pageProgressFillsTheFirstHalf() {
        MainActivity a = start();
        // Page load fills only the first half of the bar: 80 from the WebView becomes 80 / 2 = 40.
        web(a).getWebChromeClient().onProgressChanged(a.web, 80);
        assertSplash(a, 40, "40%", "Loading game…");
    }

    @Test public void preloadFillsTheSecondHalfAndReadyFadesTheSplash() {
        MainActivity a = start();
        // A finished page at another URL is ignored: no script is injected and the splash stays at
        // its start values.
        client(a).onPageFinished(a.web, "https://elsewhere.example/");
        assertNull(web(a).getLastEvaluatedJavascript());
        assertSplash(a, 0, "0%", "Connecting to server…");

        // Finishing the game URL jumps the bar to 50 and injects script that will later call
        // AndroidApp.ready().
        client(a).onPageFinished(a.web, "https://game.example/");
        assertSplash(a, 50, "50%", "Loading graphics…");
        assertTrue(web(a).getLastEvaluatedJavascript().contains("AndroidApp.ready()"));

        // Bridge progress is shown as given (75 shows 75, not 50 + 75 / 2); 130 is capped at 100.
        bridge(a).progress(75);
        idle();
        assertSplash(a, 75, "75%", "Loading graphics…");
        bridge(a).progress(130);
        idle();
        assertSplash(a, 100, "100%", "Loading graphics…");

        bridge(a).ready();
        // Advancing the looper clock by one second lets the fade finish, leaving the splash
        // transparent and GONE.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertSplash(a, 100, "100%", "Loading graphics…");
        assertEquals(0f, a.splash.getAlpha(), 0f);
        assertEquals(View.GONE, a.splash.getVisibility());

        // A main-frame error after ready brings the splash back fully opaque, with the error box
        // shown.
        client(a).onReceivedError(a.web, request("https://game.example/", true), null);
        assertEquals(View.VISIBLE, a.splash.getVisibility());
        assertEquals(1f, a.splash.getAlpha(), 0f);
        assertEquals(View.VISIBLE, a.errorBox.getVisibility());
    }

    @Test public void connectionErrorShowsRetryAndHoldsAgainstLaterCallbacks() {
        MainActivity a = start();
        // Errors for subresources such as images are ignored; only main-frame failures count as a
        // lost connection.
        client(a).onReceivedError(a.web, request("https://game.example/art/world/cloud.png", false), null);
        assertSplash(a, 0, "0%", "Connecting to server…");
        assertEquals(View.GONE, a.errorBox.getVisibility());

        web(a).getWebChromeClient().onProgressChanged(a.web, 60);
        // The bar keeps the 30 from the earlier page progress of 60, while the percent text is
        // emptied and the status shows the error.
        client(a).onReceivedError(a.web, request("https://game.example/", true), null);
        assertSplash(a, 30, "", "No connection to the server. Check your internet.");
        assertEquals(View.VISIBLE, a.errorBox.getVisibility());
        assertEquals("Retry", ((Button) a.errorBox.getChildAt(0)).getText().toString());

        // Once in the error state, later page progress, page-finished, bridge progress and ready
        // calls change nothing, and no script is injected.
        web(a).getWebChromeClient().onProgressChanged(a.web, 100);
        client(a).onPageFinished(a.web, "https://game.example/");
        bridge(a).progress(90);
        bridge(a).ready();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertSplash(a, 30, "", "No connection to the server. Check your internet.");
        assertNull(web(a).getLastEvaluatedJavascript());
        assertEquals(View.VISIBLE, a.splash.getVisibility());
        assertEquals(View.VISIBLE, a.errorBox.getVisibility());
    }

    @Test public void retryLoadsTheGameAgain() {
        MainActivity a = start();
        // The failed page is /battle, but retry loads the root game URL and resets the splash to
        // its start values.
        a.web.loadUrl("https://game.example/battle");
        client(a).onReceivedError(a.web, request("https://game.example/battle", true), null);

        a.errorBox.getChildAt(0).performClick();
        assertEquals(View.GONE, a.errorBox.getVisibility());
        assertSplash(a, 0, "0%", "Connecting to server…");
        assertEquals("https://game.example/", web(a).getLastLoadedUrl());
        // Progress is tracked again after retry: 50 shows as 25.
        web(a).getWebChromeClient().onProgressChanged(a.web, 50);
        assertSplash(a, 25, "25%", "Loading game…");
    }

    @Test public void linksOutsideTheGameGoToTheSystem() {
        MainActivity a = start();
        // HTTPS on the game host or its www host stays in the WebView, so the client returns false
        // and starts nothing.
        assertFalse(client(a).shouldOverrideUrlLoading(a.web, request("https://game.example/arena", true)));
        assertFalse(client(a).shouldOverrideUrlLoading(a.web, request("https://www.game.example/", true)));
        assertNull(shadowOf(a).getNextStartedActivity());

        // Plain HTTP or another subdomain makes the client return true and hand the URL to the
        // system as an ACTION_VIEW intent.
        for (String url : new String[]{"http://game.example/", "https://forum.game.example/"}) {
            assertTrue(url, client(a).shouldOverrideUrlLoading(a.web, request(url, true)));
            Intent sent = shadowOf(a).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, sent.getAction());
            assertEquals(url, sent.getDataString());
        }
    }

    @Test public void rendererCrashRebuildsTheWebViewUnderTheSplash() {
        MainActivity a = start();
        WebView old = a.web;
        // The crash follows an error so the test can check that the rebuild also clears the error
        // state.
        client(a).onReceivedError(old, request("https://game.example/", true), null);

        // Returning true tells the WebView the crash was handled. The old view is destroyed and
        // detached, and a new one is put under the splash with the bridge registered again.
        assertTrue(client(a).onRenderProcessGone(old, null));
        assertTrue(shadowOf(old).wasDestroyCalled());
        assertNull(old.getParent());
        assertTrue(a.web != old);
        assertSame(a.web, a.root.getChildAt(0));
        assertSame(a.splash, a.root.getChildAt(1));
        assertEquals(2, a.root.getChildCount());
        assertEquals(View.VISIBLE, a.splash.getVisibility());
        assertEquals(View.GONE, a.errorBox.getVisibility());
        assertSplash(a, 0, "0%", "Connecting to server…");
        assertEquals("https://game.example/", web(a).getLastLoadedUrl());
        assertNotNull(bridge(a));
    }

    @Test public void backSendsEscapeToThePage() {
        MainActivity a = start();
        // Back is turned into an Escape keydown for the page and does not finish the activity.
        a.onBackPressed();
        assertEquals("document.dispatchEvent(new KeyboardEvent('keydown',{key:'Escape'}))", web(a).getLastEvaluatedJavascript());
        assertFalse(a.isFinishing());
    }

    @Test public void deviceLanguagePicksTheTexts() {
        // The default locale is saved and restored in finally so later tests do not run in the
        // last language set here.
        Locale before = Locale.getDefault();
        String[][] expected = {
            {"ru", "Подключение к серверу…", "Повторить"},
            {"tr", "Sunucuya bağlanılıyor…", "Tekrar dene"},
            {"az", "Serverə qoşulur…", "Təkrar"},
            {"de", "Connecting to server…", "Retry"},
        };
        try {
            for (String[] e : expected) {
                // The locale is set before start so the activity picks its texts when it is
                // created.
                Locale.setDefault(new Locale(e[0]));
                MainActivity a = start();
                assertEquals(e[0], e[1], a.status.getText().toString());
                assertEquals(e[0], e[2], ((Button) a.errorBox.getChildAt(0)).getText().toString());
            }
        } finally {
            Locale.setDefault(before);
        }
    }

    @Test public void fullScreenReturnsWithFocus() {
        MainActivity a = start();
        View decor = a.getWindow().getDecorView();
        assertEquals(IMMERSIVE, decor.getSystemUiVisibility() & IMMERSIVE);

        // Focus loss leaves the cleared flags alone; regaining focus puts the immersive flags
        // back.
        decor.setSystemUiVisibility(0);
        a.onWindowFocusChanged(false);
        assertEquals(0, decor.getSystemUiVisibility());
        a.onWindowFocusChanged(true);
        assertEquals(IMMERSIVE, decor.getSystemUiVisibility() & IMMERSIVE);
    }

    @Test public void webViewFollowsTheActivityLifecycle() {
        // The activity is created and started but not resumed, so the test can check each WebView
        // lifecycle call as it happens.
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).create().start();
        ShadowWebView w = web(c.get());
        assertFalse(w.wasOnResumeCalled());
        c.resume();
        assertTrue(w.wasOnResumeCalled());
        assertFalse(w.wasOnPauseCalled());
        c.pause();
        assertTrue(w.wasOnPauseCalled());
        assertFalse(w.wasDestroyCalled());
        c.stop().destroy();
        assertTrue(w.wasDestroyCalled());
    }
}
