/*
 * Keeps three maps in one singleton, guarded by its own lock: location to dialog rules, location
 * to interstitial flag, and did to campaign creative. loadInterstitialConfig rebuilds the rules
 * from the schedule. showDialog reloads the creatives from AdPlatform storage, then signals
 * startHandler at most once until init is called again. Display counts are kept in AdPlatform
 * storage under "dialog_count" for each did. clear empties all three maps and drops startHandler,
 * but only init resets the once-per-session flag.
 */
package com.rentanix.adnext.dialog;

import android.content.Context;
import android.os.Handler;

import com.rentanix.adnext.config.AdPlatform;
import com.rentanix.adnext.download.AdLogger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds the per-location interstitial and dialog rules and the creatives of the current dialog
 * campaign.
 *
 * The rules come from the "inters" part of the schedule (InterstitialAd.loadPlatform), one object
 * per location:
 * {"@start":{"inters":"Y","dialog":[{"did":"D1","api":"x","max":3,"percent":100}]},"@exit":{...}}.
 * "inters":"Y" allows the interstitial at that location; "dialog" lists the dialogs that may open
 * there.
 *
 * The campaign is the "data" object that AdSdk.applyDialog fetched from "dlg_url" and stored under
 * "campaign_data|key": {"dialogs":[{"did":"D1", ...creative fields...}]}. A dialog opens only when
 * its creative is held here.
 */
public final class ImageLoaderHolder {

	public static ImageLoaderHolder instance;

	/** Set by AdPlatform.registerStartDialog. It gets what 10 once the campaign is ready. */
	public Handler startHandler = null;

	/**
	 * Location to dialog items, in the order the schedule lists them.
	 */
	private HashMap<String, ArrayList<InterstitialItem>> dialogRules = new HashMap<String, ArrayList<InterstitialItem>>();

	private HashMap<String, Boolean> intersRules = new HashMap<String, Boolean>();

	/**
	 * did to creative object. When two creatives share a did, the later one replaces the earlier.
	 */
	private HashMap<String, JSONObject> dialogs = new HashMap<String, JSONObject>();

	// The start dialog is offered once per session (init starts a session).
	private boolean startNotified = false;

	public static ImageLoaderHolder getInstance() {
		if (instance == null) instance = new ImageLoaderHolder();
		return instance;
	}

	/**
	 * Starts a session on the first rotator: the start dialog may be offered again.
	 */
	public final synchronized void init() {
		startNotified = false;
	}

	/**
	 * Replaces the rules with the given "inters" JSON. An empty or bad value leaves no rule, so no
	 * interstitial or dialog is allowed anywhere.
	 */
	public final synchronized void loadInterstitialConfig(String json) {
		// Both maps are cleared before parsing, so a null, empty or malformed string leaves no
		// rules at all.
		dialogRules.clear();
		intersRules.clear();

		if (json == null || json.equals(""))
			return;

		try {
			JSONObject locations = new JSONObject(json);
			Iterator<String> keys = locations.keys();

			while (keys.hasNext()) {
				String location = keys.next();
				// A location whose value is not an object gets no entry in either map.
				JSONObject rule = locations.optJSONObject(location);
				if (rule == null)
					continue;

				// Only exactly "Y" enables it, so "y" or a missing key gives false.
				intersRules.put(location, rule.optString("inters", "N").equals("Y"));

				ArrayList<InterstitialItem> items = new ArrayList<InterstitialItem>();
				JSONArray list = rule.optJSONArray("dialog");
				if (list != null) {
					for (int i = 0; i < list.length(); i++) {
						JSONObject j = list.optJSONObject(i);
						// Entries that are not objects or have no did are skipped.
						if (j == null || j.optString("did", "").equals(""))
							continue;

						InterstitialItem item = new InterstitialItem();
						item.adId = j.getString("did");
						// A missing or empty "api" becomes "x".
						item.condition = j.optString("api", "x");
						if (item.condition.equals(""))
							item.condition = "x";
						// A missing "max" or "percent" becomes 0.
						item.maxDisplayCount = j.optInt("max", 0);
						item.percent = j.optInt("percent", 0);
						items.add(item);
					}
				}
				dialogRules.put(location, items);
			}
		} catch (Exception e) {
			AdLogger.getInstance().logException(ImageLoaderHolder.class, e);
		}
	}

	/**
	 * Loads the stored campaign of key (again when reload is set, or when none is held yet) and
	 * then tells startHandler, once per session, that the start dialog can be offered.
	 */
	public final void showDialog(Context context, String key, boolean reload) {
		Handler handler;
		synchronized (this) {
			// With reload unset and creatives already held, they are kept and storage is not read.
			if (reload || dialogs.isEmpty()) {
				// The map is cleared before reading. A missing stored campaign leaves it empty,
				// and a failure partway keeps only the dialogs added before it.
				dialogs.clear();

				String data = AdPlatform.getInstance().getPrefKeyed(context, "campaign_data", key);
				if (data != null && !data.equals("")) {
					try {
						JSONArray list = new JSONObject(data).getJSONArray("dialogs");
						for (int i = 0; i < list.length(); i++) {
							JSONObject dialog = list.getJSONObject(i);
							dialogs.put(dialog.getString("did"), dialog);
						}
					} catch (Exception e) {
						AdLogger.getInstance().logException(ImageLoaderHolder.class, e);
					}
				}
			}

			// Both checks run under the lock, so concurrent calls send what 10 at most once per
			// session.
			if (startNotified || startHandler == null)
				return;

			startNotified = true;
			handler = startHandler;
		}

		// The message is sent after the lock is released, using the handler captured under the
		// lock, so a clear in between cannot null it mid-call.
		handler.sendEmptyMessage(10);
	}

	/**
	 * The dialogs that may open at location, in the order the schedule lists them; null when the
	 * location has no rule.
	 */
	public final synchronized ArrayList<InterstitialItem> getInterstitials(String location) {
		ArrayList<InterstitialItem> items = dialogRules.get(location);
		if (items == null)
			return null;

		// Returns a copy, so callers cannot change the stored list; the items themselves are
		// shared.
		return new ArrayList<InterstitialItem>(items);
	}

	/**
	 * The campaign creative of did, or null when the campaign does not hold it.
	 */
	public final synchronized JSONObject getDialog(String did) {
		if (did == null)
			return null;

		return dialogs.get(did);
	}

	public static int getDisplayCount(Context context, String did) {
		return (int) AdPlatform.getInstance().getPrefLongKeyed(context, "dialog_count", did);
	}

	public final void recordDisplay(Context context, String did) {
		// Adds 1 to the stored count for did, so a count of 2 becomes 3.
		AdPlatform.getInstance().saveLongKeyed(context, "dialog_count", did, getDisplayCount(context, did) + 1);
	}

	/**
	 * True when the schedule allows the interstitial at location ("inters":"Y").
	 */
	public final synchronized boolean isInterstitialEnabled(String location) {
		Boolean enabled = intersRules.get(location);
		// A location not in the schedule gives false.
		return enabled != null && enabled;
	}

	public final synchronized void clear() {
		dialogRules.clear();
		intersRules.clear();
		dialogs.clear();
		startHandler = null;
	}
}
