/*
 * Shows an ad in its own activity: an interstitial view picked by the "adMode" extra, or a banner
 * dialog sized from the screen for any other "type". onCreate reads the intent extras, builds and
 * dims the view, then either shows it and sends 8528 or finishes and sends 8527 to a handler found
 * through AdPlatform. onResume re-arms the back-key delay and the expiry timer. onPause cancels
 * that timer and pauses or closes media, and onDestroy releases players and, for exit ads,
 * platform resources. ActionHandler and the close button's touch listener call fadeOutAndFinish
 * and set clicked.
 */
package com.rentanix.adnext;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.AnimationSet;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONObject;

import com.rentanix.adnext.config.AdPlatform;
import com.rentanix.adnext.nativeview.AdContentView;
import com.rentanix.adnext.nativeview.MediaContentView;
import com.rentanix.adnext.nativeview.InteractionAdView;
import com.rentanix.adnext.nativeview.NativeAdView;
import com.rentanix.adnext.dialog.BannerAdView;
import com.rentanix.adnext.request2.AdManager;
import com.rentanix.adnext.gapping.GappingPlayer;

public class AdlibDialogActivity extends Activity {

    /**
     * Built only for non-interstitial types whose adId AdSdk accepts; stays null otherwise, which
     * makes onCreate finish.
     */
    private BannerAdView dialogView;
    private ImageView closeButton;

    private String adId;
    // The back key is ignored until the "backSec" delay has passed
    private boolean backEnabled = false;

    /**
     * Read from the "backSec" extra and passed unchanged as the postDelayed delay in onResume;
     * stays 0 for dialogs and rejected interstitials.
     */
    private int backDelayMs = 0;
    /**
     * Interstitial view for the current mode; set back to null when the ad is rejected, which
     * sends onCreate down its finish path.
     */
    private BaseAdLayout contentView = null;
    private Handler callbackHandler = null;
    private boolean preload = false;
    private String mediaKey = null;
    String type;
    private int mode = 0;
    /**
     * Sent as msg.obj with every callback: "HOUSE" when the "isHouse" extra is true, otherwise
     * "ADLIBr".
     */
    private String adSource = "ADLIBr";
    private boolean exitAd = false;
    /**
     * Set by ActionHandler after a launch and by the content view's click listener; an
     * interstitial with no expiry finishes in onResume once this is true.
     */
    boolean clicked = false;
    /**
     * Absolute time in epoch milliseconds at which an interstitial expires: creation time plus
     * expTime, or 0 when there is no expiry.
     */
    private long expireAt = 0;
    private Handler handler;
    /**
     * Expiry timer and its task, recreated on each onResume and removed in onPause.
     */
    private Runnable runnable;
    private long expTime = 0;

    private int pxToDp(int n) {
        // Divides by display density and truncates, for example 1080 at density 3.0 gives 360.
        return (int) (n / Float.valueOf(getResources().getDisplayMetrics().density));
    }

    protected final void fadeOutAndFinish() {
        // The view is hidden at once, and finish is delayed by the same 200 ms given to the fade.
        AlphaAnimation animation = new AlphaAnimation(1.0f, 0.0f);
        animation.setDuration(200);
        // Interstitials hide contentView, which may be null after a rejected ad; every other type
        // hides dialogView.
        if (this.type.equals("interstitial")) {
            if (this.contentView != null) {
                this.contentView.setAnimation(animation);
                this.contentView.setVisibility(View.GONE);
            }
        } else {
            dialogView.setAnimation(animation);
            dialogView.setVisibility(View.GONE);
        }
        new Handler().postDelayed(new Runnable() {
            public final void run() {
                AdlibDialogActivity.this.finish();
            }
        }, 200);
    }

    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        this.type = getIntent().getStringExtra("type");
        this.adId = getIntent().getStringExtra("did");
        // A missing "isHouse" extra counts as false.
        this.adSource = getIntent().getBooleanExtra("isHouse", false) ? "HOUSE" : "ADLIBr";
        // Must come before any setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // No type and no "did" extra leaves nothing to show; a "did" extra alone defaults the type
        // to "dialog".
        if (this.type == null) {
            if (this.adId == null) {
                finish();
                if (this.callbackHandler != null) {
                    this.callbackHandler.sendMessage(Message.obtain(this.callbackHandler, 8527, this.adSource));
                }
                return;
            }
            this.type = "dialog";
        }
        WindowManager.LayoutParams attrs;
        boolean accepted;
        if (this.type.equals("interstitial")) {
            this.preload = getIntent().getBooleanExtra("preload", false);
            this.mode = getIntent().getIntExtra("adMode", 0);
            String data = getIntent().getStringExtra("data");
            this.mediaKey = getIntent().getStringExtra("mediaKey");
            String amc = getIntent().getStringExtra("amc");
            String position = getIntent().getStringExtra("position");
            this.expTime = getIntent().getLongExtra("expTime", 0);
            // Preloaded ads use a separate handler key, for example amc "abc" looks up
            // "abc_preload".
            if (position == null || !(position.equals("@start") || position.equals("@exit"))) {
                if (amc != null) {
                    this.callbackHandler = AdPlatform.getInstance().findHandler(this.preload ? amc + "_preload" : amc);
                }
            } else {
                if (position.equals("@exit")) {
                    this.exitAd = true;
                }
                if (this.mediaKey != null) {
                    // Records today's date as an eight-digit yyyyMMdd string under mediaKey for
                    // start and exit ads.
                    AdPlatform.getInstance().saveStringKeyed(this, "inters_display_date", this.mediaKey, new SimpleDateFormat("yyyyMMdd").format(new Date()));
                }
            }
            boolean defaultAccepted = false;
            if (data != null) {
                try {
                    JSONObject json = null;
                    // Each known mode locks portrait orientation and creates its view; an unknown
                    // mode leaves contentView null, the acceptAd call throws and the catch rejects
                    // the ad.
                    switch (this.mode) {
                        case 11:
                            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                            this.contentView = new MediaContentView(this, this.mediaKey);
                            json = new JSONObject(data);
                            break;
                        case 21:
                            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                            this.contentView = new AdContentView(this, this.mediaKey);
                            json = new JSONObject(data);
                            break;
                        case 31:
                            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                            this.contentView = new InteractionAdView(this, this.mediaKey);
                            json = new JSONObject(data);
                            break;
                        case 41:
                            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                            this.contentView = new NativeAdView(this, this.mediaKey);
                            json = new JSONObject(data);
                            break;
                    }
                    // The view decides from the parsed JSON whether it can show the ad; malformed
                    // JSON throws and counts as rejected.
                    accepted = this.contentView.acceptAd(json);
                } catch (Exception e) {
                    accepted = defaultAccepted;
                }
            } else {
                accepted = defaultAccepted;
            }
            if (accepted) {
                // Modes 11, 21 and 41 get a layout, the shown notification, a click listener and a
                // 0.85 dim; mode 31 gets none of these here.
                if (this.mode == 11 || this.mode == 41 || this.mode == 21) {
                    if (this.contentView != null) {
                        if (this.mode == 11) {
                        	this.contentView.layoutPadded(true, false);
                        } else if (this.mode == 41) {
                            this.contentView.layoutFullScreen();
                        } else if (this.mode == 21) {
                        	this.contentView.layoutPadded(true, true);
                        }
                        this.contentView.onAdShown();
                        this.contentView.setAdClickListener(new View.OnClickListener() {
                            public final void onClick(View view) {
                            	AdlibDialogActivity.this.clicked = true;
                                if (AdlibDialogActivity.this.callbackHandler != null) {
                                	AdlibDialogActivity.this.callbackHandler.sendMessage(Message.obtain(AdlibDialogActivity.this.callbackHandler, 2, AdlibDialogActivity.this.adSource));
                                }
                            }
                        });
                    }
                    // A fresh LayoutParams replaces the window's attributes as a whole rather than
                    // adding the dim flag to them.
                    attrs = new WindowManager.LayoutParams();
                    attrs.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;
                    attrs.dimAmount = 0.85f;
                    getWindow().setAttributes(attrs);
                }
                // The back delay applies only to accepted interstitials.
                this.backDelayMs = getIntent().getIntExtra("backSec", 0);
            } else {
                if (this.contentView != null) {
                	this.contentView.onAdClosed();
                    this.contentView = null;
                }
            }
        } else {
            attrs = new WindowManager.LayoutParams();
            attrs.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;
            attrs.dimAmount = 0.7f;
            getWindow().setAttributes(attrs);
        }
        // Dialog size is the screen size in dp minus a margin chosen by raw screen size: at least
        // 1000 gives 80 wide and 100 high, at least 700 gives 50 and 70, below that 25 and 40. For
        // example, width 1080 at density 3.0 gives 360 minus 80, or 280.
        if (!this.type.equals("interstitial")) {
            int widthPad, heightPad, width, height;
            int screenWidth = AdPlatform.getInstance().getScreenWidth(this);
            int screenHeight = AdPlatform.getInstance().getScreenHeight(this);
            if (screenWidth >= 1000) {
                widthPad = 80;
            } else {
                widthPad = screenWidth >= 700 ? 50 : 25;
            }
            if (screenHeight >= 1000) {
                heightPad = 100;
            } else {
                heightPad = screenHeight >= 700 ? 70 : 40;
            }
            width = pxToDp(screenWidth) - widthPad;
            height = pxToDp(screenHeight) - heightPad;
            if (AdSdk.getInstance().isValid(this.adId)) {
                this.dialogView = new BannerAdView(this, this.type, this.adId, width, height);
            }
        }
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // Only the banner dialog receives this handler; interstitials close through the close
        // button or the back key.
        ActionHandler actionHandler = new ActionHandler(this);
        if (this.type.equals("interstitial")) {
            if (this.contentView != null) {
                // Mode 31 fills the screen with no close button, and its dim flag is cleared.
                if (this.mode == 31) {
                    setContentView(this.contentView, params);
                    getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
                } else {
                	// A 32 dp close image sits at the top right with 20 dp margins; touching it
                	// dismisses the ad.
                	this.closeButton = new ImageView(this);
                    FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(AdPlatform.getInstance().dpToPx(this, 32), AdPlatform.getInstance().dpToPx(this, 32));
                    layoutParams.gravity = Gravity.RIGHT;
                    layoutParams.topMargin = AdPlatform.getInstance().dpToPx(this, 20);
                    layoutParams.rightMargin = AdPlatform.getInstance().dpToPx(this, 20);
                    this.closeButton.setLayoutParams(layoutParams);
                    AdPlatform.getInstance().loadImageInto("assets://adnext/adlib_btn_close.png", this.closeButton);
                    this.closeButton.setOnTouchListener(new TouchDismissListener(this));
                    this.closeButton.setOnClickListener(new NoOpClickListener(this));
                    this.contentView.addView(this.closeButton);
                    SurfaceView surfaceView = new SurfaceView(this);
                    surfaceView.setLayoutParams(new ViewGroup.LayoutParams(0, 0));
                    surfaceView.setVisibility(View.GONE);
                    setContentView(surfaceView);
                    setContentView(this.contentView, params);
                    // Fades the content in from half opacity over 100 ms.
                    AlphaAnimation alphaAnimation = new AlphaAnimation(0.5f, 1.0f);
                    alphaAnimation.setDuration(100);
                    AnimationSet animationSet = new AnimationSet(false);
                    animationSet.addAnimation(alphaAnimation);
                    this.contentView.setAnimation(animationSet);
                }
            } else {
                finish();
                if (this.callbackHandler != null) {
                    this.callbackHandler.sendMessage(Message.obtain(this.callbackHandler, 8527, this.adSource));
                }
            }
        } else if (this.dialogView != null) {
            this.dialogView.setHandler(actionHandler);
            setContentView(this.dialogView, params);
        } else {
            finish();
            if (this.callbackHandler != null) {
                this.callbackHandler.sendMessage(Message.obtain(this.callbackHandler, 8527, this.adSource));
            }
        }
        // 8528 is sent after setup on every interstitial path that has a handler and shows its
        // content view; the paths that finished above sent 8527 instead.
        if (this.type.equals("interstitial") && this.callbackHandler != null && this.contentView != null) {
            this.callbackHandler.sendMessage(Message.obtain(this.callbackHandler, 8528, this.adSource));
        }
        if (this.type.equals("interstitial") && this.expTime > 0) {
            // Fixed once at creation, so time spent paused still counts toward expiry.
            this.expireAt = new Date().getTime() + this.expTime;
        }
    }

    /**
     * Each cleanup step swallows its own errors so super.onDestroy always runs.
     */
    protected void onDestroy() {
        try {
            if (this.dialogView != null) {
                this.dialogView.release();
            }
            // Mode 31 releases its player; modes 41 and 11 tell the view it closed; mode 21 has no
            // step here.
            if (this.mode == 31 && this.contentView != null) {
                GappingPlayer gappingPlayer = ((InteractionAdView) this.contentView).moduleView;
                if (gappingPlayer != null) {
                    gappingPlayer.pause();
                    gappingPlayer.release();
                }
            } else if (this.contentView != null && (this.mode == 41 || this.mode == 11)) {
            	this.contentView.onAdClosed();
            }
        } catch (Exception e) {
        }
        try {
            // Only an ad shown at "@exit" releases AdPlatform and AdManager resources.
            if (this.exitAd) {
                AdPlatform.releaseAll();
                AdManager.getInstance().cleanupResources(this);
            }
        } catch (Exception e) {
        }
        super.onDestroy();
    }

    /**
     * Back is always consumed, so the activity never closes by the default back handling; it fades
     * out only after the delay set in onResume has passed.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode != KeyEvent.KEYCODE_BACK) {
            return super.onKeyDown(keyCode, event);
        }
        if (this.backEnabled) {
            fadeOutAndFinish();
        }
        return true;
    }

    protected void onPause() {
        if (this.type.equals("interstitial")) {
            try {
                // Removes the pending expiry task so it cannot fire while paused; onResume
                // schedules it again with the time left.
                if (this.handler != null) {
                    this.handler.removeCallbacks(this.runnable);
                }
            } catch (Exception e) {
            }
        }
        // A finishing interstitial reports 8527 here as well, covering closes by back key, close
        // button, click or expiry.
        if (isFinishing() && this.type.equals("interstitial")) {
            try {
                if (this.callbackHandler != null) {
                    this.callbackHandler.sendMessage(Message.obtain(this.callbackHandler, 8527, this.adSource));
                }
            } catch (Exception e) {
            }
        }
        try {
            if (this.contentView != null) {
                if (this.contentView instanceof InteractionAdView) {
                    GappingPlayer gappingPlayer = ((InteractionAdView) this.contentView).moduleView;
                    if (gappingPlayer != null) {
                        gappingPlayer.pause();
                    }
                } else if (this.contentView instanceof MediaContentView && ((MediaContentView) this.contentView).isVideo) {
                    finish();
                }
            }
        } catch (Exception e) {
        }
        super.onPause();
    }

    protected void onResume() {
        try {
            // Back is disabled again on every resume and re-enabled backDelayMs later, so a delay
            // of 0 enables it on the next message loop pass.
            this.backEnabled = false;
            new Handler().postDelayed(new Runnable() {
                public final void run() {
                    AdlibDialogActivity.this.backEnabled = true;
                }
            }, this.backDelayMs);
        } catch (Exception e) {
        }
        try {
            if (this.mode == 31 && this.contentView != null) {
                GappingPlayer gappingPlayer = ((InteractionAdView) this.contentView).moduleView;
                if (gappingPlayer != null) {
                    gappingPlayer.resume();
                }
            }
        } catch (Exception e) {
        }
        super.onResume();
        if (this.type.equals("interstitial")) {
            // Remaining time decides the path. For example, expTime 30000 and a resume 10000 ms
            // after creation posts the finish task 20000 ms later; a resume after expireAt
            // finishes at once.
            if (this.expTime > 0) {
                long time = new Date().getTime();
                if (this.expireAt - time > 0) {
                    this.runnable = new Runnable() {
                        public final void run() {
                            AdlibDialogActivity.this.runOnUiThread(new Runnable() {
                                public final void run() {
                                    AdlibDialogActivity.this.finish();
                                }
                            });
                        }
                    };
                    this.handler = new Handler();
                    this.handler.postDelayed(this.runnable, this.expireAt - time);
                    return;
                }
                finish();
            } else if (this.clicked) {
                finish();
            }
        }
    }
}
