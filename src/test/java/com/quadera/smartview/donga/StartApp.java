/*
 * Drives a full app launch in a Robolectric test and prints what happens. start() prepares the
 * StubServer and the host, and under -Dfirst=false it first plays an earlier run silently. It then
 * calls launch, which follows SplashActivity and every activity it starts for at most ten steps.
 * Each step runs settle so the looper and background threads can work, then show and showDialog
 * print and save the screen, and press answers an open alert dialog from the -Dpress list. While
 * the shared quiet field is true, show and showDialog return early, so nothing is printed or saved
 * and the shot counter stays put.
 */
package com.quadera.smartview.donga;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.List;

import stubs.StubServer;

/**
 * Starts the app as Android does: the launcher activity SplashActivity, with the host's part only
 * (Firebase initialized as the system would) and the app's servers pointed at the stand-in. It prints
 * each screen it reaches and saves a PNG of it in target/screens. Run it with
 * mvn test -Dtest=StartApp [-Dpress=동의,...] [-Dversion=1.0.0] [-Dfirst=false]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    /**
     * Created only just before the printed run, which is enough because save is reached only while
     * quiet is false.
     */
    private final File screens = new File("target/screens");
    /**
     * Counts saved images across activities and dialogs, so file names sort in the order the views
     * were saved: the first gets 01, the next 02.
     */
    private int shot;
    /**
     * True only during the silent earlier run under -Dfirst=false.
     */
    private boolean quiet;

    @Test
    public void start() throws Exception {
        StubServer stub = StubServer.start();
        // Set before the app is started, so even its first /version request gets the chosen
        // version.
        answerVersion(stub);
        Application app = RuntimeEnvironment.getApplication();
        AppTestBase.host(stub, app);
        if ("false".equals(System.getProperty("first"))) {
            // Stores false for the firstBeginning flag; commit writes it synchronously, so it is
            // in place before the launch below.
            app.getSharedPreferences("firstBeginning", 0).edit().putBoolean("firstBeginning", false).commit();
            // A later run follows an earlier one, in which the ad SDK stored its config. That run is
            // played first, unprinted, and ends as the user closes its screens, the last first.
            quiet = true;
            List<ActivityController<? extends Activity>> opened = launch(app, new ArrayDeque<>());
            // Walks the opened list backwards so the newest screen is finished and destroyed
            // first, with a settle after each so its teardown work runs before the next screen
            // goes.
            for (int i = opened.size() - 1; i >= 0; i--) {
                opened.get(i).get().finish();
                opened.get(i).pause().stop().destroy();
                settle();
            }
            settle();
            // Drops intents the quiet run started but did not follow, so the printed launch sees
            // only its own.
            shadowOf(app).clearNextStartedActivities();
            // reset also forgets the /version answer, which is why answerVersion runs again, and
            // it empties the request log so the printout covers only the printed run.
            stub.reset();
            answerVersion(stub);
            quiet = false;
        }
        screens.mkdirs();
        // Each -Dpress value is tried on the next dialog in turn; without the property
        // "".split(",") yields one empty string, which matches only a button with empty text, so
        // the run stops at the first dialog.
        launch(app, new ArrayDeque<>(Arrays.asList(System.getProperty("press", "").split(","))));
        settle();
        System.out.println("[stand-in] requests it got:");
        for (StubServer.Request request : stub.requests()) {
            System.out.println("  " + request);
        }
        stub.stop();
    }

    private static void answerVersion(StubServer stub) {
        if (System.getProperty("version") != null) {
            stub.answer("/version", "[{\"version\":\"" + System.getProperty("version") + "\"}]");
        }
    }

    /** Starts SplashActivity from the launcher and follows the screens it reaches; returns them. */
    private List<ActivityController<? extends Activity>> launch(Application app, Deque<String> presses) throws Exception {
        // An explicit intent with the launcher action and category, so SplashActivity gets the
        // same intent as a home-screen start.
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(app, SplashActivity.class.getName());
        List<ActivityController<? extends Activity>> opened = new ArrayList<>();
        // Intents waiting to be followed; it lives across steps, so an intent that was not
        // followed in an earlier step is still taken up later.
        Deque<Intent> started = new ArrayDeque<>();
        // setup() takes the activity through create, start, resume and visible.
        opened.add(Robolectric.buildActivity(SplashActivity.class, launch).setup());
        Activity activity = opened.get(0).get();
        // Ten steps cap the walk, so screens that keep starting activities cannot loop forever.
        for (int step = 0; step < 10; step++) {
            settle();
            show(activity);
            // Only the most recent dialog is looked at, once per step.
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog != null && dialog.isShowing()) {
                showDialog(dialog);
                // A dialog with no matching button ends the walk, and the press is taken off the
                // deque only after it matched.
                if (!press(dialog, presses.isEmpty() ? "" : presses.peek())) {
                    break;
                }
                presses.poll();
                settle();
            }
            // Robolectric hands started intents back newest first; they are followed in the order started.
            Deque<Intent> fresh = new ArrayDeque<>();
            // For intents started as A then B, the shadow returns B then A, and pushing each to
            // the front leaves A first.
            for (Intent intent; (intent = shadowOf(app).getNextStartedActivity()) != null; ) {
                fresh.push(intent);
            }
            started.addAll(fresh);
            Intent next = started.poll();
            // Intents with no component are printed and skipped, because only an explicit activity
            // class can be built here.
            while (next != null && next.getComponent() == null) {
                if (!quiet) {
                    System.out.println("[to another app] " + next);
                }
                next = started.poll();
            }
            // Nothing left to follow ends the walk.
            if (next == null) {
                break;
            }
            // The class is loaded by the name in the intent, so any activity on the test classpath
            // can be opened this way.
            Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
            opened.add(Robolectric.buildActivity(type, next).setup());
            activity = opened.get(opened.size() - 1).get();
        }
        return opened;
    }

    /** Lets the main looper and the app's own threads run for about two seconds. */
    private static void settle() throws InterruptedException {
        // 20 rounds of 100 ms looper time plus a 50 ms real sleep give the main looper 2 s of
        // scheduled work and the app's other threads about 1 s of wall time to post their results.
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(50);
        }
    }

    private void show(Activity activity) throws Exception {
        if (quiet) {
            return;
        }
        System.out.println("[screen] " + activity.getClass().getSimpleName() + (activity.isFinishing() ? " (finishing)" : ""));
        // Only screens whose intent carries adMode print the ad line, with its type and position
        // extras.
        if (activity.getIntent().hasExtra("adMode")) {
            System.out.println("  ad: " + activity.getIntent().getStringExtra("type") + " at " + activity.getIntent().getStringExtra("position")
                    + ", adMode " + activity.getIntent().getIntExtra("adMode", 0));
        }
        // The search starts at the decor view, so a WebView anywhere in the window is found; only
        // the first in depth-first order is reported.
        WebView webView = findWebView(activity.getWindow().getDecorView());
        if (webView != null) {
            System.out.println("  WebView URL: " + shadowOf(webView).getLastLoadedUrl());
        }
        save(activity.getWindow().getDecorView(), activity.getClass().getSimpleName());
    }

    private void showDialog(Dialog dialog) throws Exception {
        if (quiet) {
            return;
        }
        // Only AlertDialogs get their title, message and buttons printed; any other dialog is only
        // saved.
        if (dialog instanceof AlertDialog) {
            AlertDialog alert = (AlertDialog) dialog;
            ShadowAlertDialog shadow = shadowOf(alert);
            System.out.println("[dialog] title: " + shadow.getTitle());
            System.out.println("  message: " + shadow.getMessage());
            // Negative comes before positive here and in press, so buttons print in the order they
            // are matched.
            for (int which : new int[]{AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_POSITIVE}) {
                Button button = alert.getButton(which);
                if (button != null && button.getVisibility() == View.VISIBLE) {
                    System.out.println("  button: " + button.getText());
                }
            }
        }
        // Every dialog image is named dialog, and the shot number keeps the files apart.
        save(dialog.getWindow().getDecorView(), "dialog");
    }

    /** Presses the dialog's button with that text; false when it has none. */
    private static boolean press(Dialog dialog, String text) {
        // A dialog that is not an AlertDialog cannot be pressed, so it always ends the walk.
        if (!(dialog instanceof AlertDialog)) {
            return false;
        }
        for (int which : new int[]{AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_POSITIVE}) {
            Button button = ((AlertDialog) dialog).getButton(which);
            // The text must match the button's text exactly; a hidden button is never pressed.
            if (button != null && button.getVisibility() == View.VISIBLE && button.getText().toString().equals(text)) {
                System.out.println("  pressed: " + text);
                button.performClick();
                return true;
            }
        }
        return false;
    }

    /**
     * Depth-first, returning the first WebView met, or null when the tree has none.
     */
    private static WebView findWebView(View view) {
        if (view instanceof WebView) {
            return (WebView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                WebView found = findWebView(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private void save(View view, String name) throws Exception {
        // A view that is not laid out yet has zero size, and Bitmap.createBitmap rejects a zero
        // width or height, so such a view is skipped and uses no shot number.
        if (view.getWidth() == 0 || view.getHeight() == 0) {
            return;
        }
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        // The class's native graphics mode makes this draw real pixels into the bitmap.
        view.draw(new Canvas(bitmap));
        // shot is incremented before formatting, so the first image is 01-<name>.png.
        File file = new File(screens, String.format("%02d-%s.png", ++shot, name));
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so compress ignores the quality value 100.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("  saved " + file);
    }
}
