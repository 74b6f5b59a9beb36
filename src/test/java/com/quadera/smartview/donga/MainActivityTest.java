/*
 * Robolectric tests for the main screen. They check its start page, the notification channel and
 * badge reset, pull-to-refresh, and buttons that open pages in Main2Activity. They also check how
 * the back key treats a popup and when resume reloads the page or opens another screen. The
 * controller is kept so one activity instance can be paused and resumed again. AppState flags are
 * set between those calls to steer what resume does.
 */
package com.quadera.smartview.donga;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Intent;
import android.view.KeyEvent;
import android.webkit.WebView;

import androidx.preference.PreferenceManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class MainActivityTest extends AppTestBase {

    /**
     * Kept from start so later tests can pause and resume this same activity instead of building a
     * new one.
     */
    private ActivityController<MainActivity> controller;

    private MainActivity start(Intent intent) {
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        return controller.get();
    }

    /**
     * Each call takes one intent off the queue of started activities, asserts that it targets
     * Main2Activity and returns its "url" extra. Calls must therefore match the order in which the
     * clicks started screens.
     */
    private String nextUrl() {
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(Main2Activity.class.getName(), next.getComponent().getClassName());
        return next.getStringExtra("url");
    }

    /** What a pull does: SwipeRefreshLayout hands its end to the listener the activity set. */
    static void refresh(SwipeRefreshLayout swipe) throws Exception {
        // Reads the layout's private mListener field by name; if the library renames the field,
        // getDeclaredField throws and every refresh test fails.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
    }

    @Test
    public void startLoadsTheStartPageAndClearsTheBadge() {
        // A stored count of 3 gives the later check something to see removed: after start the key
        // must be gone and the badge broadcast must carry 0.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("count", 3).commit();
        MainActivity main = start(new Intent());

        assertEquals(app.getString(R.string.startdonga), shadowOf(main.webView).getLastLoadedUrl());
        assertNotNull(app.getSystemService(NotificationManager.class).getNotificationChannel("donga_channel"));
        // The first broadcast after start is the badge update; the -1 default makes a missing
        // extra fail rather than pass as 0.
        Intent badge = shadowOf(app).getBroadcastIntents().get(0);
        assertEquals("android.intent.action.BADGE_COUNT_UPDATE", badge.getAction());
        assertEquals(0, badge.getIntExtra("badge_count", -1));
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app).contains("count"));
    }

    @Test
    public void pullToRefreshAndButtons() throws Exception {
        MainActivity main = start(new Intent());
        ShadowWebView web = shadowOf(main.webView);

        refresh(main.findViewById(R.id.MainActivity));
        assertEquals(1, web.getReloadInvocations());

        main.findViewById(R.id.btn_noti).performClick();
        assertEquals("https://www.dailynews.example/M/BreakNews", nextUrl());
        main.findViewById(R.id.btn_scraplist).performClick();
        assertEquals("https://www.dailynews.example/M/ScrapList", nextUrl());
        main.findViewById(R.id.btn_setting).performClick();
        assertEquals("https://www.dailynews.example/M/Setting", nextUrl());

        // With no currentUrl set, the backward button starts nothing. Once currentUrl holds an
        // article, the same button reopens it in the sub browser.
        main.findViewById(R.id.btn_backward).performClick();
        assertNull(shadowOf(app).getNextStartedActivity());
        AppState.currentUrl = "https://www.donga.com/news/article/1";
        main.findViewById(R.id.btn_backward).performClick();
        assertEquals("https://www.donga.com/news/article/1", nextUrl());

        // Scrolling to 500 first means a position of 0 afterwards proves that the top button reset
        // it.
        main.webView.scrollTo(0, 500);
        main.findViewById(R.id.btn_top).performClick();
        assertEquals(0, main.webView.getScrollY());
    }

    @Test
    public void backClosesAnOpenPopupFirst() {
        MainActivity main = start(new Intent());
        main.webView.addView(new WebView(main));
        AppState.newWindowOpened = true;

        assertTrue(main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertFalse(AppState.newWindowOpened);
        assertEquals(0, main.webView.getChildCount());
        assertFalse(main.isFinishing());
    }

    @Test
    public void resumeReloadsAStalePageAndAfterLogin() {
        MainActivity main = start(new Intent());
        ShadowWebView web = shadowOf(main.webView);

        // First round: finishRequested alone, with the stored load time unchanged, gives no
        // reload.
        controller.pause();
        AppState.finishRequested = true;
        controller.resume();
        assertEquals(0, web.getReloadInvocations());

        // Second round: a load time far in the past makes resume reload once and clear
        // finishRequested.
        controller.pause();
        AppState.finishRequested = true;
        AppState.lastLoadTime = "2000-01-01 00:00:00";
        controller.resume();
        assertEquals(1, web.getReloadInvocations());
        assertFalse(AppState.finishRequested);

        // Third round: loginChanged causes another reload (total 2) and is cleared, so it cannot
        // fire again on the next resume.
        controller.pause();
        AppState.finishRequested = true;
        AppState.loginChanged = true;
        controller.resume();
        assertEquals(2, web.getReloadInvocations());
        assertFalse(AppState.loginChanged);
    }

    @Test
    public void dailyInterstitialOncePerSplashStartUnlessTodayIsStored() {
        // A pending interstitial starts IntersDynamicActivity on the first resume and clears the
        // flag. A plain pause/resume afterwards starts nothing.
        AppState.interstitialPending = true;
        start(new Intent());
        assertEquals(IntersDynamicActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertFalse(AppState.interstitialPending);

        controller.pause().resume();
        assertNull(shadowOf(app).getNextStartedActivity());

        // Stores today's date as yyyy-MM-dd under popupDate. With that stored, even a newly raised
        // pending flag must not start the interstitial.
        String today = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(new Date());
        app.getSharedPreferences("popupDate", 0).edit().putString("popupDate", today).commit();
        AppState.interstitialPending = true;
        controller.pause().resume();
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void pushedUrlOpensInTheSubBrowser() {
        AppState.pushReceived = true;
        // The push extras match what a notification tap carries. The pushed URL must open in
        // Main2Activity and pushReceived must be cleared.
        start(new Intent().putExtra("push", "true").putExtra("push_url", "https://www.donga.com/news/article/7"));
        assertEquals("https://www.donga.com/news/article/7", nextUrl());
        assertFalse(AppState.pushReceived);

        // A later push sets the flag again: resuming without its tap does not reopen the old page.
        AppState.pushReceived = true;
        controller.pause().resume();
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
