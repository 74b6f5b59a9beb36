/*
 * Posts the device's push registration details to AppState.checkFsUrl as a URL-encoded form, on
 * its own thread. loadConfig must be called before start(), because run reads only the fields that
 * loadConfig copies from AppState. The reply is read line by line into a buffer, and both
 * malformed-URL and I/O failures are only printed.
 */
package com.quadera.smartview.donga;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;

public class CheckFsThread extends Thread {
    /**
     * Snapshot taken by loadConfig, so later changes to AppState do not reach a thread that is
     * already configured.
     */
    String url;
    String regId;
    String packageName;
    String deviceType;
    int pushPermission;
    String appVersion;

    WebViewHelper utils = new WebViewHelper();

    public void loadConfig() {
        url = AppState.checkFsUrl;
        regId = AppState.pushToken;
        packageName = "com.quadera.smartview.donga";
        deviceType = AppState.deviceInfo;
        pushPermission = AppState.pushPermission;
        appVersion = AppState.appVersion;
    }

    @Override
    public void run() {
        super.run();

        StringBuilder output = new StringBuilder();

        // Used both to encode each value and as the writer's encoding, so the body bytes match the
        // encoded text.
        String charset = "utf-8";
        String regIdParam = "dc_app_regId";
        String packageNameParam = "dc_app_Packagename";
        String deviceTypeParam = "dc_app_deviceType";
        String pushPermissionParam = "dc_app_pushPermission";
        String appVersionParam = "dc_app_Version";

        HttpURLConnection conn = null;
        PrintWriter writer = null;
        BufferedReader bReader = null;
        String line = "";

        URL u;
        try {
            u = new URL(url);
            conn = (HttpURLConnection) u.openConnection();
            conn.setDefaultUseCaches(false);
            conn.setDoInput(true);
            // setDoOutput(true) is required before getOutputStream can write the form body.
            conn.setDoOutput(true);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("content-type", "application/x-www-form-urlencoded");

            // The form body looks like dc_app_regId=...&dc_app_Packagename=...&... Values are
            // URL-encoded, and a null field becomes the text "null".
            StringBuffer sb = new StringBuffer();
            sb.append(regIdParam)
                    .append("=")
                    .append(URLEncoder.encode(String.valueOf(regId), charset))
                    .append("&")
                    .append(packageNameParam)
                    .append("=")
                    .append(packageName)
                    .append("&")
                    .append(deviceTypeParam)
                    .append("=")
                    .append(URLEncoder.encode(String.valueOf(deviceType), charset))
                    .append("&")
                    .append(pushPermissionParam)
                    .append("=")
                    .append(pushPermission)
                    .append("&")
                    .append(appVersionParam)
                    .append("=")
                    .append(URLEncoder.encode(String.valueOf(appVersion), charset));

            WebViewHelper.log("CheckFs Url = " + url);
            // Only whether a token exists is logged, never its value.
            WebViewHelper.log("CheckFs Token = " + (regId == null ? null : "***"));
            WebViewHelper.log("CheckFs package = " + packageName);
            WebViewHelper.log("CheckFs device = " + deviceType);
            WebViewHelper.log("CheckFs push = " + pushPermission);
            WebViewHelper.log("CheckFs Version = " + appVersion);

            // Writing and flushing the body has to finish before getInputStream reads the reply.
            writer = new PrintWriter(new OutputStreamWriter(conn.getOutputStream(), charset));
            writer.write(sb.toString());
            writer.flush();

            bReader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
            // Lines are joined without separators, so a two-line reply "a" and "b" becomes "ab".
            while ((line = bReader.readLine()) != null)
                output.append(line);
            bReader.close();

        } catch (MalformedURLException e) {

            e.printStackTrace();

        } catch (IOException e) {

            e.printStackTrace();

        } finally {
            // Runs on both success and failure.
            if (writer != null) writer.close();
            if (conn != null) conn.disconnect();
        }
    }
}
