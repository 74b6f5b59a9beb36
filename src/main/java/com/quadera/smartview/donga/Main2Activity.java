/*
 * Hosts the newspaper mobile site in a WebView inside the sideways-drag-aware refresh layout, with
 * toolbar buttons for back, scrap, breaking news, scrap list, top and settings. onCreate wires the
 * buttons, applies shared settings through WebViewHelper, registers a JavaScript bridge named
 * android, installs MainWebViewClient and BrowserChromeClient, and loads the URL from the intent's
 * url extra. Back handling, from both the buttons and the hardware key, first clears a child
 * window flagged by the static AppState.newWindowOpened, then walks WebView history, and only then
 * finishes with AppState.finishRequested set. The lifecycle callbacks pause and resume the
 * WebView, and cookies are flushed on stop.
 */
package com.quadera.smartview.donga;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageButton;

public class Main2Activity extends androidx.appcompat.app.AppCompatActivity implements View.OnClickListener {

    WebViewHelper utils = new WebViewHelper();
    private Intent intent;
    private WebView webView;
    private CustomSwipeRefreshLayout swipeRefresh;
    private ImageButton backwardButton1, backwardButton2, scrapButton, notiButton, scrapListButton1, scrapListButton2, topButton1, topButton2, settingButton;

    /**
     * Must run before setClickListeners, which dereferences every field assigned here.
     */
    public void findViews() {
        backwardButton1 = findViewById(R.id.btn_backward1);

        backwardButton2 = findViewById(R.id.btn_backward2);
        scrapButton = findViewById(R.id.btn_scrap);
        notiButton = findViewById(R.id.btn_noti);
        scrapListButton1 = findViewById(R.id.btn_scraplist1);
        scrapListButton2 = findViewById(R.id.btn_scraplist2);
        topButton1 = findViewById(R.id.btn_top1);
        topButton2 = findViewById(R.id.btn_top2);
        settingButton = findViewById(R.id.btn_setting);
    }

    public void setClickListeners() {
        backwardButton1.setOnClickListener(this);
        backwardButton2.setOnClickListener(this);
        scrapButton.setOnClickListener(this);
        notiButton.setOnClickListener(this);
        scrapListButton2.setOnClickListener(this);
        scrapListButton1.setOnClickListener(this);
        topButton1.setOnClickListener(this);
        topButton2.setOnClickListener(this);
        settingButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        // Each paired id (the 1 and 2 variants) falls into one shared case, so both buttons of a
        // pair behave identically.
        switch (view.getId()) {

            case R.id.btn_backward1:
            case R.id.btn_backward2:
                // When a child window is flagged, back only resets the flag and strips every child
                // view from the WebView, leaving its history untouched. With no history left, the
                // activity finishes and raises finishRequested for any code reading AppState.
                if (AppState.newWindowOpened == true) {
                    AppState.newWindowOpened = false;
                    webView.removeAllViews();
                } else if (webView.canGoBack()) {
                    webView.goBack();
                } else {
                    AppState.finishRequested = true;
                    finish();
                }
                break;

            case R.id.btn_scrap:
                // Runs appAddScrap1 from the currently loaded page; if the page does not define
                // it, the call fails inside the page and nothing else happens.
                webView.loadUrl("javascript: appAddScrap1();");
                break;

            case R.id.btn_noti:
                // This is the same child-window reset as back, done before navigating so the flag
                // does not stay set over the newly loaded page.
                if (AppState.newWindowOpened == true) {
                    AppState.newWindowOpened = false;
                    webView.removeAllViews();
                }
                webView.loadUrl("https://www.newspaper.example/M/BreakNews");
                break;

            case R.id.btn_scraplist1:
            case R.id.btn_scraplist2:
                if (AppState.newWindowOpened == true) {
                    AppState.newWindowOpened = false;
                    webView.removeAllViews();
                }
                webView.loadUrl("https://www.newspaper.example/M/ScrapList");
                break;

            case R.id.btn_top1:
            case R.id.btn_top2:
                // Jumps straight to the top-left without animation.
                webView.scrollTo(0, 0);
                break;

            case R.id.btn_setting:
                if (AppState.newWindowOpened == true) {
                    AppState.newWindowOpened = false;
                    webView.removeAllViews();
                }
                webView.loadUrl("https://www.newspaper.example/M/Setting");
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //화면회전 막기
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.activity_main2);

        findViews();
        setClickListeners();

        // Looked up after the listeners are attached; this order holds because onClick uses
        // webView only when a user taps, after onCreate has finished.
        webView = findViewById(R.id.webViewMain);

        webView.setVerticalScrollBarEnabled(true);

        swipeRefresh = findViewById(R.id.Main2Activity);
        swipeRefresh.setColorSchemeResources(android.R.color.darker_gray);
        swipeRefresh.setOnRefreshListener(new androidx.swiperefreshlayout.widget.SwipeRefreshLayout.OnRefreshListener()
        {
            public void onRefresh() {
                // The spinner is not cleared here; swipeRefresh is handed to MainWebViewClient
                // below, which receives the page load events.
                webView.reload();
            }
        });

        WebSettings webSettings = webView.getSettings();

        WebViewHelper.configureSettings(webSettings);

        CookieManager.getInstance().acceptCookie();

        // Page scripts reach PushPermissionBridge as window.android, for example android.send(4).
        webView.addJavascriptInterface(new PushPermissionBridge(), "android");

        MainWebViewClient webViewClient = new MainWebViewClient(this, webView, swipeRefresh);
        webView.setWebViewClient(webViewClient);

        webView.setWebChromeClient(new BrowserChromeClient(this, webView));

        intent = getIntent();
        webView.loadUrl(intent.getStringExtra("url"));
    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Same order as the back buttons; the key is consumed when a
        // window is closed or history exists, but when finishing it still falls through to super.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (AppState.newWindowOpened == true) {
                AppState.newWindowOpened = false;
                webView.removeAllViews();
                return true;
            } else if (webView.canGoBack()) {
                webView.goBack();
                return true;
            } else {
                AppState.finishRequested = true;
                finish();
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    // 푸시 발송허용여부 확인
    private class PushPermissionBridge {
        /**
         * Only annotated methods are callable from JavaScript on API 17 and above, and those calls
         * arrive on a WebView background thread rather than the UI thread. Codes 1 to 3 map to 1,
         * 4 maps to 2, and anything else stays 1. Only codes 3 and 4 are saved, so send(4) stores
         * 2 under pushPermission and send(1) stores nothing.
         */
        @JavascriptInterface
        public void send(int pushPermission) {
            int permission = 1;
            if (pushPermission == 1) {
                permission = 1;
            } else if (pushPermission == 2) {
                permission = 1;
            } else if (pushPermission == 3) {
                permission = 1;
            } else if (pushPermission == 4) {
                permission = 2;
            }
            if (pushPermission == 3 || pushPermission == 4) {
                // 동의 여부 저장
                SharedPreferences prefs = getSharedPreferences("pushPermission", MODE_PRIVATE);
                SharedPreferences.Editor edit = prefs.edit();
                edit.putInt("pushPermission", permission);
                edit.commit();
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        try {
            // WebView.onPause is called by reflection; a lookup or invocation failure is only
            // printed, and the activity keeps pausing normally.
            Class.forName("android.webkit.WebView")
                    .getMethod("onPause", (Class[]) null)
                    .invoke(webView, (Object[]) null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        try {
            // Mirrors onPause so the WebView resumes whenever the activity does.
            Class.forName("android.webkit.WebView")
                    .getMethod("onResume", (Class[]) null)
                    .invoke(webView, (Object[]) null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Writes in-memory cookies to persistent storage so sessions survive the process being
        // killed after the activity leaves the screen.
        CookieManager.getInstance().flush();
    }
}
