package com.quadera.smartview.donga;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebResourceRequest;

import com.google.firebase.FirebaseApp;

import org.junit.After;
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
    protected StubServer stub;
    protected Application app;

    @Before
    public void startHost() throws Exception {
        stub = StubServer.start();
        app = RuntimeEnvironment.getApplication();
        if (FirebaseApp.getApps(app).isEmpty()) {
            FirebaseApp.initializeApp(app);
        }
        AppState.versionUrl = stub.base() + "/version";
        AppState.checkFsUrl = stub.base() + "/CheckFS";
        AppState.videoPlaying = false;
        AppState.refreshing = false;
        AppState.loginChanged = false;
        AppState.pushToken = "";
        AppState.pushPermission = 0;
        AppState.currentUrl = "";
        AppState.newWindowOpened = false;
        AppState.finishRequested = false;
        AppState.debugMode = false;
    }

    @After
    public void stopHost() {
        stub.stop();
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
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
    }
}
