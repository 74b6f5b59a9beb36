/*
 * Collects helpers for a WebView app. They check for root by looking for known su and Superuser
 * files, show a blocking alert that can end the process, and check connectivity. They read a
 * managed version on a worker thread and hand it back on the main thread, then compare it part by
 * part with the installed one. getTimestamp writes the exact pattern that needsRefresh parses, so
 * the two only work as a pair. onFirstLaunch and updatePushSettings both end in a fresh
 * CheckFsThread whose loadConfig runs on the caller's thread before it is started.
 */
package com.quadera.smartview.donga;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;

import org.json.JSONException;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Helpers the screens share: device checks, dialogs, the managed-version check, the WebView
 * settings and the push registration.
 */
public class WebViewHelper {
    private static final String TAG = "donga";
    /**
     * Shared by getTimestamp and needsRefresh, with a 24-hour clock and second resolution. A
     * timestamp written in any other pattern makes needsRefresh throw ParseException.
     */
    private static final String TIMESTAMP_FORMAT = "yyyy-MM-dd HH:mm:ss";

    /**
     * A page older than this is reloaded when MainActivity comes back.
     */
    private static final long REFRESH_MILLIS = 10 * 60 * 1000;

    /**
     * Returns true as soon as any one of these paths exists; only existence is tested and nothing
     * is run. A device with none of them returns false.
     */
    public static boolean isRooted() {
        String[] paths = {"/system/bin/su", "/system/xbin/su", "/sbin/su", "/system/sd/xbin/su",
                "/system/app/Superuser.apk", "/data/local/xbin/su", "/data/local/bin/su"};
        for (String path : paths) {
            if (new File(path).exists()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Blocking dialog. An empty negative text shows no negative button. The action "exit" ends
     * the app when the positive button is pressed.
     */
    public void showDialog(final Activity activity, String title, String message, String negative,
                           String positive, final String action) {
        AlertDialog.Builder dialog = new AlertDialog.Builder(activity);
        dialog.setTitle(title);
        dialog.setMessage(message);
        dialog.setIcon(R.mipmap.ic_launcher);
        // For any action other than "exit" this listener does nothing, so the button only closes
        // the dialog.
        dialog.setPositiveButton(positive, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface arg0, int arg1) {
                if ("exit".equals(action)) {
                    // finishAffinity closes every activity of the task's affinity first;
                    // killProcess then ends this process, so no code after it runs.
                    activity.finishAffinity();
                    android.os.Process.killProcess(android.os.Process.myPid());
                }
            }
        });
        if (negative.length() != 0) {
            // A null listener means this button only dismisses the dialog.
            dialog.setNegativeButton(negative, null);
        }
        AlertDialog alertDialog = dialog.create();
        // Together with the next line this makes a button press the only way out: neither the back
        // key nor a tap outside closes the dialog.
        alertDialog.setCancelable(false);
        alertDialog.setCanceledOnTouchOutside(false);
        alertDialog.show();
    }

    public boolean isNetworkAvailable(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        // A null result means no active network; isConnected also rules out a network that is
        // still connecting.
        return info != null && info.isConnected();
    }

    public static void log(String message) {
        Log.d(TAG, message);
    }

    /**
     * Reads the managed version off the main thread and answers on it: the version, "" when the
     * file has none or is malformed, null when it could not be read.
     */
    public static void fetchManageVersion(final StringCallback callback) {
        // The handler is bound to the main looper and created before the worker starts, so the
        // callback runs on the main thread whichever thread called.
        final Handler handler = new Handler(Looper.getMainLooper());
        new Thread() {
            @Override
            public void run() {
                String version;
                try {
                    // Only a JSONException is turned into "" here; any other value, null included,
                    // is passed on as fetchMarketVersion returned it.
                    version = new VersionChecker().fetchMarketVersion(AppState.versionUrl);
                } catch (JSONException e) {
                    e.printStackTrace();
                    version = "";
                }
                // A final copy is needed because the anonymous Runnable can only capture final
                // locals.
                final String result = version;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onResult(result);
                    }
                });
            }
        }.start();
    }

    /**
     * "Major", "Miner" or "Patch" for the first of the three parts in which the managed version is
     * newer than the installed one, "" when it is not newer or either cannot be read.
     */
    public String compareVersions(String managed, String installed) {
        if (managed == null || installed == null) {
            return "";
        }
        // Example: managed "2.1.0" and installed "2.0.9" match in part 0 and differ in part 1 (1 >
        // 0), so the result is "Miner".
        String[] newer = managed.trim().split("\\.");
        String[] older = installed.trim().split("\\.");
        String[] types = {"Major", "Miner", "Patch"};
        try {
            for (int i = 0; i < types.length; i++) {
                // A missing part counts as 0, so "1.2" and "1.2.0" compare equal and give "".
                int a = i < newer.length ? Integer.parseInt(newer[i]) : 0;
                int b = i < older.length ? Integer.parseInt(older[i]) : 0;
                if (a != b) {
                    // The first part that differs decides. Managed "1.0.5" against installed
                    // "1.1.0" returns "" at part 1, without looking at the patch part.
                    return a > b ? types[i] : "";
                }
            }
        } catch (NumberFormatException e) {
            return "";
        }
        return "";
    }

    public String getTimestamp() {
        // A new formatter on each call means no formatter state is shared between threads.
        // Locale.US keeps the digits in the form that needsRefresh parses.
        return new SimpleDateFormat(TIMESTAMP_FORMAT, Locale.US).format(new Date());
    }

    /**
     * True when the newer timestamp is more than REFRESH_MILLIS after the older one.
     */
    public boolean needsRefresh(String newer, String older) throws ParseException {
        SimpleDateFormat format = new SimpleDateFormat(TIMESTAMP_FORMAT, Locale.US);
        // Example: "10:00:00" and "10:10:01" on the same day are 601000 ms apart, which is more
        // than 600000, so the result is true; exactly ten minutes gives false.
        return format.parse(newer).getTime() - format.parse(older).getTime() > REFRESH_MILLIS;
    }

    public static void configureSettings(WebSettings settings) {
        // JavaScript and DOM storage are on for the pages. With multiple windows supported,
        // window.open requests go to the WebChromeClient's onCreateWindow instead of loading in
        // this view.
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        settings.setSupportMultipleWindows(true);
        // The wide viewport and overview mode lay the page out at its own viewport width, then
        // zoom out to fit the screen.
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
    }

    /**
     * Keeps the session cookies of each loaded page.
     */
    public void onPageLoaded(WebView view) {
        // Writes the cookies held in memory to persistent storage, so they survive the process
        // ending.
        CookieManager.getInstance().flush();
    }

    /**
     * The first page after start sends the registration, now that the token lookup has had time
     * to answer.
     */
    public void onFirstLaunch() {
        updatePushSettings();
    }

    public void updatePushSettings() {
        // A Thread can be started only once, so each call builds a new one; loadConfig runs on the
        // calling thread before start.
        CheckFsThread thread = new CheckFsThread();
        thread.loadConfig();
        thread.start();
    }
}
