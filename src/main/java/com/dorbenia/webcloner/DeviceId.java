package com.dorbenia.webcloner;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

/**
 * The device id sent to the licence server: the first 32 hex characters of SHA-256 over
 * ANDROID_ID and the package name. Without an ANDROID_ID a random UUID is made once and kept in
 * private preferences, so every call gives the same value.
 */
public final class DeviceId {
    private static final String PREFS = "device_prefs";
    private static final String K_UUID = "uuid";

    private DeviceId() {}

    /** Synchronized so two threads cannot each store a different UUID. */
    public static synchronized String computeDeviceId(Context context) {
        Context app = context.getApplicationContext();
        String raw = Settings.Secure.getString(app.getContentResolver(), Settings.Secure.ANDROID_ID);
        if (raw == null || raw.isEmpty()) {
            SharedPreferences sp = app.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
            raw = sp.getString(K_UUID, "");
            if (raw.isEmpty()) {
                raw = UUID.randomUUID().toString();
                sp.edit().putString(K_UUID, raw).apply();
            }
        }
        return SecurityGuard.sha256((raw + "|" + app.getPackageName()).getBytes(StandardCharsets.UTF_8))
                .substring(0, 32);
    }
}
