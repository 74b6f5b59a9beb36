/*
 * Static fields shared across the app, which other classes read and assign directly. For example,
 * CheckFsThread.loadConfig copies the push, device and version fields, and MainWebViewClient sets
 * currentUrl, loginChanged and finishRequested.
 */
package com.quadera.smartview.donga;

import android.os.Build;

public class AppState {
    /**
     * Built once when the class loads by joining brand, model and serial with '|', giving text of
     * the form "brand|model|serial".
     */
    public static String deviceInfo = Build.BRAND + "|" + Build.MODEL + "|" + Build.SERIAL;
    public static boolean mainActivityStarted = false;
    public static boolean pushReceived = false;
    public static boolean loginChanged = false;
    public static String pushToken = "";
    public static int pushPermission = 0;
    public static String appVersion = "";
    public static String managedVersion = "";
    public static String currentUrl = "";
    public static boolean newWindowOpened = false;
    public static boolean finishRequested = false;
    public static String lastLoadTime = "";

    public static boolean interstitialPending = false;

    public static String appKey = "1M5D7Z40mis1";

    // The two servers the app calls; a run may point them elsewhere.
    public static String versionUrl = "https://dimg.donga.com/carriage/APP/files/App_Version/App_Version.0.html";
    public static String checkFsUrl = "https://www.donga.com/M/CheckFS";
}
