/*
 * Looks up a readable address for a location string in the background. geocode strips spaces from
 * the string, fills it and the device language into a geocoding request, reads the whole JSON
 * reply and returns the formatted_address of the first result. A stop request, a missing result, a
 * blank address or any exception gives null. onPostExecute passes only a result that
 * StringUtils.isNotNull accepts to the callback, then drops the callback.
 */
package org.test.flashtest.browser.dialog.details;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;
import org.test.flashtest.util.CommonTask;
import org.test.flashtest.util.LogUtil;
import org.test.flashtest.util.StringUtils;

import dialog.ResultCallback2;

public class GetAddressTask extends CommonTask<Void, Void, String> {

    private String address;
    /**
     * The first %s receives the space-stripped address as the latlng value, and the second
     * receives the language code of the default locale.
     */
    private final String urlTemplate = "http://maps.googleapis.com/maps/api/geocode/json?latlng=%s&language=%s";
    private ResultCallback2 callback;

    private boolean stopped = false;

    public GetAddressTask(String address, ResultCallback2 callback) {
        this.address = address;
        this.callback = callback;
    }

    /**
     * Checked before the request and again after the reply is read, so a cancel that arrives
     * during the network wait still discards the reply.
     */
    private boolean isStopRequested() {
        return stopped || isCancelled();
    }

    @Override
    protected String doInBackground(Void... params) {
        return geocode(params);
    }

    public String geocode(Void... params) {
        if (isStopRequested()) {
            return null;
        }
        // For example "12.5, 45.1" becomes "12.5,45.1". The field itself is overwritten.
        address = address.replace(" ", "");
        String url = String.format(urlTemplate, address, Locale.getDefault().getLanguage());

        try {
            // 開啟連線
            URL urlMap = new URL(url);
            HttpURLConnection urlConn = (HttpURLConnection) urlMap.openConnection();
            StringBuilder sb = new StringBuilder();
            try {
                // 將資料讀出
                BufferedReader reader = new BufferedReader(new InputStreamReader(urlConn.getInputStream()));
                try {
                    String line;

                    while ((line = reader.readLine()) != null) {
                        sb.append(line + "\n");
                    }
                } finally {
                    reader.close();
                }
            } finally {
                urlConn.disconnect();
            }

            if (isStopRequested()) {
                return null;
            }

            // 將JSON的String 轉成JsonObject
            JSONObject root = new JSONObject(sb.toString());

            // optJSONArray yields null instead of throwing when "results" is missing, so an error
            // reply or an empty reply ends in null.
            JSONArray ary = root.optJSONArray("results");
            if (ary != null && ary.length() > 0) {
                JSONObject firstObj = ary.optJSONObject(0);
                if (firstObj != null) {
                    String address = firstObj.optString("formatted_address");
                    if (StringUtils.isNotNull(address)) {
                        return address;
                    } else {
                        return null;
                    }
                }
            }
            return null;
        } catch (Exception e) {
            LogUtil.e(e);
        }
        return null;
    }

    @Override
    protected void onPostExecute(String result) {
        super.onPostExecute(result);

        // The finally block clears the callback even if it throws, so a task delivers its result
        // at most once.
        try {
            if (StringUtils.isNotNull(result)) {
                if (callback != null) {
                    callback.run(result);
                }
            }
        } finally {
            callback = null;
        }
    }
}
