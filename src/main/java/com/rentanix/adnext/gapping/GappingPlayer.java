/*
 * Plays engine contents inside a RelativeLayout that it adds to itself, and reports progress and
 * errors to one GappingCallback as type and code pairs. start reads the engine version, engine
 * path and contents path, then creates two main-looper handlers before the engine loader, which
 * receives them. startHandler message 0 builds and attaches the engine view and schedules a
 * 4-second readiness check. Message 100 starts playback and, for non-banner contents, adds a bar
 * of replay, sound and close icons. engineErrorHandler turns loader statuses into 400 codes, and
 * the click listeners and timeout task read and change this class's package-private fields
 * directly.
 */
package com.rentanix.adnext.gapping;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.rentanix.adnext.adrra.trid.TriDContentsView;
import com.rentanix.adnext.adrra.trid.TriDLoader;
import com.rentanix.adnext.config.AdPlatform;

import java.io.File;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Gapping Player for Device
 *
 */
public class GappingPlayer extends LinearLayout {

    /**
     * Set by start or setActivity. clearDimBehind and CloseClickListener use it.
     */
    Activity activity;
    /**
     * Chosen in startHandler message 0 before AddPlayerViewTask reads it on the UI thread.
     */
    RelativeLayout.LayoutParams engineLayoutParams;
    Context context;
    RelativeLayout rootLayout;
    /**
     * Nulled by release. Every use in this class checks it for null first.
     */
    GappingCallback callback;
    TriDLoader engineLoader;
    TriDContentsView engineView;
    /**
     * Passed to the loader, so start must read it from contentsPlayInfo before hasGlEs2Support
     * runs.
     */
    private String engineVersion = "";
    String enginePath = "";
    private String contentsPath = "";
    /**
     * Only chooses the icon. The engine is told soundOff alone.
     */
    boolean vibrateMode = false;
    boolean soundOff = false;
    /**
     * ContentsTimeoutTask reads this when the 4-second check fires.
     */
    boolean contentsReady = false;
    private Handler startHandler;
    private Handler engineErrorHandler;
    private LinearLayout controlBar;
    private ImageView soundIcon;
    /**
     * Side length of each square control icon, converted with dpToPx.
     */
    private int iconSizeDp = 35;

    public GappingPlayer(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    /**
     * Vibrate mode wins over soundOff for the icon, so vibrate shows the vibrate icon even though
     * soundOff is also true. The engine gets on or off from soundOff alone. Exceptions are printed
     * and ignored.
     */
    final void updateSoundIcon() {
        try {

            String soundPath = vibrateMode ? "assets://adnext/gapping_vib_mode.png"
                    : soundOff ? "assets://adnext/gapping_sound_off.png" : "assets://adnext/gapping_sound_on.png";
            AdPlatform.getInstance().loadImageInto(soundPath, soundIcon);
            if (engineView != null) {
                engineView.notifyApp("sound", soundOff ? "off" : "on");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Checks for GLES 2.0 support and creates the engine loader
    private boolean hasGlEs2Support() {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        boolean supported = false;
        // reqGlEsVersion keeps the major version in the upper 16 bits, so 131072 is 2.0. Loader
        // statuses 0 and 1 count as supported even when isLoaded() returns false.
        if (am.getDeviceConfigurationInfo().reqGlEsVersion >= 131072) {
            // With no context no loader is made, and the result stays false.
            if (context != null) {
                engineLoader = new TriDLoader(context, startHandler, engineVersion, engineErrorHandler);
            }
            if (engineLoader != null) {
                supported = engineLoader.isLoaded();
                if (!supported) {
                    try {
                        int status = engineLoader.getStatus();
                        if (status == 0 || status == 1) {
                            supported = true;
                        }
                    } catch (Exception e) {
                    }
                }
            }
        }
        return supported;
    }

    /**
     * Rounds to the nearest pixel by adding 0.5 before truncating. 35 dp at density 1.5 gives 52.5
     * + 0.5 = 53 px, and at density 2.0 gives 70.5, truncated to 70.
     */
    public final int dpToPx(int dp) {
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        int px = (int) (dp * displayMetrics.density + 0.5f);
        return px;
    }

    /**
     * Returns "1" when ENGINE_VERSION, ENGINE_PATH or CONTENTS_PATH is missing or empty. It
     * returns "0" when GLES 2.0 is supported, "4" when it is not, and "2" when an exception
     * interrupts setup; that exception is swallowed.
     */
    public final String start(Activity hostActivity, GappingCallback gappingCallback,
                              Map<String, String> contentsPlayInfo) {
        String resultCode = "1";
        // Runs before activity is assigned, so it acts on the activity from setActivity or an
        // earlier start. With no activity, the failure is ignored inside clearDimBehind.
        clearDimBehind();
        this.engineVersion = contentsPlayInfo.get("ENGINE_VERSION");
        this.enginePath = contentsPlayInfo.get("ENGINE_PATH");
        this.contentsPath = contentsPlayInfo.get("CONTENTS_PATH");

        if (engineVersion == null || engineVersion.equals("") ||
                enginePath == null || enginePath.equals("") ||
                contentsPath == null || contentsPath.equals(""))
            return resultCode;

        this.activity = hostActivity;
        resultCode = "2";

        try {
            this.callback = gappingCallback;

            if (callback != null) {
                // 100 "1" is sent only after the inputs pass, before any view or engine work.
                callback.onEvent(100, "1");
            }

            // create root layout and add root layout
            rootLayout = new RelativeLayout(activity);
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            rootLayout.setLayoutParams(params);

            // Attaching must happen on the UI thread. A failure there reports 100 "7" later, while
            // start carries on.
            activity.runOnUiThread(new Runnable() {
                @Override
                public final void run() {
                    try {
                        addView(rootLayout);
                    } catch (Exception e) {
                        if (callback != null) {
                            callback.onEvent(100, "7");
                        }
                    }
                }
            });

            // Both handlers must exist before hasGlEs2Support creates the loader, because the
            // loader is built with them.
            startHandler = new Handler(Looper.getMainLooper()) {

                @Override
                public final void handleMessage(Message msg) {
                    switch (msg.what) {
                        case 0:
                            String contentsID = contentsPath;
                            // If the contents are not ready after 4 seconds, the callback gets 100
                            // "7". That check runs on the Timer's thread, which ends after it.
                            final Timer timeoutTimer = new Timer();
                            timeoutTimer.schedule(new TimerTask() {
                                @Override
                                public void run() {
                                    new ContentsTimeoutTask(GappingPlayer.this).run();
                                    timeoutTimer.cancel();
                                }
                            }, 4 * 1000);

                            // Contents whose path contains "banner" get a full-width strip 50 dp
                            // tall. All other contents wrap their size.
                            if (contentsID.contains("banner")) {
                                engineLayoutParams = new RelativeLayout.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT,
                                        dpToPx(50));
                            } else {
                                engineLayoutParams = new RelativeLayout.LayoutParams(
                                        WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
                            }
                            ;

                            EngineEventListener engineEventCallback = new EngineEventListener(GappingPlayer.this);
                            // Exist DLL ?

                            if (engineLoader != null) {
                                // The loader's engine directory replaces the ENGINE_PATH value
                                // from start. If that directory does not exist, the callback gets
                                // 100 "6" and no view is made.
                                enginePath = engineLoader.getEngineDir();

                                try {
                                    File enginePathDir = new File(enginePath);
                                    if (enginePathDir.exists()) {
                                        // Built on this main-looper handler, then attached to
                                        // rootLayout by AddPlayerViewTask with the
                                        // engineLayoutParams chosen above.
                                        engineView = new TriDContentsView(context, null, null,
                                                null, engineEventCallback, enginePath, false, false);

                                        engineView.setZOrderOnTop(false);

                                        engineView.setFocusable(true);
                                        engineView.setFocusableInTouchMode(true);
                                        activity.runOnUiThread(new AddPlayerViewTask(GappingPlayer.this));

                                    } else {
                                        if (callback != null) {
                                            callback.onEvent(100, "6");
                                        }
                                    }

                                } catch (Exception e) {
                                    if (callback != null) {
                                        callback.onEvent(100, "7");
                                    }
                                }

                                if (engineView != null) {
                                    engineView.setVisibility(View.VISIBLE);

                                    // move to Start page
                                    engineView.goToApp(contentsID, null);
                                }
                            }
                            break;
                        case 100:
                            // Playback cannot start without an engine view, so the callback gets
                            // 100 "7" and no controls are built.
                            if (engineView == null) {
                                if (callback != null) {
                                    callback.onEvent(100, "7");
                                }
                                return;
                            }

                            // Play is requested before the sound state is sent, and then the
                            // callback hears 100 "3".
                            engineView.notifyApp("action", "play");
                            engineView.notifyApp("sound", soundOff ? "off" : "on");

                            if (callback != null) {
                                callback.onEvent(100, "3");
                            }

                            // Banner contents get no control bar. Others get replay, sound and
                            // close icons in that order, right-aligned in a full-width bar at the
                            // top of rootLayout.
                            if (!contentsPath.contains("banner")) {
                                int iconSizePX = dpToPx(iconSizeDp);
                                ImageView replayIcon = new ImageView(context);
                                // One params object is shared by all three icons, each iconSizeDp
                                // square in pixels.
                                FrameLayout.LayoutParams iconParams = new FrameLayout.LayoutParams(iconSizePX, iconSizePX);
                                replayIcon.setLayoutParams(iconParams);
                                AdPlatform.getInstance().loadImageInto("assets://adnext/gapping_btn_replay.png", replayIcon);
                                replayIcon.setOnClickListener(new ReplayClickListener(GappingPlayer.this));

                                // soundIcon is assigned before updateSoundIcon so that the image
                                // loads into this new view.
                                soundIcon = new ImageView(context);
                                soundIcon.setLayoutParams(iconParams);
                                updateSoundIcon();
                                soundIcon.setOnClickListener(new SoundToggleListener(GappingPlayer.this));

                                ImageView closeIcon = new ImageView(context);
                                closeIcon.setLayoutParams(iconParams);
                                AdPlatform.getInstance().loadImageInto("assets://adnext/gapping_btn_close.png", closeIcon);
                                closeIcon.setOnClickListener(new CloseClickListener(GappingPlayer.this));

                                controlBar = new LinearLayout(context);
                                LinearLayout.LayoutParams controlParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                                        ViewGroup.LayoutParams.WRAP_CONTENT);

                                controlBar.setOrientation(LinearLayout.HORIZONTAL);
                                controlBar.setGravity(Gravity.RIGHT);
                                controlBar.addView(replayIcon);
                                controlBar.addView(soundIcon);
                                controlBar.addView(closeIcon);
                                rootLayout.addView(controlBar, controlParams);

                            }
                            clearDimBehind();
                            break;
                        default:
                            break;
                    }
                }
            };

            // Ignores the message and reads the loader status instead. 0 and 1 send nothing, 2
            // sends 100 "9", 3 to 6 send 400 "1", "2", "3" and "4" in turn, and any other status
            // sends 400 "9".
            engineErrorHandler = new Handler(Looper.getMainLooper()) {

                @Override
                public final void handleMessage(Message message) {
                    switch (engineLoader.getStatus()) {
                        case 0:
                        case 1:
                            break;
                        case 3:
                            if (callback != null) {
                                callback.onEvent(400, "1");
                            }
                            break;
                        case 4:
                            if (callback != null) {
                                callback.onEvent(400, "2");
                            }
                            break;
                        case 6:
                            if (callback != null) {
                                callback.onEvent(400, "4");
                            }
                            break;
                        case 5:
                            if (callback != null) {
                                callback.onEvent(400, "3");
                            }
                            break;
                        case 2:
                            if (callback != null) {
                                callback.onEvent(100, "9");
                            }
                            break;
                        default:
                            if (callback != null) {
                                callback.onEvent(400, "9");
                            }
                            break;
                    }
                }
            };

            // start engine
            rootLayout.setVisibility(View.VISIBLE);
            // hasGlEs2Support also builds engineLoader. "0" therefore means the device requires
            // GLES 2.0 or later and the loader reports loaded or status 0 or 1.
            if (hasGlEs2Support()) {
                // Sound defaults come from the ringer only for non-banner contents. Silent turns
                // sound off, vibrate turns sound off and sets vibrate mode, and normal clears
                // both.
                if (!contentsPath.contains("banner")) {
                    AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
                    switch (audioManager.getRingerMode()) {
                        case AudioManager.RINGER_MODE_SILENT:
                            vibrateMode = false;
                            soundOff = true;
                            break;
                        case AudioManager.RINGER_MODE_VIBRATE:
                            vibrateMode = true;
                            soundOff = true;
                            break;
                        case AudioManager.RINGER_MODE_NORMAL:
                            vibrateMode = false;
                            soundOff = false;
                            break;
                        default:
                            break;
                    }

                    // Checked after the ringer switch, so music already playing turns sound off
                    // even in normal mode.
                    if (audioManager.isMusicActive()) {
                        soundOff = true;
                    }
                }
                resultCode = "0";

            } else {
                resultCode = "4";
            }
        } catch (Exception e) {

        }

        return resultCode;
    }

    /**
     * 100 "8" is sent only when an engine view exists. The callback is cleared either way, so
     * later handler and timeout events that check it are dropped.
     */
    public void release() {
        if (engineView != null) {
            if (callback != null) {
                callback.onEvent(100, "8");
            }
            engineView.release();
        }

        this.callback = null;
    }

    public void pause() {
        if (engineView != null) {
            engineView.onPause();
        }
    }

    /**
     * updateSoundIcon also resends the sound state to the engine after a pause. Focus is requested
     * only when it is missing, and then a frame is forced.
     */
    public void resume() {
        if (engineView != null) {
            engineView.onResume();
            updateSoundIcon();
            if (!engineView.isFocused())
                engineView.requestFocus();
            engineView.requestRender();
        }
    }

    /**
     * Removes the window's dim-behind flag. Any failure, such as having no activity yet, is
     * ignored.
     */
    public void clearDimBehind() {
        try {
            activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        } catch (Exception e) {

        }
    }

    public void setActivity(Activity activity) {
        this.activity = activity;
    }
}
