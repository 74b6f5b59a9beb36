/*
 * Robolectric tests for the sub browser screen, which is opened with a "url" extra. They check
 * which pages its WebView loads, what its buttons and back key do, and what its JavaScript bridge
 * writes to preferences. Every test first calls start, which fills the two fields. Shared AppState
 * flags are set before an action and read back after it, so each check depends on the order of
 * steps within its test.
 */
package com.quadera.smartview.donga;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;
import android.webkit.WebView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowWebView;

import java.lang.reflect.Method;

public class Main2ActivityTest extends AppTestBase {

    /**
     * Null until start runs, so every test must call start before touching it or view.
     */
    private Main2Activity sub;
    private WebView view;

    /**
     * setup() takes the activity through create, start and resume before the WebView is looked up,
     * so the "url" extra has already been loaded by the time the test reads it.
     */
    private void start() {
        sub = Robolectric.buildActivity(Main2Activity.class,
                new Intent(app, Main2Activity.class).putExtra("url", "https://www.donga.com/news/1")).setup().get();
        view = sub.findViewById(R.id.webViewMain);
    }

    /**
     * Sends a back key-down straight to onKeyDown and returns whether the screen consumed it.
     */
    private boolean back() {
        return sub.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    }

    @Test
    public void loadsTheUrlExtraAndRefreshes() throws Exception {
        start();
        assertEquals("https://www.donga.com/news/1", shadowOf(view).getLastLoadedUrl());
        // Uses the shared helper that fires the swipe layout's own refresh listener; one pull must
        // give exactly one reload.
        MainActivityTest.refresh(sub.findViewById(R.id.Main2Activity));
        assertEquals(1, shadowOf(view).getReloadInvocations());
    }

    @Test
    public void buttonsLoadTheirPagesAndCloseAPopupFirst() {
        start();
        ShadowWebView web = shadowOf(view);

        // A child WebView plus a raised newWindowOpened flag stands for an open popup; a button
        // press must remove the child and clear the flag before loading its page.
        view.addView(new WebView(sub));
        AppState.newWindowOpened = true;
        sub.findViewById(R.id.btn_noti).performClick();
        assertFalse(AppState.newWindowOpened);
        assertEquals(0, view.getChildCount());
        assertEquals("https://www.newspaper.example/M/BreakNews", web.getLastLoadedUrl());

        sub.findViewById(R.id.btn_scraplist2).performClick();
        assertEquals("https://www.newspaper.example/M/ScrapList", web.getLastLoadedUrl());
        sub.findViewById(R.id.btn_setting).performClick();
        assertEquals("https://www.newspaper.example/M/Setting", web.getLastLoadedUrl());
        sub.findViewById(R.id.btn_scrap).performClick();
        // The scrap button runs a script in the current page instead of navigating, so the last
        // loaded URL is a javascript: URL.
        assertEquals("javascript: appAddScrap1();", web.getLastLoadedUrl());

        // Scrolls down 300 first, so a scroll position of 0 afterwards can only come from the top
        // button.
        view.scrollTo(0, 300);
        sub.findViewById(R.id.btn_top2).performClick();
        assertEquals(0, view.getScrollY());
    }

    @Test
    public void backWalksHistoryThenCloses() {
        start();
        // While the view reports history, back is consumed and turns into exactly one goBack.
        shadowOf(view).setCanGoBack(true);
        assertTrue(back());
        assertEquals(1, shadowOf(view).getGoBackInvocations());

        // With no history left, the backward button ends the screen and raises finishRequested.
        shadowOf(view).setCanGoBack(false);
        sub.findViewById(R.id.btn_backward1).performClick();
        assertTrue(AppState.finishRequested);
        assertTrue(sub.isFinishing());
    }

    @Test
    public void pageBridgeStoresThePushChoice() throws Exception {
        start();
        // The bridge is looked up under the name "android" and called by reflection; setAccessible
        // lets the call work even when the bridge class is not public.
        Object bridge = shadowOf(view).getJavascriptInterface("android");
        Method send = bridge.getClass().getMethod("send", int.class);
        send.setAccessible(true);

        // Trace of the stored value: send(4) stores 2, send(1) leaves it at 2, and send(3) changes
        // it to 1.
        send.invoke(bridge, 4);
        assertEquals(2, app.getSharedPreferences("pushPermission", 0).getInt("pushPermission", 0));
        send.invoke(bridge, 1);
        assertEquals(2, app.getSharedPreferences("pushPermission", 0).getInt("pushPermission", 0));
        send.invoke(bridge, 3);
        assertEquals(1, app.getSharedPreferences("pushPermission", 0).getInt("pushPermission", 0));
    }
}
