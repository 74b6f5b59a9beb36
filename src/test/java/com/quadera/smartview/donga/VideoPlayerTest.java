/*
 * Tests the SDK's full-screen video player end to end on Robolectric. Each test gets a native
 * video interstitial from the SDK through nativeVideoInterstitial and taps it with tapToPlay. It
 * then idles the main looper with play to move the shadow MediaPlayer on, and reads the player's
 * screen through helpers that pick views by child index. device() runs before each test: it clears
 * the SDK cache and hooks ShadowMediaPlayer so every player created is recorded and plays media.
 * Reports and other calls are checked in the requests the StubServer got, waiting with settleUntil
 * because they may arrive after the step that caused them.
 */
package com.quadera.smartview.donga;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.VideoView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.rentanix.adnext.AdlibDialogActivity;
import com.rentanix.adnext.AdlibVideoPlayer;
import com.rentanix.adnext.InterstitialAd;
import com.rentanix.adnext.ads.AdCache;
import com.rentanix.adnext.config.AdPlatform;
import com.rentanix.adnext.interstitial.InterstitialRequest;

import org.junit.Before;
import org.junit.Test;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.utils.DiskCacheUtils;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * S5: the video ad's full-screen player (AdlibVideoPlayer), opened as the SDK opens it: the native
 * source (/ad/native) answers a type-2 video ad (stubs/data/ad/native-video), the SDK caches its
 * video, shows it as a native interstitial (adMode 11, MediaContentView), and a tap starts the player.
 * Robolectric's MediaPlayer stands in for the device's.
 */
@Config(shadows = VideoPlayerTest.DeviceVideoView.class)
public class VideoPlayerTest extends AppTestBase {

    /** VideoView as the device runs it, on its own MediaPlayer, in place of Robolectric's recorder. */
    @Implements(VideoView.class)
    public static class DeviceVideoView extends ShadowSurfaceView {
    }

    /** The device plays each file it opens as this 30 s video. */
    private final MediaInfo media = new MediaInfo(30_000, 0);
    /**
     * Every MediaPlayer the code under test creates, oldest first; devicePlayer reads the last, so
     * after a replay it points at the new player.
     */
    private final List<MediaPlayer> devicePlayers = new ArrayList<>();
    /**
     * The ad's video URL on the StubServer, set by nativeVideoInterstitial and used to locate its
     * cached file.
     */
    private String video;
    /**
     * Kept so a test can pause the player activity, which is what sends the progress report.
     */
    private ActivityController<AdlibVideoPlayer> controller;
    /**
     * The player's root view; the screen helpers below index into its children.
     */
    private ViewGroup screen;

    @Before
    public void device() {
        // A new process: the SDK's in-memory cache (resume positions, reported seconds) is empty.
        AdCache.getInstance().clear();
        // Every data source gets the same 30 s MediaInfo, so all times in the tests are against a
        // 30 s video; a test may schedule errors on media before tapToPlay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> media);
        // Records each player as it is created, so tests reach the one VideoView opened without
        // holding a reference to it.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> devicePlayers.add(player));
    }

    /** Asks for an interstitial as the rotator does and returns the dialog the SDK opens. */
    private AdlibDialogActivity nativeVideoInterstitial(boolean cached) throws Exception {
        // A plain Activity serves as the host the rotator is initialized with.
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        InterstitialAd rotator = new InterstitialAd(AppState.appKey);
        rotator.initialize(host);
        // Waits for the SDK's config for this app key before any ad request is made.
        settleUntil(() -> AdPlatform.getInstance().isConfigInitialized(host, AppState.appKey));
        // From here on /ad/native answers with the video ad's data file.
        stub.answer("/ad/native", new String(Files.readAllBytes(Paths.get("stubs/data/ad/native-video")), "UTF-8"));
        video = stub.base() + "/ad/video.mp4";
        // The file the SDK keeps the video in; deleting it first means a copy left by another test
        // cannot stand in for cached.
        File file = new File(AdCache.buildVideoPath(video));
        file.delete();
        if (cached) {
            // Left in the SDK's video folder by an earlier run's download.
            Files.copy(Paths.get("stubs/data/ad/video.mp4"), file.toPath());
        }

        InterstitialRequest request = new InterstitialRequest(host, rotator, false);
        Handler handler = new Handler(Looper.getMainLooper());
        // Not ready yet (its icon, and the video unless cached): the SDK passes it over, goes on to
        // the next source and downloads them.
        request.start(handler, false, false);
        String icon = stub.base() + "/ad/video-icon.png";
        // The wait ends only when the video is valid in the SDK's folder, the first request has
        // finished and the icon is in the image loader's disk cache, so the second start finds the
        // ad ready.
        settleUntil(() -> AdCache.getValidVideoPath(video, 78) != null && !request.inProgress
                && DiskCacheUtils.findInCache(icon, ImageLoader.getInstance().getDiskCache()) != null);
        // Drops intents from the first pass, so the one read below comes from the second.
        shadowOf(app).clearNextStartedActivities();
        request.start(handler, false, false);
        settleUntil(() -> !request.inProgress);
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(11, intent.getIntExtra("adMode", 0));
        // The dialog activity is built from the SDK's own intent, so it gets the same extras the
        // SDK sent.
        return Robolectric.buildActivity(AdlibDialogActivity.class, intent).setup().get();
    }

    /** The native video ad's frame in the dialog (MediaContentView's container). */
    private static ViewGroup nativeAd(AdlibDialogActivity dialog) {
        // Reached by position: the content frame's first child, then that child's first child; a
        // change in the dialog's layout moves these indexes.
        ViewGroup ad = (ViewGroup) ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0);
        return (ViewGroup) ad.getChildAt(0);
    }

    /** The window system gives the view its surface. */
    private static void surfaceUp(View view) {
        // FakeSurfaceHolder keeps the callbacks the view registered but does not call them by
        // itself, so this calls surfaceCreated on each.
        ShadowSurfaceView.FakeSurfaceHolder holder = ((ShadowSurfaceView) Shadow.extract(view)).getFakeSurfaceHolder();
        // A copy is iterated, so a callback that adds or removes callbacks cannot disturb the
        // loop.
        for (SurfaceHolder.Callback callback : new ArrayList<>(holder.getCallbacks())) {
            callback.surfaceCreated(holder);
        }
    }

    /** Taps the native video ad and opens the player the SDK starts, with the device's surface up. */
    private AdlibVideoPlayer tapToPlay(AdlibDialogActivity dialog) {
        // Clears earlier intents, so the one read next is the tap's.
        shadowOf(app).clearNextStartedActivities();
        nativeAd(dialog).performClick();
        Intent intent = shadowOf(app).getNextStartedActivity();
        // Fails unless the tap started the player activity by its explicit component.
        assertEquals(AdlibVideoPlayer.class.getName(), intent.getComponent().getClassName());
        controller = Robolectric.buildActivity(AdlibVideoPlayer.class, intent).setup();
        screen = (ViewGroup) ((ViewGroup) controller.get().findViewById(android.R.id.content)).getChildAt(0);
        // VideoView opens its MediaPlayer only once it has a surface, so the surface is raised
        // right after setup.
        surfaceUp(videoView());
        // The player sets its source 500 ms after it resumes.
        play(600);
        return controller.get();
    }

    private static void play(long millis) {
        // Only main-looper time moves; the shadow player advances its position and fires
        // completion or scheduled errors on that clock.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private MediaPlayer devicePlayer() {
        // The newest player; it throws if none was created yet.
        return devicePlayers.get(devicePlayers.size() - 1);
    }

    // The player's screen, built in code: video, GO, end buttons, close, sound, spinner, time bar.
    private VideoView videoView() { return (VideoView) screen.getChildAt(0); }
    private TextView goButton() { return (TextView) screen.getChildAt(1); }
    private ViewGroup endButtons() { return (ViewGroup) screen.getChildAt(2); }
    private View closeButton() { return screen.getChildAt(3); }
    private ViewGroup sound() { return (ViewGroup) screen.getChildAt(4); }
    /**
     * Joins the time bar's first and third labels with a space, giving for example "00:12 - 00:18"
     * at 12 s of 30.
     */
    private String time() {
        ViewGroup bar = (ViewGroup) screen.getChildAt(6);
        return ((TextView) bar.getChildAt(0)).getText() + " " + ((TextView) bar.getChildAt(2)).getText();
    }

    /** The count-th progress report the stand-in got. */
    private Map<String, String> report(int count) throws InterruptedException {
        // Waits until at least count reports have arrived, then returns the fields of report
        // number count, counting from 1.
        settleUntil(() -> stub.requests("/ad/video-report").size() >= count);
        return stub.requests("/ad/video-report").get(count - 1).params();
    }

    @Test
    public void theNativeVideoAdOpensThePlayerWhichPlaysAndReportsHowFarItGot() throws Exception {
        // With nothing cached the SDK must download the video, and the next line checks it did so
        // exactly once.
        AdlibDialogActivity dialog = nativeVideoInterstitial(false);
        assertEquals(1, stub.requests("/ad/video.mp4").size());
        // The ad's preview plays muted in the dialog; the player goes on from where it got.
        surfaceUp(nativeAd(dialog).getChildAt(0));
        // Four seconds of preview is the position the player is expected to resume from, which the
        // first report below confirms.
        play(4_000);
        assertTrue(shadowOf(devicePlayer()).isReallyPlaying());
        // Left volume 0 means the preview plays muted.
        assertEquals(0f, shadowOf(devicePlayer()).getLeftVolume(), 0f);
        AdlibVideoPlayer player = tapToPlay(dialog);
        // The show call may land after the tap returns, so the test waits for it before counting.
        settleUntil(() -> !stub.requests("/ad/video-show").isEmpty());
        assertEquals(1, stub.requests("/ad/video-show").size());

        // The cached copy from the SDK's video folder plays, with the ad's button text.
        assertEquals("the cached copy", DataSource.toDataSource(AdCache.buildVideoPath(video)), shadowOf(devicePlayer()).getDataSource());
        assertTrue(videoView().isPlaying());
        assertEquals("보기", goButton().getText().toString());
        assertEquals(View.VISIBLE, sound().getVisibility());
        // 4 s carried over, about 0.1 s after the 500 ms delayed start, and 8.5 s more give about
        // 12.6 s, shown as 00:12 with 18 s left.
        play(8_500);
        assertEquals("00:12 - 00:18", time());

        // Close reports the position the player began at (4 s), then the pause how far it got.
        closeButton().performClick();
        // The close tap finishes the activity and sends the first report.
        assertTrue(player.isFinishing());
        assertEquals("4", report(1).get("time"));
        // Pausing the finishing activity sends the second report.
        controller.pause();
        Map<String, String> report = report(2);
        // Whole seconds: about 12.6 s is reported as 12.
        assertEquals("12", report.get("time"));
        assertEquals("30", report.get("duration"));
        // N because playback stopped before the end.
        assertEquals("N", report.get("complete"));
    }

    @Test
    public void atTheEndItShowsReplayAndLandingAndReportsCompletion() throws Exception {
        // With cached true the copy is already in place, so no download is needed.
        tapToPlay(nativeVideoInterstitial(true));
        assertEquals(View.GONE, endButtons().getVisibility());
        // 31 s passes the 30 s duration, so the shadow player fires completion.
        play(31_000);

        assertFalse(videoView().isPlaying());
        assertEquals(View.VISIBLE, endButtons().getVisibility());
        // At the end elapsed equals the duration and nothing is left.
        assertEquals("00:30 - 00:00", time());
        // Completion sends a report without any pause, and it carries Y.
        Map<String, String> report = report(1);
        assertEquals("30", report.get("time"));
        assertEquals("30", report.get("duration"));
        assertEquals("Y", report.get("complete"));
    }

    @Test
    public void soundTogglesTheDevicePlayersVolumeAndIcon() throws Exception {
        tapToPlay(nativeVideoInterstitial(true));
        // The sound control's first child is its icon.
        ImageView icon = (ImageView) sound().getChildAt(0);

        // The first tap gives volume 0, so the player starts with sound on.
        sound().performClick();
        assertEquals(0f, shadowOf(devicePlayer()).getLeftVolume(), 0f);
        // The icon is checked through the URI the image loader was asked to load into it;
        // startsWith allows anything the loader appends.
        assertTrue(ImageLoader.getInstance().getLoadingUriForView(icon).startsWith("assets://adnext/native_sound_off.png"));

        sound().performClick();
        assertEquals(1f, shadowOf(devicePlayer()).getLeftVolume(), 0f);
        assertTrue(ImageLoader.getInstance().getLoadingUriForView(icon).startsWith("assets://adnext/native_sound_on.png"));
    }

    @Test
    public void replayFetchesTheReplayUrlAndPlaysFromTheStart() throws Exception {
        tapToPlay(nativeVideoInterstitial(true));
        play(31_000);
        // Kept to show that replay plays on a new MediaPlayer rather than the one that finished.
        MediaPlayer first = devicePlayer();

        // Child 0 of the end buttons is replay.
        endButtons().getChildAt(0).performClick();
        play(1_000);
        settleUntil(() -> !stub.requests("/ad/video-replay").isEmpty());
        assertEquals(1, stub.requests("/ad/video-replay").size());
        assertTrue(devicePlayer() != first);
        assertTrue(videoView().isPlaying());
        assertEquals(View.GONE, endButtons().getVisibility());
        play(4_500);
        // About 5 s in and 25 s left shows the position restarted from 0, not from the 30 s end.
        assertEquals("00:05 - 00:25", time());
    }

    @Test
    public void goAndTheEndLandingButtonOpenTheLandingPageThroughTheClickWrapper() throws Exception {
        tapToPlay(nativeVideoInterstitial(true));
        // The landing address goes URL-encoded as the last field of the click URL, after the fixed
        // type, prod and svc fields.
        String landing = "&type=2&prod=4&svc=2&landing=https%3A%2F%2Fwww.example.com%2Fvideo-landing";

        goButton().performClick();
        Intent page = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        // The page opens through the StubServer's click endpoint with the app key, not straight at
        // the landing address.
        assertTrue(page.getDataString().startsWith(stub.base() + "/ad/click?key=" + AppState.appKey));
        assertTrue(page.getDataString().endsWith(landing));

        play(31_000);
        // Child 1 of the end buttons is the landing button, shown once the 30 s video has ended.
        endButtons().getChildAt(1).performClick();
        assertTrue(shadowOf(app).getNextStartedActivity().getDataString().endsWith(landing));
    }

    @Test
    public void aPlaybackErrorIsNotTakenForCompletion() throws Exception {
        // An error at 10 s into the 30 s media; the 11 s of play below runs past it.
        media.scheduleErrorAtOffset(10_000, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_MALFORMED);
        tapToPlay(nativeVideoInterstitial(true));
        play(11_000);

        // The device's own "can't play" dialog; its OK ends playback as a completion would.
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(alert);
        // The dialog's OK is its positive button.
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        play(100);
        // The end buttons stay hidden, which tells an error apart from a real completion.
        assertEquals(View.GONE, endButtons().getVisibility());
        controller.pause();
        // Gives a report time to arrive and then checks none did: an error sends no report, even
        // on pause.
        settleUntil(() -> !stub.requests("/ad/video-report").isEmpty());
        assertTrue(stub.requests("/ad/video-report").isEmpty());
    }
}
