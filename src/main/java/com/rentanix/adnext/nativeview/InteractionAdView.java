/*
 * Hosts a GappingPlayer engine view that plays an interactive ad and turns its callbacks into
 * report requests and actions. acceptAd reads timing, a threshold, a rule table and report URLs
 * from the ad JSON and starts the engine; onAttachedToWindow sends the impression, and reports are
 * only sent after that request posts message 2. onEvent routes engine events: type 100 message 2
 * starts a one-second timer that reports the duration, type 200 runs a rule from the table, and
 * several codes close the ad. onAdClosed releases the engine and stops the timer.
 */
package com.rentanix.adnext.nativeview;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.FrameLayout;

import com.rentanix.adnext.AdSdk;
import com.rentanix.adnext.BaseAdLayout;
import com.rentanix.adnext.config.AdPlatform;
import com.rentanix.adnext.download.AdLogger;
import com.rentanix.adnext.download.HttpTask;
import com.rentanix.adnext.gapping.GappingCallback;
import com.rentanix.adnext.gapping.GappingPlayer;

import app.ad.engine.SettingsManager;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

public class InteractionAdView extends BaseAdLayout implements GappingCallback {
private String adId = null;
private String impressionUrl = null;
private String viewUrl = null;
private String interactionUrl = null;

private String engineResult = "";

/**
 * Counted by the timer; when it equals triggerSeconds (default 3, or cg_time) the duration report
 * is sent once and the timer stops.
 */
private int elapsedSeconds = 0;
private int triggerSeconds = 3;

private TimerTask timerTask = null;
private Timer timer = null;
private boolean paused = false;

/**
 * Default 1, replaced by cg_ircnt; the count report fires when the summed counters equal it.
 */
private int interactionThreshold = 1;
/**
 * One counter per rule index 1 to 10, stored at index minus one.
 */
private int[] interactionCounts = new int[10];

private boolean hasInteracted = false;

public GappingPlayer moduleView;

private JSONObject rules = null;

private String startTime = null;
private String endTime = null;
/**
 * Fourteen-digit timestamps substituted for {START} and {END}.
 */
private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss");

/**
 * Set only when the impression request posts message 2; sendReport drops reports until then.
 */
private boolean impressionReady = false;

public InteractionAdView(Context context, String adId) {
	super(context);
	SettingsManager.getInstance().initFlag(context);
	this.adId = adId;

	if(moduleView == null){
		moduleView = new GappingPlayer(context, null);
	}
	addView(moduleView);
}

/**
 * Looks up rule idx plus indexNo and acts on its action_no: 03 dials action_value, 05 opens it in
 * the browser, 07 counts an interaction. A missing rule or rule table leaves actionType null, so
 * nothing happens.
 */
private void performAction(String indexNo) {
	String actionType = null, actionVal = null;
	try {
		JSONObject actionInfo = rules.getJSONObject("idx" + indexNo);
		actionType = actionInfo.getString("action_no");
		actionVal = actionInfo.optString("action_value");
	} catch (Exception e) {
		AdLogger.getInstance().logException(InteractionAdView.class, e);
	}
	AdLogger.getInstance().logDebug(InteractionAdView.class, "[GI] performAction indexNo : " + indexNo + ", advrts_actn_cd : " + actionType + ", actn_val : " + actionVal);

	if (actionType == null) return;

	if (actionType.equals("01") || actionType.equals("02")) {

	} else if (actionType.equals("03")) {

		if (!actionVal.equals("")) {
			Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + actionVal));
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(intent);
		}
	} else if (actionType.equals("04")) {

	} else if (actionType.equals("05")) {

		if (!actionVal.equals("")) {
			AdPlatform.getInstance().openInBrowser(context, actionVal, adId, 4, 2, 3);
		}
	} else if (actionType.equals("06")) {

	} else if (actionType.equals("07")) {
		// Example: indexNo "3" with the default threshold 1 makes interactionCounts[2] 1, the sum
		// is 1 and the count report goes out; later taps push the sum past 1, so it is not sent
		// again. An index outside 1 to 10 throws and is only logged.
		try {
			int refVal = Integer.parseInt(indexNo);
			interactionCounts[refVal - 1]++;

			int interactionCnt = 0;
			for (int i = 0; i < interactionCounts.length; i++) {
				interactionCnt += interactionCounts[i];
			}

			if (interactionCnt > 0) hasInteracted = true;
			AdLogger.getInstance().logDebug(getClass(), "interactionCnt >> " +interactionCnt+ ", chkInteractionCnt >>" +interactionThreshold);
			if (interactionCnt == interactionThreshold) {
				sendReport(0, interactionCnt);
			}

		} catch (Exception e) {
			AdLogger.getInstance().logException(InteractionAdView.class, e);
		}
	}
}

/**
 * Send request to Report URL
 *
 * @param reportType 0 reports the interaction count, 1 the elapsed seconds
 */
private void sendReport(int reportType, int value) {
	// Nothing is sent before the impression succeeds or without a view URL.
	try {
		if (!impressionReady) {
			AdLogger.getInstance().logErrorVerbose(getClass(), "Failed to send 3D Ad impression.");
			return;
		}

		if (viewUrl == null) return;
		String reportUrl;
		// Each report stamps a new end time; {START} is filled only once the timer has been
		// started.
		endTime = dateFormat.format(new Date());
		reportUrl = viewUrl;
		if (startTime != null) reportUrl = reportUrl.replace("{START}", "" +startTime);
		if (endTime != null) reportUrl = reportUrl.replace("{END}", "" +endTime);

		// Type 0 fills {IRCNT} with the count, type 1 fills {DURATION} with the seconds.
		if (reportType == 0) {
			reportUrl = reportUrl.replace("{IRCNT}", String.valueOf(value));
		} else if (reportType == 1) {
			reportUrl = reportUrl.replace("{DURATION}", String.valueOf(value));
		}
		if (reportUrl == null) return;
		AdLogger.getInstance().logDebug(getClass(), "[GI] sendReport [" +reportType+ "] : " +reportUrl);
		new HttpTask().execute(reportUrl, null, HttpTask.HttpMethod.GET);

	} catch (Exception e) {
		AdLogger.getInstance().logException(InteractionAdView.class, e);
	}
}

/**
 * Clearing both fields lets onEvent create a new timer on a later message 2.
 */
private void cancelTimer() {
	try {
		if (this.timer != null) {
			timer.cancel();
			timer.purge();
			timer = null;
		}
		if (timerTask != null) {
			timerTask = null;
		}
		return;
	} catch (Exception e) {
	}
}

/**
 * Fills {IDX01} to {IDX09} and {IDX10} with the ten counters and sends the result; for example a
 * count of 2 at position 0 replaces {IDX01} with 2.
 */
private void sendInteractionReport() {
	try {
		if (interactionUrl == null) return;

		String reportUrl = interactionUrl;
		for (int i = 0; i < interactionCounts.length; i++) {
			if (i < 9) {
				reportUrl = reportUrl.replace("{IDX0" +(i+1)+ "}", "" +interactionCounts[i]);
			} else {
				reportUrl = reportUrl.replace("{IDX" +(i+1)+ "}", "" +interactionCounts[i]);
			}
		}
		AdLogger.getInstance().logDebug(getClass(), "[GI] sendReport [transInteractionURL] : " +reportUrl);
		new HttpTask().execute(reportUrl, null, HttpTask.HttpMethod.GET);
	} catch (Exception e) {
		AdLogger.getInstance().logException(InteractionAdView.class, e);
	}
}

@Override
protected void onAttachedToWindow() {
	try {
		if (impressionUrl != null) {
			// HttpTask reports to this handler; only message 2 marks the impression as ready.
			Handler imtHandler = new Handler() {
				@Override
				public void handleMessage(Message msg) {
					switch (msg.what) {
					case 2:
						impressionReady = true;
						break;
					}
				}
			};
			new HttpTask(imtHandler).execute(impressionUrl, null, HttpTask.HttpMethod.GET);
		}
	} catch (Exception e) {

	}

	super.onAttachedToWindow();
}

@Override
public final void onEvent(int type, String msg) {
	AdLogger.getInstance().logDebug(InteractionAdView.class, "[GI] onTrigger message : " + msg + ", result : " + type);
	// After onAdClosed the engine is null, so every later event is ignored.
	if (this.moduleView == null) return;

	if (type == 100) {
		if (msg.equals("1")) {
			View dummyView = new View(context);
			dummyView.setLayoutParams(new FrameLayout.LayoutParams(1, 1));
			dummyView.setVisibility(View.INVISIBLE);

		} else if (msg.equals("2")) {
			// The null check keeps a repeated message 2 from starting a second timer; the start
			// time is recorded at the same moment.
			if (timerTask == null) {
				timerTask = new TimerTask() {
					@Override
					public void run() {
						// Timer ticks run on a background thread, so each tick is posted to the
						// main looper, where the counter and reports are handled.
						Handler handler = new Handler(Looper.getMainLooper());
						handler.post(new Runnable() {
							public void run() {
								if (!paused) {
									elapsedSeconds++;
									if (elapsedSeconds == triggerSeconds) {
										sendReport(1, elapsedSeconds);
										cancelTimer();
									}
								}
							}
						});
					}
				};
				timer = new Timer();
				// First tick after one second, then one every second.
				timer.schedule(timerTask, 1000, 1000);

				// start time of the engine run
				startTime = dateFormat.format(new Date());
			}

		} else if (msg.equals("3")) {

		} else if (msg.equals("4")) {

		} else if (msg.equals("5")) {

		} else if (msg.equals("6")) {
			onAdClosed();
		} else if (msg.equals("7")) {
			onAdClosed();
		} else if (msg.equals("8")) {
			// The per-index report is sent only if at least one interaction was counted.
			if (hasInteracted) sendInteractionReport();
		} else if (msg.equals("9")) {
			onAdClosed();
		}
	} else if (type == 200) {
		performAction(msg);
	} else if (type == 400) {
		if (msg.equals("1")) {
			onAdClosed();
		} else if (msg.equals("2")) {
			onAdClosed();
		} else if (msg.equals("3")) {
			onAdClosed();
		} else if (msg.equals("4")) {
			onAdClosed();
		} else if (msg.equals("9")) {
			onAdClosed();
		}
	}
}

/**
 * Reads the ad settings (imp is required, the others keep defaults or stay null), then starts the
 * engine with its version, engine path and pak_path. A null engine path or an engine result other
 * than "0" closes the ad and returns false; any exception, such as a missing imp or a context that
 * is not an Activity, also returns false.
 */
@Override
public final boolean acceptAd(Object ad) {
	try {
		JSONObject json = (JSONObject) ad;
		JSONObject data = json.getJSONObject("ad");

		try {
			triggerSeconds = data.getInt("cg_time");
		} catch (Exception e) { }

		try {
			interactionThreshold = data.getInt("cg_ircnt");
		} catch (Exception e) { }

		impressionUrl = data.getString("imp");
		try {
			rules = data.getJSONObject("rule");
		} catch (Exception e) { }

		try {
			viewUrl = data.getString("view");
		} catch (Exception e) { }

		try {
			interactionUrl = data.getString("interaction");
		} catch (Exception e) { }


		AdSdk.getInstance().getEnginePath();
		String enginePath = AdSdk.getInstance().getEnginePath();
		AdLogger.getInstance().logDebug(getClass(),"i ver >>> 1127");
		AdLogger.getInstance().logDebug(getClass(),"i path >>> " + String.valueOf(enginePath));
		AdLogger.getInstance().logDebug(getClass(),"i pakpath >>> " + json.getString("pak_path"));
		if(enginePath == null || json.getString("pak_path") == null){
			onAdClosed();
			return false;
		}


		Map<String, String> customParams = new HashMap<>();
		customParams.put("ENGINE_VERSION", "1127");
		customParams.put("ENGINE_PATH", AdSdk.getInstance().getEnginePath());
		customParams.put("CONTENTS_PATH", json.getString("pak_path"));
		engineResult = moduleView.start((Activity)context, InteractionAdView.this, customParams);
		AdLogger.getInstance().logDebug(getClass(),"[GI] rlt : " +engineResult);
		if(engineResult == null || !engineResult.equals("0")) {
			onAdClosed();
			return false;
		}
		return true;
	} catch (Exception e) {
		AdLogger.getInstance().logException(InteractionAdView.class, e);
	}
	return false;
}
@Override
public final void onAdShown() {}
/**
 * Removes the engine view before pausing and releasing it, then nulls it so later events are
 * ignored; the timer is cancelled even if releasing throws.
 */
@Override
public final void onAdClosed() {
	try {
		if (moduleView != null) {
			removeView(moduleView);
			moduleView.pause();
			moduleView.release();
			moduleView = null;
		}
	} catch (Exception e) {
	}
	cancelTimer();
}

}
