package com.lorriria.driverlibrary.util;

import android.text.TextUtils;

import org.json.JSONObject;

import java.net.URI;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Reads the zip mode's config JSON: where the game's zip is.
 */
public class ParseJsonUtil {

    private static final OkHttpClient sClient = new OkHttpClient();

    /**
     * The JSON URL up to and including its last '/', or "" when it is not an http(s) URL with a
     * host.
     */
    public String parseHost(String jsonUrl) {
        try {
            URI uri = new URI(jsonUrl);
            if (!("http".equals(uri.getScheme()) || "https".equals(uri.getScheme())) || TextUtils.isEmpty(uri.getHost())) {
                return "";
            }
        } catch (Exception e) {
            return "";
        }
        // For .../game/config.json this gives .../game/, the folder a relative zipUrl resolves
        // against.
        return jsonUrl.substring(0, jsonUrl.lastIndexOf('/') + 1);
    }

    /**
     * Fetches the JSON on a worker thread and answers there with the zip's address ("zipUrl",
     * relative to the JSON's folder or absolute) and that folder.
     */
    public void parseFileJsonOnLine(final String jsonUrl, final ParseCallback callback) {
        new Thread(() -> {
            String baseHost = parseHost(jsonUrl);
            String zipUrl;
            try (Response response = sClient.newCall(new Request.Builder().url(jsonUrl).build()).execute()) {
                if (!response.isSuccessful()) {
                    callback.parseFail("HTTP " + response.code());
                    return;
                }
                // optString gives "" when the key is missing, which then fails below as no zipUrl.
                zipUrl = new JSONObject(response.body().string()).optString("zipUrl");
                if (!TextUtils.isEmpty(zipUrl)) {
                    // An absolute zipUrl comes back unchanged, and a relative one is joined to the
                    // JSON's folder.
                    zipUrl = URI.create(baseHost).resolve(zipUrl).toString();
                }
            } catch (Exception e) {
                // Network and JSON errors land here; an exception with no message reports the text
                // "null".
                callback.parseFail(String.valueOf(e.getMessage()));
                return;
            }
            if (TextUtils.isEmpty(zipUrl)) {
                callback.parseFail("no zipUrl in " + jsonUrl);
                return;
            }
            // Both callbacks run on this worker thread, never on the main one.
            callback.parseSuccess(zipUrl, baseHost);
        }).start();
    }

    public interface ParseCallback {
        void parseSuccess(String zipUrl, String baseHost);

        void parseFail(String reason);
    }
}
