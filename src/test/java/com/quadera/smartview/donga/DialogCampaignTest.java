/*
 * Tests the SDK's dialog campaigns by opening IntersDynamicActivity against the StubServer. inters
 * swaps the per-location rules inside the shipped config. start builds the popup and waits until
 * the SDK stores a new schedule and campaign C1, and dialogs collects the started intents whose
 * type is "dialog". show builds AdlibDialogActivity from such an intent and digs out its image,
 * which tap and closeButton then act on, and landing returns the ACTION_VIEW that a tap produced.
 * The rules checked are the api test, max, percent, and a location with no rule.
 */
package com.quadera.smartview.donga;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.rentanix.adnext.AdlibDialogActivity;
import com.rentanix.adnext.config.AdPlatform;
import com.rentanix.adnext.dialog.BannerAdView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/** S4: the dialog campaign that the config's schedule names, opened at "@start" and "@exit". */
public class DialogCampaignTest extends AppTestBase {

    private ActivityController<IntersDynamicActivity> popup;
    private AdlibDialogActivity dialog;

    /** Serves the shipped config with other per-location rules. */
    private void inters(String rules) throws Exception {
        // Replaces data.xschedule.inters in the shipped config file and leaves everything else as
        // shipped.
        JSONObject config = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/data/ad/config")), "UTF-8"));
        config.getJSONObject("data").getJSONObject("xschedule").put("inters", new JSONObject(rules));
        stub.answer("/ad/config", config.toString());
    }

    private String pref(String prefix) {
        // Reads an SDK preference whose key is built from the prefix and the app key.
        return AdPlatform.getInstance().getPrefKeyed(app, prefix, AppState.appKey);
    }

    /** Opens the daily popup as the app does; returns the dialogs its start opened. */
    private List<Intent> start() throws Exception {
        // The schedule stored before this start; once it changes, the new config has been saved.
        String sch = pref("sch");
        popup = Robolectric.buildActivity(IntersDynamicActivity.class).setup();
        settleUntil(() -> !Objects.equals(pref("sch"), sch) && "C1".equals(pref("campaign")));
        // One more idle runs any dialog start the SDK posted after it wrote its prefs.
        shadowOf(Looper.getMainLooper()).idle();
        return dialogs();
    }

    private List<Intent> dialogs() {
        List<Intent> found = new ArrayList<>();
        // Drains every started activity and keeps only the SDK's dialog intents, so each call sees
        // only the starts since the last drain.
        for (Intent next; (next = shadowOf(app).getNextStartedActivity()) != null; ) {
            if ("dialog".equals(next.getStringExtra("type"))) {
                found.add(next);
            }
        }
        return found;
    }

    /** The link a tap opened (another ad screen the start may have opened is passed over). */
    private Intent landing() {
        for (Intent next; (next = shadowOf(app).getNextStartedActivity()) != null; ) {
            if (Intent.ACTION_VIEW.equals(next.getAction())) {
                return next;
            }
        }
        return null;
    }

    /** Builds the dialog screen from the intent the SDK started; returns its image. */
    private ImageView show(Intent intent) throws Exception {
        assertEquals(AdlibDialogActivity.class.getName(), intent.getComponent().getClassName());
        dialog = Robolectric.buildActivity(AdlibDialogActivity.class, intent).setup().get();
        // Waits until the dialog has asked the server for its image.
        settleUntil(() -> !stub.requests("/ad/dialog.png").isEmpty());
        ViewGroup content = dialog.findViewById(android.R.id.content);
        assertTrue(content.getChildAt(0) instanceof BannerAdView);
        // The image sits at content, then BannerAdView, then its first child, then that child's
        // first child. closeButton takes the image's next sibling.
        return (ImageView) ((ViewGroup) ((ViewGroup) content.getChildAt(0)).getChildAt(0)).getChildAt(0);
    }

    /** Taps the view; the dialog's ActionHandler gets the message on the main looper. */
    private static void tap(View view) {
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private ImageView closeButton(ImageView image) {
        return (ImageView) ((ViewGroup) image.getParent()).getChildAt(1);
    }

    @Test
    public void startDialogOpensFromInitializeAndClosesOrOpensItsLink() throws Exception {
        List<Intent> opened = start();
        assertEquals(1, opened.size());
        // Dialog D1 opens after being requested from the server with the app key and campaign C1.
        assertEquals("D1", opened.get(0).getStringExtra("did"));
        Map<String, String> request = stub.requests("/ad/dialog").get(0).params();
        assertEquals(AppState.appKey, request.get("key"));
        assertEquals("C1", request.get("campaign"));

        ImageView image = show(opened.get(0));
        settleUntil(() -> image.getDrawable() != null);
        assertNotNull(image.getDrawable());

        tap(image);
        Intent landing = landing();
        assertEquals(Intent.ACTION_VIEW, landing.getAction());
        assertEquals("https://www.example.com/dialog", landing.getDataString());

        tap(closeButton(image));
        settleUntil(() -> dialog.isFinishing());
        assertTrue(dialog.isFinishing());
    }

    @Test
    public void exitDialogOpensWhenThePopupCloses() throws Exception {
        inters("{\"@start\":{\"inters\":\"N\",\"dialog\":[]},\"@exit\":{\"inters\":\"N\",\"dialog\":[{\"did\":\"D1\",\"api\":\"x\",\"max\":3,\"percent\":100}]}}");
        // With no "@start" dialog, the start opens nothing, and the dialog waits for the popup to
        // close.
        assertEquals(0, start().size());

        popup.get().findViewById(R.id.cancelBtn).performClick();
        // Reading the dialogs right after pause shows that the exit dialog starts when the popup
        // closes, before stop and destroy.
        popup.pause();
        List<Intent> opened = dialogs();
        assertEquals(1, opened.size());
        popup.stop().destroy();
        assertNotNull(show(opened.get(0)));
        assertFalse(dialog.isFinishing());
    }

    @Test
    public void apiRuleSkipsDialogsForOtherLevels() throws Exception {
        // There are four rules in this order. Only D2's ">=14" rule is expected to open, although
        // an "x" rule opens D1 in the other tests.
        inters("{\"@start\":{\"inters\":\"N\",\"dialog\":["
                + "{\"did\":\"D1\",\"api\":\"<=10\",\"max\":3,\"percent\":100},"
                + "{\"did\":\"D1\",\"api\":\"=5\",\"max\":3,\"percent\":100},"
                + "{\"did\":\"D2\",\"api\":\">=14\",\"max\":3,\"percent\":100},"
                + "{\"did\":\"D1\",\"api\":\"x\",\"max\":3,\"percent\":100}]}}");
        List<Intent> opened = start();
        assertEquals(1, opened.size());
        assertEquals("D2", opened.get(0).getStringExtra("did"));
    }

    @Test
    public void aDialogStopsAtItsMaxCount() throws Exception {
        inters("{\"@start\":{\"inters\":\"N\",\"dialog\":[{\"did\":\"D1\",\"api\":\"x\",\"max\":1,\"percent\":100}]}}");
        assertEquals(1, start().size());
        // Closes the first popup fully so that the second start builds a new one. By then D1's
        // count has reached its max of 1.
        popup.pause().stop().destroy();
        assertEquals(0, start().size());
    }

    @Test
    public void percentZeroNeverOpens() throws Exception {
        inters("{\"@start\":{\"inters\":\"N\",\"dialog\":[{\"did\":\"D1\",\"api\":\"x\",\"max\":3,\"percent\":0}]}}");
        // A percent of 0 keeps the dialog shut even though its count is still under max.
        assertEquals(0, start().size());
    }

    @Test
    public void aLocationWithoutRuleOpensNothing() throws Exception {
        // Only "@exit" has a rule, so the start location opens nothing.
        inters("{\"@exit\":{\"inters\":\"N\",\"dialog\":[{\"did\":\"D1\",\"api\":\"x\",\"max\":3,\"percent\":100}]}}");
        assertEquals(0, start().size());
    }

    @Test
    public void action30OpensTheLinkInABrowserAppButNotAMiniApp() throws Exception {
        // Both apps open https links, but only the browser has a launcher entry, and the tap must
        // target the browser.
        install("com.example.miniapp", false);
        install("org.example.browser", true);
        inters("{\"@start\":{\"inters\":\"N\",\"dialog\":[{\"did\":\"D2\",\"api\":\"x\",\"max\":3,\"percent\":100}]}}");
        tap(show(start().get(0)));

        Intent landing = landing();
        assertEquals(Intent.ACTION_VIEW, landing.getAction());
        assertTrue(landing.hasCategory(Intent.CATEGORY_BROWSABLE));
        assertEquals("https://www.example.com/dialog2", landing.getDataString());
        assertEquals("org.example.browser", landing.getComponent().getPackageName());
    }

    @Test
    public void action40WithNoBrowserAppLeavesTheChoiceToTheSystem() throws Exception {
        // Switches the dialog's action from 20 to 40 with no extra apps installed. The landing is
        // left to the system's resolver, so it names no component.
        stub.answer("/ad/dialog", new String(Files.readAllBytes(Paths.get("stubs/data/ad/dialog")), "UTF-8").replace("\"action\":20", "\"action\":40"));
        tap(show(start().get(0)));

        Intent landing = landing();
        assertEquals(Intent.ACTION_VIEW, landing.getAction());
        assertTrue(landing.hasCategory(Intent.CATEGORY_BROWSABLE));
        assertEquals("https://www.example.com/dialog", landing.getDataString());
        assertNull(landing.getComponent());
    }

    /** An app with an activity that opens https links, and a launcher entry when asked. */
    private void install(String pkg, boolean launcher) throws Exception {
        ComponentName activity = new ComponentName(pkg, pkg + ".Main");
        // Registers the activity, then adds an https VIEW filter with BROWSABLE and DEFAULT so
        // that link resolution finds it.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(activity);
        IntentFilter links = new IntentFilter(Intent.ACTION_VIEW);
        links.addCategory(Intent.CATEGORY_BROWSABLE);
        links.addCategory(Intent.CATEGORY_DEFAULT);
        links.addDataScheme("https");
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(activity, links);
        if (launcher) {
            IntentFilter main = new IntentFilter(Intent.ACTION_MAIN);
            main.addCategory(Intent.CATEGORY_LAUNCHER);
            shadowOf(app.getPackageManager()).addIntentFilterForActivity(activity, main);
        }
    }
}
