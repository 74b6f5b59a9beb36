/*
 * Handles push data messages. Each message with a message field increments the stored unread
 * count, broadcasts the launcher badge, and posts a notification. Tapping it opens MainActivity if
 * that activity has started, otherwise the splash screen, carrying push and push_url extras. It
 * also sets AppState.pushReceived, which MainActivity.onResume checks before opening the URL. A
 * new token is stored and re-registered.
 */
package com.quadera.smartview.donga;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.preference.PreferenceManager;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

public class MyFirebaseMessagingService extends FirebaseMessagingService {
    WebViewHelper utils = new WebViewHelper();

    /**
     * Notification id 0 and request code 0 are fixed, so a new push replaces the previous
     * notification. FLAG_UPDATE_CURRENT also overwrites the earlier PendingIntent's extras with
     * this url.
     */
    private void showNotification(String title, String body, String url) {
        AppState.pushReceived = true;

        Intent intent;

        if (AppState.mainActivityStarted) {
            intent = new Intent(this, MainActivity.class);
        } else {
            intent = new Intent(this, SplashActivity.class);
        }

        intent.putExtra("push", "true");
        intent.putExtra("push_url", url);

        // CLEAR_TOP clears any activities above an existing instance of the target instead of
        // stacking another copy.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, "donga_channel")
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(title)
                .setContentText(body)
                .setAutoCancel(true)
                .setSound(defaultSoundUri)
                .setVibrate(new long[]{100, 250, 100, 400})
                .setContentIntent(pendingIntent);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationBuilder.setPriority(NotificationCompat.PRIORITY_MAX);
        } else {
            notificationBuilder.setPriority(NotificationCompat.PRIORITY_MAX);
        }

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        notificationManager.notify(0, notificationBuilder.build());

    }

    private void sendRegistration() {
        utils.updatePushSettings();
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        SharedPreferences prefs;

        Map<String, String> data = remoteMessage.getData();

        String title = data.get("title");
        String body = data.get("message");
        String url = data.get("url");

        // Messages without a message field change nothing: no count, badge or notification.
        if (body != null) {

            prefs = PreferenceManager.getDefaultSharedPreferences(this);
            // Example: a stored count of 2 becomes 3 and the badge shows 3, until MainActivity
            // removes the key on its next launch.
            int count = prefs.getInt("count", 0);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putInt("count", count + 1);
            editor.commit();

            Intent intent = new Intent("android.intent.action.BADGE_COUNT_UPDATE");
            intent.putExtra("badge_count_package_name", "com.quadera.smartview.donga");
            intent.putExtra("badge_count_class_name", "com.quadera.smartview.donga.MainActivity");
            intent.putExtra("badge_count", prefs.getInt("count", 0));
            sendBroadcast(intent);

            showNotification(title, body, url);
        }
    }

    @Override
    public void onNewToken(String token) {
        utils.log("New Token is " + token);
        AppState.pushToken = token;

        // Re-registers the changed token through updatePushSettings.
        sendRegistration();
    }
}
