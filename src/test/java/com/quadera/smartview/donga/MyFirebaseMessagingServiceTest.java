/*
 * Robolectric tests for the push service: an incoming data message, a message without a body, and
 * a new token. A message with a body raises the stored badge count by one, broadcasts that count,
 * sets pushReceived and posts a notification. Tapping that notification opens SplashActivity with
 * the push extras. A new token is saved in AppState and sent to /CheckFS together with the current
 * push permission.
 */
package com.quadera.smartview.donga;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import androidx.preference.PreferenceManager;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.Map;

public class MyFirebaseMessagingServiceTest extends AppTestBase {

    /**
     * Only create() runs, which is enough to call the callbacks directly.
     */
    private MyFirebaseMessagingService service() {
        return Robolectric.buildService(MyFirebaseMessagingService.class).create().get();
    }

    @Test
    public void dataMessageCountsTheBadgeAndNotifies() {
        // Count 2 before the message gives 3 after it, in both the stored preference and the badge
        // broadcast.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("count", 2).commit();
        service().onMessageReceived(new RemoteMessage.Builder("news@fcm").addData("title", "속보")
                .addData("message", "본문").addData("url", "https://www.donga.com/news/article/9").build());

        assertEquals(3, PreferenceManager.getDefaultSharedPreferences(app).getInt("count", 0));
        Intent badge = shadowOf(app).getBroadcastIntents().get(0);
        assertEquals(3, badge.getIntExtra("badge_count", 0));
        assertTrue(AppState.pushReceived);

        // Notification id 0 is posted. Its tap intent carries the same "push"/"push_url" extras
        // that SplashActivityTest and MainActivityTest feed in.
        Notification notification = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(0);
        assertEquals("속보", shadowOf(notification).getContentTitle().toString());
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(SplashActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals("true", tap.getStringExtra("push"));
        assertEquals("https://www.donga.com/news/article/9", tap.getStringExtra("push_url"));
    }

    @Test
    public void messageWithoutBodyChangesNothing() {
        // No "message" entry, so no broadcast and no notification.
        service().onMessageReceived(new RemoteMessage.Builder("news@fcm").addData("title", "x").build());
        assertTrue(shadowOf(app).getBroadcastIntents().isEmpty());
        assertEquals(0, shadowOf(app.getSystemService(NotificationManager.class)).size());
    }

    @Test
    public void newTokenIsStoredAndRegistered() throws Exception {
        // pushPermission is preset to 1 so the form can be checked to carry it. settleUntil waits
        // because the registration request finishes after onNewToken returns.
        AppState.pushPermission = 1;
        service().onNewToken("token-1");
        assertEquals("token-1", AppState.pushToken);
        settleUntil(() -> !stub.requests("/CheckFS").isEmpty());
        Map<String, String> form = stub.requests("/CheckFS").get(0).params();
        assertEquals("token-1", form.get("dc_app_regId"));
        assertEquals("1", form.get("dc_app_pushPermission"));
    }
}
