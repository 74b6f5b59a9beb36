/*
 * Robolectric tests for the splash screen's start flow against the stub server. They cover the
 * offline dialog, the version check with its forced or optional update, and the first-run consent
 * dialog, whose choice is stored and posted to /CheckFS. Each path ends in MainActivity or in the
 * splash finishing. start writes the first-run flag before building, so the branch is fixed at
 * setup. The await helpers poll because the version request and registration run off the main
 * thread.
 */
package com.quadera.smartview.donga;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Map;

public class SplashActivityTest extends AppTestBase {

    /**
     * The flag must be committed before setup, because the first-run branch is taken during
     * creation.
     */
    private SplashActivity start(Intent intent, boolean firstRun) {
        app.getSharedPreferences("firstBeginning", 0).edit().putBoolean("firstBeginning", firstRun).commit();
        return Robolectric.buildActivity(SplashActivity.class, intent).setup().get();
    }

    /**
     * The dialog can appear only after the version reply arrives, so this polls until one exists.
     */
    private AlertDialog awaitDialog() throws InterruptedException {
        settleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /**
     * The one-element array lets the lambda keep the intent it popped. Every poll consumes an
     * entry, so repeated calls return screens in the order they were started.
     */
    private Intent awaitNextActivity() throws InterruptedException {
        Intent[] next = new Intent[1];
        settleUntil(() -> (next[0] = shadowOf(app).getNextStartedActivity()) != null);
        return next[0];
    }

    /**
     * Idles the main looper so work posted by the button runs before the test asserts.
     */
    private static void click(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * A missing button and a hidden one both count as not shown.
     */
    private static boolean shows(AlertDialog dialog, int which) {
        return dialog.getButton(which) != null && dialog.getButton(which).getVisibility() == View.VISIBLE;
    }

    @Test
    public void offlineStartShowsBlockingDialogThatEndsTheApp() throws Exception {
        ConnectivityManager manager = (ConnectivityManager) app.getSystemService(ConnectivityManager.class);
        // No active network: a dialog that cannot be cancelled is shown, with only a positive
        // button. No request reaches the stub, and the positive button finishes the splash.
        shadowOf(manager).setActiveNetworkInfo(null);
        SplashActivity splash = start(new Intent(), false);

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("네트워크 접속", shadowOf(dialog).getTitle().toString());
        assertFalse(shadowOf(dialog).isCancelable());
        assertFalse(shows(dialog, AlertDialog.BUTTON_NEGATIVE));
        assertTrue(stub.requests().isEmpty());

        click(dialog, AlertDialog.BUTTON_POSITIVE);
        assertTrue(splash.isFinishing());
    }

    @Test
    public void equalVersionForwardsToMainWithPushExtras() throws Exception {
        // Both push extras must be passed on unchanged to MainActivity, with exactly one /version
        // request made and no dialog shown.
        Intent intent = new Intent().putExtra("push", "true").putExtra("push_url", "https://www.donga.com/news/1");
        SplashActivity splash = start(intent, false);

        Intent next = awaitNextActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("true", next.getStringExtra("push"));
        assertEquals("https://www.donga.com/news/1", next.getStringExtra("push_url"));
        assertTrue(splash.isFinishing());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(1, stub.requests("/version").size());
    }

    @Test
    public void newerMajorOrMinorForcesTheUpdate() throws Exception {
        // The app reports 1.0.0 (see the form check below). A reply of 1.1.0 differs in minor, so
        // the update dialog has no close button and cannot be cancelled.
        stub.answer("/version", "[{\"version\":\"1.1.0\"}]");
        start(new Intent(), false);

        AlertDialog dialog = awaitDialog();
        assertEquals("업데이트", shadowOf(dialog).getTitle().toString());
        assertEquals("업데이트", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        assertFalse(shows(dialog, AlertDialog.BUTTON_NEGATIVE));
        assertFalse(shadowOf(dialog).isCancelable());
    }

    @Test
    public void newerPatchCanBeClosedAndGoesOn() throws Exception {
        // 1.0.3 differs only in patch, so the dialog offers a negative close button, and closing
        // it goes on to MainActivity.
        stub.answer("/version", "[{\"version\":\"1.0.3\"}]");
        start(new Intent(), false);

        AlertDialog dialog = awaitDialog();
        assertEquals("닫기", dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
        click(dialog, AlertDialog.BUTTON_NEGATIVE);
        assertEquals(MainActivity.class.getName(), awaitNextActivity().getComponent().getClassName());
    }

    @Test
    public void patchUpdateOpensTheNextScreenThenTheStore() throws Exception {
        stub.answer("/version", "[{\"version\":\"1.0.3\"}]");
        start(new Intent(), false);

        // The positive button on a patch update starts MainActivity first and then the store page
        // for this package; the two awaits rely on that order.
        click(awaitDialog(), AlertDialog.BUTTON_POSITIVE);
        assertEquals(MainActivity.class.getName(), awaitNextActivity().getComponent().getClassName());
        assertEquals("market://details?id=com.quadera.smartview.donga", awaitNextActivity().getDataString());
    }

    @Test
    public void malformedOrMissingVersionGoesOn() throws Exception {
        // A truncated JSON body, and then a missing file, both fall through to MainActivity
        // without a dialog.
        stub.answer("/version", "[{\"version\":");
        start(new Intent(), false);
        assertEquals(MainActivity.class.getName(), awaitNextActivity().getComponent().getClassName());

        AppState.versionUrl = stub.base() + "/no-such-file";
        start(new Intent(), false);
        assertEquals(MainActivity.class.getName(), awaitNextActivity().getComponent().getClassName());
    }

    /**
     * Runs a first start and answers the consent dialog. MainActivity is read without waiting, so
     * it is expected to start during the click itself. The choice is stored, firstBeginning is
     * cleared, and a POST to /CheckFS carries the choice, package, device type, version and a
     * registration id.
     */
    private void consent(String button, int stored) throws Exception {
        SplashActivity splash = start(new Intent(), true);
        AlertDialog dialog = awaitDialog();
        assertEquals("알림 서비스 수신동의", shadowOf(dialog).getTitle().toString());

        // "동의" selects the positive button; any other label selects the negative one.
        click(dialog, button.equals("동의") ? AlertDialog.BUTTON_POSITIVE : AlertDialog.BUTTON_NEGATIVE);
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertTrue(splash.isFinishing());
        assertEquals(stored, app.getSharedPreferences("pushPermission", 0).getInt("pushPermission", 0));
        assertFalse(app.getSharedPreferences("firstBeginning", 0).getBoolean("firstBeginning", true));

        settleUntil(() -> !stub.requests("/CheckFS").isEmpty());
        Map<String, String> form = stub.requests("/CheckFS").get(0).params();
        assertEquals("POST", stub.requests("/CheckFS").get(0).method);
        assertEquals(String.valueOf(stored), form.get("dc_app_pushPermission"));
        assertEquals("com.quadera.smartview.donga", form.get("dc_app_Packagename"));
        assertEquals(AppState.deviceInfo, form.get("dc_app_deviceType"));
        assertEquals("1.0.0", form.get("dc_app_Version"));
        assertNotNull(form.get("dc_app_regId"));
    }

    @Test
    public void firstRunAgreeStoresOneAndRegisters() throws Exception {
        // The positive answer stores and posts 1.
        consent("동의", 1);
    }

    @Test
    public void firstRunDeclineStoresTwoAndRegisters() throws Exception {
        // The negative answer stores and posts 2.
        consent("동의안함", 2);
    }
}
