/*
 * Hosts one GappingLayout ad view in a FrameLayout and reacts to engine events through onEvent.
 * LOADING_REQUEST starts the contents at contentUrl, LOADING_COMPLETE starts a one-second tick
 * timer and posts ShowRunnable, CONTENTS_ACTION runs the action mapped to an index code, and error
 * events close the banner. Playback seconds and interaction counts feed GET reports: reportUrl
 * when a threshold is hit, and interactionUrl when the banner is released with unsent
 * interactions. release runs on detach and on close, and close then asks the host for its next ad;
 * elapsedCount and paused are shared with TickRunnable on the main thread.
 */
package com.rentanix.adnext.ad.banner;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.rentanix.adnext.config.AdPlatform;
import com.rentanix.adnext.banner.view.BannerAdView;
import com.rentanix.adnext.adrra.trid.TriDContentsView;
import com.rentanix.adnext.gapping.GappingLayout;
import com.rentanix.adnext.download.AdLogger;
import com.rentanix.adnext.download.HttpTask;
import com.rentanix.adnext.download.HttpTask.HttpMethod;

import app.ad.engine.AdEvent;
import app.ad.engine.ClosePressListener;
import app.ad.engine.SettingsManager;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

public class BannerView extends FrameLayout implements ClosePressListener {

	@Override
	protected void onDetachedFromWindow() {
		// Detaching ends the ad: pending interactions are sent, the content view is torn down and
		// the timer stops.
		this.release();
		super.onDetachedFromWindow();
	}

	public BannerView(BannerAdView host, Context context,String adId) {
		super(context);
		SettingsManager.getInstance().initFlag(context);
		this.context = context;
		this.host = host;
		this.adId = adId;
	}
	
	/**
	 * Filled by AttachRunnable; release nulls it on the main thread, and onEvent ignores every
	 * event once it is null.
	 */
	public GappingLayout contentView;

	public Context context = null;
	BannerAdView host;
	private String adId;
	public String playReportUrl = null;
	public String reportUrl = null;
	public String interactionUrl = null;
	/* 광고재생시간을 카운트한다. */
	int elapsedCount = 0;
	/**
	 * A REACHED_RCHARGE report goes out on the tick where elapsedCount equals this; with 3 and one
	 * tick per second that is about three unpaused seconds after LOADING_COMPLETE.
	 */
	public int reportThreshold = 3;
	private TimerTask tickTask = null;
	private Timer tickTimer = null;
	/**
	 * Set by pause and read by TickRunnable; ticks while paused do not advance elapsedCount.
	 */
	boolean paused = false;
	/**
	 * A PLAYTIME report goes out when the summed interaction counts equal this exactly, so with 1
	 * only the first counted interaction triggers it.
	 */
	public int interactionThreshold = 1;
	/**
	 * One slot per index code "01" to "10"; slot i holds index i+1 and fills the matching {IDXnn}
	 * placeholder of interactionUrl.
	 */
	private int[] interactionCounts = new int[10];
	/**
	 * release only sends the interaction report while this is set.
	 */
	private boolean hasPendingInteraction = false;

	/**
	 * Maps keys such as "idx03" to objects with action_no and an optional action_value; when null,
	 * every indexed action ends after logging.
	 */
	public JSONObject actionData = null;

	private String startTime = null;
	private String endTime = null;
	

	/**
	 * Gives the 14-digit timestamps put into {START} and {END}.
	 */
	private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss");

	/* 광고재생내용의 URL을 저장해둔다. */
	public String contentUrl = "";

	
	
	/**
	 * Selectors for sendReport: PLAYTIME fills {IRCNT} and {DURATION}, REACHED_RCHARGE fills only
	 * {DURATION}.
	 */
	final static int PLAYTIME = 0;
	final static int REACHED_RCHARGE = 1;

	
	/**
	 * Sends pending interactions first, then pauses and releases the content view at once.
	 * Removing views is posted to the main looper so the view tree changes on the main thread
	 * whichever thread calls release; contentView stays non-null until that post runs.
	 */
	private void release() {

		if (hasPendingInteraction) {
			sendInteractionReport();
		}

		if (contentView != null) {
			contentView.pauseContents();
			contentView.release();
		}
		try {
			Handler mHandler = new Handler(Looper.getMainLooper());
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					// Checked again because the post runs later and an earlier teardown, for
					// example close followed by detach, may already have cleared contentView.
					if (contentView != null) {
						BannerView.this.removeView(contentView);
						GappingLayout layout = contentView;
						TriDContentsView engineView = layout.contentsView;
						if (engineView != null) {
							engineView.release();
							layout.contentsView = null;
						}
						if (layout.controls != null) {
							layout.controls = null;
						}
						RelativeLayout container = layout.container;
						if (container != null) {
							layout.removeView(container);
							layout.container.removeAllViews();
							layout.container = null;
						}
						layout.removeAllViews();
						contentView = null;
						System.gc();
					}
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
		// No further ticks are scheduled once the timer is cancelled.
		cancelTimer();
	}

	// 컨텐츠 재생횟수를 보낸다. (GB광고상품)
	final void sendReport(int point, int count) {
		// Works on a copy of reportUrl: {START} is the LOADING_COMPLETE time if the timer started,
		// {END} is now. PLAYTIME with count 1 sets {IRCNT} and {DURATION} to 1; REACHED_RCHARGE
		// with 3 sets only {DURATION} to 3 and leaves {IRCNT} as is. Exceptions are logged, never
		// thrown.
		try {
			if (reportUrl == null) return;
			String mUrl = reportUrl;
			// Overwritten on every report, so it holds the time of the latest report.
			endTime = dateFormat.format(new Date());
			if (startTime != null)
				mUrl = mUrl.replace("{START}", ""+ startTime);
			if (endTime != null)
				mUrl = mUrl.replace("{END}", ""+ endTime);

			switch (point) {
			case PLAYTIME:
				mUrl = mUrl.replace("{IRCNT}", String.valueOf(count));
				mUrl = mUrl.replace("{DURATION}", String.valueOf(count));
				break;
			case REACHED_RCHARGE:
				mUrl = mUrl.replace("{DURATION}", String.valueOf(count));
				break;
			}

			if (mUrl == null) return;
			AdLogger.getInstance().logDebug(getClass(), "[GB] sendReport [" + point + "] : "+ mUrl);

			new HttpTask().execute(mUrl, null, HttpMethod.GET);
		} catch (Exception e) {
			AdLogger.getInstance().logException(BannerView.class, e);
		}
	}

	/**
	 * Two-character codes are indexes into actionData (for example "03" reads key "idx03"). Codes
	 * longer than two characters are passed straight to openInBrowser and the banner is closed. Empty or
	 * null codes do nothing.
	 */
	private void performAction(AdEvent event) {
		String message = event.getCode();
		if (message == null || message.equals("")) {
			return;
		}
		if (message.length() == 2) {

			String actionCode = null;
			String actionValue = null;
			try {
				// Either read throws if actionData is null or lacks the idx entry or action_no;
				// the catch then leaves actionCode null.
				actionCode = actionData.getJSONObject("idx"+ message).getString("action_no");
				actionValue = actionData.getJSONObject("idx"+ message).optString("action_value");
			} catch (Exception e) {
				AdLogger.getInstance().logException(BannerView.class, e);
			}

			AdLogger.getInstance().logDebug(BannerView.class,"[GB] performAction" + " indexNo : " + message+ ", advrts_actn_cd : " + actionCode+ ", actn_val : " + actionValue);

			// A missing idx entry or action number was logged above and ends here. A missing action
			// value reads as empty.
			if (actionCode == null) {
				return;
			}
			
			// Codes 01, 02, 04 and 06 are accepted but do nothing here.
			if (actionCode.equals("01") || actionCode.equals("02")) {
				return;

			} else if (actionCode.equals("03")) {
				// 전화걸기
				if (!actionValue.equals("")) {
					// An empty value skips dialing and the method ends with no action; the
					// new-task flag is required to start an activity from a context that may not
					// be an Activity.
					Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:"+ actionValue));
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					this.context.startActivity(intent);
					return;
				}
			} else if (actionCode.equals("04")) {
				return;
			} else if (actionCode.equals("05")) {

				if (!actionValue.equals("")) {
					// close releases this banner and moves the host to its next ad; an empty value
					// does nothing.
					AdPlatform.getInstance().openInBrowser(this.context, actionValue, this.adId, 4, 1, 3);
					this.close();
					return;
				}

			} else if (actionCode.equals("06")) {
				return;
			} else if (actionCode.equals("07")) {
				try {
					// The index code picks the slot: "03" parses to 3 and increments
					// interactionCounts[2]. Codes outside "01" to "10", or non-numeric ones, throw
					// and are only logged.
					int idx = Integer.parseInt(message);
					this.interactionCounts[idx - 1] += 1;
					int cnt = 0;
					for (int i = 0; i < interactionCounts.length; i++) {
						cnt += interactionCounts[i];
					}
					// After an increment the sum is at least 1, so any counted interaction marks a
					// report pending for release.
					if (cnt > 0) {
						hasPendingInteraction = true;
					}
					AdLogger.getInstance().logDebug(getClass(), "interactionCnt >> "+ cnt + ", chkInteractionCnt >>"+ interactionThreshold);
					// With threshold 1 the first interaction sends PLAYTIME with count 1, and
					// later ones send nothing more through reportUrl.
					if (cnt == interactionThreshold) {
						sendReport(PLAYTIME, cnt);
					}
					return;
				} catch (Exception e) {
					AdLogger.getInstance().logException(BannerView.class, e);
					return;
				}
			}
		} else if (message.length() > 2) {
			AdPlatform.getInstance().openInBrowser(this.context, message, this.adId, 4, 1, 3);
			this.close();
		}
	}

	/**
	 * Replaces {IDX01} to {IDX10} with the ten counts, so a count of 2 in slot 0 turns {IDX01}
	 * into 2. The pending flag clears only after the request is handed to HttpTask, and the counts
	 * are never reset.
	 */
	private void sendInteractionReport() {
		try {
			if (interactionUrl == null) return;
			String requestUrl = interactionUrl;

			for (int i=0; i < interactionCounts.length; i++) {
				// The first nine indexes need a leading zero to match the two-digit placeholder
				// names.
				if (i < 9) {
					requestUrl = requestUrl.replace("{IDX0"+(i+1)+"}", ""+ interactionCounts[i]);
				} else {
					requestUrl = requestUrl.replace("{IDX"+(i+1)+"}", ""+ interactionCounts[i]);
				}
			}

			AdLogger.getInstance().logDebug(getClass(),"[GB] sendReport [transInteractionURL] : "+ requestUrl);

			new HttpTask().execute(requestUrl, null, HttpMethod.GET);

			hasPendingInteraction = false;
		} catch (Exception e) {
			AdLogger.getInstance().logException(BannerView.class, e);
		}
	}

	private void cancelTimer() {
		try {
			if (tickTimer != null) {
				tickTimer.cancel();
				tickTimer.purge();
				tickTimer = null;
			}
			// A null tickTask lets a later LOADING_COMPLETE start a fresh timer, since that case
			// only starts one when tickTask is null.
			if (tickTask != null) {
				tickTask = null;
			}
		} catch (Exception e) {
			AdLogger.getInstance().logException(BannerView.class, e);
		}
	}


	/**
	 * Used by leave-the-ad actions, error events and a rejected show: tears this ad down, then
	 * asks the host to try its next ad.
	 */
	public final void close() {
		release();
		host.tryNextAd();
	}

	/**
	 * Once contentView is null, every event is dropped before the switch.
	 */
	@Override
	public void onEvent(AdEvent event) {
		String message = event.getCode();
		int result = event.getNumber();

		AdLogger.getInstance().logDebug(BannerView.class,"[GI] onTrigger message : " + message + ", result : " + result);

		if (contentView == null) {
			return;
		}
		switch (event) {
		case LOADING_REQUEST:
			if (contentView != null) { // 광고부착노티
				contentView.startContents(contentUrl);
			} else {
				close(); // 광고내리기처리
			}
			// Restarts the playback-second count, so REACHED_RCHARGE can fire again for the new
			// run.
			elapsedCount = 0;
			break;
		case LOADING_COMPLETE:
			// Only the first LOADING_COMPLETE after a timer reset starts ticking and stamps
			// startTime; repeats just post ShowRunnable again.
			if (tickTask == null) {
				tickTask = new TickTask(this);
				tickTimer = new Timer();
				// First tick after one second, then one each second; TickTask hands each one to
				// the main thread.
				tickTimer.schedule(tickTask, 1 * 1000, 1 * 1000);
				startTime = dateFormat.format(new Date());
			}
			Handler mHandler = new Handler(Looper.getMainLooper());
			mHandler.post(new ShowRunnable(this));
			break;
		case PLAY_REQUEST:
			try {
				if (playReportUrl != null) {
					new HttpTask().execute(playReportUrl, null, HttpMethod.GET);
				}
			} catch (Exception e) {
				AdLogger.getInstance().logException(BannerView.class, e);
			}
			break;
		case CONTENTS_ACTION:
			performAction(event);
			break;
		// Engine, library and contents failures all pause playback and close this ad.
		case FORCE_CLOSE_ENGINE_ERROR:
		case ERROR_DLL_1:
		case ERROR_DLL_2:
		case ERROR_DLL_3:
		case ERROR_UNSUPPORTED_OPENGL:
		case ERROR_DLL_4:
		case ERROR_DLL_9:
		case FORCE_CLOSE_NO_ENGINE:
		case FORCE_CLOSE_CONTENTS_ERROR:
			if (contentView != null) {
				contentView.pauseContents();
			}
			close();
			break;
		}
	}
	
	/**
	 * The timer keeps running while paused; only the counting in TickRunnable stops.
	 */
	public void pause() {
		paused = true;
		if (contentView != null) {
			contentView.pauseContents();
		}
	}

	public void resume() {
		paused = false;
		if (contentView != null) {
			contentView.resumeContents();
		}
	}
}
