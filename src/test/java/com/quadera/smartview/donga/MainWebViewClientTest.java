/*
 * Robolectric tests for the WebView client on both screens. Each link is fed to
 * shouldOverrideUrlLoading and the test reads what was started: an outside app, the store,
 * Main2Activity, an in-place load, a reload or a finish. Handling differs by scheme and by host.
 * Main and sub screens treat the same host differently, so each test picks the screen it builds.
 * Intents started during setup are drained first, so follow only sees the intent its own link
 * produced.
 */
package com.quadera.smartview.donga;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;
import android.webkit.WebView;

import org.junit.Test;
import org.robolectric.Robolectric;

public class MainWebViewClientTest extends AppTestBase {

    /**
     * Built without an intent, so the start page is what loads.
     */
    private MainActivity main() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private Main2Activity sub(String url) {
        return Robolectric.buildActivity(Main2Activity.class, new Intent(app, Main2Activity.class).putExtra("url", url)).setup().get();
    }

    /**
     * Reads back the client the activity installed on the view; the cast fails if another client
     * type was set.
     */
    private static MainWebViewClient client(WebView view) {
        return (MainWebViewClient) shadowOf(view).getWebViewClient();
    }

    /**
     * Asserts the client took over the link (returned true), then pops the next started activity,
     * which is null when the link started nothing.
     */
    private Intent follow(WebView view, String url) {
        assertTrue(client(view).shouldOverrideUrlLoading(view, link(url)));
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void otherSchemesGoToOtherApps() {
        WebView view = main().webView;
        // Discards whatever setup started, so the next follow sees only its own intent.
        shadowOf(app).getNextStartedActivity();

        // The "system:" prefix is dropped and the rest goes to an outside viewer as an ACTION_VIEW
        // intent.
        Intent system = follow(view, "system:https://www.example.com/a");
        assertEquals(Intent.ACTION_VIEW, system.getAction());
        assertEquals("https://www.example.com/a", system.getDataString());

        assertEquals("market://details?id=com.kakao.talk", follow(view, "market://details?id=com.kakao.talk").getDataString());

        // mailto links become ACTION_SENDTO rather than ACTION_VIEW.
        Intent mail = follow(view, "mailto:news@donga.com");
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:news@donga.com", mail.getDataString());

        // An intent URI with a #Intent;...;end fragment is parsed, giving data "//send?text=a".
        // The same text without that fragment is not overridden at all.
        assertEquals("//send?text=a", follow(view, "intent://send?text=a#Intent;package=com.kakao.talk;end;").getDataString());
        assertFalse(client(view).shouldOverrideUrlLoading(view, link("intent://send?text=a")));
    }

    @Test
    public void linksWithoutAHostGoOutsideAndAMissingAppIsNoCrash() {
        WebView view = main().webView;
        shadowOf(app).getNextStartedActivity();
        // Links without a host, such as tel:, leave the app from both the main and the sub screen.
        assertEquals("tel:0212345678", follow(view, "tel:0212345678").getDataString());
        WebView subView = sub("https://www.donga.com/news/1").findViewById(R.id.webViewMain);
        shadowOf(app).getNextStartedActivity();
        assertEquals("tel:0212345678", follow(subView, "tel:0212345678").getDataString());

        // checkActivities(true) makes Robolectric throw when no activity matches. follow still
        // sees true and a null result, so the client absorbs the failure instead of crashing.
        shadowOf(app).checkActivities(true);
        assertNull(follow(view, "mailto:news@donga.com"));
    }

    @Test
    public void intentWithoutItsAppOpensTheStore() throws Exception {
        WebView view = main().webView;
        // Only a store activity that handles market: is registered. Each intent's target package
        // is therefore missing, which forces the fallback to its store page.
        shadowOf(app).checkActivities(true);
        ComponentName store = new ComponentName("com.android.vending", "com.android.vending.Store");
        IntentFilter market = new IntentFilter(Intent.ACTION_VIEW);
        market.addDataScheme("market");
        market.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(store);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(store, market);

        assertEquals("market://details?id=com.kakao.talk", follow(view, "intent://send#Intent;package=com.kakao.talk;end;").getDataString());
        // This package's store link gets hl=ko appended; the others do not.
        assertEquals("market://details?id=jp.naver.line.android&hl=ko", follow(view, "intent://msg/text/a#Intent;package=jp.naver.line.android;end;").getDataString());
        assertEquals("market://details?id=com.example.scanner", follow(view, "intent:zxing://scan/#Intent;package=com.example.scanner;end;").getDataString());
        // A scheme=zxing entry and a final "end" without a semicolon still yield the package's
        // store page.
        assertEquals("market://details?id=com.example.scanner", follow(view, "intent:zxing://scan/#Intent;scheme=zxing;package=com.example.scanner;end").getDataString());
        // With no package given there is no store page to build, and a plain ACTION_VIEW intent
        // results.
        assertEquals(Intent.ACTION_VIEW, follow(view, "intent:zxing://scan/#Intent;end;").getAction());
    }

    @Test
    public void mainScreenOpensDongaLinksInTheSubBrowserAndReloadsHome() {
        MainActivity main = main();
        WebView view = main.webView;
        shadowOf(app).getNextStartedActivity();

        // A news article on the main screen opens in Main2Activity and is recorded as
        // AppState.currentUrl.
        Intent article = follow(view, "https://www.donga.com/news/article/all/1");
        assertEquals(Main2Activity.class.getName(), article.getComponent().getClassName());
        assertEquals("https://www.donga.com/news/article/all/1", article.getStringExtra("url"));
        assertEquals("https://www.donga.com/news/article/all/1", AppState.currentUrl);

        // The site's home page starts nothing; the main view reloads instead.
        assertNull(follow(view, "https://www.donga.com/"));
        assertEquals(1, shadowOf(view).getReloadInvocations());

        assertEquals(Intent.ACTION_VIEW, follow(view, "https://www.example.com/").getAction());

        // Following the login page raises loginChanged, which the main screen's resume turns into
        // a reload.
        follow(view, "https://secure.donga.com/membership/login.php");
        assertTrue(AppState.loginChanged);
    }

    @Test
    public void subBrowserLoadsAllowedHostsAndClosesOnHome() {
        Main2Activity sub = sub("https://www.donga.com/news/1");
        WebView view = sub.findViewById(R.id.webViewMain);
        shadowOf(app).getNextStartedActivity();

        // In the sub browser this login host loads in place: nothing starts, and it becomes the
        // last loaded URL. A share page and an unknown host go to outside apps.
        assertNull(follow(view, "https://nid.naver.com/login"));
        assertEquals("https://nid.naver.com/login", shadowOf(view).getLastLoadedUrl());
        assertEquals(Intent.ACTION_VIEW, follow(view, "https://www.facebook.com/sharer/share?u=x").getAction());
        assertEquals(Intent.ACTION_VIEW, follow(view, "https://www.example.com/").getAction());

        // This host ends the sub browser, raising finishRequested so the main screen acts on it
        // when it resumes.
        assertNull(follow(view, "https://alpha.donga.com/M"));
        assertTrue(AppState.finishRequested);
        assertTrue(sub.isFinishing());
    }

    @Test
    public void articlePagesSwitchToTheBottomMenu() {
        Main2Activity sub = sub("https://www.donga.com/news/1");
        WebView view = sub.findViewById(R.id.webViewMain);

        // An article URL hides menu1, shows menu2 and records currentUrl. A list URL switches the
        // two menus back.
        client(view).onPageStarted(view, "https://www.donga.com/news/article/all/1", null);
        assertEquals(View.GONE, sub.findViewById(R.id.menu1).getVisibility());
        assertEquals(View.VISIBLE, sub.findViewById(R.id.menu2).getVisibility());
        assertEquals("https://www.donga.com/news/article/all/1", AppState.currentUrl);

        client(view).onPageStarted(view, "https://www.donga.com/news/List", null);
        assertEquals(View.VISIBLE, sub.findViewById(R.id.menu1).getVisibility());
        assertEquals(View.GONE, sub.findViewById(R.id.menu2).getVisibility());
    }
}
