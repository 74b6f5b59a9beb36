/*
 * Hosts engine-rendered contents and a control surface, and turns button presses, timers and
 * engine loader status into AdEvents for one ClosePressListener. Two main-looper handlers drive
 * it. playHandler starts playback on message 100 and sets up the close, replay and sound buttons
 * on message 200, which a replay also schedules. errorHandler maps loader status to error events.
 * Sound state comes from soundOff, vibrateMode and mediaMuted, and engine notifications go through
 * sendEvent, which does nothing once release has nulled contentsView.
 */
package com.rentanix.adnext.gapping;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import app.ad.engine.AdEvent;
import app.ad.engine.AdSurfaceView;
import app.ad.engine.AdType;
import app.ad.engine.CloseMode;
import app.ad.engine.ClosePressListener;
import app.ad.engine.EngineAdView;
import app.ad.engine.ProgressListener;
import app.sensor.Placeholder;
import app.sensor.SensorWatcher;
import com.rentanix.adnext.adrra.trid.TriDCallback;
import com.rentanix.adnext.adrra.trid.TriDLoader;

import java.util.Timer;

public class GappingLayout extends LinearLayout implements ProgressListener {

    /**
     * errorHandler reads this on every message, so it must be set before any message reaches that
     * handler.
     */
    public TriDLoader engineLoader;
    public EngineAdView contentsView;
    public RelativeLayout container;
    public AdSurfaceView controls;
    private SensorWatcher sensorWatcher;
    private Placeholder placeholder;
    private ClosePressListener listener;
    public Context context;
    private Handler playHandler;
    public Handler errorHandler;
    public String contentsUrl;
    public boolean visible;
    public String enginePath = "";
    public String extraInfo = "";
    /**
     * GappingTimeoutTask reads this on the timer thread. If it is still false when the 4-second
     * timeout fires, the listener gets FORCE_CLOSE_CONTENTS_ERROR.
     */
    boolean contentsReady = false;
    private String screenType = "FULL";
    private String screenParam = "";
    public boolean contentsOnTop = true;
    private boolean vibrateMode = false;
    private boolean soundOff = false;
    private boolean mediaMuted = false;
    /**
     * ALL lets message 200 set the close, replay and sound buttons. DISABLE skips all of them,
     * CLOSE_ONLY skips replay and sound, and CLOSE_EXCEPT skips close.
     */
    private CloseMode menuState = CloseMode.ALL;
    private AdType adType = AdType.INTERSTITIAL;

    private float progress = 0F;
    private boolean gappingEnabled;

    public GappingLayout(final Context context) {
        super(context);
        this.context = context;
        // Both messages run on the main thread, whichever thread sent them.
        playHandler = new Handler(Looper.getMainLooper()) {
            @Override
            public final void handleMessage(Message msg) {
                AdEvent event;
                switch (msg.what) {
                    case 100:
                        if (contentsView == null) {
                            event = AdEvent.FORCE_CLOSE_CONTENTS_ERROR;
                        } else {
                            // The engine gets play, then the sound state, then the screen layout,
                            // and only then does the listener hear PLAY_REQUEST.
                            sendEvent("action", "play");
                            sendEvent("sound", soundOff || mediaMuted ? "off" : "on");
                            updateScreenLayout(screenType, screenParam);

                            event = AdEvent.PLAY_REQUEST;
                        }
                        notifyListener(event);
                        break;
                    case 200:
                        gappingEnabled = true;
                        if (controls != null) {
                            AdType adType;
                            // DISABLE clears gappingEnabled and returns before updateLayout, so
                            // the controls stay as they were.
                            if (menuState == CloseMode.DISABLE) {
                                gappingEnabled = false;
                                return;
                            }
                            if (menuState != CloseMode.CLOSE_EXCEPT) {
                                adType = GappingLayout.this.adType;
                                // The close button is set only for INTERSTITIAL, INTERSTITIAL_OLD
                                // and HOME_SECTION. Replay and sound below leave out HOME_SECTION.
                                if (adType == AdType.INTERSTITIAL || adType == AdType.INTERSTITIAL_OLD || adType == AdType.HOME_SECTION) {
                                    controls.setClosePath("adnext/gapping_btn_close.png");
                                }
                            }
                            if (menuState != CloseMode.CLOSE_ONLY) {
                                adType = GappingLayout.this.adType;
                                if (adType == AdType.INTERSTITIAL || adType == AdType.INTERSTITIAL_OLD) {
                                    controls.setReplayPath("adnext/gapping_btn_replay.png");
                                    updateSound();
                                }
                            }
                            // The buttons are laid out even when this ad type set no button paths.
                            controls.updateLayout(progress);
                        }
                        break;
                }
            }
        };

        // Ignores the message and reads the loader status instead. 0 and 1 send nothing, 2 sends
        // FORCE_CLOSE_ENGINE_ERROR, 3 to 6 send ERROR_DLL_1, _2, _3 and _4 in turn, and any other
        // value sends ERROR_DLL_9.
        errorHandler = new Handler(Looper.getMainLooper()) {
            @Override
            public final void handleMessage(Message msg) {
                AdEvent event;
                switch (engineLoader.getStatus()) {
                    case 0:
                    case 1:
                        break;
                    case 3:
                        event = AdEvent.ERROR_DLL_1;
                        notifyListener(event);
                        return;
                    case 4:
                        event = AdEvent.ERROR_DLL_2;
                        notifyListener(event);
                        return;
                    case 6:
                        event = AdEvent.ERROR_DLL_4;
                        notifyListener(event);
                        return;
                    case 5:
                        event = AdEvent.ERROR_DLL_3;
                        notifyListener(event);
                        return;
                    case 2:
                        event = AdEvent.FORCE_CLOSE_ENGINE_ERROR;
                        notifyListener(event);
                        return;
                    default:
                        notifyListener(AdEvent.ERROR_DLL_9);
                        return;
                }
            }
        };
    }

    /**
     * Builds the screenLayout message from the type, param and current view size. For example,
     * ICON with param p in a 720x1280 view sends ICON,p,720,1280,1,1,0.3,0.3. Any type other than
     * ICON, BANNER or VIRTUAL, FULL included, sends FULL,720,1280 and drops the param. Width and
     * height are 0 until the view is laid out.
     */
    private void updateScreenLayout(String screenType, String screenParam) {
        this.screenType = screenType;
        this.screenParam = screenParam;
        int width = getWidth();
        int height = getHeight();
        String msg;
        if (screenType.equals("ICON")) {
            msg = String.format("%s,%s,%s,%s,1,1,0.3,0.3", new Object[]{screenType,
                    screenParam, String.valueOf(width), String.valueOf(height)});
        } else {
            if (screenType.equals("BANNER")) {
                msg = String.format("%s,%s,%s,%s", new Object[]{screenType,
                        screenParam, String.valueOf(width), String.valueOf(height)});
            } else {
                if (screenType.equals("VIRTUAL")) {
                    msg = String.format("%s,%s,%s,%s", new Object[]{screenType, screenParam,
                            String.valueOf(width), String.valueOf(height)});
                } else {
                    msg = String.format("FULL,%s,%s", new Object[]{String.valueOf(width),
                            String.valueOf(height)});
                }
            }
        }
        sendEvent("screenLayout", msg);
    }

    /**
     * The icon is chosen from vibrateMode first and then soundOff, but the engine also gets off
     * when mediaMuted is set. So muted media with sound on shows the sound-on icon while the
     * engine is told off.
     */
    private void updateSound() {
        String soundPath = vibrateMode ? "adnext/gapping_vib_mode.png"
                : soundOff ? "adnext/gapping_sound_off.png" : "adnext/gapping_sound_on.png";
        if (controls != null) {
            controls.setSoundPath(soundPath);
        }
        sendEvent("sound", soundOff || mediaMuted ? "off" : "on");
    }

    private void releaseOverlay() {
        if (this.sensorWatcher != null) {
            this.sensorWatcher.dispatch();
        }
    }

    private void releaseDialog() {
        if (this.placeholder != null) {
            this.placeholder.process();
        }
    }

    /**
     * After this, sendEvent and pauseContents do nothing and resumeContents only redraws the
     * controls. Nulling listener makes notifyListener drop later events, including those from the
     * timeout task.
     */
    public void release() {
        if (contentsView != null) {
            contentsView.release();
            contentsView = null;
        }
        releaseDialog();
        releaseOverlay();
        listener = null;
    }

    /**
     * Button keys are 0 for close, 1 for replay and 2 for the sound toggle. Other keys are
     * ignored.
     */
    @Override
    public final void onProgress(int buttonKey) {
        AdEvent event;
        switch (buttonKey) {
            case 0:
                event = AdEvent.CLOSE_BUTTON;
                notifyListener(event);
                return;
            case 1:
                // Hides the buttons and brings them back through message 200 after 3200 ms.
                // Removing any pending 200 first keeps only the latest schedule: presses at 0 and
                // 2000 ms show the buttons at 5200 ms.
                if (controls != null && playHandler != null) {
                    controls.clearButtons();
                    if (playHandler.hasMessages(200)) {
                        playHandler.removeMessages(200);
                    }
                    playHandler.sendEmptyMessageDelayed(200, 3200);
                }
                sendEvent("Replay", "");
                sendEvent("sound", soundOff || mediaMuted ? "off" : "on");
                updateScreenLayout(screenType, screenParam);
                event = AdEvent.REPLAY;
                notifyListener(event);
                return;
            case 2:
                // A sound tap always leaves vibrate mode, so the icon then shows plain sound on or
                // off.
                vibrateMode = false;
                soundOff = !soundOff;
                updateSound();
                if (controls != null) {
                    controls.redraw();
                    return;
                }
                return;
            default:
                return;
        }
    }

    /**
     * Starts the contents at contentUrl on the engine view that AttachRunnable built. The views join
     * the layout on the main looper, and FORCE_CLOSE_CONTENTS_ERROR follows after 4 seconds unless
     * contentsReady was set first.
     */
    public void startContents(String contentUrl) {
        contentsUrl = contentUrl;
        new Handler(Looper.getMainLooper()).post(new AddViewsTask(this));
        new Timer().schedule(new GappingTimeoutTask(this), 4 * 1000);
        // These calls run at once on the caller's thread, so when called from the main thread they
        // come before the posted AddViewsTask adds the views. contentsView must be non-null here.
        contentsView.setVisibility(VISIBLE);
        contentsView.goToApp(contentUrl, null);
    }

    /**
     * Called from the main thread and from GappingTimeoutTask's timer thread. It does nothing
     * without a listener.
     */
    public final void notifyListener(AdEvent event) {
        if (listener != null) {
            listener.onEvent(event);
        }
    }

    /**
     * screenType comes from the ad type itself and replaces any earlier layout type. The param is
     * kept as given.
     */
    public void setAdType(AdType adType, String param) {
        this.adType = adType;
        this.screenType = adType.getType();
        this.screenParam = param;
    }

    public final void sendEvent(String eventType, String param) {
        if (contentsView != null) {
            contentsView.notifyApp(eventType, param);
        }
    }

    public void pauseContents() {
        if (contentsView != null) {
            contentsView.onPause();
        }
    }

    /**
     * Focus is requested only when the view lacks it, and then a frame is forced.
     */
    public void resumeContents() {
        if (contentsView != null) {
            contentsView.onResume();
            if (!contentsView.isFocused())
                contentsView.requestFocus();
            contentsView.requestRender();
        }
        if (controls != null) {
            controls.redraw();
        }
    }

    public void setNotifyListener(TriDCallback callback){
    }

    public void setContentsViewTop(boolean onTop) {
        contentsOnTop = onTop;
    }

    public void setGappingListener(ClosePressListener listener) {
        this.listener = listener;
    }

    public void setGappingMenuState(CloseMode menuState) {
        this.menuState = menuState;
    }

    /**
     * Read only the next time sound state is sent, on play, replay or a sound change. Setting it
     * sends nothing by itself.
     */
    public void setMediaMute(boolean mediaMuted) {
        this.mediaMuted = mediaMuted;
    }
}
