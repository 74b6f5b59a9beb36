/*
 * Base class that puts the process in a known state before every Robolectric test of the app.
 * startHost starts one StubServer on first use and resets it on each test, drops the ad SDK's
 * platforms and image caches, and calls host to point Firebase, AppState's URLs and the
 * ADLIB_GW_URL meta-data at the server. It then zeroes AppState's flags. Subclasses use link to
 * fake WebView navigations and settleUntil to pump the main looper while background threads
 * answer.
 */
package com.quadera.smartview.donga;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.webkit.WebResourceRequest;

import com.google.firebase.FirebaseApp;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.rentanix.adnext.AdSdk;
import com.rentanix.adnext.config.AdPlatform;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.Collections;
import java.util.Map;

import stubs.StubServer;

/**
 * The host's part for the app's tests: Firebase initialized as the system would, the app's two
 * servers pointed at the stand-in, and AppState as a new process has it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    /** One stand-in for the whole run, as the SDK keeps the gateway's address for the process. */
    protected static StubServer stub;
    protected Application app;

    @Before
    public void startHost() throws Exception {
        if (stub == null) {
            stub = StubServer.start();
        }
        // Clears the answers and recorded requests left by the previous test, because the server
        // itself outlives every test.
        stub.reset();
        // The ad SDK and its image cache as a new process has them.
        AdPlatform.releaseAll();
        AdSdk.getInstance().disabled = false;
        // Guarded so that a run whose tests never configured the image loader skips the cache
        // clearing.
        if (ImageLoader.getInstance().isInited()) {
            ImageLoader.getInstance().clearMemoryCache();
            ImageLoader.getInstance().clearDiskCache();
        }
        app = RuntimeEnvironment.getApplication();
        host(stub, app);
        AppState.mainActivityStarted = false;
        AppState.pushReceived = false;
        AppState.loginChanged = false;
        AppState.pushToken = "";
        AppState.pushPermission = 0;
        AppState.currentUrl = "";
        AppState.newWindowOpened = false;
        AppState.finishRequested = false;
        AppState.interstitialPending = false;
    }

    /**
     * What the system and a run set up before the app starts: Firebase, and the app's and the ad
     * SDK's servers (AppState's two addresses, the manifest meta-data ADLIB_GW_URL) on the stand-in.
     */
    static void host(StubServer stub, Application app) throws Exception {
        // Initializes Firebase only when no Firebase app exists yet for this Application.
        if (FirebaseApp.getApps(app).isEmpty()) {
            FirebaseApp.initializeApp(app);
        }
        AppState.versionUrl = stub.base() + "/version";
        AppState.checkFsUrl = stub.base() + "/CheckFS";
        // Edits the package manager's own ApplicationInfo, so the SDK sees the server's gateway
        // when it reads the meta-data later.
        ApplicationInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo;
        if (info.metaData == null) {
            info.metaData = new Bundle();
        }
        info.metaData.putString("ADLIB_GW_URL", stub.base() + "/ad/config");
    }

    /** A link the page asks the WebView to follow. */
    protected static WebResourceRequest link(String url) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }

    /** Runs the main looper while the app's own threads answer, until the condition holds. */
    protected static void settleUntil(java.util.function.BooleanSupplier done) throws InterruptedException {
        // Runs at most 100 rounds, each advancing the looper clock by 100 ms and sleeping 20 ms
        // for the real threads, which is about 10 s of looper time. It returns silently if the
        // condition never holds, so the caller's asserts report the failure.
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
    }
}
