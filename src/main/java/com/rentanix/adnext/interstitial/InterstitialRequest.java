/*
 * Runs a waterfall of interstitial ad sources, trying each source code in adlibAdList in turn
 * until one yields a usable ad, then opens AdlibDialogActivity with that ad's data. start records
 * the handler and display flags, startQuery hands the media key to the four loaders and requests
 * index 0, and each loader's listener ends in either deliverAd or requestNext. requestNext moves
 * to the next index or, past the last one, calls notifyFailure. The handler gets message what 1
 * when an ad is shown and -1 on failure, with obj "HOUSE" or "ADLIBr". inProgress keeps a second
 * chain from starting while one is running.
 */
package com.rentanix.adnext.interstitial;

import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.rentanix.adnext.AdRotator;
import com.rentanix.adnext.AdSdk;
import com.rentanix.adnext.AdlibDialogActivity;
import com.rentanix.adnext.ads.AdCache;
import com.rentanix.adnext.ads.AdListener;
import com.rentanix.adnext.ads.AdLoader;
import com.rentanix.adnext.model.AdResponse;
import com.rentanix.adnext.model.DetailedRecord;
import com.rentanix.adnext.model.SimpleRecord;
import com.rentanix.adnext.config.AdDefaults;
import com.rentanix.adnext.config.AdPlatform;
import com.rentanix.adnext.download.AdLogger;
import com.rentanix.adnext.request.AdRequester;

import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONObject;

public final class InterstitialRequest extends BaseAdView {
	
	/**
	 * Index into adlibAdList of the source now being tried; startQuery resets it to 0 and
	 * requestNext increments it.
	 */
	private int adIndex					=	0;
	/**
	 * Source codes as strings, parsed to ints in requestAdAt: 11 selects niRequest, 21 eiRequest,
	 * 31 giRequest and 41 riRequest.
	 */
	private ArrayList<String> adlibAdList	=	new ArrayList<String>();
	private Context context;
	/**
	 * True from start until deliverAd or notifyFailure; while true, start returns at once.
	 */
	public boolean inProgress		=	false;
	private Handler handler			=	null;
	public boolean isFull			=	false;
	public boolean noBackSec		=	false;
	private AdRotator rotator			=	null;
	private String mediaKey;
	/**
	 * Read here but only set to 0: when above zero, code 31 is skipped and the value is passed to
	 * the dialog as expTime.
	 */
	private long expTime			=	0;
	public String position			=	null;
	/**
	 * Code of the source last requested, copied into the dialog extras as adMode so the dialog
	 * knows which source produced the data.
	 */
	private int adMode		=	0;
	private boolean isHouse;

    /**
     * Loaders are built once in the constructor and reused for every chain; their mediaKey is
     * filled in by startQuery.
     */
    private AdLoader niRequest;
    private AdRequester eiRequest;
    private com.rentanix.adnext.request2.AdLoader giRequest;
    private AdLoader riRequest;

	/**
	 * Builds the source list and configures all four loaders with the house flag, demo mode and a
	 * listener. mediaKey is not set here, so no loader should be asked for an ad before startQuery
	 * runs.
	 */
	public InterstitialRequest(Context context, AdRotator rotator, boolean isHouse) {
		this.context		=	context;
		this.rotator			=	rotator;
		this.isHouse		=	isHouse;
		this.adIndex		=	0;

        buildAdList();

        this.niRequest = new AdLoader(this.context);
        this.niRequest.houseAd = this.isHouse;
        // With demoMode every loader gets mode 1. Otherwise each source takes its own value
        // from AdDefaults.
        if(this.rotator.demoMode) {
            this.niRequest.demoMode = 1;
        }else{
            this.niRequest.demoMode = AdDefaults.nativeMode;
        }
        this.niRequest.listener = new AdListener() {
            @Override
            public void onAdLoaded(JSONObject data) {
                // Stays false unless the ad's media is confirmed to be on the device; false sends
                // the chain to the next source.
                boolean isPreparedAlready = false;
                try {
                    AdLogger.getInstance().logInfo(getClass(), "NI-onAdsLoaded:"+data.toString());
                    AdResponse adRecord = AdCache.getInstance().parseAd(data);
                    // Anything that is not a DetailedRecord is treated as a SimpleRecord image ad;
                    // a ClassCastException or a parse failure is caught below and leaves the flag
                    // false.
                    if(!(adRecord instanceof DetailedRecord)) {
                        String title = ((SimpleRecord) adRecord).mainUrl;

                        // An image ad counts as ready only if the image for mainUrl is already
                        // stored; the ad is not fetched here.
                        isPreparedAlready = AdPlatform.getInstance().hasImage(title);
                        if(!isPreparedAlready) {
                            AdLogger.getInstance().logDebug(getClass(),"NI : The image file is not saved. -> " + title);
                        }
                    }else{
                        String pvideoPath = ((DetailedRecord)adRecord).thumbUrl;
                        // A null thumbUrl or no cached file for it leaves the flag false, so the
                        // chain moves on.
                        if(pvideoPath!=null) {
                            if (AdCache.getInstance().findVideoPath(pvideoPath) != null) {
                                // make sure the cached video can be opened before showing it
                                try {
                                    // The player is used only as a probe: setDataSource succeeding
                                    // on the cached file is what marks the video as ready.
                                    MediaPlayer mediaPlayer = new MediaPlayer();
                                    AdCache.getInstance().trackPlayer(mediaPlayer);

                                    FileInputStream is = null;
                                    try {
                                        String videoPath = AdCache.getInstance().findVideoPath(pvideoPath);
                                        is = new FileInputStream(videoPath);
                                        mediaPlayer.setDataSource(is.getFD());
                                        // Set only after setDataSource returns without throwing;
                                        // an exception opening or reading the file skips this
                                        // line.
                                        isPreparedAlready = true;
                                    } catch (Exception e) {
                                        AdLogger.getInstance().logException(getClass(),e);
                                    } finally {
                                        try {
                                            // Closed in finally so the stream is released whether
                                            // or not setDataSource threw.
                                            if (is != null) is.close();
                                        } catch (Exception e) {}
                                    }

                                    try {
                                        // The probe player is released right after the check,
                                        // whether or not the file could be opened.
                                        AdCache.getInstance().releasePlayer(mediaPlayer);
                                    } catch (Exception e) {
                                        AdLogger.getInstance().logException(getClass(),e);
                                    }
                                } catch (Exception e) {
                                    AdLogger.getInstance().logException(getClass(),e);
                                }
                            }
                        }
                    }
                }catch(Exception e) {
                    AdLogger.getInstance().logException(getClass(),e);
                }
                // Exactly one of the two is called, so each load ends the current attempt either
                // by showing the ad or by advancing the chain.
                if (isPreparedAlready) {
                    deliverAd(data);
                } else {
                    requestNext();
                }
            }

            @Override
            public void onAdListSize(int size) {}

            @Override
            public void onAdCached(JSONObject data) {}

            @Override
            public void onNoAd() {}

            @Override
            public void onError(int error) {
                AdLogger.getInstance().logInfo(getClass(), "NI-onError:"+error);
                requestNext();
            }
        };

        this.eiRequest = new AdRequester(this.context);
        // Same demo-mode rule as the other loaders: mode 1 in demo mode, else
        // AdDefaults.exchangeMode.
        this.eiRequest.demoMode = this.rotator.demoMode?1:AdDefaults.exchangeMode;
        this.eiRequest.houseAd = this.isHouse;
        this.eiRequest.listener = new com.rentanix.adnext.request.AdListener(){
            @Override
            public void onAdLoaded(JSONObject data) {
                try {
                    AdLogger.getInstance().logInfo(getClass(), "EI-onAdsLoaded:"+data.toString());
                    // EI ads are delivered with no media check; an exception while logging or
                    // delivering moves the chain to the next source.
                    deliverAd(data);
                }catch(Exception e) {
                    AdLogger.getInstance().logException(getClass(),e);
                    requestNext();
                }
            }

            @Override
            public void onAdFailed(int error) {
                AdLogger.getInstance().logInfo(getClass(), "EI-onError:" + error);
                requestNext();
            }
        };

        this.giRequest = new com.rentanix.adnext.request2.AdLoader(this.context);
        this.giRequest.isHouseAd = this.isHouse;
        if(this.rotator.demoMode) {
            this.giRequest.demoMode = 1;
        }else{
            this.giRequest.demoMode = AdDefaults.gappingMode;
        }
        this.giRequest.listener = new com.rentanix.adnext.request2.AdListener() {

            @Override
            public void onSuccess(JSONObject data) {
                boolean valid = false;
                try {
                    AdLogger.getInstance().logInfo(getClass(), "GI-onAdsLoaded:"+data);
                    // GI is valid only if the engine path is non-null and the data carries
                    // pak_path; getString throws for a missing key, which is caught and leaves
                    // valid false.
                    String path = AdSdk.getInstance().getEnginePath();
                    AdLogger.getInstance().logDebug(getClass(), "i ver >>> 1127");
                    AdLogger.getInstance().logDebug(getClass(), "i path >>> "+path);
                    AdLogger.getInstance().logDebug(getClass(), "i pakpath >>> "+data.getString("pak_path"));
                    valid = path!=null&&data.getString("pak_path")!=null;
                }catch(Exception e) {
                    AdLogger.getInstance().logException(getClass(),e);
                }
                if(valid) {
                    deliverAd(data);
                } else {
                    requestNext();
                }
            }

            @Override
            public void onError(int code) {
                AdLogger.getInstance().logInfo(getClass(),"GI-onError: "+code);
                requestNext();
            }
        };

        this.riRequest = new AdLoader(this.context);
        // rtbNative is the one setting that differs from niRequest, which uses the same AdLoader
        // class.
        this.riRequest.rtbNative = true;
        this.riRequest.houseAd = this.isHouse;
        if(this.rotator.demoMode) {
            this.riRequest.demoMode = 1;
        }else{
            this.riRequest.demoMode = AdDefaults.rewardMode;
        }
        this.riRequest.listener = new AdListener() {
            @Override
            public void onAdLoaded(JSONObject data) {
                boolean isPreparedAlready = false;
                try {
                    AdLogger.getInstance().logInfo(getClass(), "RI-onAdsLoaded:"+data.toString());
                    AdResponse adRecord = AdCache.getInstance().parseAd(data);
                    if(!(adRecord instanceof DetailedRecord)) {
                        String title = ((SimpleRecord) adRecord).mainUrl;

                        isPreparedAlready = AdPlatform.getInstance().hasImage(title);
                        if(!isPreparedAlready) {
                            AdLogger.getInstance().logDebug(getClass(),"RI : The image file is not saved. -> " + title);
                        }
                    }else{
                        // RI reads the cached-video key from mainUrl, whereas NI reads it from
                        // thumbUrl.
                        String pvideoPath = ((DetailedRecord)adRecord).mainUrl;
                        if(pvideoPath!=null) {
                            if (AdCache.getInstance().findVideoPath(pvideoPath) != null) {
                                // make sure the cached video can be opened before showing it
                                try {
                                    MediaPlayer mediaPlayer = new MediaPlayer();
                                    AdCache.getInstance().trackPlayer(mediaPlayer);

                                    FileInputStream is = null;
                                    try {
                                        String videoPath = AdCache.getInstance().findVideoPath(pvideoPath);
                                        is = new FileInputStream(videoPath);
                                        mediaPlayer.setDataSource(is.getFD());
                                        isPreparedAlready = true;
                                    } catch (Exception e) {
                                        AdLogger.getInstance().logException(getClass(),e);
                                    } finally {
                                        try {
                                            if (is != null) is.close();
                                        } catch (Exception e) {}
                                    }

                                    try {
                                        AdCache.getInstance().releasePlayer(mediaPlayer);
                                    } catch (Exception e) {
                                        AdLogger.getInstance().logException(getClass(),e);
                                    }
                                } catch (Exception e) {
                                    AdLogger.getInstance().logException(getClass(), e);
                                }
                            }
                        }
                    }
                }catch(Exception e) {
                    AdLogger.getInstance().logException(getClass(),e);
                }
                if (isPreparedAlready) {
                    deliverAd(data);
                } else {
                    requestNext();
                }
            }

            @Override
            public void onAdListSize(int size) {}

            @Override
            public void onAdCached(JSONObject data) {}

            @Override
            public void onNoAd() {}

            @Override
            public void onError(int error) {
                AdLogger.getInstance().logInfo(getClass(), "RI-onError:"+error);
                requestNext();
            }
        };

	}
	
	/**
	 * Ignored while a request chain is running. inProgress is cleared only by deliverAd or
	 * notifyFailure.
	 */
	public final void start(Handler handler, boolean isFull, boolean noBackSec) {
		
		if(inProgress) return;
		
		this.inProgress = true;
		this.handler	= handler;
		this.isFull		= isFull;
		this.noBackSec	= noBackSec;
        // Cleared on each start; it is passed unchanged into the dialog extras.
        this.position = null;
		startQuery();
	}
	
	public final void startQuery() {
		
		if(this.rotator!= null) {
			// The key is read again on every query, so a key change in the rotator takes effect on
			// the next chain.
			this.mediaKey		=	rotator.getAdlibKey();
		}
		
		// Without a key no loader can be set up, so the chain ends at once with a -1 message.
		if(this.mediaKey==null) {
			notifyFailure();
			return;
		}

        this.niRequest.mediaKey = this.mediaKey;
        this.eiRequest.mediaKey = this.mediaKey;
        this.giRequest.mediaKey = this.mediaKey;
        this.riRequest.mediaKey = this.mediaKey;

		// Rebuilt only when empty or null, for example when the platform had no order yet when the
		// constructor ran.
		if(this.adlibAdList==null||this.adlibAdList.size()==0) {
			buildAdList();
		}
		
		if(this.adlibAdList==null||this.adlibAdList.size()==0) {
			notifyFailure();
			return;
		}

        AdLogger.getInstance().logDebug(InterstitialRequest.class,"------------query (Interstitial Activity) -----------");

        // Every chain starts from the first source regardless of where the last chain stopped.
        this.adIndex = 0;
		requestAdAt(0);
	}
	
	public final void requestNext() {
		
		// With three codes, adIndex 0 and 1 advance to 1 and 2; at adIndex 2 the test 2 < 2 fails
		// and notifyFailure ends the chain.
		if(this.adIndex<this.adlibAdList.size()-1) {
			
			this.adIndex++;
			
			requestAdAt(adIndex);
			
		}else{
			
			notifyFailure();
		}
	}
	
	private void requestAdAt(int index){
		
		try{
            // A code that is not an integer throws NumberFormatException, caught below as a
            // failure of the whole chain.
            int mode = Integer.parseInt(adlibAdList.get(index));
            this.adMode = mode;
			// each entry of the list is the code of an ad source
			switch(mode){
			case 11: {
                this.niRequest.loadAdOfKind(false);
				}
				break;
			case 21: {
				this.eiRequest.requestAd(2);
				}
				break;
			case 31: {
                // When expTime is above zero the GI source is skipped by recursing through
                // requestNext, which may itself end in notifyFailure.
                if(this.expTime>0) {
                    requestNext();
                }else{
                    this.giRequest.requestAd(2);
                }
               }
				break;
            case 41: {
                this.riRequest.loadAdOfKind(false);
                }
                break;
			// An unknown code ends the whole chain with failure instead of skipping to the next
			// entry.
			default: {
		        notifyFailure();
				}
			}
		}catch(Exception e){
            AdLogger.getInstance().logException(InterstitialRequest.class,e);
			notifyFailure();
		}
	}
	

	
	private void buildAdList() {
		
		this.adlibAdList = new ArrayList<String>();
		// With demoMode only NI and EI are used, in random order. Otherwise the list comes from
		// AdPlatform and may be null or empty.
		if(this.rotator.demoMode){
			this.adlibAdList.add("11");
			this.adlibAdList.add("21");
			Collections.shuffle(this.adlibAdList);
			
		}else{
			// Replaces the fresh list with the platform's list, which may be null or empty;
			// startQuery checks for both.
			this.adlibAdList = AdPlatform.getInstance().getIntersOrder();
		}
		
		// Logging only; nothing below depends on it.
		if(this.adlibAdList!=null&&this.adlibAdList.size()!=0) {
            AdLogger.getInstance().logDebug(InterstitialRequest.class, "InterstitialRequest adlibAdList:"+this.adlibAdList.size());
            for(int i=0; i<this.adlibAdList.size(); i++) {
                AdLogger.getInstance().logDebug(InterstitialRequest.class,"InterstitialRequest adlibAdList["+i+"]:"+this.adlibAdList.get(i));
            }
        }
	}
	
	@Override
	public final void deliverAd(Object dataObj){
		// inProgress is cleared before the isHostPaused check, so start can run again even when this
		// call returns without notifying the handler.
		this.inProgress	= false;
		// While the host is paused the ad is dropped silently: no message reaches the handler and
		// no dialog opens.
		if(this.rotator.isHostPaused()) {
			return;
		}
		try{
			if(this.handler!=null) {
		        // what 1 signals that an ad is being shown; obj tags it as a house or regular ad.
		        this.handler.sendMessage(Message.obtain(handler, 1 ,(isHouse?"HOUSE":"ADLIBr")));
			}
			Bundle data = new Bundle();
            data.putString("type", "interstitial");
            data.putBoolean("isFull", this.isFull);
			// backSec is left out entirely when noBackSec is set, so the dialog sees no key rather
			// than a zero.
			if(!this.noBackSec) data.putInt("backSec", 1500);
            data.putInt("adMode",this.adMode);
            // The rotator is passed by its toString value, not by reference.
            data.putString("amc",this.rotator.toString());
            data.putString("mediaKey",this.mediaKey);
            data.putString("position",this.position);
            data.putBoolean("preload", false);
            data.putBoolean("isHouse", this.isHouse);
			// The raw ad JSON is passed as text for the dialog to parse again.
			data.putString("data", dataObj.toString());
			if(expTime>0) data.putLong("expTime", expTime);

			Intent dialogActivity = new Intent(context, AdlibDialogActivity.class);
            dialogActivity.putExtras(data);
			// The dialog is launched from the context given to the constructor.
			context.startActivity(dialogActivity);

		}catch(Exception e){
            AdLogger.getInstance().logException(InterstitialRequest.class,e);
            if(this.handler!=null) {
			    // If building or launching the dialog throws, the handler gets -1, even if a 1 was
			    // already sent above.
			    this.handler.sendMessage(Message.obtain(handler, -1 ,(isHouse?"HOUSE":"ADLIBr")));
            }
		}
	}
	
	private void notifyFailure(){
		
		// Clearing inProgress lets the next start begin a new chain.
		this.inProgress	= false;
		if(this.handler!=null) {
            this.handler.sendMessage(Message.obtain(handler, -1 ,(isHouse?"HOUSE":"ADLIBr")));
		}
	}
	
}
