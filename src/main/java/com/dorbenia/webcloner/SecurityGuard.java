/*
 * Checks the installed app's signing certificate and wraps request signing, ticket and token
 * verification, and server-time setting, all backed by a native library. The static initializer
 * tries once to load "strsec", and nativeLoaded records the result. Each native-backed wrapper
 * returns an empty string, null or false when the library is missing or the call throws.
 * Certificate checking compares the SHA-256 of each signer certificate with a pinned hex digest.
 * When that digest does not match, native code is asked as a second check. Apart from
 * isNativeReady, the public methods catch Throwable, so failures come back as these neutral values
 * rather than exceptions.
 */
package com.dorbenia.webcloner;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;
import android.util.Log;

import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public final class SecurityGuard {

    private static final String TAG = "SecGuard";

    /**
     * Lower-case hex SHA-256 of the expected signing certificate, compared case-insensitively with
     * sha256() output.
     */
    private static final String EXPECTED_CERT_SHA256 =
            "b634e2f8e81f2d72fbb553fc201d3cee88fa7c30c147cc4d7fd6b083877a1035";

    /**
     * Written only by the static initializer, so it keeps one value for the life of the process.
     */
    private static boolean nativeLoaded = false;

    static {
        try {
            System.loadLibrary("strsec");
            nativeLoaded = true;
        } catch (Throwable t) {

            // Catching Throwable also catches UnsatisfiedLinkError, so the class still loads and
            // the Java-only paths keep working.
            Log.w(TAG, "native lib load failed, fallback to java", t);
            nativeLoaded = false;
        }
    }

    public static boolean isNativeReady() { return nativeLoaded; }

    private static native boolean nativeCheckSignature(byte[] cert);

    private static native boolean nativeCheckDex(byte[] dexHead);

    private static native boolean nativeSelfIntegrity();

    private static native String nativeRequestSign(String appId, String nonce,
                                                   String ts, String bodySha256);

    private static native String nativeClaimSign(String devSecret);

    private static native long[] nativeVerifyTicket(String ticket, String devSecret);

    private static native String nativeVerifyToken(String token);

    private static native void nativeSetServerTime(long serverMs);

    /**
     * Returns null when package info, signing info or signers are unavailable, or when any call
     * throws; callers treat null and an empty array alike.
     */
    private static Signature[] getAllSignatures(Context ctx) {
        try {
            PackageManager pm = ctx.getPackageManager();
            String pkg = ctx.getPackageName();
            PackageInfo pi;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {

                pi = pm.getPackageInfo(pkg, PackageManager.GET_SIGNING_CERTIFICATES);
                if (pi == null) return null;
                android.content.pm.SigningInfo si = pi.signingInfo;
                if (si == null) return null;
                Signature[] sigs = si.getApkContentsSigners();
                // If the current APK signers are absent or empty, fall back to the
                // signing-certificate history.
                if (sigs == null || sigs.length == 0) {
                    sigs = si.getSigningCertificateHistory();
                }
                return sigs;
            } else {

                // Before API 28 only the legacy signatures field is available.
                pi = pm.getPackageInfo(pkg, PackageManager.GET_SIGNATURES);
                if (pi == null) return null;
                return pi.signatures;
            }
        } catch (Throwable ignored) {
            return null;
        }
    }

    private static Signature getFirstSignature(Context ctx) {
        Signature[] s = getAllSignatures(ctx);
        return (s != null && s.length > 0) ? s[0] : null;
    }

    /**
     * Each digest byte is written with %02x on b & 0xFF to avoid sign extension, so byte -1
     * becomes "ff", and 32 bytes give 64 hex characters. Returns "" on failure, which cannot match
     * the 64-character pinned digest.
     */
    static String sha256(byte[] data) {
        try {
            java.security.MessageDigest md = java.security.MessageDigest.getInstance("SHA-256");
            byte[] d = md.digest(data);
            StringBuilder sb = new StringBuilder(d.length * 2);
            for (byte b : d) sb.append(String.format(java.util.Locale.ROOT, "%02x", b & 0xFF));
            return sb.toString();
        } catch (Throwable t) {
            return "";
        }
    }

    // Reads the first 8 bytes (dex magic) of classes.dex from the installed APK
    private static byte[] dexHeadFromApk(Context ctx) {
        // A missing entry, a short read or any exception yields an empty array rather than null,
        // so nativeCheckDex always gets a non-null array.
        try {
            String apkPath = ctx.getApplicationInfo().sourceDir;
            try (ZipFile zf = new ZipFile(apkPath)) {
                ZipEntry e = zf.getEntry("classes.dex");
                if (e == null) return new byte[0];
                try (InputStream is = zf.getInputStream(e)) {
                    byte[] head = new byte[8];
                    // A single read may return fewer than 8 bytes; that counts as failure here.
                    int n = is.read(head);
                    return (n == 8) ? head : new byte[0];
                }
            }
        } catch (Throwable t) {
            return new byte[0];
        }
    }

    /**
     * Returns true as soon as any one signer passes, either by matching the pinned digest or, when
     * the library loaded, through nativeCheckSignature. Returns false when there are no signers,
     * when none passes, or when anything throws.
     */
    public static boolean isOfficialSignature(Context ctx) {
        try {
            Signature[] sigs = getAllSignatures(ctx);
            if (sigs == null || sigs.length == 0) return false;
            for (Signature sig : sigs) {
                // Null entries are skipped instead of failing the whole check.
                if (sig == null) continue;
                byte[] cert = sig.toByteArray();

                // Falls back to the native check when the pinned hash does not match
                boolean sigOk = EXPECTED_CERT_SHA256.equalsIgnoreCase(sha256(cert));
                if (!sigOk && nativeLoaded) {
                    try {
                        sigOk = nativeCheckSignature(cert);
                    } catch (Throwable t) {
                        Log.w(TAG, "native sig check error", t);
                    }
                }

                if (sigOk) {
                    if (nativeLoaded) {
                        try {
                            // The dex check result does not affect the outcome
                            nativeCheckDex(dexHeadFromApk(ctx));
                        } catch (Throwable t) {
                            Log.w(TAG, "native dex check error, ignore", t);
                        }
                    }
                    return true;
                }
            }
            return false;
        } catch (Throwable t) {
            Log.w(TAG, "integrity check error", t);
            return false;
        }
    }

    /**
     * Hashes only the first signer; returns "" when there is none or when hashing fails.
     */
    public static String currentCertSha256(Context ctx) {
        try {
            Signature sig = getFirstSignature(ctx);
            if (sig == null) return "";
            return sha256(sig.toByteArray());
        } catch (Throwable t) {
            return "";
        }
    }

    /**
     * Returns "" when the library is missing or the native call throws, so callers must read "" as
     * no signature.
     */
    public static String requestSign(String appId, String nonce, String ts, String body) {
        if (!nativeLoaded) return "";
        try {
            return nativeRequestSign(appId, nonce, ts, body);
        } catch (Throwable t) {
            return "";
        }
    }

    /**
     * Uses the same "" fallback as requestSign.
     */
    public static String claimSign(String ts) {
        if (!nativeLoaded) return "";
        try {
            return nativeClaimSign(ts);
        } catch (Throwable t) {
            return "";
        }
    }

    /**
     * Returns null for a missing library, a null or empty ticket, or a native failure; otherwise
     * it returns the native array directly.
     */
    public static long[] verifyTicket(String ticket, String devSecret) {
        if (!nativeLoaded || ticket == null || ticket.isEmpty()) return null;
        try {
            return nativeVerifyTicket(ticket, devSecret);
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * Returns null on a missing library, a null or empty token, or a native failure.
     */
    public static String verifyToken(String token) {
        if (!nativeLoaded || token == null || token.isEmpty()) return null;
        try {
            return nativeVerifyToken(token);
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * Does nothing, without any signal, when the library is missing or the call throws.
     */
    public static void setServerTime(long serverMs) {
        if (!nativeLoaded) return;
        try {
            nativeSetServerTime(serverMs);
        } catch (Throwable t) {
        }
    }

    /**
     * Returns false when the library is missing, so a missing library looks the same as a failed
     * check.
     */
    public static boolean selfIntegrity() {
        if (!nativeLoaded) return false;
        try {
            return nativeSelfIntegrity();
        } catch (Throwable t) {
            return false;
        }
    }
}
