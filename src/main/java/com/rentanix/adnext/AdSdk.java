/*
 * Keeps process-wide ad SDK state in one lazily created singleton: the context, the built-in
 * platform tables, the on-disk directories, the engine path and the dialog campaign fetch. init
 * and PlatformInitThread supply the context. Until they do, the directory and engine getters
 * return null and applyDialog returns at once. The video directory sits under the SDK directory,
 * and PlatformInitThread records in videoSupported whether it could be made. applyDialog posts to
 * dialogUrl, stores the answer through AdPlatform and has ImageLoaderHolder reload the campaign,
 * which isValid then reads.
 */
package com.rentanix.adnext;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.rentanix.adnext.config.AdPlatform;
import com.rentanix.adnext.dialog.ImageLoaderHolder;
import com.rentanix.adnext.download.AdLogger;
import com.rentanix.adnext.download.HttpTask;

import app.ad.engine.EngineChecker;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.HashMap;

import org.json.JSONObject;

/**
 * Process-wide SDK state: the context, the platform tables, the SDK directories, the engine path
 * and the dialog campaign download. AdRotator.initialize sets it up once per process.
 */
public final class AdSdk {

	/**
	 * Created on the first getInstance and kept for the life of the process.
	 */
	private static AdSdk instance;

	private static final String VERSION = "5.005";

	// Built-in platforms. AdRotator builds "7" and "711" itself; any other id must name a
	// BaseAdView with a (Context) constructor, or a class with a static
	// loadInterstitial(Context, Handler, String).
	private static final HashMap<String, String> platformClasses = new HashMap<String, String>();
	/**
	 * Only "7" and "711" have display names; getPlatformName falls back to the id for all others.
	 */
	private static final HashMap<String, String> platformNames = new HashMap<String, String>();

	static {
		platformClasses.put("7", "com.rentanix.adnext.banner.view.BannerAdView");
		platformClasses.put("711", "com.rentanix.adnext.banner.view.BannerAdView");
		platformNames.put("7", "ADLIB");
		platformNames.put("711", "HOUSE");
	}

	public Context context = null;

	public int apiLevel = Build.VERSION.SDK_INT;

	/** The dialog campaign URL, from "dlg_url" in the schedule. */
	public String dialogUrl = null;

	/** Set by AdPlatform.releaseAll on app exit; init clears it. */
	public boolean disabled = false;

	/** The 3-D engine ("gapping") is part of this SDK. */
	public boolean engineEnabled = true;

	/** Set by PlatformInitThread once the video cache directory is usable. */
	public boolean videoSupported = false;

	public static AdSdk getInstance() {
		if (instance == null) instance = new AdSdk();
		return instance;
	}

	public final String getVersion() {
		return VERSION;
	}

	/**
	 * The class that serves a platform id, or "" when the id is unknown.
	 */
	public final String getPlatformClassName(String platformId) {
		// Example: "7" and "711" both map to the BannerAdView class name, and an id such as "99"
		// gives "".
		String className = platformClasses.get(platformId);
		return className == null ? "" : className;
	}

	/**
	 * The display name used in listener messages, or the id itself when it has none.
	 */
	public static String getPlatformName(String platformId) {
		String name = platformNames.get(platformId);
		// Example: "711" gives "HOUSE" and "42" gives "42".
		return name == null ? platformId : name;
	}

	/**
	 * The SDK's own directory (files/co.adnext), created when missing; null without a context or
	 * when it can't be created.
	 */
	public final String getCacheDirPath() {
		if (context == null)
			return null;

		File dir = new File(AdPlatform.getBaseDir(context));
		// The mkdirs result is ignored; the isDirectory check below decides. A failed create, or a
		// plain file with this name, gives null.
		if (!dir.exists())
			dir.mkdirs();

		return dir.isDirectory() ? dir.getAbsolutePath() : null;
	}

	/**
	 * Where cached video files (<key>.mp4) go: <cache dir>/video, created when missing.
	 */
	public final String getVideoCacheDir() {
		String base = getCacheDirPath();
		if (base == null)
			return null;

		// Goes through getCacheDirPath, so a missing context or an unusable SDK directory also
		// gives null here.
		File dir = new File(base + "/video");
		if (!dir.exists())
			dir.mkdirs();

		return dir.isDirectory() ? dir.getAbsolutePath() : null;
	}

	/**
	 * The 3-D engine directory, or null when the engine is off or its files are missing or
	 * invalid.
	 */
	public final String getEnginePath() {
		if (context == null || !engineEnabled)
			return null;

		// The engine files are checked on every call, before the path is built.
		if (!EngineChecker.getInstance().hasValidEngineFiles(context))
			return null;

		return context.getFilesDir().getAbsolutePath() + "/tridadrra1127";
	}

	/**
	 * Lines are joined without separators, so a file holding "a" and "b" on two lines reads as
	 * "ab". Open failures propagate as IOException, and the reader is closed in every case.
	 */
	public static String readFile(String path) throws IOException {
		StringBuilder sb = new StringBuilder();
		BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(path), "UTF-8"));
		try {
			String line;
			while ((line = reader.readLine()) != null) {
				sb.append(line);
			}
		} finally {
			reader.close();
		}

		return sb.toString();
	}

	/**
	 * A failure is logged only, so the caller's setup goes on.
	 */
	public static void writeFile(String path, String data) {
		try {
			// The stream is opened inside the try, so a failure to open the file is also caught
			// and logged. Closing the writer closes the file stream.
			OutputStreamWriter writer = new OutputStreamWriter(new FileOutputStream(path), "UTF-8");
			try {
				writer.write(data);
			} finally {
				writer.close();
			}
		} catch (Exception e) {
			AdLogger.getInstance().logException(AdSdk.class, e);
		}
	}

	/**
	 * Prepares the SDK directories off the main thread.
	 */
	public final class PlatformInitThread implements Runnable {

		private final Context initContext;

		/**
		 * As an inner class it needs an owner, created as getInstance().new
		 * PlatformInitThread(ctx); run does disk work and can run on any thread.
		 */
		public PlatformInitThread(Context context) {
			this.initContext = context;
		}

		@Override
		public void run() {
			// A context set earlier by init is kept; this one only fills an empty slot.
			if (AdSdk.this.context == null)
				AdSdk.this.context = initContext;

			String videoDir = getVideoCacheDir();
			// videoSupported stays false when there is no context or the video directory could not
			// be made.
			videoSupported = videoDir != null;
			AdLogger.getInstance().logDebug(AdSdk.class, "video cache dir : " + videoDir);
		}
	}

	public final void init(Context context, boolean trackingEnabled) {
		// A null context leaves any earlier one in place.
		if (context != null)
			this.context = context;

		this.apiLevel = Build.VERSION.SDK_INT;
		this.disabled = false;
		AdLogger.getInstance().logInfo(AdSdk.class, "SDK " + VERSION + ", API " + apiLevel);
	}

	/**
	 * True when the dialog can be shown: the SDK is on and the current campaign holds it.
	 */
	public final boolean isValid(String did) {
		if (disabled || did == null)
			return false;

		// The creative is only present after ImageLoaderHolder.showDialog has loaded the stored
		// campaign.
		return ImageLoaderHolder.getInstance().getDialog(did) != null;
	}

	/**
	 * Fetches a new dialog campaign from dialogUrl (POST, the common query plus key and campaign).
	 * The answer {"result":"0","data":{"dialogs":[...]}} is stored under "campaign_data|key", the
	 * id under "campaign|key", and the campaign is then loaded and offered.
	 */
	public final void applyDialog(final String key, final String campaignId) {
		// The context is captured here, so the response is stored and shown against the context in
		// use when the request started.
		final Context ctx = context;
		if (ctx == null || dialogUrl == null || dialogUrl.equals(""))
			return;

		// HttpTask answers 0 started, 1 error, 2 body.
		Handler handler = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				// What 0 and 1 are ignored, so a failed request leaves the stored campaign
				// unchanged.
				if (msg.what != 2)
					return;

				try {
					JSONObject object = new JSONObject((String) msg.obj);
					// A missing "result" key throws and is logged below. Any value other than "0"
					// stores nothing.
					if (!object.getString("result").equals("0"))
						return;

					// The data is stored before showDialog runs with reload set, because
					// showDialog re-reads the campaign from this stored value.
					AdPlatform.getInstance().saveStringKeyed(ctx, "campaign_data", key, object.getJSONObject("data").toString());
					AdPlatform.getInstance().saveStringKeyed(ctx, "campaign", key, campaignId);
					ImageLoaderHolder.getInstance().showDialog(ctx, key, true);
				} catch (Exception e) {
					AdLogger.getInstance().logException(AdSdk.class, e);
				}
			}
		};

		Uri.Builder query = AdPlatform.getInstance().buildQuery(ctx);
		query.appendQueryParameter("key", key);
		query.appendQueryParameter("campaign", campaignId);
		// The handler uses the main looper, so the response is parsed, stored and shown on the
		// main thread.
		new HttpTask(handler).execute(dialogUrl, query, HttpTask.HttpMethod.POST);
	}
}
