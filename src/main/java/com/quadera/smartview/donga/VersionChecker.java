/*
 * Reads a URL with a blocking GET and takes a version string from the first object of a JSON array
 * body. fetchMarketVersion returns null on a status other than 200 or an IOException. It returns
 * an empty string when the body is not of the form "[{…" or lacks "version". A body that starts
 * with "[{" but fails to parse throws JSONException to the caller.
 */
package com.quadera.smartview.donga;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VersionChecker {

    WebViewHelper utils = new WebViewHelper();

    public String fetchMarketVersion(String marketURL) throws JSONException {
        String marketVersion = null;
        try {
            URL url;
            HttpURLConnection connection;
            String line = "";
            String message = "";
            url = new URL(marketURL);
            connection = (HttpURLConnection) url.openConnection();
            connection.setUseCaches(false);
            // Only the connect step has a time limit; no read timeout is set.
            connection.setConnectTimeout(10 * 1000);
            WebViewHelper.log("getMarketVersion: " + connection.getResponseCode());
            if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                BufferedReader rd = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                while ((line = rd.readLine()) != null) {
                    // Lines are joined without separators, which keeps any JSON intact.
                    message += line;
                }
                rd.close();

                // Starts as empty once a 200 reply is read. For example, "[{\"version\":\"2.1\"}]"
                // gives "2.1", and "{}" stays empty.
                marketVersion = "";
                // The body is expected to be a JSON array whose first object carries the version
                if (message.length() > 1 && message.charAt(0) == '[' && message.charAt(1) == '{') {
                    final JSONObject json = new JSONArray(message).getJSONObject(0);
                    if (json.has("version")) {
                        marketVersion = json.getString("version");
                    }
                }

                WebViewHelper.log("getMarketVersion: " + marketVersion);

                return marketVersion;
            } else {
                connection.disconnect();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        return marketVersion;
    }
}
