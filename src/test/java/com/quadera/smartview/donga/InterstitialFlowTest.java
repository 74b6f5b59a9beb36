/*
 * Drives the SDK's scheduled interstitials end to end against the gateway. serve answers the
 * config and the three ad sources, renaming image URLs per test so that nothing comes from the
 * image cache, and earlierRun stores a config as a previous launch would, then resets the SDK and
 * the server. host and preloading create a Host, an InterstitialAd subclass whose handler records
 * result codes and which exposes the held preloaded ad. nextDialog finds the AdlibDialogActivity
 * the SDK started, and the test builds it and searches it with find. endProcess releases every
 * Host after each test.
 */
package com.quadera.smartview.donga;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;

import com.rentanix.adnext.AdSdk;
import com.rentanix.adnext.AdlibDialogActivity;
import com.rentanix.adnext.InterstitialAd;
import com.rentanix.adnext.config.AdPlatform;
import com.rentanix.adnext.nativeview.AdContentView;
import com.rentanix.adnext.nativeview.MediaContentView;
import com.rentanix.adnext.nativeview.InteractionAdView;
import com.rentanix.adnext.nativeview.NativeAdView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The interstitials the config schedules (S3): the "@start" one, the preloaded one and the exit one,
 * shown by AdlibDialogActivity in the view of their source.
 */
public class InterstitialFlowTest extends AppTestBase {

    /** InterstitialAd as a caller extends it, with the handler the preloaded dialog reports to. */
    static class Host extends InterstitialAd {
        /**
         * Holds the what value of every message the SDK posts to uiHandler, in arrival order.
         */
        final List<Integer> results = new ArrayList<>();

        Host() {
            super(AppState.appKey);
            // uiHandler is a field of InterstitialAd. It is set in the constructor, before
            // initialize, so every report reaches this list.
            uiHandler = new Handler(Looper.getMainLooper()) {
                @Override
                public void handleMessage(Message msg) {
                    results.add(msg.what);
                }
            };
        }

        /** The preloaded ad it holds, as AdDataHandler stored it. */
        JSONObject held() {
            // The held ad is a JSON object carrying adMode, adData and adDate. It reads null once
            // the ad has been shown.
            return preloadedAd;
        }

        void hold(JSONObject ad) {
            // Puts an ad in directly, bypassing the loaders; this lets a test hold a kind of ad
            // that the loaders would not.
            preloadedAd = ad;
        }
    }

    /**
     * Every Host made in this test, kept so that endProcess can release each one even when the
     * test fails.
     */
    private final List<InterstitialAd> started = new ArrayList<>();
    /**
     * Counts serve calls across the whole run and is never reset, so the image URLs differ between
     * tests.
     */
    private static int run;

    /** The rotators a test started are released as the app's exit does. */
    @After
    public void endProcess() {
        for (InterstitialAd ad : started) {
            ad.release(app);
        }
    }

    /** The shipped config without the "@start" dialog campaign (S4), as a JSON object to vary. */
    private static JSONObject config() throws Exception {
        JSONObject config = new JSONObject(read("stubs/data/ad/config"));
        JSONObject schedule = config.getJSONObject("data").getJSONObject("xschedule");
        // Empties the "@start" dialog list and clears dlg, so only interstitials start.
        schedule.getJSONObject("inters").getJSONObject("@start").put("dialog", new JSONArray());
        schedule.put("dlg", "");
        return config;
    }

    private static JSONObject source(JSONObject config, String name) throws Exception {
        return config.getJSONObject("data").getJSONObject(name);
    }

    /** The config with only the given source in the interstitial order. */
    private static JSONObject only(String name) throws Exception {
        JSONObject config = config();
        for (String other : new String[]{"xnative", "xsmart", "xrtbnative", "xgapping"}) {
            // An inters_order of 1 keeps a source in the order, and 0 takes it out.
            source(config, other).put("inters_order", other.equals(name) ? 1 : 0);
        }
        return config;
    }

    /** Preloads every second. */
    private static JSONObject preloadEverySecond(JSONObject config) throws Exception {
        source(config, "xpreload").put("interval", 1);
        return config;
    }

    private static String read(String path) throws Exception {
        return new String(Files.readAllBytes(Paths.get(path)), "UTF-8");
    }

    /**
     * Serves the config, and the ads with image addresses no earlier test has loaded, so no image
     * is in the image cache yet.
     */
    private void serve(JSONObject config) throws Exception {
        stub.answer("/ad/config", config.toString());
        run++;
        for (String path : new String[]{"/ad/native", "/ad/rtbnative", "/ad/smart"}) {
            // Rewrites each .png" ending to .png?run=N"; for example, the third serve call yields
            // .png?run=3".
            stub.answer(path, read("stubs/data" + path).replace(".png\"", ".png?run=" + run + "\""));
        }
    }

    /** Runs the main looper while the SDK's threads and timers work, for up to ~15 s. */
    private static void await(BooleanSupplier done) throws InterruptedException {
        // Runs six rounds of settleUntil, and each round stops at once when the condition holds.
        for (int i = 0; i < 6 && !done.getAsBoolean(); i++) {
            settleUntil(done);
        }
    }

    /** An earlier run of the app: the daily interstitial's screen starts the SDK, which stores its config. */
    private void earlierRun() throws Exception {
        ActivityController<IntersDynamicActivity> run = Robolectric.buildActivity(IntersDynamicActivity.class).setup();
        // Waits until the SDK has written its config into the co.adnext preferences under
        // config_data|appKey.
        await(() -> !app.getSharedPreferences("co.adnext", 0).getString("config_data|" + AppState.appKey, "").isEmpty());
        run.pause().stop().destroy();
        // The stored config survives, but the SDK's platforms and the server's answers and
        // requests are dropped, as at a new launch.
        AdPlatform.releaseAll();
        shadowOf(app).clearNextStartedActivities();
        stub.reset();
    }

    private Host host(Activity activity) {
        Host host = new Host();
        started.add(host);
        // The Host is added to started first, so it is released even if initialize throws.
        host.initialize(activity);
        return host;
    }

    private Host preloading(Activity activity) throws Exception {
        Host host = host(activity);
        await(() -> AdPlatform.getInstance().isConfigInitialized(app, AppState.appKey));
        // Nothing is held yet: the call starts the preload timer.
        assertFalse(host.showInterstitial("main"));
        return host;
    }

    /** The next AdlibDialogActivity the app or the SDK started. */
    private Intent nextDialog() throws Exception {
        Intent[] found = new Intent[1];
        await(() -> {
            // Passes over other started activities, and skips any started intent that has no
            // component.
            for (Intent next; found[0] == null && (next = shadowOf(app).getNextStartedActivity()) != null; ) {
                if (next.getComponent() != null && next.getComponent().getClassName().equals(AdlibDialogActivity.class.getName())) {
                    found[0] = next;
                }
            }
            return found[0] != null;
        });
        // await gives up silently, so a missing dialog is reported here.
        assertNotNull("AdlibDialogActivity started", found[0]);
        return found[0];
    }

    private static <T extends View> T find(View view, Class<T> type) {
        // Searches depth-first, checking a parent before its children, and returns the first match
        // or null.
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static Activity screen() {
        // A bare activity on which a Host can be initialized, unrelated to the app's own screens.
        return Robolectric.buildActivity(Activity.class).setup().get();
    }

    @Test
    public void startInterstitialShowsTheFirstReadyAdOfTheConfiguredOrder() throws Exception {
        // The config is served twice because earlierRun resets the server after the first launch
        // has stored it.
        serve(config());
        earlierRun();
        serve(config());
        // The second launch starts the "@start" interstitial from the stored config.
        Robolectric.buildActivity(IntersDynamicActivity.class).setup();

        Intent start = nextDialog();
        assertEquals("interstitial", start.getStringExtra("type"));
        assertEquals("@start", start.getStringExtra("position"));
        // A default of true makes this assertion fail if the extra is missing.
        assertFalse(start.getBooleanExtra("preload", true));
        // The native ad (first in the order) came back before its image was saved, so the
        // exchange ad (second) is shown.
        assertEquals(1, stub.requests("/ad/native").size());
        assertEquals(21, start.getIntExtra("adMode", 0));

        AdlibDialogActivity dialog = Robolectric.buildActivity(AdlibDialogActivity.class, start).setup().get();
        AdContentView view = find(dialog.getWindow().getDecorView(), AdContentView.class);
        assertNotNull(view);
        shadowOf(app).clearNextStartedActivities();
        // The ad view's first child takes the click, and the landing is wrapped by /ad/click with
        // svc 1.
        view.getChildAt(0).performClick();
        Intent landing = shadowOf(app).getNextStartedActivity();
        assertTrue(landing.getDataString().startsWith(stub.base() + "/ad/click?key=" + AppState.appKey));
        assertTrue(landing.getDataString().endsWith("&type=1&prod=2&svc=1&landing=https%3A%2F%2Fwww.example.com%2Flanding"));
    }

    @Test
    public void preloadedInterstitialIsShownWhileValid() throws Exception {
        serve(config());
        Host host = preloading(screen());
        await(() -> host.held() != null);
        JSONObject held = host.held();
        // adMode 21 is the same kind that the start test shows for the exchange ad.
        assertEquals(21, held.getInt("adMode"));
        // adDate records when the ad was held; the ad counts as valid for 600000 ms, which is ten
        // minutes.
        assertTrue(System.currentTimeMillis() - held.getLong("adDate") < 600000);

        assertTrue(host.showInterstitial("main"));
        Intent shown = nextDialog();
        assertTrue(shown.getBooleanExtra("preload", false));
        assertEquals("main", shown.getStringExtra("position"));
        assertEquals(21, shown.getIntExtra("adMode", 0));
        // The dialog receives the held adData as a JSON string, and the Host no longer holds the
        // ad.
        assertEquals(held.getJSONObject("adData").toString(), shown.getStringExtra("data"));
        assertNull(host.held());
        AdlibDialogActivity dialog = Robolectric.buildActivity(AdlibDialogActivity.class, shown).setup().get();
        assertNotNull(find(dialog.getWindow().getDecorView(), AdContentView.class));
    }

    @Test
    @Config(qualifiers = "xhdpi")
    public void paddedInterstitialKeeps20DpPaddingOnADenseScreen() throws Exception {
        serve(config());
        Host host = preloading(screen());
        await(() -> host.held() != null);
        assertTrue(host.showInterstitial("main"));
        AdlibDialogActivity dialog = Robolectric.buildActivity(AdlibDialogActivity.class, nextDialog()).setup().get();
        AdContentView view = find(dialog.getWindow().getDecorView(), AdContentView.class);
        // 640 px wide at density 2: 615 px usable is 307 dp, less 20 dp padding is 287 dp = 574 px.
        assertEquals(574, view.getChildAt(0).getLayoutParams().width);
    }

    @Test
    public void expiredPreloadedInterstitialIsDropped() throws Exception {
        serve(config());
        Host host = preloading(screen());
        await(() -> host.held() != null);
        // Backdates the ad by 601 s, which is one second past the 600 s window.
        host.held().put("adDate", System.currentTimeMillis() - 601000);
        shadowOf(app).clearNextStartedActivities();

        // The stale ad is refused, and nothing is started.
        assertFalse(host.showInterstitial("main"));
        assertNull(shadowOf(app).getNextStartedActivity());
        // The timer starts again and loads a new one.
        await(() -> host.held() != null);
        assertTrue(System.currentTimeMillis() - host.held().getLong("adDate") < 600000);
    }

    @Test
    public void nativeImageAdShowsInMediaContentViewAndResultsReachInterstitialAd() throws Exception {
        // Only the native source is served, preloading every second, so a second load comes soon.
        serve(preloadEverySecond(only("xnative")));
        Host host = preloading(screen());
        // The first load saves the image, a later one holds the ad.
        await(() -> host.held() != null);
        assertEquals(11, host.held().getInt("adMode"));
        // There are at least two native requests: the one that saved the image and the one whose
        // ad was held.
        assertTrue(stub.requests("/ad/native").size() >= 2);

        assertTrue(host.showInterstitial("main"));
        ActivityController<AdlibDialogActivity> controller = Robolectric.buildActivity(AdlibDialogActivity.class, nextDialog()).setup();
        AdlibDialogActivity dialog = controller.get();
        MediaContentView view = find(dialog.getWindow().getDecorView(), MediaContentView.class);
        assertNotNull(view);
        shadowOf(app).clearNextStartedActivities();
        ((ViewGroup) view.getChildAt(0)).performClick();
        Intent landing = shadowOf(app).getNextStartedActivity();
        assertTrue(landing.getDataString().startsWith(stub.base() + "/ad/click?key=" + AppState.appKey));
        // This view uses svc 2, whereas the exchange ad uses svc 1.
        assertTrue(landing.getDataString().endsWith("&type=1&prod=2&svc=2&landing=https%3A%2F%2Fwww.example.com%2Fnative"));
        dialog.finish();
        // Finishing and pausing the dialog makes it report its close to the Host.
        controller.pause();
        await(() -> host.results.contains(8527));
        // Exactly these four codes, in this order, must reach the Host's handler by the time the
        // dialog has closed.
        assertEquals(Arrays.asList(1, 8528, 2, 8527), host.results);
    }

    @Test
    public void rtbNativeAdShowsInNativeAdView() throws Exception {
        serve(preloadEverySecond(only("xrtbnative")));
        Host host = preloading(screen());
        await(() -> host.held() != null);
        // adMode 41 is the held rtb native ad, just as 11 was the native ad and 21 the exchange
        // ad.
        assertEquals(41, host.held().getInt("adMode"));

        assertTrue(host.showInterstitial("main"));
        AdlibDialogActivity dialog = Robolectric.buildActivity(AdlibDialogActivity.class, nextDialog()).setup().get();
        NativeAdView view = find(dialog.getWindow().getDecorView(), NativeAdView.class);
        // The dialog stays open, unlike in the 3-D case.
        assertFalse(dialog.isFinishing());
        shadowOf(app).clearNextStartedActivities();
        ((ViewGroup) view.getChildAt(0)).performClick();
        // This view asks for the landing page unwrapped (svc 4).
        assertEquals("https://www.example.com/rtbnative", shadowOf(app).getNextStartedActivity().getDataString());
    }

    @Test
    public void threeDAdIsPassedOverWithoutTheEngine() throws Exception {
        serve(preloadEverySecond(only("xgapping")));
        Host host = preloading(screen());
        // Three gapping requests show that the preload timer kept loading without ever holding an
        // ad.
        await(() -> stub.requests("/ad/gapping").size() >= 3);
        assertEquals("trid1127", stub.requests("/ad/gapping").get(0).params().get("engine"));
        // The first answer fetched the contents; the later ones found them saved and were passed
        // over for the missing engine, so no 3-D ad is ever held.
        assertEquals(1, stub.requests("/ad/inters3d.pak").size());
        // The fetched contents are kept under the files dir at 25 bytes.
        assertEquals(25, new File(app.getFilesDir(), "co.adnext/gapping/inters/inters3d/inters3d.pak").length());
        assertNull(host.held());
    }

    @Test
    public void threeDContentsAnsweredWithoutAnIntervalAreFetchedWhole() throws Exception {
        serve(preloadEverySecond(only("xgapping")));
        // Removes the interval from the gapping answer.
        stub.answer("/ad/gapping", read("stubs/data/ad/gapping").replace("\"interval\":60,", ""));
        // The first 10 bytes of an earlier download; the stand-in answers the range with the whole file.
        byte[] contents = Files.readAllBytes(Paths.get("stubs/data/ad/inters3d.pak"));
        File pak = new File(app.getFilesDir(), "co.adnext/gapping/inters/inters3d/inters3d.pak");
        pak.getParentFile().mkdirs();
        // Leaves a 10-byte partial file where the SDK stores the contents, so that its next fetch
        // asks for a range.
        Files.write(pak.toPath(), Arrays.copyOf(contents, 10));
        preloading(screen());
        // The wait ends once a second request has been made and the file has reached 25 bytes. The
        // file must then match the served file byte for byte.
        await(() -> stub.requests("/ad/inters3d.pak").size() >= 2 && pak.length() >= 25);
        assertArrayEquals(contents, Files.readAllBytes(pak.toPath()));
    }

    @Test
    public void threeDAdClosesOnTheMissingEngine() throws Exception {
        serve(only("xgapping"));
        Host host = host(screen());
        // A 3-D ad held from a time the engine was there (the loaders hold one only then; the SDK
        // deletes the engine on a version change, SettingsManager.initFlag).
        JSONObject ad = new JSONObject(read("stubs/data/ad/gapping")).getJSONObject("data").getJSONArray("ads").getJSONObject(0);
        JSONObject data = new JSONObject().put("pak_path", new File(app.getFilesDir(), "co.adnext/gapping/inters/inters3d/inters3d.pak").getPath()).put("length", 25).put("ad", ad);
        // adMode 31 is the 3-D kind, and an adDate of now keeps the ad valid.
        host.hold(new JSONObject().put("adMode", 31).put("adData", data).put("adDate", System.currentTimeMillis()));

        assertTrue(host.showInterstitial("main"));
        ActivityController<AdlibDialogActivity> dialog = Robolectric.buildActivity(AdlibDialogActivity.class, nextDialog()).setup();
        // Without the engine, the dialog finishes during setup and never adds an
        // InteractionAdView.
        assertTrue(dialog.get().isFinishing());
        assertNull(find(dialog.get().getWindow().getDecorView(), InteractionAdView.class));
        await(() -> host.results.contains(8527));
        // Idles once more so that any late message would still show up in the list.
        shadowOf(Looper.getMainLooper()).idle();
        // Only two codes reach the Host here, where the native ad's full show produced four.
        assertEquals(Arrays.asList(1, 8527), host.results);
    }

    @Test
    public void exitShowsTheExitInterstitialAndKeepsTheSdk() throws Exception {
        serve(config());
        ActivityController<Activity> screen = Robolectric.buildActivity(Activity.class).setup();
        Host host = preloading(screen.get());
        await(() -> host.held() != null);
        shadowOf(app).clearNextStartedActivities();

        screen.get().finish();
        // onPause on a finishing activity is what triggers the exit path.
        host.onPause(screen.get());
        Intent exit = nextDialog();
        assertEquals("@exit", exit.getStringExtra("position"));
        // The SDK stays enabled while the exit dialog is pending.
        assertFalse(AdSdk.getInstance().disabled);
        // The exit ad releases the SDK when it closes.
        Robolectric.buildActivity(AdlibDialogActivity.class, exit).setup().pause().stop().destroy();
        assertTrue(AdSdk.getInstance().disabled);
    }

    @Test
    public void exitWithoutAnExitInterstitialReleasesTheSdk() throws Exception {
        serve(config());
        ActivityController<Activity> screen = Robolectric.buildActivity(Activity.class).setup();
        Host host = host(screen.get());
        await(() -> AdPlatform.getInstance().isConfigInitialized(app, AppState.appKey));
        AdPlatform platform = AdPlatform.getInstance();
        shadowOf(app).clearNextStartedActivities();

        screen.get().finish();
        host.onPause(screen.get());
        // No exit dialog starts, and the SDK is shut down at once.
        assertNull(shadowOf(app).getNextStartedActivity());
        assertTrue(AdSdk.getInstance().disabled);
        // getInstance now returns a new platform, which shows the old one was released.
        assertTrue(platform != AdPlatform.getInstance());
    }
}
