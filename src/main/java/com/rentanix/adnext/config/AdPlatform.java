/*
 * Central singleton of the ad SDK. It loads per-position ad configuration from SharedPreferences
 * and from a config server, parses it into an AdConfig, and offers helpers for device queries,
 * preferences, images, views and click-through URLs. loadConfig applies any saved JSON for a
 * position, then calls requestConfig unless the saved copy is still fresh. requestConfig posts the
 * parameters from buildQuery through HttpTask and passes the reply to applyConfig, which replaces
 * adConfig; getIntersOrder, getBannerOrder, openInBrowser and buildUrl all read that adConfig.
 * State shared across calls lives on the instance (udid, adConfig, currentRotator, the handler map
 * and the per-position holders), and releaseAll drops the instance so the next getInstance starts
 * from defaults.
 */
package com.rentanix.adnext.config;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.rentanix.adnext.AdIdFetcher;
import com.rentanix.adnext.AdRotator;
import com.rentanix.adnext.AdSdk;
import com.rentanix.adnext.InterstitialAd;
import com.rentanix.adnext.Md5Util;
import com.rentanix.adnext.ads.AdCache;
import com.rentanix.adnext.download.AdLogger;
import com.rentanix.adnext.download.HttpTask;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.rentanix.adnext.interstitial.InterstitialRequest;
import com.rentanix.adnext.dialog.ImageLoaderHolder;
import com.rentanix.adnext.request2.AdManager;

import app.ad.engine.EngineChecker;
import app.ad.engine.SettingsManager;

import java.lang.reflect.Method;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A lazily created singleton whose state is mostly public fields. Many of its methods catch
 * exceptions and log them, or drop them, rather than throw.
 */
@SuppressLint("NewApi")
public final class AdPlatform {
	
    /**
     * This is held until releaseAll sets it to null; getInstance creates it on first use.
     */
    private static AdPlatform sInstance;
    
    /**
     * Rounds to the nearest pixel by adding 0.5 before truncating. For example, 7 dp at density
     * 1.5 gives 10.5 + 0.5 = 11 px, and at density 2.0 it gives 14 px.
     */
    public static int dpToPx(Context context, int dp) {

		Resources r = context.getResources();
		float mPixelDensity = r.getDisplayMetrics().density;

		int pixels = (int) (dp * mPixelDensity + 0.5f);

		return pixels;
	}

	/**
	 * Truncates rather than rounds: 15 px at density 2.0 gives 7.5, which becomes 7 dp.
	 */
	public static int pxToDp(Context context, int px) {

		Resources r = context.getResources();
		float mPixelDensity = r.getDisplayMetrics().density;

		int pixels = (int) (px / Float.valueOf(mPixelDensity));

		return pixels;
	}
	
	// 0: top, 1: bottom
	public static ShapeDrawable createRoundedDrawable(Context context, int side) {
		// The corner radius is 7 dp, converted once and used only for the rounded side.
		int round_pixel = AdPlatform.dpToPx(context, 7);
		int t_round_pixel = 0;
		int b_round_pixel = 0;
		
		// Only 0 (round the top corners) and 1 (round the bottom corners) are accepted. Any other
		// side returns null, so callers must handle a missing drawable.
		if (side == 0) {
			t_round_pixel = round_pixel;
			b_round_pixel = 0;
		} else if (side == 1) {
			t_round_pixel = 0;
			b_round_pixel = round_pixel;
		} else {
			return null;
		}
		

		// RoundRectShape takes eight values, an x and a y radius for each corner clockwise from
		// top-left. With no inner rectangle the shape is filled solid.
		float[] r = null;	
		if (side == 0) {
			r = new float[] {
					t_round_pixel, t_round_pixel, 	//top-left
					t_round_pixel, t_round_pixel, 	//top-right
					b_round_pixel, b_round_pixel, 	//bottom-right
					b_round_pixel, b_round_pixel	//bottom-left
				};
		} else {
			r = new float[] {
					0, 0, 	//top-left
					0, 0, 	//top-right
					round_pixel, round_pixel, 	//bottom-right
					round_pixel, round_pixel	//bottom-left
				};
		}
		

		RoundRectShape rr = new RoundRectShape(r, null, null);
		ShapeDrawable shapeDrawable = new ShapeDrawable(rr);
		shapeDrawable.getPaint().setColor(Color.WHITE);
		return shapeDrawable;
	}
	
	public static String md5Hex(String message) {
		try {
			// Hashes the message bytes in the platform default charset, so the same text can hash
			// differently where that charset differs.
			MessageDigest md = MessageDigest.getInstance("MD5");
			md.update(message.getBytes());
			byte[] bytes = md.digest();
		    StringBuffer digestBuffer = new StringBuffer();
		    for (int i = 0; i < bytes.length; i++) {
		    	// Adding 0x100 forces three hex digits, and substring(1) keeps the last two. For
		    	// example, byte 0x0a becomes 266, then "10a", then "0a", so each byte yields
		    	// exactly two digits and the result is 32 characters.
		    	digestBuffer.append( Integer.toString( ( bytes[i] & 0xff ) + 0x100, 16).substring( 1 ) );
		    }
		    return digestBuffer.toString();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		// This is reached only when MD5 is unavailable, in which case callers get null.
		return null;
	}
	
	/**
	 * Returns the same instance until releaseAll clears it. After that, a new instance is built
	 * with a default AdConfig and empty maps.
	 */
	public static AdPlatform getInstance() {		
		if(sInstance == null)
			sInstance = new AdPlatform();

		return sInstance;
	}
	
	public static void releaseAll() {
		// Marks the SDK disabled first, then clears the image loader holder, both ad caches and
		// the ad manager, and finally drops the singleton. A caller still holding the old instance
		// keeps its state.
		AdSdk.getInstance().disabled = true;
		
		ImageLoaderHolder.getInstance().clear();
		
		ImageLoaderHolder.instance = null;
		
		// Two distinct AdCache classes are cleared: the request package one is named in full here,
		// and the imported ads package one is cleared next.
		com.rentanix.adnext.request.AdCache.getInstance().clear();
		
		AdCache.getInstance().clear();
		
		AdManager.getInstance().release();
		
		sInstance = null;
	}
	
	/**
	 * Any exception from the image loader is dropped, and in that case the listener may never be
	 * called.
	 */
	public static void loadImage(String uri, ImageView imageView, ImageLoadingListener listener) {
    	try {
    		ImageLoader.getInstance().displayImage(uri, imageView, listener);
    	} catch (Exception e) {}
    }
	
	/**
	 * Both paths sit under the app's internal files directory; this method does not create the
	 * folders.
	 */
	public static String getBaseDir(Context ctx) {
		String baseDir = ctx.getFilesDir().getAbsolutePath() + "/co.adnext";
		return baseDir;
	}
	
	public static String getGappingDir(Context ctx) {
		String baseDir = ctx.getFilesDir().getAbsolutePath() + "/co.adnext/gapping";
		return baseDir;
	}
	
	/**
	 * Returns 0 when context is not an Activity, because the failed cast is caught.
	 */
	public static int getScreenWidth(Context context) {
    	int width = 0;
    	try {
        	Activity activity = ((Activity)context);
        	DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
    		width = metrics.widthPixels;
    	} catch(Exception e) {}
    	
    	return width;
    }
    
    public static int getScreenHeight(Context context) {
    	int height = 0;
    	try {
    		Activity activity = ((Activity)context);
    		DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
    		height = metrics.heightPixels;
    	} catch(Exception e) {}

    	return height;
    }
    
	/**
	 * The device identifier sent as udid. ConfigLoadTask fills it with the advertising id or the
	 * Md5Util hash value; it is null until then.
	 */
	public String udid = null;
    /**
     * Sent as agent in config queries and click URLs when it is non-null.
     */
    public String agent = null;
    /**
     * Sent as tm in config queries and click URLs when it is non-null.
     */
    public String networkOperator = null;
    
    /**
     * Holds the locale language. Each buildQuery call that has a context refreshes it, while
     * bundleName is cached on the first such call.
     */
    private String countryCode = null;
    private String bundleName = null;
    
	public boolean isInitialized = false;
    
    /**
     * Handlers registered through putHandler. This is a plain HashMap, so access is not
     * synchronized.
     */
    private HashMap<String, Handler> handlerMap = new HashMap<String, Handler>();
    
    /**
     * The single rotator that isRegistered accepts, compared by reference.
     */
    public AdRotator currentRotator = null;
    
    /**
     * showStartInterstitial checks this flag. Its delayed start request sets it to false when it
     * runs, which stops later start requests on this instance.
     */
    public boolean startDialogEnabled = true;
    
    /**
     * applyConfig replaces this wholesale; it starts with AdConfig defaults.
     */
    public AdConfig adConfig = new AdConfig();
    
    public boolean gaidGathering = true;
    
    public String customConfigUrl = null;
    
    /**
     * The SharedPreferences file used by every getter and saver here, opened in private mode 0.
     */
    private String PREFS_NAME = "co.adnext";
    
    /**
     * Per-position attempt counts and download states. Hashtable locks each single call, and
     * setDownloadState adds a lock around its check-then-put.
     */
    public Hashtable<String, AdHolder> adHolders = new Hashtable<String, AdHolder>();
    
    /**
     * Orders the values by ascending integer key through a TreeMap. For example, {3:"41", 1:"21",
     * 2:"11"} gives ["21", "11", "41"].
     */
    private static ArrayList<String> sortedValues(HashMap<Integer, String> map) {
	    Map<Integer, String> treeMap = new TreeMap<Integer, String>(map);
	    ArrayList<String> list = new ArrayList<String>();
	    Set<Integer> tmp = treeMap.keySet();
	    Iterator<Integer> itr = tmp.iterator();
	    while (itr.hasNext()) {
	    	int key = (Integer) itr.next();
	    	list.add(map.get(key));
	    }
	    
	    return list;
	}
    
    /**
     * Returns 0 for a position that has no holder.
     */
    public final int getAttemptCount(String position) {
    	int count = 0;
    	try {
    		if ( adHolders.containsKey(position) ) {
    			count = adHolders.get(position).count;
    		}
    	} catch (Exception e) {}
    	
    	return count;
    }
    
    /**
     * Returns 0 for an unknown position, the same as AdHolder's initial state.
     */
    public final int getDownloadState(String position) {
    	int state = 0;
    	try {
    		if ( adHolders.containsKey(position) )
    			state = adHolders.get(position).downloadState;
    	} catch (Exception e) {}
    	return state;
    }
    
    /**
     * Does nothing for a position without a holder, so a count can only be stored after
     * setDownloadState has created the holder.
     */
    public final void setAttemptCount(String position, int cnt) {
    	try {
    		if ( adHolders.containsKey(position) ) {
    			adHolders.get(position).count = cnt;
    		}
    	} catch (Exception e) {
    		
    	}
    }
    
    /**
     * Unlike setAttemptCount, creates the holder for an unknown position.
     */
    public final void setDownloadState(String position, int state) {
    	try {
    		synchronized (adHolders) {
    			if ( !adHolders.containsKey(position) )
    				adHolders.put(position, new AdHolder());
    			adHolders.get(position).downloadState = state;
    		}
    	} catch (Exception e) {}
    }
    
    /**
     * An inner (non-static) class, so each holder is tied to the AdPlatform that created it. Both
     * fields start at 0.
     */
    public final class AdHolder{
    	public int downloadState = 0;
    	public int count = 0;
    }
    
    /**
     * Returns null for an unknown key.
     */
    public final Handler findHandler(String key) {
    	Handler handler = null;
    	try {
    		if ( handlerMap.containsKey(key) )
    			handler = handlerMap.get(key);
    	} catch (Exception e) {}
    	
    	return handler;
    }
    
    /**
     * Registers the handler AdlibDialogActivity looks up with findHandler: the "amc" extra (the
     * rotator's toString()), plus "_preload" for a preloaded interstitial. A null handler removes
     * the key.
     */
    public final void putHandler(String key, Handler handler) {
    	try {
    		if ( handler == null )
    			handlerMap.remove(key);
    		else
    			handlerMap.put(key, handler);
    	} catch (Exception e) {}
    }
    
	/**
	 * Returns the interstitial source codes sorted by their configured order. Orders of 0 or less
	 * are left out. Equal orders collide, and the later put wins. For example, nativeIntersOrder 2,
	 * smartIntersOrder 1, rtbNativeIntersOrder 3 and gappingIntersOrder 4 give ["21", "11", "41", "31"].
	 */
	public final ArrayList<String> getIntersOrder() {       
        HashMap<Integer, String> tmp = new HashMap<Integer, String>();
        
        AdLogger.getInstance().logInfo(AdPlatform.class, "adConfig.gapping_inters_order : "+adConfig.gappingIntersOrder);	
        AdLogger.getInstance().logInfo(AdPlatform.class, "adConfig.native_inters_order : "+adConfig.nativeIntersOrder);
        AdLogger.getInstance().logInfo(AdPlatform.class, "adConfig.smart_inters_order : "+adConfig.smartIntersOrder);
        AdLogger.getInstance().logInfo(AdPlatform.class, "adConfig.rtbnative_inters_order : "+adConfig.rtbNativeIntersOrder);
	    
	    // A source is added only when its order is positive, and put order decides collisions. For
	    // example, native 2 and gapping 2 leave only "31" at key 2.
	    if ( adConfig.nativeIntersOrder > 0 )
	    	tmp.put(adConfig.nativeIntersOrder, "11");
	    
	    if ( adConfig.smartIntersOrder > 0 )
	    	tmp.put(adConfig.smartIntersOrder, "21");
	    
	    if ( adConfig.rtbNativeIntersOrder > 0 )
	    	tmp.put(adConfig.rtbNativeIntersOrder, "41");
	    
	    if ( adConfig.gappingIntersOrder > 0 )
	    	tmp.put(adConfig.gappingIntersOrder, "31");
	    
	    return AdPlatform.sortedValues(tmp);
	}
    
    /**
     * Same as getIntersOrder for banners. For example, nativeBannerOrder 1, smartBannerOrder 0 and
     * rtbNativeBannerOrder 2 give ["10", "40"].
     */
    public final ArrayList<String> getBannerOrder() {       
        HashMap<Integer, String> tmp = new HashMap<Integer, String>();
        
        AdLogger.getInstance().logInfo(AdPlatform.class, "adConfig.gapping_banner_order : "+adConfig.gappingBannerOrder);	
        AdLogger.getInstance().logInfo(AdPlatform.class, "adConfig.native_banner_order : "+adConfig.nativeBannerOrder);
        AdLogger.getInstance().logInfo(AdPlatform.class, "adConfig.smart_banner_order : "+adConfig.smartBannerOrder);
        AdLogger.getInstance().logInfo(AdPlatform.class, "adConfig.rtbnative_banner_order : "+adConfig.rtbNativeBannerOrder);
	    	    
	    if ( adConfig.nativeBannerOrder > 0 )
	    	tmp.put(adConfig.nativeBannerOrder, "10");
	    
	    if ( adConfig.smartBannerOrder > 0 )
	    	tmp.put(adConfig.smartBannerOrder, "20");
	    
	    if ( adConfig.rtbNativeBannerOrder > 0 )
	    	tmp.put(adConfig.rtbNativeBannerOrder, "40");
	    
	    return AdPlatform.sortedValues(tmp);
	}

    /**
     * A background task that resolves the device id: the advertising id when one is available,
     * otherwise Md5Util's hash value. It saves a non-empty advertising id under the "gaid"
     * preference.
     */
    public static final class ConfigLoadTask extends AsyncTask {
    	
    	final AdPlatform platform;
    	final Context context;
    	
    	public ConfigLoadTask(AdPlatform platform, Context context) {
    		this.platform = platform;
    		this.context = context;
    	}
    	 
        @Override
        protected Object doInBackground(Object[] params) {
        	String advertisingId = AdIdFetcher.getInstance().getGaid(context);
            
        	AdLogger.getInstance().logDebug(this.getClass(), advertisingId);
        	
			// Null and empty ids are treated alike: both fall back to the hash value, and neither
			// is saved.
			if (advertisingId == null || advertisingId.equals(""))
        		this.platform.udid = Md5Util.getInstance().hashValue;
			else
				this.platform.udid = advertisingId;
			
			if (advertisingId != null && !advertisingId.equals(""))
				this.platform.saveString(context, "gaid", advertisingId);
            
            // The result is the raw advertising id, so it can be null or empty even though udid
            // has been set.
            return advertisingId;
        }
    }
    
    public final void registerStartDialog(final AdRotator rotator, final Context context) {
    	if ( isRegistered(rotator) ) {
    		ImageLoaderHolder.getInstance().startHandler = new Handler() {
    			@Override
    			public void handleMessage(Message msg) {
    				if ( msg.what == 10) {
    					// The showDialogAd result is only logged.
    					boolean result = ((InterstitialAd)rotator).showDialogAd(context, "@start");
    					
    					AdLogger.getInstance().logDebug(getClass(), "showStartDialog : "+result);
    				}
    			}
    		};
    	}
    }
    
    public final void showStartInterstitial(final AdRotator rotator, final Context context) {
    	try {
    		if ( isRegistered(rotator) && startDialogEnabled ) {
    			if ( ((InterstitialAd)rotator).canShowToday() ) {
    				if ( ImageLoaderHolder.getInstance().isInterstitialEnabled("@start") ) {
    					// Waits 500 ms before building the "@start" request. The no-argument
    					// Handler needs a looper on the calling thread; without one the
    					// constructor throws and the catch drops the start.
    					new Handler().postDelayed(new Runnable() {
    						@Override
    						public void run() {
    							startDialogEnabled = false;
    							
    							// The flags are set before startQuery so that the query runs as a
    							// full-screen "@start" request.
    							InterstitialRequest request = new InterstitialRequest(context, rotator, false);
    							if ( !request.inProgress ) {
    								request.inProgress = true;
    								request.isFull = true;
    								request.noBackSec = true;
    								request.position = "@start";
    								request.startQuery();
    							}
    							
    							AdLogger.getInstance().logDebug(getClass(), "showStartIntersitialAd");
    						}
    					}, 500L);
    					return;
    				}
    			} else {
    				((InterstitialAd)rotator).notifyDailyLimitReached();
    			}
    		}
    	} catch (Exception e) {}
    }
    
    /**
     * Clears currentRotator only when it is the same object.
     */
    public final void unregisterRotator(AdRotator rotator) {
    	if (currentRotator != null && currentRotator == rotator) {
        	currentRotator = null;
        }
    }

    public final boolean isRegistered(AdRotator rotator) {
    	boolean registered = false;
    	
    	if (currentRotator != null && currentRotator == rotator) {
        	registered = true;
        }
    	
    	return registered;
    }
    
    /**
     * True only for an active Wi-Fi network, without checking that it is connected. No active
     * network, or any failure, gives false.
     */
    public final boolean isWifi(Context context) {
		ConnectivityManager cm = null;
		try {
			cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo networkInfo = cm.getActiveNetworkInfo();
			if (networkInfo != null && networkInfo.getType() == ConnectivityManager.TYPE_WIFI)
				return true;
		} catch (Exception e) {
			AdLogger.getInstance().logException(AdPlatform.class, e);
		}

		return false;
	}
    
    /**
     * True whenever an active network is reported, even one that is still connecting;
     * isNetworkConnected is the stricter check.
     */
    public final boolean isNetworkAvailable(Context context) {
		ConnectivityManager cm = null;
		try {
			cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo networkInfo = cm.getActiveNetworkInfo();
			if (networkInfo != null)
				return true;
		} catch (Exception e) {
			AdLogger.getInstance().logException(AdPlatform.class, e);
		}

		return false;
	}
    
	/**
	 * The strictest of the three checks: the active network must also report isConnected.
	 */
	public final boolean isNetworkConnected(Context context) {
		ConnectivityManager cm = null;
		try {
			cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo networkInfo = cm.getActiveNetworkInfo();
			if (networkInfo != null && networkInfo.isConnected())
				return true;
		} catch (Exception e) {
			AdLogger.getInstance().logException(AdPlatform.class, e);
		}

		return false;

	}
	
	/**
	 * Reads the boolean stored as prefix|key. A missing entry, a null context or key, or a read
	 * failure all give false.
	 */
	private boolean loadFlag(Context context, String prefix, String key) {
		synchronized (this) {
			boolean existing = false;
			if (context == null)
				return existing;

			if (key == null)
				return existing;
			
			try {
				SharedPreferences preferences = context.getSharedPreferences(PREFS_NAME, 0);
	
				existing = preferences.getBoolean(prefix + "|" + key, false);
			} catch (Exception e) {
				AdLogger.getInstance().logException(getClass(), e);
			}
	
			return existing;
		}
	}
	
	/**
	 * Only ever stores true; no method here clears a flag. commit writes synchronously.
	 */
	private void saveFlag(Context context, String prefix, String key) {
		if (context == null)
			return;

		if (key == null)
			return;
		
		try {
			SharedPreferences preferences = context.getSharedPreferences(PREFS_NAME, 0);
			SharedPreferences.Editor editor = preferences.edit();
			editor.putBoolean(prefix + "|" + key, true);
			editor.commit();
		} catch (Exception e) {
			AdLogger.getInstance().logException(AdPlatform.class, e);
		}
	}
    
    /**
     * An unkeyed read. An absent key or a null context gives the empty string.
     */
    public final String getPref(Context context, String key) {
		synchronized (this) {
			String existing = "";
			if (context == null)
				return existing;
			
			try {
				SharedPreferences preferences = context.getSharedPreferences(PREFS_NAME, 0);
				
				existing = preferences.getString(key, "");
			} catch (Exception e) {
				AdLogger.getInstance().logException(getClass(), e);
			}
			
			return existing;
		}
	}
    
    /**
     * Reads prefix|key; for example, prefix config_data with position main reads
     * "config_data|main". It is used for the cached config JSON.
     */
    public final String getPrefKeyed(Context context, String prefix, String key) {
		synchronized (this) {
			String existing = "";
			if (context == null)
				return existing;
			
			if (key == null)
				return existing;
			
			try {
				SharedPreferences preferences = context.getSharedPreferences(PREFS_NAME, 0);
				
				existing = preferences.getString(prefix + "|" + key, "");
			} catch (Exception e) {
				AdLogger.getInstance().logException(getClass(), e);
			}
			
			return existing;
		}
	}
	
	/**
	 * A missing key reads as 0.
	 */
	public final long getPrefLong(Context context, String key) {
		synchronized (this) {
			long existing = 0;
			if (context == null)
				return existing;
			
			try {
				SharedPreferences preferences = context.getSharedPreferences(PREFS_NAME, 0);
				
				existing = preferences.getLong(key, 0);
			} catch (Exception e) {
				AdLogger.getInstance().logException(getClass(), e);
			}
			
			return existing;
		}
	}
	
	/**
	 * loadConfig uses this for the stored update time in milliseconds and the interval in seconds.
	 * Both read as 0 when absent.
	 */
	public final long getPrefLongKeyed(Context context, String prefix, String key) {
		synchronized (this) {
			long existing = 0;
			if (context == null)
				return existing;
			
			if (key == null)
				return existing;
			
			try {
				SharedPreferences preferences = context.getSharedPreferences(PREFS_NAME, 0);
				
				existing = preferences.getLong(prefix + "|" + key, 0);
			} catch (Exception e) {
				AdLogger.getInstance().logException(getClass(), e);
			}
			
			return existing;
		}
	}
	
	/**
	 * True once applyConfig has run for this position, which sets the flag even when parsing
	 * failed.
	 */
	public final boolean isConfigInitialized(Context context, String position) {
		return loadFlag(context, "config_initialized", position);
	}
	
	/**
	 * commit blocks until the value is written. A null context drops the value silently.
	 */
	public final void saveString(Context context, String key, String value) {
		if (context == null)
			return;
		
		try {
			SharedPreferences preferences = context.getSharedPreferences(PREFS_NAME, 0);
			SharedPreferences.Editor editor = preferences.edit();
			editor.putString(key, value);
			editor.commit();
		} catch (Exception e) {
			AdLogger.getInstance().logException(AdPlatform.class, e);
		}
	}
	
	/**
	 * Writes to prefix|key. A null key is ignored, whereas saveString has no key check.
	 */
	public final void saveStringKeyed(Context context, String prefix, String key, String value) {
		if (context == null)
			return;
		
		if (key == null)
			return;
		
		try {
			SharedPreferences preferences = context.getSharedPreferences(PREFS_NAME, 0);
			SharedPreferences.Editor editor = preferences.edit();
			editor.putString(prefix + "|" + key, value);
			editor.commit();
		} catch (Exception e) {
			AdLogger.getInstance().logException(AdPlatform.class, e);
		}
	}
	
	public final void saveLong(Context context, String key, long value) {
		if (context == null)
			return;
		
		try {
			SharedPreferences preferences = context.getSharedPreferences(PREFS_NAME, 0);
			SharedPreferences.Editor editor = preferences.edit();
			editor.putLong(key, value);
			editor.commit();
		} catch (Exception e) {
			AdLogger.getInstance().logException(AdPlatform.class, e);
		}
	}
	
	public final void saveLongKeyed(Context context, String prefix, String key, long value) {
		if (context == null)
			return;
		
		if (key == null)
			return;
		
		try {
			SharedPreferences preferences = context.getSharedPreferences(PREFS_NAME, 0);
			SharedPreferences.Editor editor = preferences.edit();
			editor.putLong(prefix + "|" + key, value);
			editor.commit();
		} catch (Exception e) {
			AdLogger.getInstance().logException(AdPlatform.class, e);
		}
	}
	
	/**
	 * Starts a query holding the device and app parameters. udid, agent, cc, bn and tm are added
	 * only when known; ver, ty=A, model, brand and OS release are always added.
	 */
	public final Uri.Builder buildQuery(Context context) {
		Uri.Builder builder = new Uri.Builder();
        if (udid != null) {
        	builder.appendQueryParameter("udid", udid);
        }
        
        builder.appendQueryParameter("ver", AdSdk.getInstance().getVersion());
        
        if (agent != null) {
        	builder.appendQueryParameter("agent", agent);
        }
        
        if (context != null) {
			try {
				// This is a language code only, for example "en", even though it is sent as cc.
				countryCode = context.getResources().getConfiguration().locale.getLanguage();
	            
	            // The package name is cached after the first successful read and reused by later
	            // calls, even those without a context.
	            if (bundleName == null) {
	            	bundleName = context.getPackageName();
	            }
			} catch (Exception e) {
				
			}
		}
        
        if ( countryCode != null )
        	builder.appendQueryParameter("cc", countryCode);
        
        builder.appendQueryParameter("ty", "A");
        builder.appendQueryParameter("mo", Build.MODEL);
        builder.appendQueryParameter("br", Build.BRAND);
        builder.appendQueryParameter("os", Build.VERSION.RELEASE);
        if ( bundleName != null )
        	builder.appendQueryParameter("bn", bundleName);
        if ( networkOperator != null )
        	builder.appendQueryParameter("tm", networkOperator);
        
        return builder;
	}
	
	/**
	 * Fetches the config for position asynchronously. outside receives what 1 with an error text,
	 * what 2 with the data JSON string, or, on a first attempt with an empty or unparsable reply,
	 * what 3 so the caller can retry. With isRetry that last case becomes what 1.
	 */
	public final void requestConfig(final Context context, final String position, final AdRotator current, final Handler outside, final boolean isRetry) {
		AdLogger.getInstance().logDebug(AdPlatform.class, "===========requestConfig : "+position+", udid : "+this.udid+", isRetry : "+isRetry+"=============");
		
		if (position == null || position.equals(""))
			return;
		
		try {
	        if (context == null)
				return;
			
			// Bound to the main looper, so parsing, applyConfig and the preference writes run on
			// the main thread whichever thread called requestConfig.
			Handler inner = new Handler(Looper.getMainLooper()) {
				
				@Override
				public void handleMessage(Message msg) {
					
					switch ( msg.what ) {
					// what 1 from HttpTask is a connection failure; its obj, if present, is
					// appended to the error text.
					case 1:
						AdLogger.getInstance().logDebug(getClass(), "HTTP Connection : Error - "+(msg.obj != null ? msg.obj.toString() : ""));
						if (outside != null)
							outside.sendMessage(Message.obtain(outside, 1, "HTTP Connection : Error - "+(msg.obj != null ? msg.obj.toString() : "")));
						break;
						
					case 2:
						AdLogger.getInstance().logDebug(getClass(), "HTTP Connection : Success");
						
			        	String receivedString = (String)msg.obj;
			        	
			        	try {
							JSONObject object = new JSONObject(receivedString);
							// The reply must carry result "0". A missing result throws and takes
							// the parse-error path.
							if ( object.getString("result").equals("0") ) {
								
								if ( !object.isNull("data") ) {
									JSONObject xData = object.getJSONObject("data");
									AdPlatform.this.applyConfig(context, xData, position, current);
									
									// Seconds until the cached config goes stale, or 600 when the
									// reply has no usable interval. loadConfig later limits it to
									// 1..3600.
									int interval = 600;
									
									try {
										interval = xData.getInt("interval");
									} catch (Exception e){}
									
									AdLogger.getInstance().logDebug(this.getClass(), "adConfig.updateDate : "+adConfig.updateDate);
									
				        			// Caches the raw data JSON, its apply time and its interval
				        			// under keyed entries, so loadConfig can reuse them without a
				        			// request.
				        			AdPlatform.this.saveStringKeyed(context, "config_data", position, object.getString("data"));
				        			AdPlatform.this.saveLongKeyed(context, "config_data_utime", position, adConfig.updateDate);
				        			AdPlatform.this.saveLongKeyed(context, "config_data_interval", position, interval);
				        			
				        			// A success reaches outside only when a rotator is also given.
				        			// xschedule is handed to the rotator before the what 2 message
				        			// is sent.
				        			if (current != null && outside != null) {
					        			if ( !xData.isNull("xschedule") ) {
					        				current.loadPlatform(xData.getString("xschedule"));
					        			}
					        			
					        			// obj is only the data section as a string, not the whole
					        			// reply.
					        			outside.sendMessage(Message.obtain(outside, 2, object.getString("data")));
				        			}
				    				
				        			// With the engine enabled, the SettingsManager flag is
				        			// initialized and the engine files are checked after each
				        			// fresh config.
				        			if (AdSdk.getInstance().engineEnabled) {
				        				SettingsManager.getInstance().initFlag(context);
				        				
				    					if ( !EngineChecker.getInstance().hasValidEngineFiles(context) ) {
				    						EngineChecker.getInstance();
				    					}
				        			}
								} else {
									// For empty data, a first attempt asks for a retry with what
									// 3, while a retry reports an error.
									if (outside != null && isRetry==false) {
				        				outside.sendEmptyMessage(3);
				        			} else if (outside != null && isRetry==true) {
				        				outside.sendMessage(Message.obtain(outside, 1, "[Receive Data Null]"));
				        			}
								}
								
							} else {
								if (outside != null) {
				        			// Any result other than "0" is reported as an error on every
				        			// attempt, without asking for a retry.
				        			outside.sendMessage(Message.obtain(outside, 1, "[Receive Data Error]"));
				        		}
							}
			        	} catch (Exception e) {
			        		AdLogger.getInstance().logError(getClass(), "[Receive Data Parsing Error] e:" + e.toString() + ", msg:" + e.getMessage());
			        		if (outside != null && isRetry==false) {
			        			// Parse errors follow the same retry rule as empty data.
			        			outside.sendEmptyMessage(3);
			        			
			        		} else if (outside != null && isRetry==true) {
			        			outside.sendMessage(Message.obtain(outside, 1, "[Receive Data Parsing Error] e:" + e.toString() + ", msg:" + e.getMessage()));
			        		}
			        		
			        	}

						break;
					}
				}
				
			};
			
			Uri.Builder builder = AdPlatform.getInstance().buildQuery(context);
			
			// When udid is unknown, buildQuery left it out, so a fixed udid value is added here
			// instead.
			if ( this.udid == null )
				builder.appendQueryParameter("udid", "xxxxxxxxxx");
	        
	        // The position is sent as key.
	        builder.appendQueryParameter("key", position);
        	
	        builder.appendQueryParameter("engine", "trid1127");
	        
	        if ( adConfig != null && adConfig.getDate() != null)
	        	builder.appendQueryParameter("date", adConfig.getDate());
	        
	        String query = builder.build().getEncodedQuery();
	        if (query == null || query.equals("")) {
	        	AdLogger.getInstance().logError(this.getClass(), "The config parameter is empty.");
	        	if (outside != null) {
	        		outside.sendMessage(Message.obtain(outside, 1, "The config parameter is empty."));
	        	}
	        	return;
	        }
	        	
	        AdConfig cfg = null;
	        if ( this.adConfig != null )
	        	cfg = this.adConfig;
	        
	        String Url = null;
	        if( cfg != null )
	        	Url = cfg.getConfigUrl();
	        
	        // A retry never uses the URL from the stored config.
	        if ( isRetry )
	        	Url = null;
	        
	        // The URL is chosen by first match: the stored config URL (never on a retry), then
	        // customConfigUrl if it is an http or https URL, then AdDefaults.initUrl. Each is
	        // requested by POST with the builder's parameters.
	        if ( Url != null && !Url.equals("") ) {
	        	new HttpTask(inner).execute(Url, builder, HttpTask.HttpMethod.POST);
	        } else {
	        	if ( customConfigUrl != null && (customConfigUrl.startsWith("http://") || customConfigUrl.startsWith("https://")) ) {
	        		new HttpTask(inner).execute(customConfigUrl, builder, HttpTask.HttpMethod.POST);
		        } else {
		        	new HttpTask(inner).execute(AdDefaults.initUrl, builder, HttpTask.HttpMethod.POST);
		        }
	        }
		} catch (Exception e) {
			// A failure during setup sends a bare what 1 with no text.
			if (outside != null) {
    			outside.sendEmptyMessage(1);
    		}
			AdLogger.getInstance().logError(AdPlatform.class, "[AdlibAdPlatform] e:" + e.toString() + ", msg:" + e.getMessage());
		}
	}
	
	/**
	 * Applies any cached config for position at once. It then requests a fresh config only when
	 * the cache is missing or older than its interval.
	 */
	public final void loadConfig(final Context context, final String position, final AdRotator current) {
		try {
			if (position == null || position.equals(""))
				return;
			
			String existingData = "";
			
			if (!position.equals(""))
				existingData = getPrefKeyed(context, "config_data", position);
			
			AdLogger.getInstance().logDebug(this.getClass(), position + " - saved config data : " + existingData);
			
			// A cached copy that fails to parse is ignored, but it still counts as present for the
			// freshness check below.
			if (!existingData.equals("")) {
				try {
					JSONObject object = new JSONObject(existingData);
					AdPlatform.getInstance().applyConfig(context, object, position, current);
				} catch (JSONException e) {}
				
				
				if (AdSdk.getInstance().engineEnabled) {
					SettingsManager.getInstance().initFlag(context);
					EngineChecker.getInstance().hasValidEngineFiles(context);
				}
				
	        	try {
					JSONObject object = new JSONObject(existingData);
					if ( !object.isNull("xschedule") ) {
						// current must be non-null here; otherwise the exception is caught and the
						// schedule step is skipped.
						current.loadPlatform(object.getString("xschedule"));
					}
				} catch (Exception e) {}
				
			}
			
			long lastLoadedDateMillis = AdPlatform.getInstance().getPrefLongKeyed(context, "config_data_utime", position);
			
			long interval = AdPlatform.getInstance().getPrefLongKeyed(context, "config_data_interval", position);
			
			// The interval is in seconds and must be 1..3600; any other value becomes 600.
			if ( interval <= 0 || interval > 3600 )
				interval = 600;
			
			if ( !existingData.equals("") && lastLoadedDateMillis > 0 ) {
				
				// The cache counts as fresh when saved within the interval. For example, saved at
				// now minus 300000 ms with interval 600 is later than now minus 600000 ms, so no
				// request is made.
				if (lastLoadedDateMillis > new Date().getTime() - interval*1000) {
					AdLogger.getInstance().logDebug(getClass(), "Already you got config information.");
					return;
				} else {
					AdLogger.getInstance().logDebug(getClass(), "You need to get config information.");
				}
			}
			
			// Built on the calling thread's looper. It acts only on what 3, retrying once with
			// isRetry true and no outside handler, so the retry's own result is not reported.
			// Success (2) and error (1) messages sent to it are ignored.
			final Handler retry = new Handler() {
				
				@Override
				public void handleMessage(Message msg) {
					if (msg.what == 3) {
						AdPlatform.getInstance().requestConfig(context, position, current, null, true);
					}
				}
				
			};
			
			// The first request passes retry as outside, so an empty or unparsable reply triggers
			// exactly one more request.
			AdPlatform.getInstance().requestConfig(context, position, current, retry, false);

		} catch (Exception e) {

		}
	}
	
	/**
	 * Parses a config JSON into a new AdConfig and swaps it in only if every step succeeds. Absent
	 * or null keys keep the AdConfig defaults. The config_initialized flag is saved even after a
	 * failure.
	 */
	public final void applyConfig(Context context, final JSONObject object, final String position, final AdRotator current) {
		AdConfig adConfig = new AdConfig();
		try {
			// This updateDate is what requestConfig stores as config_data_utime, so freshness is
			// measured from apply time.
			adConfig.updateDate = new Date().getTime();
			
			// xcommon holds the shared URLs. config_url becomes the endpoint that requestConfig
			// tries first on later non-retry calls.
			if ( !object.isNull("xcommon") ) {
				adConfig.commonJson = object.getJSONObject("xcommon");
				
				if ( !adConfig.commonJson.isNull("config_url") ) {
					adConfig.configUrl = adConfig.commonJson.getString("config_url");
				}
				
				if ( !adConfig.commonJson.isNull("click_url") ) {
					adConfig.clickUrl = adConfig.commonJson.getString("click_url");
				}
				
				if ( !adConfig.commonJson.isNull("pkg_url") ) {
					adConfig.commonJson.getString("pkg_url");
				}
				
				if ( !adConfig.commonJson.isNull("xad_date") ) {
					adConfig.date = adConfig.commonJson.getString("xad_date");
				}
			}
			
			if ( !object.isNull("xnative") ) {
				adConfig.nativeJson = object.getJSONObject("xnative");
				
				if ( !adConfig.nativeJson.isNull("request_url") ) {
					adConfig.nativeRequestUrl = adConfig.nativeJson.getString("request_url");
				}

				if ( !adConfig.nativeJson.isNull("demo_url") ) {
					adConfig.nativeDemoUrl = adConfig.nativeJson.getString("demo_url");
				}

				// These order values feed getIntersOrder and getBannerOrder, and a value of 0 or
				// below leaves the source out.
				if ( !adConfig.nativeJson.isNull("inters_order") ) {
					adConfig.nativeIntersOrder = adConfig.nativeJson.getInt("inters_order");
				}

				if ( !adConfig.nativeJson.isNull("banner_order") ) {
					adConfig.nativeBannerOrder = adConfig.nativeJson.getInt("banner_order");
				}
				
				if ( !adConfig.nativeJson.isNull("banner_time") ) {
					adConfig.nativeBannerTime = adConfig.nativeJson.getInt("banner_time");
				}
				
				if ( !adConfig.nativeJson.isNull("wifi_only") ) {
					// nativeWifiOnly is true only when wifi_only is exactly 1.
					adConfig.nativeWifiOnly = (adConfig.nativeJson.getInt("wifi_only") == 1);
				}
			}
			
			if ( !object.isNull("xrtbnative") ) {
				adConfig.rtbNativeJson = object.getJSONObject("xrtbnative");

				if ( !adConfig.rtbNativeJson.isNull("request_url") ) {
					adConfig.rtbNativeRequestUrl = adConfig.rtbNativeJson.getString("request_url");
				}
				
				if ( !adConfig.rtbNativeJson.isNull("demo_url") ) {
					adConfig.rtbNativeDemoUrl = adConfig.rtbNativeJson.getString("demo_url");
				}

				if ( !adConfig.rtbNativeJson.isNull("inters_order") ) {
					adConfig.rtbNativeIntersOrder = adConfig.rtbNativeJson.getInt("inters_order");
				}

				if ( !adConfig.rtbNativeJson.isNull("banner_order") ) {
					adConfig.rtbNativeBannerOrder = adConfig.rtbNativeJson.getInt("banner_order");
				}
				
				if ( !adConfig.rtbNativeJson.isNull("banner_time") ) {
					adConfig.rtbNativeBannerTime = adConfig.rtbNativeJson.getInt("banner_time");
				}
			}
			
			if ( !object.isNull("xsmart") ) {
				adConfig.smartJson = object.getJSONObject("xsmart");

				if ( !adConfig.smartJson.isNull("request_url") ) {
					adConfig.smartRequestUrl = adConfig.smartJson.getString("request_url");
				}
				
				if ( !adConfig.smartJson.isNull("demo_url") ) {
					adConfig.smartDemoUrl = adConfig.smartJson.getString("demo_url");
				}

				if ( !adConfig.smartJson.isNull("inters_order") ) {
					adConfig.smartIntersOrder = adConfig.smartJson.getInt("inters_order");
				}

				if ( !adConfig.smartJson.isNull("banner_order") ) {
					adConfig.smartBannerOrder = adConfig.smartJson.getInt("banner_order");
				}
				
				if ( !adConfig.smartJson.isNull("banner_time") ) {
					adConfig.smartBannerTime = adConfig.smartJson.getInt("banner_time");
				}
			}
			
			if ( !object.isNull("xgapping") ) {
				adConfig.gappingJson = object.getJSONObject("xgapping");
				
				if ( !adConfig.gappingJson.isNull("request_url") ) {
					adConfig.gappingRequestUrl = adConfig.gappingJson.getString("request_url");
				}
				
				if ( !adConfig.gappingJson.isNull("demo_url") ) {
					adConfig.gappingDemoUrl = adConfig.gappingJson.getString("demo_url");
				}

				if ( !adConfig.gappingJson.isNull("inters_order") ) {
					adConfig.gappingIntersOrder = adConfig.gappingJson.getInt("inters_order");
				}

				if ( !adConfig.gappingJson.isNull("banner_order") ) {
					adConfig.gappingBannerOrder = adConfig.gappingJson.getInt("banner_order");
				}
				
				if ( !adConfig.gappingJson.isNull("banner_time") ) {
					adConfig.gappingBannerTime = adConfig.gappingJson.getInt("banner_time");
				}
				
				if ( !adConfig.gappingJson.isNull("engine") ) {
					adConfig.gappingEngine = adConfig.gappingJson.getString("engine");
				}
				
				if ( !adConfig.gappingJson.isNull("engine_length") ) {
					adConfig.gappingJson.getInt("engine_length");
				}
				
				if ( !adConfig.gappingJson.isNull("wifi_only") ) {
					// Uses the same exact-1 rule as the native wifi_only.
					adConfig.gappingWifiOnly = (adConfig.gappingJson.getInt("wifi_only") == 1);
				}
				
				
				if ( !adConfig.gappingJson.isNull("vrad_time") ) {
					adConfig.gappingJson.getInt("vrad_time");
				}
				
				if ( !adConfig.gappingJson.isNull("deviceBlock") ) {
					adConfig.gappingJson.getBoolean("deviceBlock");
				}
			}
			
			if (!object.isNull("xpreload")) {
				JSONObject preloadJson = object.getJSONObject("xpreload");
				
				if (!preloadJson.isNull("interval")) {
					adConfig.preloadInterval = preloadJson.getInt("interval");
				}
				
				if (!preloadJson.isNull("check")) {
					adConfig.preloadCheck = preloadJson.getInt("check");
				}
				
				if (!preloadJson.isNull("display")) {
					adConfig.preloadDisplay = preloadJson.getInt("display");
				}
			}
			
			if ( !object.isNull("xschedule") ) {
				adConfig.interstitialJson = object.getJSONObject("xschedule");
				
				if ( !adConfig.interstitialJson.isNull("inters_use") ) {
					adConfig.primaryPercent = adConfig.interstitialJson.getInt("inters_use");
				}
				
				if ( !adConfig.interstitialJson.isNull("banner_use") ) {
					adConfig.fallbackPercent = adConfig.interstitialJson.getInt("banner_use");
				}
				
				if ( !adConfig.interstitialJson.isNull("inters_daily_freq") ) {
					// The daily limit is enabled only for the exact string "Y"; "y" or "N" leave
					// it disabled.
					adConfig.dailyLimitEnabled = adConfig.interstitialJson.getString("inters_daily_freq").equals("Y");
				}
			}
			
			// The swap happens last, so a throw part-way through leaves the previous adConfig and
			// the rotator's copy untouched.
			this.adConfig = adConfig;
			
			if ( current != null ) {
				// The rotator shares the same AdConfig object as the platform.
				current.adConfig = this.adConfig;
			}
		} catch (Exception e) {
			AdLogger.getInstance().logException(AdPlatform.class, e);
		}
		
		saveFlag(context, "config_initialized", position);
	}
	
	/**
	 * Reports to onCompleted through the what code: 1 for loaded, -1 for failed or a null url, -11
	 * for cancelled. With a context the image is loaded through a throwaway ImageView; without one
	 * it is loaded without a view.
	 */
	public final void loadBitmap(String url, final Handler onCompleted, Context context) {
		if (url == null) {
			if (onCompleted != null)
				onCompleted.sendEmptyMessage(-1);
		} else {
			if (context != null) {
				// The temporary view gets 0 by 0 layout params and is never attached to a window.
				ImageSize size = new ImageSize(0, 0);
				ImageView imageView = new ImageView(context);
				imageView.setLayoutParams(new ViewGroup.LayoutParams(size.getWidth(), size.getHeight()));
				imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
				// loadImage drops loader exceptions, in which case no message may reach
				// onCompleted.
				AdPlatform.loadImage(url, imageView, new ImageLoadingListener() {

					@Override
					public void onLoadingStarted(String imageUri, View view) {
						
					}

					@Override
					public void onLoadingFailed(String imageUri, View view, FailReason failedReason) {
						if ( onCompleted != null ) 
							onCompleted.sendEmptyMessage(-1);
					}

					@Override
					public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
						if ( onCompleted != null ) 
							onCompleted.sendEmptyMessage(1);
					}

					@Override
					public void onLoadingCancelled(String imageUri, View view) {
						if ( onCompleted != null ) 
							onCompleted.sendEmptyMessage(-11);
					}
					
				});
				
			} else {
				loadImageWithListener(url, new ImageLoadingListener() {
					@Override
					public void onLoadingStarted(String imageUri, View view) {
						
					}

					@Override
					public void onLoadingFailed(String imageUri, View view, FailReason failedReason) {
						if ( onCompleted != null ) 
							onCompleted.sendEmptyMessage(-1);
					}

					@Override
					public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
						if ( onCompleted != null ) 
							onCompleted.sendEmptyMessage(1);
					}

					@Override
					public void onLoadingCancelled(String imageUri, View view) {
						if ( onCompleted != null ) 
							onCompleted.sendEmptyMessage(-11);
					}
				});
			}
		}
	}
	
	/**
	 * Loads through the image loader without a target view; exceptions thrown while starting the
	 * load are logged.
	 */
	private void loadImageWithListener(String url, ImageLoadingListener listener) {
		try {
			ImageLoader.getInstance().loadImage(url, listener);
		} catch (Exception e) {
			AdLogger.getInstance().logException(AdPlatform.class, e);
		}
	}
	
	/**
	 * Displays straight into the given view, with the loader's default options.
	 */
	public final void loadImageInto(String url, ImageView imageView) {
		try {
			ImageLoader.getInstance().displayImage(url, imageView);
		} catch (Exception e) {
			AdLogger.getInstance().logException(AdPlatform.class, e);
		}
	}
	
	public final boolean hasImage(String key) {
		try {
			ImageLoader manager = ImageLoader.getInstance();
			// The cache lives on the loader: before the loader is initialized this throws and reads
			// as false. A hit is an image file saved in its disk cache.
			java.io.File cached = manager.getDiskCache().get(key);
			if (cached != null && cached.exists())
				return true;
		} catch (Exception e) {
			AdLogger.getInstance().logException(AdPlatform.class, e);
		}
		
		return false;
	}
	
	/**
	 * False when the context is gone: null, or an Activity that is finishing or destroyed.
	 */
	public final boolean isContextValid(Context context) {
		if (context == null)
			return false;
		if (context instanceof Activity) {
			Activity activity = (Activity) context;
			return !activity.isFinishing() && !(Build.VERSION.SDK_INT >= 17 && activity.isDestroyed());
		}
		return true;
	}
	
	/**
	 * Stops any pending load bound to this view, so a later result is not shown in it.
	 */
	public final void cancelImage(ImageView imageView) {
		try {
			ImageLoader.getInstance().cancelDisplayTask(imageView);
		} catch (Exception e) {
			AdLogger.getInstance().logException(AdPlatform.class, e);
		}
	}
	
	/**
	 * Hides the view, detaches it from its parent, and then calls a public no-argument destroy()
	 * on it by reflection when its class has one. For a class without destroy() the lookup throws
	 * and only that step is skipped.
	 */
	public final void destroyView(View view) {
		AdLogger.getInstance().logInfo(AdPlatform.class, "destroyView:"+String.valueOf(view));

		if (view != null) {
			try {
				view.setVisibility(View.GONE);

				// A parent that is not a ViewGroup fails the cast, which ends the teardown there.
				ViewGroup parent = (ViewGroup) view.getParent();

				if (parent != null) {
					parent.removeView(view);
				}

				Method destroyMethod = view.getClass().getMethod("destroy");

				destroyMethod.invoke(view);
			} catch (Exception e) {

			}

		}
	}
	
	/**
	 * Destroys every other child of group and makes v visible. For children [a, v, b] it destroys
	 * a and b, shows v and returns true. When v is not a child, all children are destroyed and it
	 * returns false. group must be non-null.
	 */
	public final boolean showOnly(View v, ViewGroup group) {		
		int cnt = group.getChildCount();
		
		// Children are collected first because destroyView removes each one, which would shift the
		// indices during the first loop.
		ArrayList<View> list = new ArrayList<View>();
		
		boolean done = false;
		for (int i = 0; i < cnt; i++) {
			View view = group.getChildAt(i);
			
			if ( view != null ) {
				if ( view != v ) {
					list.add(view);
				} else {
					done = true;
				}
			}
		}
		
		for ( int i = 0; i < list.size(); i++ ) {
			View view = list.get(i);
			
			destroyView(view);
		}

		list.clear();
		
		if (done) {
			v.setVisibility(View.VISIBLE);
		}
		
		return done;
	}
	
	/**
	 * Opens overUrl, wrapped in the click URL when one applies, in a preferred browser or any
	 * handler. Returns true once an activity has started without error.
	 */
	public final boolean openInBrowser(Context context, String overUrl, String position, int type, int prod, int svc) {
		boolean result = false;

		try {
			// Without a loaded config, the saved config for this position is applied first so
			// clickUrl is available.
			if (adConfig.commonJson == null) {
				String receivedString = "";
				
				if (position != null && !position.equals(""))
					receivedString = getPrefKeyed(context, "config_data", position);
				
				if (!receivedString.equals("")) {
					try {
						JSONObject object = new JSONObject(receivedString);
						AdPlatform.getInstance().applyConfig(context, object, position, null);
					} catch (JSONException e) {}
				}
			}
			
			// Unless svc is 4, the landing URL is wrapped in the click URL with the device
			// and SDK parameters. Only the landing URL is URL-encoded here.
			if (svc != 4 && adConfig.clickUrl != null && !adConfig.clickUrl.equals("") && position != null) {
				// Example with clickUrl c:
				// c?key=main&udid=...&ver=...&cc=en&ty=A&mo=...&os=...&bn=...&type=1&prod=2&svc=3&landing=<encoded
				// overUrl>. agent and tm are included only when known.
				String pareUrl = adConfig.clickUrl+"?";
	        	pareUrl += "key="+position;
	        	
	        	pareUrl += "&udid="+this.udid;
	        	
	        	String ver = AdSdk.getInstance().getVersion();
	        	
	        	pareUrl += "&ver="+ver;
	        	
	        	if ( this.agent != null )
	        		pareUrl += "&agent="+this.agent;
	        		
	        	String language = context.getResources().getConfiguration().locale.getLanguage();
	        	
	        	pareUrl += "&cc="+language;
	    		
	    		pareUrl += "&ty=A";
	    		
	    		String dev = Build.MODEL;
	        	
	        	pareUrl += "&mo="+dev;
	        	
	        	String osVer = Build.VERSION.RELEASE;
	        	
	        	pareUrl += "&os="+osVer;
	        	
	        	String pkg = context.getPackageName();
	        	
	        	pareUrl += "&bn="+pkg;
	        	
	        	if ( this.networkOperator != null )
	        		pareUrl += "&tm="+this.networkOperator;
	        	
	        	pareUrl += "&type="+type;
		        	
	        	pareUrl += "&prod="+prod;
	        	
	        	pareUrl += "&svc="+svc;
	        	
	        	pareUrl += "&landing="+URLEncoder.encode(overUrl, "utf-8");
	        	
	        	AdLogger.getInstance().logDebug(this.getClass(), "paringUrl : "+pareUrl);
	        	
	        	overUrl = pareUrl;
			}

			Intent intent = new Intent(Intent.ACTION_VIEW);

			PackageManager pm = context.getPackageManager();
			Uri uri = Uri.parse(overUrl);
			// The text/html type is used only for this lookup; the launch intents below carry the
			// URI without it.
			intent.setDataAndType(uri, "text/html");

			// Open in the first known browser; otherwise let the system pick a handler.
			boolean isBrowserExist = false;
			List<ResolveInfo> list = pm.queryIntentActivities(intent, 0);
			for (ResolveInfo resolveInfo : list) {
				String activityName = resolveInfo.activityInfo.name;
				// The first listed handler whose activity name contains one of these strings wins,
				// for example any activity with chrome in its name.
				if (activityName.contains("com.sec.android.app.sbrowser")
						|| activityName.contains("com.android.browser.Browser")
						|| activityName.contains("chrome")) {
					// The package's launch intent is reused and pointed at the matching activity,
					// with ACTION_VIEW and the URI.
					Intent nexIntent = pm.getLaunchIntentForPackage(resolveInfo.activityInfo.packageName);
					ComponentName cn = new ComponentName(resolveInfo.activityInfo.packageName, resolveInfo.activityInfo.name);
					nexIntent.setAction(Intent.ACTION_VIEW);
					nexIntent.addCategory(Intent.CATEGORY_BROWSABLE);
					nexIntent.setComponent(cn);
					nexIntent.setData(uri);
					context.startActivity(nexIntent);
					isBrowserExist = true;
					break;
				}
			}

			if (!isBrowserExist) {
				Intent notAsIntent = new Intent();
				// NEW_TASK lets this fallback start from a context that is not an Activity.
				notAsIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				notAsIntent.setAction(Intent.ACTION_VIEW);
				notAsIntent.setData(uri);
				context.startActivity(notAsIntent);
			}

			result = true;
		} catch (Exception e) {
			
		}
		
		return result;
	}
	
	/**
	 * Builds the same wrapped URL as openInBrowser, without the svc check. agent, tm and the
	 * landing URL are URL-encoded. Returns the original url when clickUrl is empty or anything
	 * fails.
	 */
	public final String buildUrl(Context context, String url, String position, int type, int prod, int svc) {
		// Starts as the unwrapped url, which is also what returns on any failure.
		String newUrl = url;
		
		try {
			// Uses the same cached-config fallback as openInBrowser, applied without a rotator.
			if (adConfig.commonJson == null) {
				String receivedString = "";
				
				if (position != null && !position.equals(""))
					receivedString = getPrefKeyed(context, "config_data", position);
				
				if (!receivedString.equals("")) {
					try {
						JSONObject object = new JSONObject(receivedString);
						AdPlatform.getInstance().applyConfig(context, object, position, null);
					} catch (JSONException e) {}
				}
			}
			
			// svc is only copied into the URL here and never checked.
			if (adConfig.clickUrl != null && !adConfig.clickUrl.equals("") && position != null) {
				String pareUrl = adConfig.clickUrl+"?";
	        	pareUrl += "key="+position;
	        	
	        	pareUrl += "&udid="+this.udid;
	        	
	        	String ver = AdSdk.getInstance().getVersion();
	        	
	        	pareUrl += "&ver="+ver;
	        	
	        	if ( this.agent != null )
	        		pareUrl += "&agent="+URLEncoder.encode(this.agent, "utf-8");
	        		
	        	String language = context.getResources().getConfiguration().locale.getLanguage();
	        	
	        	pareUrl += "&cc="+language;
	    		
	    		pareUrl += "&ty=A";
	    		
	    		String dev = Build.MODEL;
	        	
	        	pareUrl += "&mo="+dev;
	        	
	        	String osVer = Build.VERSION.RELEASE;
	        	
	        	pareUrl += "&os="+osVer;
	        	
	        	String pkg = context.getPackageName();
	        	
	        	pareUrl += "&bn="+pkg;
	        	
	        	if ( this.networkOperator != null )
	        		pareUrl += "&tm="+URLEncoder.encode(this.networkOperator, "utf-8");
	        	
	        	pareUrl += "&type="+type;
		        	
	        	pareUrl += "&prod="+prod;
	        	
	        	pareUrl += "&svc="+svc;
	        	
	        	pareUrl += "&landing="+URLEncoder.encode(url, "utf-8");
	        	
	        	AdLogger.getInstance().logDebug(this.getClass(), "paringUrl : "+pareUrl);
	        	
	        	newUrl = pareUrl;
			}
		} catch (Exception e) {}

		return newUrl;
	}
}
