/*
 * Tests how BrowserChromeClient opens pop-up windows and full-screen video for MainActivity's
 * WebView. openPopup builds the activity, hands onCreateWindow a WebViewTransport inside a
 * Message, and returns the WebView placed there. The tests then drive that pop-up's WebViewClient
 * with fake links. They check which URLs load inside the pop-up, which ones leave the app through
 * a started activity, and when the pop-up is taken off the page.
 */
package com.quadera.smartview.donga;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Test;
import org.robolectric.Robolectric;

public class BrowserChromeClientTest extends AppTestBase {

    private MainActivity main;
    private BrowserChromeClient chrome;

    private WebView openPopup() {
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        chrome = (BrowserChromeClient) shadowOf(main.webView).getWebChromeClient();
        // The transport travels in message.obj, and onCreateWindow must fill it. Returning true
        // tells WebView that the window was made.
        Message message = Message.obtain(new Handler(Looper.getMainLooper()));
        message.obj = main.webView.new WebViewTransport();
        assertTrue(chrome.onCreateWindow(main.webView, false, true, message));
        return ((WebView.WebViewTransport) message.obj).getWebView();
    }

    @Test
    public void popupStacksOverThePageAndRoutesItsLinks() {
        WebView popup = openPopup();
        assertTrue(AppState.newWindowOpened);
        assertSame(popup, main.webView.getChildAt(0));
        WebViewClient client = shadowOf(popup).getWebViewClient();
        // Drops the first pending activity start, so the later getNextStartedActivity checks see
        // only what the links start.
        shadowOf(app).getNextStartedActivity();

        assertTrue(client.shouldOverrideUrlLoading(popup, link("https://nid.naver.com/login")));
        assertEquals("https://nid.naver.com/login", shadowOf(popup).getLastLoadedUrl());
        // Asking for the same URL a second time returns false, which lets the pop-up load it
        // itself, and nothing is started.
        assertFalse(client.shouldOverrideUrlLoading(popup, link("https://nid.naver.com/login")));
        assertNull(shadowOf(app).getNextStartedActivity());

        // A file link is handed to another app, and the pop-up is removed from the page.
        assertTrue(client.shouldOverrideUrlLoading(popup, link("https://image.donga.com/a/file.pdf")));
        assertEquals("https://image.donga.com/a/file.pdf", shadowOf(app).getNextStartedActivity().getDataString());
        assertEquals(0, main.webView.getChildCount());

        chrome.onCloseWindow(popup);
        assertEquals(0, main.webView.getChildCount());
    }

    @Test
    public void systemLinkInAPopupLeavesTheApp() {
        WebView popup = openPopup();
        shadowOf(app).getNextStartedActivity();
        // The "system:" prefix is stripped, and the rest of the URL is opened with ACTION_VIEW.
        shadowOf(popup).getWebViewClient().shouldOverrideUrlLoading(popup, link("system:https://www.example.com/x"));
        Intent out = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, out.getAction());
        assertEquals("https://www.example.com/x", out.getDataString());
        assertEquals(0, main.webView.getChildCount());
    }

    @Test
    public void aPopupLinkWithoutAHostLeavesTheAppEvenWithoutAnAppForIt() {
        WebView popup = openPopup();
        WebViewClient client = shadowOf(popup).getWebViewClient();
        shadowOf(app).getNextStartedActivity();
        assertTrue(client.shouldOverrideUrlLoading(popup, link("tel:0212345678")));
        assertEquals("tel:0212345678", shadowOf(app).getNextStartedActivity().getDataString());
        assertEquals(0, main.webView.getChildCount());

        // From here on, startActivity fails unless some activity resolves the intent. The mailto
        // link is still consumed even though nothing starts.
        shadowOf(app).checkActivities(true);
        assertTrue(client.shouldOverrideUrlLoading(popup, link("mailto:news@donga.com")));
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void fullScreenVideoCoversTheScreenUntilHidden() {
        openPopup();
        main.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        ViewGroup decor = (ViewGroup) main.getWindow().getDecorView();
        int children = decor.getChildCount();
        boolean[] hidden = new boolean[2];
        View video = new View(main);

        // The first custom view is added to the decor view, hides the status bar and changes the
        // requested orientation.
        chrome.onShowCustomView(video, () -> hidden[0] = true);
        assertEquals(children + 1, decor.getChildCount());
        assertFalse(statusBarShown());
        assertEquals(8, main.getRequestedOrientation());
        // A second view offered while one is already shown is refused, and its callback fires at
        // once.
        chrome.onShowCustomView(new View(main), () -> hidden[1] = true);
        assertTrue(hidden[1]);

        // Hiding the view calls the first callback and restores the decor's children, the portrait
        // orientation and the status bar.
        chrome.onHideCustomView();
        assertTrue(hidden[0]);
        assertEquals(children, decor.getChildCount());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, main.getRequestedOrientation());
        assertTrue(statusBarShown());
    }

    private boolean statusBarShown() {
        // Reads the requested visibility, not the actual one, masked to the status-bar bit.
        return (main.getWindow().getInsetsController().getRequestedVisibleTypes() & WindowInsets.Type.statusBars()) != 0;
    }
}
