package com.dorbenia.webcloner;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Reads the latest release from a plain JSON document at baseUrl + "/update.json". A missing or
 * empty document and every failure give null, which callers treat as "no update".
 */
public class UpdateClient {

    /** Short, so a slow server does not hold the single background thread for long. */
    private static final int TIMEOUT_MS = 4000;

    private static final OkHttpClient HTTP = new OkHttpClient.Builder()
            .connectTimeout(TIMEOUT_MS, TimeUnit.MILLISECONDS)
            .readTimeout(TIMEOUT_MS, TimeUnit.MILLISECONDS)
            .callTimeout(2 * TIMEOUT_MS, TimeUnit.MILLISECONDS)
            .build();

    public UpdateInfo fetchLatest(String baseUrl) {
        try {
            Request req = new Request.Builder().url(baseUrl + "/update.json").get().build();
            try (Response resp = HTTP.newCall(req).execute()) {
                ResponseBody rb = resp.body();
                String s = rb == null ? "" : rb.string().trim();
                // 404 and other non-2xx codes, like an empty body, mean there is no update.
                if (!resp.isSuccessful() || s.isEmpty()) return null;
                JSONObject o = new JSONObject(s);
                UpdateInfo info = new UpdateInfo();
                info.versionCode = o.optInt("versionCode", 0);
                info.versionName = o.optString("versionName", "");
                info.notes = o.optString("notes", "");
                info.downloadUrl = o.optString("downloadUrl", "");
                JSONArray urls = o.optJSONArray("downloadUrls");
                if (urls != null) {
                    info.downloadUrls = new ArrayList<>();
                    for (int i = 0; i < urls.length(); i++) info.downloadUrls.add(urls.optString(i, null));
                }
                return info;
            }
        } catch (Exception e) {
            return null;
        }
    }

    public static class UpdateInfo {
        public int versionCode;
        public String versionName;
        public String notes;
        public String downloadUrl;
        /** Null when the document has none. */
        public List<String> downloadUrls;
    }
}
