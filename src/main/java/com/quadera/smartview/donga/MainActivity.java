/*
 * Hosts the main WebView screen. onCreate stops on a rooted device, registers the notification
 * channel, wires the bottom buttons and swipe-to-refresh, requests the push token, and loads the
 * start URL if a network is available. Flags in AppState carry state between this activity, the
 * splash screen and the messaging service. onResume reads those flags to decide whether to reload,
 * show the daily interstitial, or open a pushed URL in Main2Activity. Cookies are flushed on stop
 * so they persist.
 */
package com.quadera.smartview.donga;

import android.app.AlertDialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.ImageButton;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.preference.PreferenceManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class MainActivity extends AppCompatActivity implements View.OnClickListener {

    public WebView webView;
    WebViewHelper utils = new WebViewHelper();

    private ImageButton backButton;
    private ImageButton scrapButton;
    private ImageButton notiButton;
    private ImageButton topButton;
    private ImageButton settingButton;

    private CustomSwipeRefreshLayout swipeRefresh;

    Drawable backDrawable;

    /**
     * Points to the pushPermission file after onCreate, but onResume repoints it to popupDate, so
     * later reads through it use whichever file was assigned last.
     */
    private SharedPreferences prefs;


    /**
     * The dialog's close button dismisses it and finishes this activity, so the start URL is never
     * loaded behind it.
     */
    private void showNetworkError(String message) {
        AlertDialog.Builder dialog = new AlertDialog.Builder(MainActivity.this);
        dialog.setTitle("네트워크 접속");
        dialog.setMessage(message);
        dialog.setIcon(R.mipmap.ic_launcher);
        dialog.setPositiveButton("닫기",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface arg0, int arg1) {
                        arg0.dismiss();
                        finish();
                    }
                });
        dialog.show();
    }



    /**
     * Channels exist only from Android O, so older versions skip the block. The id must match the
     * one the messaging service passes to NotificationCompat.Builder; repeating this call on every
     * launch does not duplicate an existing channel.
     */
    public void createNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            NotificationChannel notificationChannel = new NotificationChannel("donga_channel", "news", NotificationManager.IMPORTANCE_HIGH);
            notificationChannel.enableLights(true);
            notificationChannel.setLightColor(Color.RED);
            notificationChannel.enableVibration(true);
            // Off and on durations in milliseconds: wait 100, vibrate 250, wait 100, vibrate 400.
            notificationChannel.setVibrationPattern(new long[]{100, 250, 100, 400});
            notificationManager.createNotificationChannel(notificationChannel);
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set early so notifications built from now on target this activity rather than the splash
        // screen.
        AppState.mainActivityStarted = true;

        // killProcess follows finish because finish alone would let the rest of onCreate keep
        // running.
        if (WebViewHelper.isRooted()) {
            finish();
            android.os.Process.killProcess(android.os.Process.myPid());
        }

        createNotificationChannel();

        final SharedPreferences defaultPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        final SharedPreferences.Editor editor = defaultPrefs.edit();
        editor.putBoolean("status", true);
        editor.commit();


        setContentView(R.layout.activity_main);

        // Order matters: setContentView must come first so findViewById finds the buttons, and
        // bindButtons must fill the fields before setButtonListeners dereferences them.
        bindButtons();
        setButtonListeners();

        backDrawable = ContextCompat.getDrawable(this, R.drawable.back_on);
        webView = findViewById(R.id.webView01);
        webView.setVerticalScrollBarEnabled(true);

        swipeRefresh = findViewById(R.id.MainActivity);
        swipeRefresh.setColorSchemeResources(android.R.color.darker_gray);
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                webView.reload();
            }
        });


        WebViewHelper.configureSettings(webView.getSettings());

        CookieManager.getInstance().acceptCookie();

        webView.setWebViewClient(new MainWebViewClient(MainActivity.this, webView, swipeRefresh));

        webView.setWebChromeClient(new BrowserChromeClient(this, webView));

        // Write for Push Service
        FirebaseInstanceId.getInstance().getInstanceId().addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
            @Override
            public void onComplete(@NonNull Task<InstanceIdResult> task) {
                // The token arrives asynchronously, so AppState.pushToken may still be unset when
                // the start page loads below. On failure it keeps any earlier value, such as one
                // set by the messaging service's onNewToken.
                if (!task.isSuccessful()) {
                    utils.log("getInstanceId failed" + task.getException());
                    return;
                }

                String token = task.getResult().getToken();
                utils.log(token);

                AppState.pushToken = token;
            }
        });

        // 0 is MODE_PRIVATE. A missing key yields 0, which the splash dialog never writes (it
        // stores 1 or 2), so 0 means no answer has been recorded.
        prefs = getSharedPreferences("pushPermission", 0);
        AppState.pushPermission = prefs.getInt("pushPermission", 0);

        final String startUrl = getString(R.string.startdonga);

        boolean networkIsAvailable = utils.isNetworkAvailable(this);

        if (!networkIsAvailable) {

            showNetworkError("이용에 불편을 드려 죄송합니다. 네트워크 확인 후 다시 시도해주세요.");

        } else {

            // Launching clears the unread-push counter that the messaging service increments.
            editor.remove("count");
            editor.commit();

            Intent badgeIntent = new Intent("android.intent.action.BADGE_COUNT_UPDATE");
            badgeIntent.putExtra("badge_count_package_name", getComponentName().getPackageName());
            badgeIntent.putExtra("badge_count_class_name", getComponentName().getClassName());
            // count was just removed and committed, so this reads 0 and the broadcast resets the
            // launcher badge.
            badgeIntent.putExtra("badge_count", defaultPrefs.getInt("count", 0));
            sendBroadcast(badgeIntent);

            AppState.lastLoadTime = utils.getTimestamp();

            webView.loadUrl(startUrl);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();


    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // While another window is flagged open, back removes the WebView's child views and
        // consumes the key instead of leaving the activity.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && AppState.newWindowOpened) {
            AppState.newWindowOpened = false;
            webView.removeAllViews();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // On return after a finish request, the back button gets its active image. The page is
        // reloaded if needsRefresh says the last load is stale, and a login change forces a
        // further reload, so one resume can reload twice.
        if (AppState.finishRequested) {
            backButton.setImageDrawable(backDrawable);


            String now = utils.getTimestamp();
            try {
                if (utils.needsRefresh(now, AppState.lastLoadTime)) {
                    utils.log("reload");

                    AppState.lastLoadTime = now;
                    webView.reload();
                }
            } catch (ParseException e) {
                // If a timestamp fails to parse, the staleness reload is skipped, but the flags
                // below are still cleared.
                e.printStackTrace();
            }

            AppState.finishRequested = false;

            if (AppState.loginChanged) {
                AppState.loginChanged = false;

                utils.log("Login reload");
                webView.reload();
            }
        }


        // Set by the splash screen and cleared before anything else, so the interstitial is
        // considered once per splash launch.
        if (AppState.interstitialPending) {

            AppState.interstitialPending = false;


            if (prefs.getBoolean("status", true)) {
                Date currentTime = Calendar.getInstance().getTime();
                SimpleDateFormat sd = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
                String today = sd.format(currentTime);

                prefs = getSharedPreferences("popupDate", 0);
                // Today is formatted as yyyy-MM-dd; the default "1" can never match it, so with no
                // stored date the interstitial opens.
                String popupDate = prefs.getString("popupDate", "1");

                if (!today.equals(popupDate)) {

                    Intent adIntent = new Intent(this, IntersDynamicActivity.class);
                    adIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);

                    try {
                        startActivity(adIntent);
                    } catch (ActivityNotFoundException e) {
                        e.printStackTrace();

                    }
                }
            }
        }


        // The messaging service sets this flag whenever it builds a notification. The pushed URL
        // opens in Main2Activity only when both "push" and "push_url" are non-empty in this
        // activity's intent, and only once: "push" is then removed, so a later resume does not
        // reopen the same page.
        if (AppState.pushReceived) {

            AppState.pushReceived = false;

            Intent intent = getIntent();
            Intent pushIntent;

            if (intent.getExtras() != null) {
                String push = intent.getExtras().getString("push");

                if ((push != null) && (push.length() != 0)) {

                    String pushUrl = intent.getExtras().getString("push_url");
                    intent.removeExtra("push");

                    if ((pushUrl != null) && (pushUrl.length() != 0)) {

                        pushIntent = new Intent(this, Main2Activity.class);
                        pushIntent.putExtra("url", pushUrl);

                        try {
                            startActivity(pushIntent);
                        } catch (ActivityNotFoundException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // flush persists in-memory cookies so a session survives the process being killed after
        // stop.
        CookieManager.getInstance().flush();

    }

    public void bindButtons() {
        backButton = findViewById(R.id.btn_backward);
        scrapButton = findViewById(R.id.btn_scraplist);
        notiButton = findViewById(R.id.btn_noti);
        topButton = findViewById(R.id.btn_top);
        settingButton = findViewById(R.id.btn_setting);
    }

    public void setButtonListeners() {
        backButton.setOnClickListener(this);
        scrapButton.setOnClickListener(this);
        notiButton.setOnClickListener(this);
        topButton.setOnClickListener(this);
        settingButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        Intent intent;

        // The back, notification, scrap and setting buttons open a page in Main2Activity via its
        // url extra; top scrolls this WebView to the origin.
        switch (v.getId()) {
            case R.id.btn_backward:
                if (AppState.currentUrl != "") {
                    intent = new Intent(this, Main2Activity.class);
                    intent.putExtra("url", AppState.currentUrl);

                    startActivity(intent);
                }
                break;

            case R.id.btn_noti:
                intent = new Intent(this, Main2Activity.class);
                intent.putExtra("url", "https://www.dailynews.example/M/BreakNews");
                startActivity(intent);
                break;

            case R.id.btn_scraplist:
                intent = new Intent(this, Main2Activity.class);
                intent.putExtra("url", "https://www.dailynews.example/M/ScrapList");
                startActivity(intent);
                break;

            case R.id.btn_setting:
                intent = new Intent(this, Main2Activity.class);
                intent.putExtra("url", "https://www.dailynews.example/M/Setting");
                startActivity(intent);
                break;

            case R.id.btn_top:
                webView.scrollTo(0, 0);
                break;

        }
    }
}
