/*
 * Runs at launch. After root and network checks, it fetches a managed version and compares it with
 * the installed versionName, prompting an update when they differ. For Major and Miner results,
 * the prompt's only button opens the store and exits the process; a Patch update can also be
 * closed. openNextScreen then shows a one-time push-consent dialog, or after 1700 ms forwards to
 * MainActivity with any push extras. Each launch also flags AppState.interstitialPending for
 * MainActivity.
 */
package com.quadera.smartview.donga;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

public class SplashActivity extends Activity {
    private PackageInfo packageInfo;
    WebViewHelper utils = new WebViewHelper();
    /**
     * Empty means no update is needed; otherwise it holds the compareVersions result. It is a
     * field because the dialog listener reads it later.
     */
    String updateType = "";
    /**
     * Built in openNextScreen and started by the delayed handler 1700 ms later.
     */
    Intent mainIntent;
    Intent updateIntent;
    /**
     * Accessed as this.dialog because the builder local in showPushPermissionDialog shares its
     * name.
     */
    private AlertDialog dialog;

    private SharedPreferences prefs;


    public void openNextScreen() {

        // The first-run flag defaults to true, so a fresh install goes to the consent dialog.
        // Either answer clears it, so this branch repeats only until an answer is recorded.
        prefs = getSharedPreferences("firstBeginning", 0);
        boolean firstBeginning = prefs.getBoolean("firstBeginning", true);

        if (firstBeginning) {

            showPushPermissionDialog();

        } else {

            Intent intent = getIntent();

            String push, pushUrl;

            // Worked cases: no extras gives a plain MainActivity; push "true" with no push_url
            // forwards the BreakNews page; extras without push forward a null push, which
            // MainActivity then ignores.
            if (intent.getExtras() == null) {
                mainIntent = new Intent(this, MainActivity.class);

            } else {
                push = intent.getExtras().getString("push");
                if ((push != null) && (push.length() != 0)) {
                    pushUrl = intent.getExtras().getString("push_url");
                    if ((pushUrl == null) || (pushUrl.length() == 0)) {
                        pushUrl = "https://www.dailynews.example/M/BreakNews";
                    }
                } else {
                    mainIntent = new Intent(this, MainActivity.class);
                    pushUrl = "https://www.dailynews.example/M/BreakNews";
                }
                mainIntent = new Intent(this, MainActivity.class);
                mainIntent.putExtra("push", push);
                mainIntent.putExtra("push_url", pushUrl);
            }

            // Posted once after 1700 ms so the splash stays visible. NEW_TASK|CLEAR_TOP clears
            // activities above an existing MainActivity, and finish removes the splash from back
            // navigation.
            new Handler(Looper.getMainLooper()) {
                public void handleMessage(Message msg) {


                    try {
                        mainIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(mainIntent);
                        finish();

                    } catch (ActivityNotFoundException e) {
                        e.printStackTrace();
                    }
                }
            }.sendEmptyMessageDelayed(0, 1700);


        }

    }

    /**
     * Both buttons store the choice (1 agreed, 2 declined) in the pushPermission file and
     * AppState, clear firstBeginning, start MainActivity without push extras, and report through
     * updatePushSettings.
     */
    public void showPushPermissionDialog() {

        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setPositiveButton("동의",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface arg0, int arg1) {

                        prefs = getSharedPreferences("pushPermission", 0);
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putInt("pushPermission", 1);
                        // commit writes synchronously, so the value is on disk before
                        // MainActivity's onCreate reads the pushPermission file.
                        editor.commit();

                        AppState.pushPermission = 1;

                        prefs = getSharedPreferences("firstBeginning", 0);
                        SharedPreferences.Editor firstRunEditor = prefs.edit();
                        firstRunEditor.putBoolean("firstBeginning", false);
                        firstRunEditor.commit();

                        try {
                            // If startActivity throws, updatePushSettings and finish are both
                            // skipped and the splash stays open.
                            startActivity(new Intent(SplashActivity.this, MainActivity.class));
                            utils.updatePushSettings();

                            finish();

                        } catch (ActivityNotFoundException e) {
                            e.printStackTrace();

                        }
                    }
                });

        dialog.setNegativeButton("동의안함",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface arg0, int arg1) {

                        prefs = getSharedPreferences("pushPermission", 0);
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putInt("pushPermission", 2);
                        editor.commit();

                        AppState.pushPermission = 2;

                        prefs = getSharedPreferences("firstBeginning", 0);
                        SharedPreferences.Editor firstRunEditor = prefs.edit();
                        firstRunEditor.putBoolean("firstBeginning", false);
                        firstRunEditor.commit();

                        try {
                            startActivity(new Intent(SplashActivity.this, MainActivity.class));
                            utils.updatePushSettings();

                            finish();

                        } catch (ActivityNotFoundException e) {
                            e.printStackTrace();

                        }
                    }
                });


        dialog.setTitle("알림 서비스 수신동의");
        dialog.setMessage("해당 기기로 뉴스속보를 전송하고자 합니다.");
        dialog.setIcon(R.mipmap.ic_launcher);

        this.dialog = dialog.create();
        this.dialog.setCancelable(false);
        this.dialog.setCanceledOnTouchOutside(false);
        this.dialog.show();
    }




    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);



        // Set on every splash launch so MainActivity's next onResume considers the interstitial.
        AppState.interstitialPending = true;

        try {
            // If fixing the orientation throws IllegalStateException, it is logged and the splash
            // continues without the lock.
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        } catch (IllegalStateException e) {
            e.printStackTrace();
        }


        setContentView(R.layout.splash);


        // Rooted and offline starts stop at a dialog; neither the version check nor the next
        // screen follows.
        if (WebViewHelper.isRooted()) {
            utils.showDialog(this,
                    "알림",
                    "루팅/탈옥된 단말기는 앱을 이용하실 수 없습니다.",
                    "", "확인", "exit");
        } else {
            boolean networkIsAvailable = utils.isNetworkAvailable(this);

            if (!networkIsAvailable) {
                utils.showDialog(this,
                        "네트워크 접속",
                        "이용에 불편을 드려 죄송합니다. 네트워크 확인 후 다시 시도해주세요.",
                        "", "확인", "exit");
            } else {

                // The managed version arrives through this callback, and the whole remaining flow
                // (update prompt or next screen) starts from it, so nothing advances until it
                // answers.
                WebViewHelper.fetchManageVersion(new StringCallback() {
                            @Override
                            public void onResult(String version) {
                                AppState.managedVersion = version;

                                /*************** Android Studio Version *******************/

                                try {
                                    // On NameNotFoundException, AppState.appVersion keeps its
                                    // previous value.
                                    packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                                    AppState.appVersion = packageInfo.versionName;
                                } catch (PackageManager.NameNotFoundException e) {
                                    e.printStackTrace();
                                }

                                /*************** Log **************************************/

                                utils.log("Android Studio => " + AppState.appVersion);
                                utils.log("Manage => " + AppState.managedVersion);

                                /*************** Compare two versions *********************/

                                updateType = utils.compareVersions(AppState.managedVersion, AppState.appVersion);

                                // compareVersions takes the managed version first and the
                                // installed one second. An empty result goes straight on; any
                                // other result opens the non-cancelable prompt.
                                if (updateType == "") {
                                    openNextScreen();
                                } else {
                                    AlertDialog.Builder dialog = new AlertDialog.Builder(SplashActivity.this);
                                    dialog.setPositiveButton("업데이트",
                                            new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface arg0, int arg1) {
                                                    updateIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.quadera.smartview.donga"));

                                                    if (updateType.equals("Major") || updateType.equals("Miner")) {
                                                        try {
                                                            startActivity(updateIntent);

                                                        } catch (ActivityNotFoundException e) {
                                                            e.printStackTrace();
                                                        }

                                                        // The process exits right after the store launch,
                                                        // even when no store handles the URI.
                                                        System.runFinalization();
                                                        System.exit(0);     // Finish real app
                                                    } else {
                                                        // The next screen starts first (after its 1700 ms
                                                        // delay), and the store opens after it so it appears above it.
                                                        openNextScreen();

                                                        // If openNextScreen took the first-run consent
                                                        // branch, there is no 1700 ms step, and the store
                                                        // opens over the consent dialog.
                                                        new Handler(Looper.getMainLooper()) {
                                                            public void handleMessage(Message msg) {

                                                                try {
                                                                    startActivity(updateIntent);
                                                                } catch (ActivityNotFoundException e) {
                                                                    e.printStackTrace();
                                                                }
                                                            }
                                                        }.sendEmptyMessageDelayed(0, 1800);

                                                    }
                                                }
                                            });

                                    // Only Patch gets a close button that skips the update and
                                    // continues. For every other non-empty type, the update button
                                    // is the only way out of the prompt.
                                    if (updateType.equals("Patch")) {
                                        dialog.setNegativeButton("닫기",
                                                new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface arg0, int arg1) {
                                                        openNextScreen();
                                                    }
                                                });
                                    }

                                    dialog.setTitle("업데이트");
                                    dialog.setMessage("새로운 버전의 앱이 존재합니다. 업데이트 하시겠습니까?");
                                    dialog.setIcon(R.mipmap.ic_launcher);

                                    AlertDialog alertDialog = dialog.create();

                                    alertDialog.setCancelable(false);
                                    alertDialog.setCanceledOnTouchOutside(false);
                                    alertDialog.show();

                                }
                            }
                        }
                );
            }
        }
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

}
