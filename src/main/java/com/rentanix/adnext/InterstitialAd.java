/*
 * Runs interstitial ads for one ad key on top of the rotator base. loadPlatform saves the server
 * schedule to preferences, then refresh and refreshSized build rotation slots from the stored
 * "sch" value. loadInterstitialSchedule fills platformNames from "isch", and showNextInterstitial
 * walks that list, moving on each time a platform reports -1. An interval timer keeps a fetched ad
 * in preloadedAd for showInterstitial to launch in AdlibDialogActivity, and a repeat timer polls
 * requestAd. onResume restarts rotation and polling, onPause stops them, and release also cancels
 * the interval timer and drops the session.
 */
package com.rentanix.adnext;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.rentanix.adnext.config.AdPlatform;
import com.rentanix.adnext.dynamicview.DynamicAdView;
import com.rentanix.adnext.interstitial.InterstitialAdLoader;
import com.rentanix.adnext.interstitial.InterstitialRequest;
import com.rentanix.adnext.dialog.ImageLoaderHolder;
import com.rentanix.adnext.dialog.InterstitialItem;
import com.rentanix.adnext.download.AdLogger;
import com.rentanix.adnext.request2.AdManager;

/**
 * Drives interstitial ads: rolls percentages, walks the stored interstitial platform list, and
 * keeps a fetched ad in preloadedAd for up to 10 minutes while playing.
 */
public class InterstitialAd extends AdRotator {

	// Set when the schedule load found no "isch" list yet; loadPlatform then retries with the
	// isFull and noBackSec flags kept here.
	private boolean mbPendingInterstitialLoad = false;
	private boolean mbIsFull = false;
	private boolean mbNoBackSec = false;

	public InterstitialAd() {
	}
	
	public InterstitialAd(String keyUser) {
		adlibKey = keyUser;
	}

	/**
	 * adType 2 uses the primary percent and any other type uses the fallback percent. When
	 * demoMode is set the roll is skipped; a failed roll reports -1 "ADLIBr" to uiHandler.
	 */
	private void requestAd(int adType, int width, int height, Handler uiHandler) {
		if(context == null)
			return;
		
		// randomPercent gives 1 to 100, and an ad runs when the roll is at or below the control
		// percent; a percent of 30 passes rolls 1 through 30, and 0 never passes outside demo
		// mode.
		int percent = randomPercent();

		int controlPercent = adType == 2 ? AdPlatform.getInstance().adConfig.getPrimaryPercent() : AdPlatform.getInstance().adConfig.getFallbackPercent();
		if (demoMode || percent <= controlPercent) {
			DynamicAdView dynamicView = new DynamicAdView(context, this, adType, width, height);
			dynamicView.houseAd = demoMode;
			dynamicView.landingListener = null;
			dynamicView.start(uiHandler);
		} else {
			if (uiHandler != null) {
				uiHandler.sendMessage(Message.obtain(uiHandler, -1, "ADLIBr"));
			}
		}
	}

	/**
	 * True only when showInterstitial stored a show time for this key and fewer than interval ms
	 * have passed since; with interval 60000 and a show 45000 ms ago it returns true. A stored 0
	 * or any exception gives false.
	 */
	private boolean isRecentlyShown(long interval) {
		try {
			long now = new java.util.Date().getTime();
			
			long prevTime = AdPlatform.getInstance().getPrefLongKeyed(context, "showInterstitial_date", getAdlibKey());

			if (prevTime > 0 && now - prevTime < interval) {
				return true;
			}
		} catch (Exception e) {}

		return false;
	}
	
	/*
	 * 플랫폼 대상이 될 것인지 검사합니다.
	 *   ex)
	 *   >=14
	 *   <=10
	 *   =5
	 */
	private static boolean matchesApiLevel(String strApiLevel) {
		// Only the first character picks the rule. "<" and ">" read the number after a
		// two-character operator (substring(2)) and "=" reads it after one character. With
		// apiLevel 12, "<=10" and ">=14" reject and "=12" accepts; any unknown first character
		// rejects.
		String compare = strApiLevel.substring(0, 1);
		
		if(compare.equals("x")) {
			//전체플랫폼 허용
			return true;
		} else if(compare.equals("<")) {
			//현재 SDK버전이 지정값 이하일 때만 허용
            int apiCompare = -1;
            // A number that fails to parse leaves -1, so "<" then rejects and ">" accepts for any
            // non-negative API level.
            try
            {
            	apiCompare = Integer.parseInt(strApiLevel.substring(2));
            }
            catch(Exception e)
            {}
            
            if(AdSdk.getInstance().apiLevel > apiCompare)
            {
            	return false;
            }
		} else if(compare.equals(">")) {
			//현재 SDK버전이 지정값 이상일 때만 허용
            int apiCompare = -1;
            try
            {
            	apiCompare = Integer.parseInt(strApiLevel.substring(2));
            }
            catch(Exception e)
            {}
            
            if(AdSdk.getInstance().apiLevel < apiCompare)
            {
            	return false;
            }
		} else if(compare.equals("=")) {
			//현재 SDK버전이 지정값과 같을 때만 허용
            int apiCompare = -1;
            try
            {
            	apiCompare = Integer.parseInt(strApiLevel.substring(1));
            }
            catch(Exception e)
            {}
            
            if(AdSdk.getInstance().apiLevel == apiCompare)
            {
            	return true;
            }
            return false;
		} else {
			return false;
		}
		
		// Reached only by a "<" or ">" rule that did not reject.
		return true;
	}
	
	private void openDialog(String did) {
		// The field is read once so that the record and the launch use the same context even if
		// release clears it meanwhile; with no context nothing is recorded or started.
		Context currContext = context;
		if(currContext == null)
			return;
		
		ImageLoaderHolder.getInstance().recordDisplay(currContext, did);
		
		Bundle bo = new Bundle();
		bo.putString("type", "dialog");
		bo.putString("did", did);
		
		// The activity gets type "dialog" and the dialog id in its extras.
		Intent it = new Intent(currContext, AdlibDialogActivity.class);
		it.putExtras(bo);

		currContext.startActivity(it);
	}
	
	/*
	 * 해당하는 플랫폼클래스 메소드를 반환합니다.
	 */
	private Method resolveLoader(String currentPlatform) {
		// Maps the platform id to a class name and looks up its public loadInterstitial(Context,
		// Handler, String); showNextInterstitial later invokes the returned method with this
		// object as receiver.
		final String mediaName = AdSdk.getInstance().getPlatformClassName(currentPlatform);
		
		if (mediaName.isEmpty()) {
			if (callbackHandler != null) {
				callbackHandler.sendMessage(Message.obtain(callbackHandler, -1, "[SubAdlibAdView BindPlatform Error] " + AdSdk.getPlatformName(currentPlatform)));
				return null;
			}
		}

		try {
			Class<?> mediaClass = Class.forName(mediaName);
			Class<?>[] c = new Class[] { Context.class, Handler.class, String.class };
				
			try {
				return mediaClass.getMethod("loadInterstitial", c);
			} catch(NoSuchMethodException e) {
				AdLogger.getInstance().logExceptionIfVerbose(getClass(), e);
				//Method not found exception
			}
		} catch(ClassNotFoundException e) {
			//Class not found exception
			AdLogger.getInstance().logExceptionIfVerbose(InterstitialAd.class, e);
		}
				
		// Reached when the class or the method is missing; the caller then skips to the next
		// platform.
		if (callbackHandler != null) {
			callbackHandler.sendMessage(Message.obtain(callbackHandler, -1, "[SubAdlibAdView Empty] " + AdSdk.getPlatformName(currentPlatform)));
		}
			
		return null;
	}
	
	private void retryPendingLoad() {
		// Acts only after loadInterstitialSchedule found no "isch" value; loadPlatform calls it
		// once new settings are saved, so the waiting show resumes with the flags kept in the
		// fields.
		if(mbPendingInterstitialLoad) {
			mbPendingInterstitialLoad = false;
			loadInterstitialSchedule();
			showNextInterstitial(mbIsFull, mbNoBackSec);
		}
	}
		
	/*
	 * 전면광고 플랫폼을 가져옵니다.
	 */
	private void loadInterstitialSchedule() {
		// The list is cleared and replaced, not merged, and a JSON error midway keeps the ids read
		// so far. A missing or empty value leaves the old list and marks the load pending.
		String setting = AdPlatform.getInstance().getPrefKeyed(context, "isch", adlibKey);
		
		//값이 있는 경우
		if(setting != null && !setting.equals("")) {
			//설정 새로히기 한다.
			platformNames.clear();
			try {
				JSONArray platforms = new JSONArray(setting);
				
				for(int i=0; i < platforms.length(); i++) {
					String platformId = platforms.getString(i);
					platformNames.add(platformId);
				}
			}
			catch(JSONException e) {}
			
		} else {
			mbPendingInterstitialLoad = true;
		}
	}
	
	private static int randomPercent() {
		// Adding 1 to nextInt(100) shifts the range to 1..100, which is why every caller compares
		// with <= percent.
		return new Random().nextInt(100) + 1;
	}
	
	private void cancelIntervalTimer() {
		 // The old Timer is cancelled, purged and dropped because a cancelled Timer cannot
		 // schedule again, so startIntervalTimer must build a new one.
		 if (timer != null) {
			timer.cancel();
			timer.purge();
			timer = null;
		}
		
		timerTask = null;
	}
	
	private void startIntervalTimer() {
		// The old timer is cancelled first, so the null check below always passes and each call
		// restarts the schedule and resets lastRefreshTime.
		cancelIntervalTimer();
		
		if(timer == null) {
			lastRefreshTime = new Date().getTime();
			
			timerTask = new TimerTask( ) {
				public void run() {
					// The TimerTask runs on the Timer thread, so the work is posted to the main
					// looper; preloadedAd checks and the AdDataHandler created below then run on
					// the main thread.
					Context curContext = context;
					if(curContext == null)
						return;
					
					Handler mHandler = new Handler(Looper.getMainLooper());
					mHandler.post(new Runnable() {
						public void run() {
							long mIntervalInter = AdPlatform.getInstance().adConfig.getDelaySeconds() * 1000;
							// Fetching goes on only within getDelaySeconds of the timer start or
							// of the last show; with a delay of 30 s, a timer started 40 s ago and
							// no recent show, the tick returns.
							boolean isContinued = new Date().getTime() < (lastRefreshTime + mIntervalInter);
							isContinued = isContinued ? true : isRecentlyShown(mIntervalInter);
							
							AdLogger.getInstance().logInfo(getClass(), "[mIntersTask] isPauseInterstitial : " + paused + ", isContinued : " + isContinued);
							
							if(paused || !isContinued) {
								return;
							}
							
							if(InterstitialAd.this.preloadedAd != null) {
								long adDate;
								
								try {
									adDate = InterstitialAd.this.preloadedAd.getLong("adDate");
								} catch (Exception e) {
									adDate = 0;
								}
								
								// 600000 ms is 10 minutes. A preloaded ad with no adDate counts as 0, so
								// it always expires.
								if(new Date().getTime() - adDate <= 600000) {
									//시간 초과 아닌경우(10분) 전면이 유지되어 있는경우
									return;
								} else {
									InterstitialAd.this.preloadedAd = null;
								}
							}
									
							// Built on the main looper inside this runnable; the loader's code-1
							// result lands in preloadedAd.
							AdDataHandler adHandler = new AdDataHandler(InterstitialAd.this);
							if(context != null)
								new InterstitialAdLoader(context, InterstitialAd.this, false).request(adHandler);
						}
					});
				}
			};
			
			timer = new Timer();
			// The first tick runs at once (delay 0), then one runs every getIntervalSeconds
			// seconds; a value of 15 gives a 15000 ms period.
			maxIntervalSeconds = AdPlatform.getInstance().adConfig.getIntervalSeconds();
			timer.schedule(timerTask, 0, maxIntervalSeconds * 1000);
		}
	}
	
	private void startRepeatTimer() {
		// Width and height are passed to requestAd, so zero in either means no
		// polling.
		if(repeatWidth <= 0 || repeatHeight <= 0)
			return;
		
		//반복주기 (최소 10초)
		if(repeatIntervalSeconds < 10) repeatIntervalSeconds = 10;
		// The clamp above writes back into the field, so 5 becomes 10 and the poll period below is
		// 10000 ms. Any running poll timer is cancelled before the new one starts.
		cancelRepeatTimer();
		
		// Like the interval task, each tick moves to the main looper before calling requestAd with
		// the stored type, size and handler.
		pollTask = new TimerTask( ) {
			public void run() {
				if(context == null)
					return;
				
				Handler mHandler = new Handler(Looper.getMainLooper());
				mHandler.post(new Runnable() {
					public void run() {
						requestAd(repeatAdType, repeatWidth, repeatHeight, repeatHandler);
					}
				});
			}
		};
		
		pollTimer = new Timer();
		pollTimer.schedule(pollTask, 0, repeatIntervalSeconds * 1000);
	}
	
	private void cancelRepeatTimer() {
		if(pollTimer != null) {
			pollTimer.cancel();
			pollTimer.purge();
			pollTimer = null;
		}
		
		pollTask = null;
	}
	
	@Override
	protected final void refresh() {
		// Parses once per schedule: isInitialized stays true until loadPlatform clears it, so
		// later calls return at once. A null or unparsable "sch" value leaves the flag false.
		synchronized(this) {
			if(isInitialized)
				return;

			String setting = AdPlatform.getInstance().getPrefKeyed(context, "sch", adlibKey);

			if(setting == null)
				return;
			
			JSONObject msg;
			
			try {
				msg = new JSONObject(setting);
			} catch (JSONException e) {
				return;
			}
			
			try {
				JSONArray media = msg.getJSONArray("setting");
				
				if(media != null) {
					slotIndex = 0;
					nextRequestTime = 0;
					failCount      = 0;
					slots.clear();
					
					// When optimization is "Y", a 20-second slot for platform "7" goes ahead of
					// the server's entries.
					if(msg.getString("optimization").equals("Y")) {
						AdSlot slot = new AdSlot();
						slot.platformId = "7";
						slot.durationSeconds = 20;
						slots.add(slot);
					}
					
					for(int i=0; i < media.length(); i++) {
						JSONObject j = media.getJSONObject(i);
						AdSlot slot = new AdSlot();
						// The "sec" value may be fractional; it is parsed as a double and
						// truncated, so "12.7" gives a 12-second slot.
						slot.platformId = j.get("aid").toString();
						//in second unit
						slot.durationSeconds = (int) Double.parseDouble(j.get("sec").toString());
						slots.add(slot);
					}
				}
			} catch (Exception e) {
				return;
			}
			
			// The container gets the final slot count, including any optimization slot.
			if(adContainer != null)
				adContainer.setAdsCount(slots.size());
			
			isInitialized = true;
		}
	}
	
	/**
	 * Uses adType 2, so the config's primary percent decides the roll.
	 */
	public void requestInterstitial(int width, int height, Handler uiHandler) {
		if(context == null) {
			return;
		}
		requestAd(2, width, height, uiHandler);
	}
	
	@Override
	protected final void setup(Context curContext) {
		//현재 인스턴스가 관리됨을 표시
		AdPlatform.getInstance().registerStartDialog(this, curContext);
		AdPlatform.getInstance().loadConfig(curContext, adlibKey, this);
		AdPlatform.getInstance().showStartInterstitial(this, curContext);
		
		// The interval timer starts here only when the last show falls within the initial delay;
		// with a delay of 60 s and a show 20 s ago it starts, otherwise showInterstitial starts it
		// later.
		long delay = AdPlatform.getInstance().adConfig.getInitialDelaySeconds() * 1000;
		boolean pause = isRecentlyShown(delay);
			
		if(pause) {
			startIntervalTimer();
		}
	}
	
	@Override
	public final void loadPlatform(String result) {
		try {

			JSONObject msg = new JSONObject(result);
			// The current time is added as "now" before saving, so the stored "sch" carries the
			// time it was received.
			msg.put("now", new Date().getTime());
			
			String setting = msg.toString();
			// "setting" 값이 배열인지 검사
			new JSONArray(msg.getString("setting"));
			
			// Saving happens only once "setting" has parsed as a JSON array above; otherwise the
			// exception skips every save and dialog step, but isInitialized is still cleared
			// below.
			AdPlatform.getInstance().saveStringKeyed(context, "sch", adlibKey, setting);
			
			//전면광고 플랫폼
			try {
				// The "isetting" value is optional; without it the previous "isch" list stays
				// stored.
				String isetting = msg.getString("isetting");
				AdPlatform.getInstance().saveStringKeyed(context, "isch", adlibKey, isetting);
			} catch(Exception e) {}
			
			//전면광고 설정
			try {
				String setting_inters = msg.getString("inters");
				ImageLoaderHolder.getInstance().loadInterstitialConfig(setting_inters);
			} catch(Exception e) {
				// A missing "inters" value still resets the interstitial config, using an empty
				// string.
				ImageLoaderHolder.getInstance().loadInterstitialConfig("");
			}
			
			// A missing "dlg" throws and ends the block, and an empty one skips dialogs. A new or
			// changed campaign id is applied, while the stored id shows its dialog again.
			String campaignId = msg.getString("dlg");
			
			if(!campaignId.equals("")) {
				AdSdk.getInstance().dialogUrl = msg.getString("dlg_url");
				String prevId = AdPlatform.getInstance().getPrefKeyed(context, "campaign", adlibKey);
				
				if(prevId.equals("")) {
					AdSdk.getInstance().applyDialog(adlibKey, campaignId);
				} else {
					if(!campaignId.equals(prevId)) {
						AdSdk.getInstance().applyDialog(adlibKey, campaignId);
					} else {
						ImageLoaderHolder.getInstance().showDialog(context, adlibKey, false);
					}
				}
			}
			
		} catch(Exception e) {
		}
		
		// Clearing the flag makes the next refresh or refreshSized rebuild slots from the newly
		// saved schedule.
		isInitialized = false;
		retryPendingLoad();
	}
	
	/**
	 * 전면광고 플랫폼을 순서대로 시도합니다.
	 */
	protected final void showNextInterstitial(boolean mbIsFull, boolean mbNoBackSec) {
		// The flags are copied into finals so that the anonymous handler can pass them unchanged
		// when it retries.
		final boolean mbFinalIsFull = mbIsFull;
		final boolean mbFinalNoBackSec = mbNoBackSec;
		
		String currPlatformId = null;
		Method nextPlatform = null;
		
		// Starts at selectedSlot, so each call resumes after the platform tried last. "7" is
		// chosen if it passes a primary-percent roll, "711" always, and others only if a loader
		// resolves; ["7","3"] with percent 40 and a roll of 75 moves on to "3".
		while(platformNames.size() > 0 && selectedSlot < platformNames.size()) {
			mbPendingInterstitialLoad = false;
			
			currPlatformId = platformNames.get(selectedSlot);
			nextPlatform = null;
			
			if(currPlatformId.equals("7")) {
				int percent = randomPercent();
				int adDisplayPercent = AdPlatform.getInstance().adConfig.getPrimaryPercent();
				if(percent <= adDisplayPercent) {
					break;
				} else {
					selectedSlot++;
				}
			}
			else if(currPlatformId.equals("711")) {
				break;
			} else {
				nextPlatform = resolveLoader(currPlatformId);
				
				if(nextPlatform != null) {
					break;
				} else {
					selectedSlot++;
				}
			}
		}

		// Nothing starts when the list is empty or every remaining platform was skipped.
		if(platformNames.size() == 0)
			return;
		
		//모든 설정이 비어있으므로 처리 하지 않는다. 
		if(selectedSlot >= platformNames.size()) {
			return;
		}
		
		// The handler binds to the calling thread's looper and relays platform results to
		// callbackHandler.
		Handler interstitialHandler = new Handler() {
			public void handleMessage(Message msg) {
				String msgValue = (String) msg.obj;
				
				switch(msg.what) {
					case 1:
						if(callbackHandler != null) {
							callbackHandler.sendMessage(Message.obtain(callbackHandler, 1, msgValue));
						}
						break;
					// A failure is forwarded and then the next platform is tried; with none left,
					// that call returns without starting anything.
					case -1:
						AdLogger.getInstance().logInfo(getClass(), "DID_ERROR : " + msgValue);
						
						if(callbackHandler != null) {
							callbackHandler.sendMessage(Message.obtain(callbackHandler, -1, msgValue));	
				
							// selectedSlot was advanced after the start call, so a failure from
							// the last platform finds it equal to the size; with 2 platforms, a
							// failure from index 1 sees 2, sends 8526 and drops callbackHandler.
							if(selectedSlot >= platformNames.size()) {
								//마지막 순서
								callbackHandler.sendEmptyMessage(8526);
								callbackHandler = null;
							}
						}
						
						//다른 플랫폼을 로드하려고 계속 시도한다.
						showNextInterstitial(mbFinalIsFull, mbFinalNoBackSec);
						break;
					// 8527 is forwarded once, and then callbackHandler is dropped, so later
					// messages in this chain are not forwarded.
					case 8527:
						if(callbackHandler != null) {
							callbackHandler.sendMessage(Message.obtain(callbackHandler, 8527, msgValue));	
							callbackHandler = null;
						}
						break;
				}
			}
		};
		
		if(context == null)
			return;
		
		// AdlibDialogActivity finds this handler by the "amc" extra (toString()).
		AdPlatform.getInstance().putHandler(toString(), interstitialHandler);
		
		// "7" and "711" both use InterstitialRequest and differ only in its boolean argument;
		// others invoke the resolved loadInterstitial with the context, this handler and the ad
		// key. Exceptions are only logged.
		try {
			if(currPlatformId.equals("7")) {
				new InterstitialRequest(context, this, false).start(interstitialHandler, mbFinalIsFull, mbFinalNoBackSec);
			} else if(currPlatformId.equals("711")) {
				new InterstitialRequest(context, this, true).start(interstitialHandler, mbFinalIsFull, mbFinalNoBackSec);
			} else {
				nextPlatform.invoke(this, context, interstitialHandler, getAdlibKey());
			}
		} catch(Exception e) {
			AdLogger.getInstance().logInfo(InterstitialAd.class, "[mIntersTask] nextInterstitial : " + e);
		}

		// Incremented even when starting threw, so the next call moves past this platform.
		selectedSlot ++;
	}
	
	/**
	 * Items are tried in list order. The first that passes its API-level rule, is under its
	 * display cap, wins its percent roll and is valid opens a dialog, and later items are skipped.
	 * A null list or no winner returns false.
	 */
	public final boolean showDialogAd(Context context, String location) {
		boolean isDisplayed = false;
		ArrayList<InterstitialItem> interstitials = ImageLoaderHolder.getInstance().getInterstitials(location);
		
		if(interstitials == null)
			return isDisplayed;
		
		for(int i = 0; i < interstitials.size(); i++) {
			InterstitialItem ai = interstitials.get(i);
			String did = ai.adId;

			if(matchesApiLevel(ai.condition)) {
				if(ImageLoaderHolder.getDisplayCount(context, did) < ai.maxDisplayCount) {
					int iControlPercent = ai.percent;
					
					if(randomPercent() <= iControlPercent) {
						if(AdSdk.getInstance().isValid(ai.adId)) {
							openDialog(ai.adId);
							isDisplayed = true;
							break;
						}
					}
				}
			}
		}

		return isDisplayed;
	}
	
	@Override
	protected final void refreshSized() {
		// Same guard and reset as refresh, but only "7" and "711" entries become slots and no
		// optimization slot is added.
		synchronized(this) {
			if(isInitialized)
				return;

			String setting = AdPlatform.getInstance().getPrefKeyed(context, "sch", adlibKey);

			if(setting == null)
				return;
			
			JSONObject msg;
			
			try {
				msg = new JSONObject(setting);
			} catch (JSONException e) {
				return;
			}
			
			try {
				JSONArray media = msg.getJSONArray("setting");
				
				if(media != null) {
					slotIndex = 0;
					nextRequestTime = 0;
					failCount      = 0;
					slots.clear();
					for(int i=0; i < media.length(); i++) {
						JSONObject j = media.getJSONObject(i);
						String platformId = j.getString("aid");
						
						if(platformId.equals("7") || platformId.equals("711")) {
							double adTime;
							AdSlot slot = new AdSlot();
							slot.platformId = platformId;
							//in second unit
							adTime = Double.parseDouble(j.get("sec").toString());
							slot.durationSeconds = (int) adTime;
							slots.add(slot);
						}
					}
				}
			} catch (Exception e) {
				return;
			}
			
			if(adContainer != null)
				adContainer.setAdsCount(slots.size());
			
			isInitialized = true;
		}
	}
	
	public boolean showInterstitial(String location) {
		// The show time is saved before any check, so even a call that returns false restarts the
		// window read by isRecentlyShown.
		AdPlatform.getInstance().saveLongKeyed(context, "showInterstitial_date", getAdlibKey(), new Date().getTime());
			
		// Only "@start" and "@exit" are held to the once-a-day check.
		boolean isPlayableInstance = true;

		// 시작광고의 경우 1일1회 노출 지원
		if(location != null && (location.equals("@start") || location.equals("@exit")))
			isPlayableInstance = canShowToday();
			
		if(!isPlayableInstance)
			return false;
		
		// hasValidAd may clear an expired preloadedAd, and then the null test below starts the
		// interval timer to fetch a new one, except for "@exit" or a null location.
		if(!hasValidAd()) {
			//유효하지 않은 경우 전면광고을 호출 한다.
			if (preloadedAd == null && location != null && !location.equals("@exit")) {
				if (enabled) startIntervalTimer();
			}
			return false;
		}
		
		int adMode = 0;
		String data = null;
		
		try {
			// Only ad modes 11, 21, 31 and 41 pass their adData JSON on; other modes send null
			// data, and a missing adMode leaves 0.
			adMode = preloadedAd.getInt("adMode");
			switch(adMode) {
			case 11:
			case 21:
			case 31:
			case 41:
				data = preloadedAd.getJSONObject("adData").toString();
				break;
			}
		} catch(Exception e) {}
		
		try {
			if (enabled && uiHandler != null) {				
				// uiHandler gets code 1 with "ADLIBr" before the launch attempt, even when the
				// context is not an Activity.
				Message.obtain(uiHandler, 1, "ADLIBr").sendToTarget();
			}
			
			if(context instanceof Activity) {
				// Clearing preloadedAd before launch keeps the same ad from being shown twice.
				preloadedAd = null;
				if (location != null && !location.equals("@exit")) {
					if (enabled) startIntervalTimer();
				}
				
				Bundle extras = new Bundle();
				extras.putString("type", "interstitial");
				extras.putBoolean("isFull", true);
				extras.putString("position", location);
				extras.putString("amc", this.toString());
				// uiHandler is stored under the "amc" value plus "_preload".
				AdPlatform.getInstance().putHandler(this.toString() + "_preload", uiHandler);
				extras.putBoolean("preload", true);
				extras.putString("mediaKey", getAdlibKey());
				extras.putInt("adMode", adMode);
				extras.putString("data", data);
				
				Intent intent = new Intent(context, AdlibDialogActivity.class);                
				intent.putExtras(extras);
				
				((Activity)context).startActivity(intent);
				return true;
			}
		} catch(Exception e) {}
		
		// Returned when the context is not an Activity or the launch threw.
		return false;
	}
	
	public void release(Context context) {
		// Timers stop before destroy and the context is cleared. Zeroing the repeat size makes
		// startRepeatTimer return early until new values are set.
		synchronized(this) {
			try {
				cancelIntervalTimer();
				
				this.destroy();
				this.context = null;
				cancelRepeatTimer();
				repeatWidth = 0;
				repeatHeight = 0;
				repeatIntervalSeconds = 0;
				repeatHandler = null;
				//현재 인스턴스가 관리되지 않음을 표시
				AdPlatform.getInstance().unregisterRotator(this);
				
				//세션 초기화
				if(sessionState != null) {
					// The session queue, listeners and handler are dropped, and ready is cleared.
					if(sessionState.queue != null) {
						sessionState.queue.clear();
						sessionState.queue = null;
					}
					
					sessionState.adListener = null;
					sessionState.listener = null;
					sessionState.handler = null;
					sessionState.ready = false;
					sessionState = null;
				}
			} catch(Exception e) {
				AdLogger.getInstance().logExceptionIfVerbose(getClass(), e);
			}
		}
	}
	
	public void onPause(Context context) {
		synchronized(this) {
			try {
				// Both pause flags are set before pauseAll; paused also makes interval ticks
				// return and tells onResume to restart the repeat timer.
				hostPaused = true;
				paused = true;
				pauseAll();
				
				// 종료 다이얼로그 처리
				if(context instanceof Activity && ((Activity)context).isFinishing()) {
					// Runs only when the host activity is finishing and this instance is still
					// registered: the exit dialog is tried first, then the exit interstitial if it
					// is enabled for "@exit".
					AdPlatform platform = AdPlatform.getInstance();
					// An exit dialog that opened still needs the SDK, so it is not released below.
					boolean dialogShown = false;
					try {
						if(platform.isRegistered(this) && ((Activity)context).isFinishing()) {
							dialogShown = showDialogAd(context, "@exit");
							AdLogger.getInstance().logDebug(platform.getClass(), "showEndDialog : " + dialogShown);
						}
					} catch(Exception e) {}
					
					AdPlatform exitPlatform = AdPlatform.getInstance();
					try {
						if(exitPlatform.isRegistered(this) && ((Activity)context).isFinishing()) {
							boolean shown = false;
							if(ImageLoaderHolder.getInstance().isInterstitialEnabled("@exit")) {
								shown = showInterstitial("@exit");
								AdLogger.getInstance().logDebug(exitPlatform.getClass(), "showEndInterstitialAd : " + shown);
							}
							// Everything is released only when neither an exit dialog nor an exit
							// interstitial opened.
							if(!shown && !dialogShown) {
								AdPlatform.releaseAll();
								AdManager.getInstance().cleanupResources(context);
							}
						}
					} catch(Exception e) {}
				}
				
				// Rotation and polling stop on every pause, whether or not the activity is
				// finishing.
				stopRotation();
				cancelRepeatTimer();
			} catch(Exception e) {
				AdLogger.getInstance().logExceptionIfVerbose(getClass(), e);
			}
		}
	}
	
	public void onResume(Context context) {
		synchronized(this) {
			try {
				ensureSurfaceView();
				
				hostPaused = false;
				
				// The repeat timer restarts only when paused was set, as after onPause.
				if (paused) startRepeatTimer();
				paused = false;
				
				resumeAll();
				
				// The resumed context is stored before startRotation runs.
				this.context = context;
				startRotation();
			} catch(OutOfMemoryError e) {
				// On OutOfMemoryError the interval timer and the ad resources are torn down, and
				// the method does not retry.
				e.printStackTrace();
				
				try {
					cancelIntervalTimer();
					destroy();
				} catch(Exception e1) {
					AdLogger.getInstance().logExceptionIfVerbose(getClass(), e1);
				}
			} catch(Exception e) {
				AdLogger.getInstance().logExceptionIfVerbose(getClass(), e);
			}
		}
	}

	protected final void startRotation() {
		// Starts only with a container and no running rotation thread. nextRequestTime is reset to
		// 0 unless the current platform is "-100", "7" or "711", and a null platform throws and is
		// reset too.
		if (adContainer != null && adThread == null) {
			try {
				if (!currentPlatform.equals("-100")
						&& !currentPlatform.equals("7")
						&& !currentPlatform.equals("711")) {
					nextRequestTime = 0;
				}
			} catch (Exception e) {
				nextRequestTime = 0;
			}
			
			adThread = new RotationThread();
			adThread.start();
		}
	}
	
	/**
	 * 백필 광고가 하루에 한번만 보여지는지 체크합니다.
	 * @return 백필 광고를 보여줘야 하면 true, 하루 한번 지난 경우 false
	 */
	public final boolean canShowToday() {
		// 하루에 한번만 보여줘야 하는지 체크
		if(AdPlatform.getInstance().adConfig.isDailyLimitEnabled()) {
			// Applies only when the daily limit is enabled: a stored value of exactly 8 characters
			// equal to today's yyyyMMdd string returns false, and any other value allows the show.
			String inters1stDate = AdPlatform.getInstance().getPrefKeyed(context, "inters_display_date", getAdlibKey());

			if(inters1stDate != null && inters1stDate.length() == 8) {
				String today = (new SimpleDateFormat("yyyyMMdd")).format(new Date());

				if (inters1stDate.equals(today)) return false;
			}
		}
		
		return true;
	}
	
	/**
	 * Sends -1 with a fixed text only when a callback handler is set, but always logs it.
	 */
	public final void notifyDailyLimitReached() {
		if(callbackHandler != null)
			callbackHandler.sendMessage(Message.obtain(callbackHandler, -1, "The first interstitial ad of today was already used."));
		
		AdLogger.getInstance().logInfo(InterstitialAd.class, "DID_ERROR : The first interstitial ad of today was already used.");
	}
	
	public boolean hasValidAd() {
		// Checks run in order: context, network, then a preloaded ad.
		if(context == null) return false;
		if(!AdPlatform.getInstance().isNetworkConnected(context)) return false;
		if(preloadedAd == null) return false;
		
		// When not playing, a preloaded ad of any age counts as valid and is never expired here.
		if (!enabled) return true;
		
		// While enabled, an ad older than 600000 ms is cleared; one whose adDate is 11 minutes old
		// returns false and nulls preloadedAd.
		long adDate;
		
		try {
			adDate = preloadedAd.getLong("adDate");
		} catch (Exception e) {
			adDate = 0;
		}
		
		//시간 초과 커스텀광고를 null 처리함 (10분)
		if(new Date().getTime() - adDate > 600000) {
			preloadedAd = null;
			return false;
		}
		
		return true;
	}
}
