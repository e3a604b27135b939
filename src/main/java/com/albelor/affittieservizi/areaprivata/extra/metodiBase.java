/*
 * Each public call builds a form body from the map in its iteration order, posts it through post,
 * and parses the whole answer as a JSON object or array. Any exception on the way, whether from
 * the connection, an HTTP error status on reading or the parse, is logged with the URL and turned
 * into an empty result. postUrlToken only widens a string map so that it can go through getUrlObj.
 */
package com.albelor.affittieservizi.areaprivata.extra;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Calls to the agency's web service: an HTTP POST of the parameters, form-encoded in UTF-8, and
 * the answer parsed as JSON. A failed call or answer gives an empty object or array, never null.
 */
public class metodiBase {

    public JSONObject getUrlObj(String url, Map<String, Object> params) {
        try {
            return new JSONObject(post(url, params));
        } catch (Exception e) {
            Log.e("metodiBase", url + ": " + e);
            return new JSONObject();
        }
    }

    public JSONArray getUrlArray(String url, Map<String, Object> params) {
        try {
            return new JSONArray(post(url, params));
        } catch (Exception e) {
            Log.e("metodiBase", url + ": " + e);
            return new JSONArray();
        }
    }

    public JSONObject postUrlToken(String url, Map<String, String> params) {
        return getUrlObj(url, new LinkedHashMap<String, Object>(params));
    }

    /**
     * Keys and values are percent-encoded separately and joined as k=v&k=v, so {a=1, b=x y} gives
     * a=1&b=x+y. A null value becomes the text "null" through String.valueOf.
     */
    private String post(String url, Map<String, Object> params) throws Exception {
        StringBuilder body = new StringBuilder();
        for (Map.Entry<String, Object> param : params.entrySet()) {
            if (body.length() > 0) body.append('&');
            body.append(URLEncoder.encode(param.getKey(), "UTF-8")).append('=')
                    .append(URLEncoder.encode(String.valueOf(param.getValue()), "UTF-8"));
        }
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setRequestMethod("POST");
        conn.setDoOutput(true);
        // Both timeouts are in milliseconds, 10 s to connect and 20 s to read. Reaching either
        // throws, which the callers turn into their empty result.
        conn.setConnectTimeout(10000);
        conn.setReadTimeout(20000);
        conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
        try (OutputStream out = conn.getOutputStream()) {
            out.write(body.toString().getBytes("UTF-8"));
        }
        // The body has been written and its stream closed before the answer is read.
        // getInputStream throws on an HTTP error status, so such an answer also ends in the
        // callers' empty result.
        try (InputStream in = conn.getInputStream()) {
            ByteArrayOutputStream answer = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) != -1; ) answer.write(buffer, 0, n);
            return answer.toString("UTF-8");
        } finally {
            conn.disconnect();
        }
    }
}
