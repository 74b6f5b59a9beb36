/*
 * Full-screen landscape activity that plays one video ad, built entirely in code with no layout
 * resources. onCreate reads the ad's URLs and ids from the intent extras, restores the last saved
 * playback position from the AdCache singleton and builds the overlay views. onResume then
 * attaches the video source after a short delay. Playback listeners, defined as separate classes,
 * take this activity and drive the shared fields such as mediaPlayer, durationSeconds and
 * resumePosition. onPause saves the position, sends a progress report and finishes, so each visit
 * to this screen ends when it leaves the foreground.
 */
package com.rentanix.adnext;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.PaintDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.StateListDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import com.rentanix.adnext.config.AdPlatform;
import com.rentanix.adnext.ads.AdCache;
import com.rentanix.adnext.ads.LoadCallback;
import com.rentanix.adnext.download.AdLogger;
import com.rentanix.adnext.download.HttpTask;

import java.util.concurrent.TimeUnit;

/**
 * 동영상 광고를 전용 풀스크린 창으로 재생하는 activity.
 */
@SuppressLint({ "NewApi", "ClickableViewAccessibility", "DefaultLocale" })
public class AdlibVideoPlayer extends Activity {

	VideoView videoView;
	private android.widget.ImageView replayButton, landingButton;
	private TextView actionButton;
	LinearLayout endButtons = null;
	private String buttonText = "";
	// Playback position in milliseconds; sendReport converts it to seconds.
	int resumePosition = 0;
	// Total length in whole seconds, used for the remaining-time label and for the report's
	// duration and complete fields.
	int durationSeconds = 0;
	String playUrl = null;
	// A positive value together with playUrl is required before a cached local copy is considered.
	int videoLength = 0;
	private String reportUrl = null;
	String clickUrl = null;
	String replayUrl = null;
	protected Boolean completed = false;
	protected boolean hasError = false;
	String mediaKey = null;
	String adId = null;

	MediaPlayer mediaPlayer = null;
	boolean muted = false;
	ImageView soundButton;
	RelativeLayout soundContainer;

	TextView currentTimeView;
	TextView remainingTimeView;
	SeekBar seekBar;
	ProgressBar progressBar;

	LoadCallback callback;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

		Bundle bundle = getIntent().getExtras();
		playUrl = bundle.getString("play_url");
		videoLength = bundle.getInt("video_length");
		clickUrl = bundle.getString("clk_url");
		reportUrl = bundle.getString("v_report_url");
		replayUrl = bundle.getString("v_replay_url");
		mediaKey = bundle.getString("mediaKey");
		adId = bundle.getString("xid");

		// Reads the position saved by a previous onPause for this adId, so a relaunched player can
		// continue where it stopped.
		resumePosition = AdCache.getInstance().getResumePosition(adId);

		bundle.getInt("inventory");
		bundle.getInt("svc", 2);
		buttonText = bundle.getString("btnText");
		// A missing or empty label falls back to "GO".
		if (buttonText == null || buttonText.equals(""))
			buttonText = "GO";

		if (adId != null) {
			AdCache cache = AdCache.getInstance();
			// The LoadCallback is looked up in the AdCache callbacks map by adId; it stays null
			// when no callback is registered for that id.
			callback = (adId != null && cache.callbacks.containsKey(adId)) ? cache.callbacks.get(adId) : null;
		}

		RelativeLayout r = new RelativeLayout(this);
		r.setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		r.setBackgroundColor(Color.BLACK);
		setContentView(r);

		videoView = new VideoView(this);
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT);
		lp.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
		videoView.setLayoutParams(lp);
		// Kept hidden until onResume assigns a video source.
		videoView.setVisibility(View.INVISIBLE);
		r.addView(videoView);

		videoView.setOnPreparedListener(new VideoPreparedListener(this));
		videoView.setOnCompletionListener(new VideoCompletionListener(this));
		videoView.setOnErrorListener(new VideoErrorListener(this));

		int m = dpToPixels(10);
		actionButton = new TextView(this);
		lp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, dpToPixels(28));
		lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		lp.setMargins(m, m, 0, 0);
		actionButton.setLayoutParams(lp);
		actionButton.setGravity(Gravity.CENTER);
		actionButton.setTextColor(0xFF3877B8);
		actionButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
		actionButton.setText(buttonText);

		// Pressed and selected text is light grey and the default is white; the empty state array
		// matches any state, so it must come last.
		int[][] states = new int[][] { new int[] { android.R.attr.state_pressed }, // pressed
				new int[] { android.R.attr.state_selected }, // selected
				new int[] {} // default
		};
		int[] colors = new int[] { 0xFFefefef, 0xFFefefef, 0xFFffffff };
		ColorStateList textColors = new ColorStateList(states, colors);
		actionButton.setTextColor(textColors);

		StateListDrawable bg = new StateListDrawable();
		// Pressed and selected use the same blue at alpha 0x4C (about 30 percent) over the opaque
		// default.
		bg.addState(new int[] { android.R.attr.state_pressed }, createRoundedBackground(0x4C338EFF));
		bg.addState(new int[] { android.R.attr.state_selected }, createRoundedBackground(0x4C338EFF));
		ShapeDrawable def = createRoundedBackground(0xFF338EFF);
		// Horizontal padding of 10dp, rounded to the nearest pixel; at density 2.0 this is 20.5,
		// truncated to 20 px. Only the default drawable carries it.
		int padded = (int) (10 * this.getResources().getDisplayMetrics().density + 0.5f);
		def.setPadding(padded, 0, padded, 0);
		bg.addState(new int[] {}, def);

		// View.setBackground exists only from API 16, so older devices use the deprecated setter.
		if (Build.VERSION.SDK_INT < 16) {
			actionButton.setBackgroundDrawable(bg);
		} else {
			actionButton.setBackground(bg);
		}
		actionButton.setOnClickListener(new VideoLandingClickListener(this));

		r.addView(actionButton);

		lp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		lp.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);

		endButtons = new LinearLayout(this);
		endButtons.setLayoutParams(lp);
		endButtons.setOrientation(LinearLayout.HORIZONTAL);
		// The replay and landing buttons stay hidden while the video plays.
		endButtons.setVisibility(View.INVISIBLE);

		LinearLayout.LayoutParams vp = null;

		int hs = (int) dpToPx(70, this);
		vp = new LinearLayout.LayoutParams(hs, hs);
		replayButton = new ImageView(this);
		replayButton.setLayoutParams(vp);
		replayButton.setOnClickListener(new VideoReplayClickListener(this));
		AdPlatform.getInstance().loadImageInto("assets://adnext/native_btn_replay.png", replayButton);
		endButtons.addView(replayButton);

		vp = new LinearLayout.LayoutParams(hs, hs);
		landingButton = new ImageView(this);
		landingButton.setLayoutParams(vp);
		// The margin is set after setLayoutParams on the same params object, which still takes
		// effect because it is applied before layout; it spaces the two buttons by half a button
		// width (35dp).
		vp.leftMargin = hs / 2;
		landingButton.setOnClickListener(new VideoEndLandingClickListener(this));
		AdPlatform.getInstance().loadImageInto("assets://adnext/native_btn_landing.png", landingButton);
		endButtons.addView(landingButton);

		r.addView(endButtons);

		int s = (int) dpToPx(40, this);
		lp = new RelativeLayout.LayoutParams(s, s);
		lp.setMargins(0, m, m, 0);
		lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);

		// A 40dp touch area whose 28dp icon is pinned to its right edge, making the close target
		// larger than the visible icon.
		RelativeLayout closeButton = new RelativeLayout(this);
		closeButton.setLayoutParams(lp);
		closeButton.setOnClickListener(new VideoCloseClickListener(this));

		int so = (int) dpToPx(28, this);
		lp = new RelativeLayout.LayoutParams(so, so);
		lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
		ImageView closeBg = new ImageView(this);
		closeBg.setLayoutParams(lp);
		closeBg.setAlpha(0.8f);
		AdPlatform.getInstance().loadImageInto("assets://adnext/adlib_btn_close.png", closeBg);
		closeButton.addView(closeBg);
		r.addView(closeButton);

		int offsetm = (int) dpToPx(2, this);
		int turnm = (int) dpToPx(8, this);
		int offset = (int) dpToPx(40, this);
		lp = new RelativeLayout.LayoutParams(offset, offset);
		lp.setMargins(0, 0, offsetm, turnm);
		lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
		lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
		soundContainer = new RelativeLayout(this);
		soundContainer.setLayoutParams(lp);
		// Starts hidden, so the mute toggle cannot be used before it is shown.
		soundContainer.setVisibility(View.INVISIBLE);
		soundContainer.setOnClickListener(new VideoSoundToggleClickListener(this));

		int sos = (int) dpToPx(22, this);
		soundButton = new ImageView(this);
		lp = new RelativeLayout.LayoutParams(sos, sos);
		lp.setMargins(0, 0, offsetm, turnm);
		lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
		lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
		soundButton.setLayoutParams(lp);

		AdPlatform.getInstance().loadImageInto("assets://adnext/native_sound_on.png", soundButton);
		soundContainer.addView(soundButton);
		r.addView(soundContainer);

		lp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		lp.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
		progressBar = new ProgressBar(this);
		progressBar.setLayoutParams(lp);

		r.addView(progressBar);

		lp = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		LinearLayout controls = new LinearLayout(this);
		controls.setGravity(Gravity.CENTER_VERTICAL);
		controls.setOrientation(LinearLayout.HORIZONTAL);
		controls.setLayoutParams(lp);
		r.addView(controls);

		int p = dpToPixels(4);
		LinearLayout.LayoutParams tp = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		tp.leftMargin = p;
		tp.rightMargin = p;

		currentTimeView = new TextView(this);
		currentTimeView.setLayoutParams(tp);
		currentTimeView.setTextColor(0xffffffff);
		currentTimeView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 9);
		currentTimeView.setText("00:00");
		controls.addView(currentTimeView);

		int ps = dpToPixels(1);
		seekBar = new SeekBar(this);
		// Zero width with weight 1 makes the bar fill the space left between the two time labels;
		// its height is 1dp.
		LinearLayout.LayoutParams sp = new LinearLayout.LayoutParams(0, ps);
		sp.weight = 1;
		seekBar.setLayoutParams(sp);
		seekBar.setOnTouchListener(new ConsumeTouchListener(this));
		PaintDrawable progressRing = new PaintDrawable(0xff2A87FF);
		progressRing.setCornerRadius(ps);
		// The progress layer is clipped horizontally from the left edge, so the drawn length
		// follows the bar's progress level.
		ClipDrawable progress = new ClipDrawable(progressRing, Gravity.CENTER_VERTICAL | Gravity.LEFT, ClipDrawable.HORIZONTAL);

		PaintDrawable pd = new PaintDrawable(Color.DKGRAY);
		pd.setCornerRadius(ps);
		LayerDrawable background = (LayerDrawable) seekBar.getProgressDrawable();
		background.setDrawableByLayerId(android.R.id.background, pd);
		background.setDrawableByLayerId(android.R.id.progress, progress);
		ColorDrawable tr = new ColorDrawable(0);
		// A fully transparent thumb leaves only the thin bar visible.
		seekBar.setThumb(tr);
		controls.addView(seekBar);

		remainingTimeView = new TextView(this);
		remainingTimeView.setLayoutParams(tp);
		remainingTimeView.setTextColor(0xffffffff);
		remainingTimeView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 9);
		remainingTimeView.setText("- 00:00");
		controls.addView(remainingTimeView);
	}

	private static float dpToPx(float dp, Context context) {
		// Scales by densityDpi over the 160 dpi baseline and keeps the fraction; at 480 dpi, 40dp
		// gives 120.0 px. Callers truncate the result to an int.
		float px = dp * (context.getResources().getDisplayMetrics().densityDpi / 160f);
		return px;
	}

	private ShapeDrawable createRoundedBackground(int color) {
		int r = dpToPixels(2);
		// Eight values give an x and y radius for each of the four corners, all 2dp.
		float[] outerR = new float[] { r, r, r, r, r, r, r, r };
		ShapeDrawable drawable = new ShapeDrawable(new RoundRectShape(outerR, null, null));
		drawable.getPaint().setColor(color);
		return drawable;
	}

	// Refreshes the time labels and bar once per second while the video plays. At 75400 ms with
	// durationSeconds 120, it shows "01:15" and "- 00:45". When playback is not running, it does
	// not reschedule itself, so it has to be posted again to restart.
	Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (videoView.isPlaying()) {
				int mills = videoView.getCurrentPosition();
				int seconds = (int) TimeUnit.MILLISECONDS.toSeconds(mills);
				int remaining = durationSeconds - seconds;
				currentTimeView
						.setText(String.format("%02d:%02d", seconds / 60, seconds % 60));
				remainingTimeView.setText(
						String.format("- %02d:%02d", remaining / 60, remaining % 60));
				if (seekBar != null) {
					seekBar.setProgress(mills);
				}
				// Removing pending posts before posting again keeps a single update chain running
				// even if run is called from more than one place.
				seekBar.removeCallbacks(progressUpdater);
				seekBar.postDelayed(progressUpdater, 1000);
			}
		}
	};

	final void sendReport() {
		// Copies the field into a local so the query string is appended only to this copy;
		// repeated calls never add parameters twice to the stored URL.
		String reportUrl = AdlibVideoPlayer.this.reportUrl;
		if (reportUrl != null) {
			int limit = AdCache.getInstance().getLimit(adId);
			int seconds = (int) TimeUnit.MILLISECONDS.toSeconds(resumePosition);
			// A report is sent only when the watched seconds exceed the furthest point already
			// reported for this ad. The limit is stored before the request, so a later call with
			// the same position sends nothing.
			if (limit < seconds) {
				AdCache.getInstance().setLimit(adId, seconds);
				int idx = reportUrl.indexOf("?");
				// Uses "?" when the URL has no query yet and "&" otherwise. For example, 30 s
				// watched of 30 gives time=30&duration=30&complete=Y, because complete is N only
				// while seconds stays below the duration.
				if (idx < 0) {
					reportUrl += "?time=" + seconds + "&duration=" + durationSeconds + "&complete="
							+ (durationSeconds > seconds ? "N" : "Y");
				} else {
					reportUrl += "&time=" + seconds + "&duration=" + durationSeconds + "&complete="
							+ (durationSeconds > seconds ? "N" : "Y");
				}
				new HttpTask().execute(reportUrl, null, HttpTask.HttpMethod.GET);
			}
		}
	}

	private int dpToPixels(int dp) {
		float scale = getResources().getDisplayMetrics().density;
		// Adding 0.5 before truncating rounds to the nearest pixel; at density 3.0, 10dp gives
		// 30.5, which becomes 30.
		int pixels = (int) (dp * scale + 0.5f);
		return pixels;
	}

	@Override
	protected void onPause() {
		// The position is saved only while playing, so a pause after completion or an error leaves
		// the previously stored value unchanged.
		if (videoView.isPlaying()) {
			try {
				resumePosition = videoView.getCurrentPosition();
				AdCache.getInstance().setResumePosition(adId, resumePosition);
				videoView.stopPlayback();
				mediaPlayer = null;
			} catch (Exception e) {
				AdLogger.getInstance().logException(AdlibVideoPlayer.class, e);
			}
		}
		// The report runs after the position update, so it reflects the point where playback
		// stopped.
		sendReport();
		super.onPause();
		// The activity always finishes on pause; resuming later means a new launch that reads the
		// position back from AdCache.
		finish();
	}

	@Override
	protected void onResume() {
		try {
			if (videoView != null) {
				// Assigns the source 500 ms after resume, hiding the end buttons and showing the
				// video and progress spinner each time.
				videoView.postDelayed(new Runnable() {
					public void run() {
						endButtons.setVisibility(View.GONE);
						// A cached file is used only when getValidVideoPath accepts playUrl with
						// the expected videoLength; otherwise the URL is streamed directly.
						boolean cached = (playUrl != null && videoLength > 0) && 
								AdCache.getInstance().getValidVideoPath(playUrl, videoLength) != null;
						if (cached) {
							videoView.setVideoPath(AdCache.getInstance().findVideoPath(playUrl));
						} else {
							videoView.setVideoURI(Uri.parse(playUrl));
						}
						if (!videoView.isShown())
							videoView.setVisibility(View.VISIBLE);
						if (!progressBar.isShown())
							progressBar.setVisibility(View.VISIBLE);
					}
				}, 500);
			}
		} catch (Exception e) {
			AdLogger.getInstance().logException(AdlibVideoPlayer.class, e);
		}
		super.onResume();
	}
}
