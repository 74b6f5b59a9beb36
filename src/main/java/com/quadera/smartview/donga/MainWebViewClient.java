/*
 * Routes loads in the main WebView and decides which links stay in the app. Two screens share it,
 * told apart by whether the activity's intent text contains "Main2Activity". On that screen the
 * menus swap per page and a home-page link finishes the activity. On the other screen home links
 * reload, and site links open Main2Activity with the URL in the "url" extra. Links with the
 * system:, market:, intent: or mailto: scheme, and links with no host, go to outside apps through
 * one startActivity at the end. The first finished page also runs WebViewHelper.onFirstLaunch
 * once, using the "status" preference as the flag.
 */
package com.quadera.smartview.donga;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import androidx.preference.PreferenceManager;

public class MainWebViewClient extends WebViewClient {

    WebViewHelper utils = new WebViewHelper();

    private WebView webView;
    /**
     * Looked up once in the constructor, so the activity's layout must already contain R.id.menu1
     * and R.id.menu2 when this client is built.
     */
    private LinearLayout topMenu, bottomMenu;
    private Activity activity;

    /**
     * Used without a null check on every page start and finish, so the caller must pass a non-null
     * layout.
     */
    private CustomSwipeRefreshLayout refreshLayout = null;

    public MainWebViewClient(Activity activity, WebView webView, CustomSwipeRefreshLayout refreshLayout) {
        this.refreshLayout = refreshLayout;
        this.webView = webView;
        this.activity = activity;
        topMenu = activity.findViewById(R.id.menu1);
        bottomMenu = this.activity.findViewById(R.id.menu2);
    }

    /**
     * Same host test as in BrowserChromeClient: "M.DONGA.COM" matches, while "xdonga.com" does
     * not.
     */
    private static boolean isDongaHost(Uri uri) {
        final String host = uri.getHost();
        return host != null && (host.equalsIgnoreCase("donga.com") || host.toLowerCase().endsWith(".donga.com"));
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        // Stops the spinner that onPageStarted turned on.
        refreshLayout.setRefreshing(false);

        utils.onPageLoaded(view);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        // A missing key reads as true, so onFirstLaunch runs once, on the first page that finishes
        // loading before the key is written as false.
        boolean firstRun = prefs.getBoolean("status", true);
        if (firstRun) {
            utils.onFirstLaunch();

            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean("status", false);
            // commit writes at once, so a page that finishes right after this already reads false.
            editor.commit();
        }
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);

        refreshLayout.setRefreshing(true);

        // The intent's text form names its target component, so this test selects the second
        // screen.
        if (activity.getIntent().toString().contains("Main2Activity")) {
            final Uri crackedURI = Uri.parse(url);
            final String hostname = crackedURI.getAuthority();
            final String path = crackedURI.getPath();

            AppState.currentUrl = url;

            if (hostname.equals("www.donga.com") && path.contains("/article/") ||
                    hostname.equals("alpha.donga.com") && path.contains("/article/")
            ) {
                topMenu.setVisibility(View.GONE);

                bottomMenu.setVisibility(View.VISIBLE);
            } else {
                bottomMenu.setVisibility(View.GONE);

                topMenu.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        final String url = String.valueOf(request.getUrl());
        Uri crackedURI = Uri.parse(url);
        String hostname = crackedURI.getAuthority();
        String path = crackedURI.getPath();
        String query = crackedURI.getQuery();

        WebViewHelper.log("ViewClient URL =>" + url);
        WebViewHelper.log("ViewClient hostname =>" + hostname);
        WebViewHelper.log("ViewClient path =>" + path);
        WebViewHelper.log("ViewClient query =>" + query);

        // A link with no host, such as mailto:, skips both bookkeeping steps.
        if (hostname != null) {
            if ((!hostname.equals("www.donga.com") || !path.equals("/") || query != null) && (!hostname.equals("alpha.donga.com") || !path.equals("/M") || query != null)) {
                AppState.currentUrl = url;
            }

            // Signing in or out through these pages sets loginChanged.
            if (hostname.equals("secure.donga.com") && (path.equals("/membership/login.php") || path.equals("/membership/logout.php"))) {
                AppState.loginChanged = true;
            }
        }

        Intent extServiceIntent;

        // Strips the "system:" prefix, as the pop-up client does.
        if (url.startsWith("system:")) {
            extServiceIntent = new Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse(url.substring("system:".length()))
            );
        } else if (url.startsWith("market:")) {
            extServiceIntent = new Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse(url)
            );
        } else if (url.startsWith("intent:")) {
            final String _marketPrefix = "market://details?id=";
            final String _intentPrefix = "#Intent;";
            String appID;

            int _intentIndex;

            // Without "#Intent;" the URL cannot be split, so returning false lets the WebView try
            // to load it.
            if ((_intentIndex = url.indexOf(_intentPrefix)) < 0) {
                return false;
            } else {
                final String intentData = url.substring("intent:".length(), _intentIndex);
                final String data = intentData.startsWith("//msg/text/") ? "line:" + intentData : intentData;
                try {
                    extServiceIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(data));
                    view.getContext().startActivity(extServiceIntent);
                    return true;
                } catch (ActivityNotFoundException e) {
                    // Target app is missing: open its store page instead
                    final int _lim;
                    // appID is everything after "#Intent;" up to ";end;", or to the end of the
                    // URL. It can hold several "key=value;" parts, which is why package names are
                    // found with contains; other apps get the bare value of "package=".
                    if ((_lim = url.indexOf(";end;", _intentIndex + _intentPrefix.length())) < 0)
                        appID = url.substring(_intentIndex + _intentPrefix.length());
                    else
                        appID = url.substring(_intentIndex + _intentPrefix.length(), _lim);

                    // These package names are matched anywhere in appID and mapped to fixed store
                    // ids.
                    if (appID.contains("com.kakao.talk")) {
                        extServiceIntent = new Intent(
                                Intent.ACTION_VIEW,
                                Uri.parse(_marketPrefix + "com.kakao.talk")
                        );
                        view.getContext().startActivity(extServiceIntent);
                        return true;
                    } else if (appID.contains("com.kakao.story")) {
                        extServiceIntent = new Intent(
                                Intent.ACTION_VIEW,
                                Uri.parse(_marketPrefix + "com.kakao.story")
                        );
                        view.getContext().startActivity(extServiceIntent);
                        return true;
                    }

                    if (appID.contains("jp.naver.line.android")) {
                        extServiceIntent = new Intent(
                                Intent.ACTION_VIEW,
                                Uri.parse(_marketPrefix +
                                        "jp.naver.line.android&hl=ko")
                        );
                        view.getContext().startActivity(extServiceIntent);
                        return true;
                    }

                    // Continuing the example, the text after "package=" is "b.c", and splitting on
                    // ';' keeps "b.c". Without "package=", the whole appID is used as the id.
                    final int _pkg = appID.indexOf("package=");
                    if (_pkg >= 0)
                        appID = appID.substring(_pkg + "package=".length()).split(";")[0];

                    extServiceIntent = new Intent(
                            Intent.ACTION_VIEW,
                            Uri.parse(_marketPrefix + appID)
                    );

                    view.getContext().startActivity(extServiceIntent);
                    return true;
                }
            }
        } else if (url.startsWith("mailto:")) {
            // ACTION_SENDTO hands mailto: links to an email app.
            extServiceIntent = new Intent(
                    Intent.ACTION_SENDTO,
                    Uri.parse(url)
            );
        } else if (hostname == null) {
            // A link without a host, such as tel:, goes to an outside app on either screen.
            extServiceIntent = new Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse(url)
            );
        } else {
            if (activity.getIntent().toString().contains("Main2Activity")) {
                // The three home URLs, including alpha's "/", close this screen and set
                // AppState.finishRequested.
                if ((hostname.equals("www.donga.com") && path.equals("/") && query == null) ||
                        (hostname.equals("alpha.donga.com") && path.equals("/M") && query == null) ||
                        (hostname.equals("alpha.donga.com") && path.equals("/") && query == null)
                ) {
                    AppState.finishRequested = true;
                    activity.finish();
                    return true;
                } else if ((hostname.contains("twitter.com") || hostname.contains("facebook.com")) && path.contains("/share")) {
                    extServiceIntent = new Intent(
                            Intent.ACTION_VIEW,
                            Uri.parse(url)
                    );
                } else {
                    // Site hosts and the listed sign-in hosts load in this WebView, and returning
                    // true replaces the default load.
                    if (isDongaHost(crackedURI)
                            || hostname.equals("twitter.com") || hostname.equals("api.twitter.com")
                            || hostname.equals("m.facebook.com") || hostname.equals("www.facebook.com")
                            || hostname.equals("nid.naver.com")
                            || hostname.equals("appleid.apple.com")
                            || hostname.equals("kauth.kakao.com") || hostname.equals("accounts.kakao.com")
                    ) {
                        webView.loadUrl(url);
                        return true;
                    }

                    extServiceIntent = new Intent(
                            Intent.ACTION_VIEW,
                            Uri.parse(url)
                    );
                }
            } else {
                // On the first screen, the home URLs reload the current page instead of opening
                // anything.
                if ((hostname.equals("www.donga.com") && path.equals("/") && query == null) ||
                        (hostname.equals("alpha.donga.com") && path.equals("/M") && query == null)) {

                    view.reload();
                    return true;
                }

                // Only these three exact hosts open the second screen. Other subdomains, such as
                // image.donga.com, open in an outside app here.
                if (hostname.equals("www.donga.com") || hostname.equals("alpha.donga.com") || hostname.equals("secure.donga.com")) {
                    extServiceIntent = new Intent(view.getContext(), Main2Activity.class);
                    extServiceIntent.putExtra("url", url);
                } else {
                    extServiceIntent = new Intent(
                            Intent.ACTION_VIEW,
                            Uri.parse(url)
                    );
                }
            }
        }

        // Every branch that gets here has set extServiceIntent. Returning true means WebView never
        // loads these URLs itself, even when no app handles the intent.
        try {
            view.getContext().startActivity(extServiceIntent);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
        return true;
    }
}
