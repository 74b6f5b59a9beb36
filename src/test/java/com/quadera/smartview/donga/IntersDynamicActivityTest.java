/*
 * Tests the daily popup ad that IntersDynamicActivity fetches from the gateway. open builds the
 * activity and waits until an ad view is added to the container or the activity finishes. The
 * tests then check the gateway requests, the click-through, an HTML creative, the failures that
 * toast and close, and the stored "don't show today" date. logged searches Robolectric's captured
 * ADNext log.
 */
package com.quadera.smartview.donga;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CheckBox;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

public class IntersDynamicActivityTest extends AppTestBase {

    private IntersDynamicActivity activity;
    private ViewGroup container;

    private void open() throws Exception {
        activity = Robolectric.buildActivity(IntersDynamicActivity.class).setup().get();
        container = activity.findViewById(R.id.container);
        // Either outcome ends the wait, because a failed ad finishes the activity instead of
        // adding a view.
        settleUntil(() -> container.getChildCount() > 0 || activity.isFinishing());
    }

    private static boolean logged(String text) {
        return ShadowLog.getLogsForTag("ADNext").stream().anyMatch(log -> log.msg.contains(text));
    }

    @Test
    public void showsTheImageCreativeFromTheGateway() throws Exception {
        open();
        assertEquals(1, container.getChildCount());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.checkBox).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.cancelBtn).getVisibility());

        Map<String, String> config = stub.requests("/ad/config").get(0).params();
        assertEquals(AppState.appKey, config.get("key"));
        assertEquals("A", config.get("ty"));
        assertEquals("trid1127", config.get("engine"));
        assertTrue(config.get("udid").length() > 0 && config.get("agent").length() > 0 && config.get("ver").length() > 0);
        Map<String, String> ad = stub.requests("/ad/smart").get(0).params();
        assertEquals(AppState.appKey, ad.get("key"));
        assertEquals("1", ad.get("type"));
        assertEquals("2", ad.get("prod"));
        assertEquals("320", ad.get("width"));
        assertEquals("480", ad.get("height"));
        // Impressions are reported only after the image loads, so the test waits for one before
        // counting. The image and the impression are each expected exactly once.
        settleUntil(() -> !stub.requests("/ad/imp").isEmpty());
        assertEquals(1, stub.requests("/ad/creative.png").size());
        assertEquals(1, stub.requests("/ad/imp").size());
    }

    @Test
    public void tapOpensTheLandingPageThroughTheClickWrapper() throws Exception {
        open();
        shadowOf(app).clearNextStartedActivities();
        container.getChildAt(0).performClick();
        // Waits for the SDK's onClickAd log line, which marks that the click was handled.
        settleUntil(() -> logged("onClickAd"));

        Intent landing = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, landing.getAction());
        // The landing goes through the server's /ad/click wrapper, with the real URL URL-encoded
        // at the end.
        assertTrue(landing.getDataString().startsWith(stub.base() + "/ad/click?key=" + AppState.appKey));
        assertTrue(landing.getDataString().endsWith("&type=1&prod=2&svc=1&landing=https%3A%2F%2Fwww.example.com%2Flanding"));
        assertTrue(logged("onClickAd"));
    }

    /** Keeps the WebView that was last given a page as data, as the HTML creative's is. */
    @Implements(WebView.class)
    public static class ShadowHtmlWebView extends ShadowWebView {
        /**
         * Static so the test can reach the WebView that the activity created internally.
         */
        static WebView last;
        @RealObject WebView self;

        @Implementation
        @Override
        protected void loadDataWithBaseURL(String baseUrl, String data, String mimeType, String encoding, String historyUrl) {
            super.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl);
            // Recorded after the load, so last is set only once a page has been handed in.
            last = self;
        }
    }

    @Test
    @Config(shadows = ShadowHtmlWebView.class)
    public void showsAnHtmlCreativeOnceItsPageHasLoaded() throws Exception {
        stub.answer("/ad/smart", new String(Files.readAllBytes(Paths.get("stubs/data/ad/smart-html")), "UTF-8"));
        activity = Robolectric.buildActivity(IntersDynamicActivity.class).setup().get();
        container = activity.findViewById(R.id.container);
        settleUntil(() -> ShadowHtmlWebView.last != null);
        WebView page = ShadowHtmlWebView.last;
        assertTrue(shadowOf(page).getLastLoadDataWithBaseURL().data.contains("landing"));

        // Robolectric never loads pages, so the test fires onPageFinished itself, and only then is
        // the creative added to the container.
        shadowOf(page).getWebViewClient().onPageFinished(page, "about:blank");
        settleUntil(() -> container.getChildCount() > 0);
        assertEquals(1, container.getChildCount());
    }

    @Test
    public void noAdShowsAToastAndCloses() throws Exception {
        stub.answer("/ad/smart", "{\"result\":\"0\",\"data\":{\"interval\":60,\"count\":0}}");
        open();
        // The failure both finishes the activity and shows the failure toast.
        assertTrue(activity.isFinishing());
        assertEquals("광고수신 실패", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void anUnknownBackgroundColourShowsAToastAndCloses() throws Exception {
        // Inserts a bgcolor before the img key of the normal ad answer. The activity rejects this
        // ad just as it does when no ad came.
        stub.answer("/ad/smart", new String(Files.readAllBytes(Paths.get("stubs/data/ad/smart")), "UTF-8").replace("\"img\"", "\"bgcolor\":\"#fff\",\"img\""));
        open();
        assertTrue(activity.isFinishing());
        assertEquals("광고수신 실패", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void dontShowTodayStoresTheDate() throws Exception {
        open();
        activity.findViewById(R.id.cancelBtn).performClick();
        assertTrue(activity.isFinishing());
        // Closing without the box checked reads back "1", which is the lookup's default and not a
        // date.
        assertEquals("1", app.getSharedPreferences("popupDate", 0).getString("popupDate", "1"));

        open();
        ((CheckBox) activity.findViewById(R.id.checkBox)).setChecked(true);
        activity.findViewById(R.id.cancelBtn).performClick();
        // With the box checked, the stored value is today's date in yyyy-MM-dd, formatted in the
        // default locale.
        String today = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(new Date());
        assertEquals(today, app.getSharedPreferences("popupDate", 0).getString("popupDate", ""));
    }
}
