/*
 * Loads one interstitial ad by walking an ordered list of ad type codes and trying each code's
 * loader until one returns a usable ad. request stores the caller's Handler and starts a query.
 * startQuery gives all four loaders the slot key and begins at index 0. Each loader's listener
 * either passes a usable response to deliverAd or calls loadNext, which moves to the next code or
 * reports failure once the list is used up. Success posts a message with what 1 and failure posts
 * one with what -1; the loading flag blocks overlapping requests until one of these is sent.
 */
package com.rentanix.adnext.interstitial;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Message;

import com.rentanix.adnext.AdRotator;
import com.rentanix.adnext.AdSdk;
import com.rentanix.adnext.ads.AdCache;
import com.rentanix.adnext.model.AdResponse;
import com.rentanix.adnext.model.DetailedRecord;
import com.rentanix.adnext.model.SimpleRecord;
import com.rentanix.adnext.config.AdDefaults;
import com.rentanix.adnext.config.AdPlatform;
import com.rentanix.adnext.download.AdLogger;

import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;

import org.json.JSONObject;

public final class InterstitialAdLoader extends BaseAdView {
	
	private Context context;
	/**
	 * Position in adList of the code being tried now; startQuery resets it to 0 and loadNext
	 * advances it.
	 */
	private int adIndex = 0;
	private ArrayList<String> adList = new ArrayList<String>();
	private AdRotator rotator;
	/**
	 * Set by request and cleared by deliverAd and notifyFailure; while it is true, request returns
	 * at once.
	 */
	private boolean loading = false;
	private Handler handler = null;
	private String slotId;
	private boolean excludeRewardAd = false;
	private boolean testMode = false;
	/**
	 * The code last parsed by loadAdAt, so deliverAd can tell the receiver which loader produced
	 * the data.
	 */
	private int adMode = 0;
	private com.rentanix.adnext.ads.AdLoader nativeLoader;
	private com.rentanix.adnext.request.AdRequester externalLoader;
	private com.rentanix.adnext.request2.AdLoader gappingLoader;
	private com.rentanix.adnext.ads.AdLoader rewardLoader;
	
	/**
	 * Both start at -1, so code 21 requests without a size unless both are set to positive values.
	 */
	private int adWidth = -1;
	private int adHeight = -1;
	/**
	 * Passed only to nativeLoader for code 11.
	 */
	public boolean useCache = false;
	
	public InterstitialAdLoader(Context context, AdRotator rotator, boolean excludeRewardAd) {
		super();
		this.context = context;
		this.rotator = rotator;
		this.excludeRewardAd = excludeRewardAd;
		
		testMode = false;
		
		// All four loaders are built once here, so a new object is ready for request without
		// further setup.
		initLoaders();
	}
	
	/**
	 * Any exception here, such as a non-numeric entry or a loader throwing, ends the whole request
	 * instead of moving on. For example, with ["11","x","21"], if 11 fails, loadNext reaches "x",
	 * parseInt throws, and 21 is never tried.
	 */
	private void loadAdAt(int index){

		try {
			String adString = adList.get(index);
			this.adMode = Integer.parseInt(adString);
			// the ad list holds ad type codes, each served by its own loader
			switch (adMode) {
				case 21:
					if(adWidth > 0 && adHeight > 0)
						externalLoader.requestAd(2, adWidth, adHeight);
					else
						externalLoader.requestAd(2);
					break;
				case 11:
					nativeLoader.loadAdOfKind(useCache);
					break;
				case 31:
					gappingLoader.requestAd(2);
					break;
				case 41:
					rewardLoader.loadAdOfKind(false);
					break;
				default:
					// An unknown code such as "51" also ends the request instead of skipping to
					// the next entry.
					notifyFailure();
					break;
			}
			
		} catch(Exception e) {
			AdLogger.getInstance().logException(InterstitialAdLoader.class, e);
			
			notifyFailure();
		}
	}
	
	/**
	 * With demoMode, every loader gets the value 1. Without it, each loader gets its own
	 * AdDefaults value.
	 */
	private void initLoaders() {
		adIndex = 0;
		prepareAdList();

		nativeLoader = new com.rentanix.adnext.ads.AdLoader(context);
		// testMode is set to false in the constructor, so every loader starts with house ads off.
		nativeLoader.houseAd = testMode;
		if(rotator.demoMode) {
			nativeLoader.demoMode = 1;
		} else {
			nativeLoader.demoMode = AdDefaults.nativeMode;
		}
		nativeLoader.listener = new com.rentanix.adnext.ads.AdListener() {
			@Override
			public void onAdLoaded(JSONObject ret) {
				try {
					AdLogger.getInstance().logInfo(getClass(), "NI-onAdsLoaded:"+ret.toString());
					AdCache au = AdCache.getInstance();
					AdResponse ar = au.parseAd(ret);
					
					boolean loaded = false;
					
					// An image ad counts as loaded only when the image named by its mainUrl is
					// already saved.
					if(!(ar instanceof DetailedRecord)) {
						SimpleRecord sr = (SimpleRecord)ar;
						
						if(AdPlatform.getInstance().hasImage(sr.mainUrl)) {
							loaded = true;					
						} else {
							AdLogger.getInstance().logDebug(getClass(), "NI : The image file is not saved. -> "+sr.mainUrl);
						}
					} else {
						DetailedRecord dr = (DetailedRecord)ar;

						// a video ad counts as loaded only if its saved file can be opened by a player
						if (dr.thumbUrl != null && AdCache.getInstance().findVideoPath(dr.thumbUrl) != null) {
							MediaPlayer player = null;
							try {
								 player = new MediaPlayer();
                                AdCache.getInstance().trackPlayer(player);
								 FileInputStream stream = null;
								 try {
							         String videoPath = AdCache.getInstance().findVideoPath(dr.thumbUrl);
							         stream = new FileInputStream(videoPath);
							         // A successful setDataSource on the saved file's descriptor
							         // is the whole check; the player is never started.
							         player.setDataSource(stream.getFD());
							         loaded = true;
								 } catch (Exception ioex) {
									 AdLogger.getInstance().logException(getClass(), ioex);
								 } finally {
									 if (stream != null) {
										 // The stream is closed whether or not the player accepted
										 // it, and errors while closing are ignored.
										 try { stream.close(); } catch (Exception ce) {}
									 }
								 }
								 // The player is released after every check, whether it succeeded
								 // or not, so it lives only for this test.
								 try{ AdCache.getInstance().releasePlayer(player); } catch(Exception ie){
									 AdLogger.getInstance().logException(getClass(), ie);
								 }
							 } catch (Exception e) {
								 AdLogger.getInstance().logException(getClass(), e);
							 }
						}
					}
					
					if(loaded) {
						deliverAd(ret);
					} else {
						loadNext();
					}
				} catch (Exception e) {
					AdLogger.getInstance().logException(getClass(), e);
					loadNext();
				}
			}

			@Override
			public void onAdListSize(int size) {}

			@Override
			public void onAdCached(JSONObject ret) {}

			@Override
			public void onError(int error) {
				AdLogger.getInstance().logInfo(getClass(), "NI-onError:"+error);
				loadNext();
			}

			@Override
			public void onNoAd() {}
		};
	
		externalLoader = new com.rentanix.adnext.request.AdRequester(context);
		externalLoader.houseAd = testMode;
		
		if(rotator.demoMode) {
			externalLoader.demoMode = 1;
		} else {
			externalLoader.demoMode = AdDefaults.exchangeMode;
		}
		
		externalLoader.listener = new com.rentanix.adnext.request.AdListener() {	
			@Override
			public void onAdFailed(int error) {
				AdLogger.getInstance().logInfo(getClass(), "EI-onError:"+error);
				loadNext();
			}
			
			@Override
			public void onAdLoaded(JSONObject ret) {
				try {
					AdLogger.getInstance().logInfo(getClass(), "EI-onAdsLoaded:"+ret.toString());
					// The exchange response is delivered without any check of local files.
					deliverAd(ret);
				} catch (Exception e) {
					AdLogger.getInstance().logException(getClass(), e);
					loadNext();
				}
			}			
		};
		
		gappingLoader = new com.rentanix.adnext.request2.AdLoader(context);
		gappingLoader.isHouseAd = testMode;
		
		if(rotator.demoMode) {
			gappingLoader.demoMode = 1;
		} else {
			gappingLoader.demoMode = AdDefaults.gappingMode;
		}
		
		gappingLoader.listener = new com.rentanix.adnext.request2.AdListener() { 
			@Override
			public void onError(int error) {
				AdLogger.getInstance().logInfo(getClass(), "GI-onError:"+error);
				loadNext();
			}
			
			@Override
			public void onSuccess(JSONObject ret) {
				boolean loaded = false;
				try {
					AdLogger.getInstance().logInfo(getClass(), "GI-onAdsLoaded:"+ret);

		            String path = AdSdk.getInstance().getEnginePath();
		            AdLogger.getInstance().logDebug(getClass(), "i ver >>> 1127");
					AdLogger.getInstance().logDebug(getClass(), "i path >>> "+path);					
					AdLogger.getInstance().logDebug(getClass(), "i pakpath >>> "+ret.getString("pak_path"));
					// getString throws if "pak_path" is absent, so the catch leaves loaded false.
					// A null engine path also sends the query on to the next code.
					if(path != null && ret.getString("pak_path") != null) {
						loaded = true;
					}
				} catch(Exception e) {
					AdLogger.getInstance().logException(getClass(), e);
				}
				
				if(loaded) {
					deliverAd(ret);
				} else {
					loadNext();
				}
			}
		};

		rewardLoader = new com.rentanix.adnext.ads.AdLoader(context);
		// Only this loader sets rtbNative, which sets it apart from nativeLoader, an instance of
		// the same class.
		rewardLoader.rtbNative = true;
		rewardLoader.houseAd = testMode;
		
		if(rotator.demoMode) {
			rewardLoader.demoMode = 1;
		} else {
			rewardLoader.demoMode = AdDefaults.rewardMode;
		}
		
		rewardLoader.listener = new com.rentanix.adnext.ads.AdListener() {
			
			@Override
			public void onNoAd() {}
			
			@Override
			public void onError(int error) {
				AdLogger.getInstance().logInfo(getClass(), "RI-onError:"+error);
				loadNext();
			}
			
			@Override
			public void onAdLoaded(JSONObject ret) {
				try {
					AdLogger.getInstance().logInfo(getClass(), "RI-onAdsLoaded:"+ret.toString());
					
					boolean loaded = false;
					
					AdCache au = AdCache.getInstance();
					AdResponse ar =  au.parseAd(ret);

					if(!(ar instanceof DetailedRecord)) {
						SimpleRecord sr = (SimpleRecord)ar;
						
						if(AdPlatform.getInstance().hasImage(sr.mainUrl)) {
							loaded = true;					
						} else {
							AdLogger.getInstance().logDebug(getClass(), "RI : The image file is not saved. -> "+sr.mainUrl);
						}
					} else {
						DetailedRecord dr = (DetailedRecord)ar;

						// a video ad counts as loaded only if its saved file can be opened by a player
						if (dr.mainUrl != null && AdCache.getInstance().findVideoPath(dr.mainUrl) != null) {
							MediaPlayer player = null;
							try {
								player = new MediaPlayer();
                                AdCache.getInstance().trackPlayer(player);
								FileInputStream stream = null;
								try {
									AdCache cache = AdCache.getInstance();
									String videoPath = cache.findVideoPath(dr.mainUrl);
									stream = new FileInputStream(videoPath);
									player.setDataSource(stream.getFD());
									loaded = true;
								} catch (Exception ioex) {
									AdLogger.getInstance().logException(getClass(), ioex);
								} finally {
									if (stream != null) {
										try { stream.close(); } catch (Exception ce) {}
									}
								}
								try{ AdCache.getInstance().releasePlayer(player); } catch(Exception ie){
									AdLogger.getInstance().logException(getClass(), ie);
								}
							} catch (Exception e) {
								AdLogger.getInstance().logException(getClass(), e);
							}
						}
					}
					
					if(loaded) {
						deliverAd(ret);
					} else {
						loadNext();
					}
				} catch (Exception e) {
					AdLogger.getInstance().logException(getClass(), e);
					loadNext();
				}
			}
			
			@Override
			public void onAdListSize(int size) {}
			
			@Override
			public void onAdCached(JSONObject ret) {}
		};
	}
	
	/**
	 * With demoMode, the list is codes 11 and 21 in a random order. This runs again only when
	 * the list is empty, so that order stays the same across requests. Without demoMode, the
	 * list object comes from AdPlatform and is used as the field itself.
	 */
	private void prepareAdList () {
		// The fresh list is replaced in the non-demo branch, and that result may be null, hence
		// the null checks below.
		this.adList = new ArrayList<String>();
		
		if(rotator.demoMode) {
			this.adList.add("11");
			this.adList.add("21");
			Collections.shuffle(this.adList);
		} else {
			this.adList = AdPlatform.getInstance().getIntersOrder();
		}
		
		if(excludeRewardAd && this.adList != null) {
			// remove(Object) drops only the first "41" entry. Code 41 is handled by rewardLoader.
			this.adList.remove("41");
		}

		// Logging only; an empty or null list is left for startQuery to reject.
		if(this.adList != null && this.adList.size() != 0) {
			AdLogger.getInstance().logDebug(InterstitialAdLoader.class, "InterstitialPreRequest adlibAdList:"+this.adList.size());

			for(int i = 0; i < this.adList.size(); i++) {
				AdLogger.getInstance().logDebug(InterstitialAdLoader.class, "InterstitialPreRequest adlibAdList["+i+"]:"+this.adList.get(i));
			}			
		}
	}
	
	private void startQuery() {
		AdLogger.getInstance().logDebug(InterstitialAdLoader.class, "------------query (Interstitial View) -----------");
		
		// When rotator is null, slotId keeps whatever value it had before.
		if(rotator != null) slotId = rotator.getAdlibKey();
		
		// Without a key, no loader is called and the request fails at once.
		if(slotId == null) {
			notifyFailure();
			return;
		}
		
		nativeLoader.mediaKey = slotId;
		externalLoader.mediaKey = slotId;
		gappingLoader.mediaKey = slotId;
		rewardLoader.mediaKey = slotId;
		
		// The list is rebuilt only when it is null or empty, so a non-empty list from an earlier
		// query is reused from its start.
		if(this.adList == null || this.adList.size() == 0) {
			prepareAdList();
		}
		
		if(this.adList == null || this.adList.size() == 0) {
			notifyFailure();
			return;
		} else {
			adIndex = 0;			
		}
		
		loadAdAt(adIndex);		
	}
	
	/**
	 * loading is cleared before the message is sent, so the handler can call request again at
	 * once. Without a handler, the failure is silent but loading is still cleared.
	 */
	private void notifyFailure() {
		loading = false;
		if(handler != null) {
			handler.sendMessage(Message.obtain(handler,-1,"ADLIBr"));
		}
	}
	
	/**
	 * loadNext advances by one while a later entry exists. For example, with size 3, index 0 moves
	 * to 1, and index 2 fails because 2 < 2 is false. An empty list gives 0 < -1, which also
	 * fails.
	 */
	public void loadNext() {
		if(adIndex < adList.size() - 1) {
			adIndex++;
			loadAdAt(adIndex);
		} else {
			notifyFailure();
		}
	}
	
	
	/**
	 * A call made while loading is ignored, and its handler is not stored; each accepted call
	 * replaces the earlier handler.
	 */
	public void request(Handler handler) {
		if(loading) return;
		
		loading = true;
		
		this.handler = handler;
		
		startQuery();
		
	}

	@Override
	public void deliverAd(Object data) {
		loading = false;

		try {
			if(handler != null) {
				JSONObject r = new JSONObject();
				r.put("adMode",this.adMode);
				r.put("adData", data);
				r.put("adDate", new Date().getTime());
				Message imageMsg = Message.obtain(handler,1,r);
				handler.sendMessage(imageMsg);
			}
		} catch(Exception e){
		}
	}
}
