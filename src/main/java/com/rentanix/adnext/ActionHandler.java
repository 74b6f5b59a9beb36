/*
 * Turns messages from the banner dialog view into actions on its owning AdlibDialogActivity. What
 * 10 fades the activity out and closes it. What 20 opens the URL string in msg.obj with a plain
 * VIEW intent. What 30 or 40 first tries to route that URL to a specific browsable app. Starting
 * an activity sets the activity's clicked flag, which onResume reads to finish the ad on return.
 * Any other what, and any failure, is dropped silently.
 */
package com.rentanix.adnext;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;

import java.util.List;

final class ActionHandler extends Handler {
    /**
     * Owning activity; messages run on the thread whose Looper created this handler, which is the
     * thread onCreate runs on.
     */
    final AdlibDialogActivity activity;

    ActionHandler(AdlibDialogActivity adlibDialogActivity) {
        this.activity = adlibDialogActivity;
    }

    public final void handleMessage(Message msg) {
        Intent intent;
        try {
            switch (msg.what) {
            	// Close the dialog
            	case 10:
            		this.activity.fadeOutAndFinish();
            		return;
                // Open the URL directly
                case 20:
                    // msg.obj must be a String; anything else throws ClassCastException, which the
                    // outer catch swallows.
                    intent = new Intent("android.intent.action.VIEW", Uri.parse((String) msg.obj));
                    try {
                        this.activity.startActivity(intent);
                        this.activity.clicked = true;
                        // Only a successful startActivity reaches this point, so clicked stays
                        // false when no app handles the URL.
                        this.activity.type.equals("interstitial");
                        return;
                    } catch (Exception e) {
                        return;
                    }
                // Open the URL in the first browsable app that can handle it
                case 30:
                case 40:
                    Intent nextIntent = null;
                    String packageName = null;
                    String url = (String) msg.obj;
                    intent = new Intent();
                    intent.setAction("android.intent.action.VIEW");
                    intent.addCategory("android.intent.category.BROWSABLE");
                    intent.setData(Uri.parse(url));
                    // Lists every activity that accepts a browsable VIEW of this URL, in the
                    // package manager's order.
                    List<ResolveInfo> list = this.activity.getPackageManager().queryIntentActivities(intent, 0);
                    if (list.size() > 0) {
                        for (ResolveInfo info : list) {
                            try {
                                packageName = info.activityInfo.applicationInfo.packageName;
                                // Packages whose name contains "miniapp" after its first character
                                // are passed over; the next match is tried.
                                if (packageName.indexOf("miniapp") > 0) {
                                    continue;
                                } else {
                                    // getLaunchIntentForPackage returns null for a package with no
                                    // launcher entry; the call on null then throws, the catch
                                    // stops the loop and the generic intent below is used.
                                    Intent launchIntent = this.activity.getPackageManager().getLaunchIntentForPackage(packageName);
                                    // The launch intent keeps its explicit component, so the URL
                                    // goes to that app's launcher activity, not to the activity
                                    // that matched the query.
                                    launchIntent.setAction("android.intent.action.VIEW");
                                    launchIntent.addCategory("android.intent.category.BROWSABLE");
                                    launchIntent.setData(Uri.parse(url));
                                    nextIntent = launchIntent;
                                    break;
                                }
                            } catch (Exception e) {
                                break;
                            }
                        }
                    }
                    // No usable app was found, so the system resolves a generic browsable VIEW
                    // intent itself.
                    if (nextIntent == null) {
                        nextIntent = new Intent();
                        nextIntent.setAction("android.intent.action.VIEW");
                        nextIntent.addCategory("android.intent.category.BROWSABLE");
                        nextIntent.setData(Uri.parse(url));
                    }
                    try {
                        this.activity.startActivity(nextIntent);
                        this.activity.clicked = true;
                        this.activity.type.equals("interstitial");
                        return;
                    } catch (Exception e) {
                        // ActivityNotFoundException or any other launch error ends the message
                        // with no click recorded.
                        return;
                    }
                default:
                    return;
            }
        } catch (Exception e) {
        }
    }
}
