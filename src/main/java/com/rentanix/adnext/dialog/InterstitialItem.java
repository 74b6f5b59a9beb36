/*
 * Plain data with no logic. loadInterstitialConfig sets every field, using "x", 0 and 0 when the
 * schedule leaves a value out.
 */
package com.rentanix.adnext.dialog;

/**
 * One dialog that may show at a location ("@start", "@exit", ...), read from the "inters" part of
 * the schedule by ImageLoaderHolder. InterstitialAd.showDialogAd opens it when the API rule
 * passes, it has been shown fewer than maxDisplayCount times and a 1..100 roll is at most percent.
 */
public class InterstitialItem {

	/** The dialog id ("did") that AdlibDialogActivity shows. */
	public String adId;

	/** The API level rule: "x" (any), ">=14", "<=10" or "=5". */
	public String condition = "x";

	/**
	 * The number of showings allowed for this did, counted against the "dialog_count" store.
	 */
	public int maxDisplayCount = 0;

	/**
	 * The chance in percent, from 0 to 100, that a roll lets this dialog open.
	 */
	public int percent = 0;
}
