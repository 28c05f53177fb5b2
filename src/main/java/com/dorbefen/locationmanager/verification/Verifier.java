/*
 * Checks at runtime that a license key in the app manifest's meta-data matches a digest built from
 * the package name and a token chosen by which marker classes can be loaded. isBypassed is the
 * entry point. On a call where no check has been recorded, it runs verifySignature, which reads
 * the key with readLicenseKey, hashes with digestBytes and compares the result as hex. The outcome
 * is cached in the static flags checked, verified and hasKey. A set application flag, tested by
 * hasApplicationFlag, makes isBypassed return true on its own and keeps a failed check from being
 * rerun. Each failure is logged and also posted to the main thread as a ReportFailureRunnable.
 */
package com.dorbefen.locationmanager.verification;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.dorbefen.locationmanager.logger.TSLog;
import com.dorbefen.locationmanager.util.ReportFailureRunnable;
import com.dorbefen.tslocationmanager.Application;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.math.BigInteger;

/**
 * All members are static, so the cached result is shared by every caller in the process.
 */
public class Verifier {
    // Main-thread handler used to post failure reports.
    private static Handler mainHandler;

    // Decoded string constants; not referenced below.
    private static final String TEXT_1 = Application.decode("");
    private static final String TEXT_2 = Application.decode("");
    private static final String TEXT_3 = Application.decode("");
    private static final String TEXT_4 = Application.decode("");
    private static final String TEXT_5 = Application.decode("");
    private static final String TEXT_6 = Application.decode("");
    private static final String TEXT_7 = Application.decode("");
    private static final String TEXT_8 = Application.decode("");
    private static final String TEXT_9 = Application.decode("");
    private static final String TEXT_10 = Application.decode("");
    private static final String TEXT_11 = Application.decode("");
    private static final String TEXT_12 = Application.decode("");
    private static final String TEXT_13 = Application.decode("");
    private static final String TEXT_14 = Application.decode("");
    private static final String TEXT_15 = Application.decode("");
    private static final String TEXT_16 = Application.decode("");
    private static final String TEXT_17 = Application.decode("");
    private static final String TEXT_18 = Application.decode("");
    private static final String TEXT_19 = Application.decode("");

    /**
     * The handler is created on the first call and reused after that; anything posted through it
     * runs on the main looper whatever thread posts it.
     */
    public static Handler getMainHandler() {
        if (mainHandler == null) {
            mainHandler = new Handler(Looper.getMainLooper());
        }
        return mainHandler;
    }

    /**
     * Set by markChecked before the outcome is known, and cleared again on a failure only when the
     * application flag is clear; isBypassed skips verification while this is true.
     */
    private static boolean checked   = false;
    /**
     * Becomes true only when readLicenseKey finds a non-null value, and nothing here resets it.
     */
    private static boolean hasKey    = false;
    /**
     * Holds the result of the last verifySignature run.
     */
    private static boolean verified  = false;

    /**
     * Builds a boxed block from the subject, package name and message, adding a row when the
     * application flag is set, and logs it at error level right away; the ReportFailureRunnable
     * runs later on the main thread.
     */
    private static void reportFailure(Context context, String subject, String msg) {
        StringBuffer sb = new StringBuffer();
        String applicationId = context.getPackageName();
        sb.append(TSLog.header(subject + Application.decode("") + applicationId));
        sb.append(TSLog.boxRow(msg));

        if (hasApplicationFlag(context)) {
            sb.append(TSLog.boxRow(Application.decode("")));
        }
        sb.append(Application.decode(""));
        Log.e(Application.decode(""), sb.toString());

        getMainHandler().post(new ReportFailureRunnable(context, subject, msg));
    }

    /**
     * A marker set holds when at least one of its named classes can be loaded; verifySignature
     * uses these sets to pick the token.
     */
    private static boolean hasMarkerClassSetOne() {
        return isClassPresent(Application.decode("")) || isClassPresent(Application.decode(""));
    }

    private static boolean hasMarkerClassSetTwo() {
        return isClassPresent(Application.decode("")) || isClassPresent(Application.decode(""));
    }

    private static boolean hasMarkerClassSetThree() {
        return isClassPresent(Application.decode("")) || isClassPresent(Application.decode(""));
    }

    private static boolean hasMarkerClassSetFour() {
        return isClassPresent(Application.decode(""));
    }

    // Tests a reflectively looked-up ApplicationInfo flag against the app's flags.
    private static boolean hasApplicationFlag(android.content.Context context) {
        String applicationId = context.getPackageName();
        PackageManager pm = context.getPackageManager();
        try {
            ApplicationInfo appInfo = pm.getApplicationInfo(applicationId, 0);
            try {
                // The bit to test is read from a static field of ApplicationInfo found by name. A
                // missing field or denied access is logged, and a missing package is ignored; all
                // of these give false.
                Field fld = ApplicationInfo.class.getDeclaredField(Application.decode(""));
                fld.getInt(fld);
                int appFlag = appInfo.flags;
                // The result is true when that bit is set in the app's flags, e.g. flags 3 and a
                // bit value of 2 give 3 & 2 = 2, which is non-zero.
                return (appFlag & fld.getInt(fld)) != 0;
            } catch (NoSuchFieldException ex) {
                TSLog.logger.error(TSLog.error(ex.getMessage()));
            } catch (IllegalAccessException ex) {
                TSLog.logger.error(TSLog.error(ex.getMessage()));
            }
        } catch (PackageManager.NameNotFoundException ex) {
            // Ignore exception.
        }
        return false;
    }

    /**
     * Runs the input's bytes through a reflectively loaded class.
     *
     * @param s input text
     * @return the resulting bytes, or null on failure
     */
    private static byte[] digestBytes(String s) {
        try {
            // The class and its factory and transform methods are resolved by name, and the input
            // string is encoded with a named charset before it is transformed. Any failure,
            // including an unsupported charset, is logged and gives null, so callers must check
            // for null.
            Class<?> digestClass = Class.forName(Application.decode(""));
            Method factoryMethod = digestClass.getMethod(Application.decode(""), String.class);
            Method transformMethod = digestClass.getMethod(Application.decode(""), byte[].class);

            Object instance = factoryMethod.invoke(digestClass, Application.decode(""));
            return (byte[]) transformMethod.invoke(instance, new Object[]{s.getBytes(Application.decode(""))});
        } catch (ClassNotFoundException e) {
            Log.e(Application.decode(""), Application.decode("") + e.getMessage());
        } catch (NoSuchMethodException e) {
            Log.e(Application.decode(""), Application.decode("") + e.getMessage());
        } catch (IllegalAccessException e) {
            Log.e(Application.decode(""), Application.decode("") + e.getMessage());
        } catch (InvocationTargetException e) {
            Log.e(Application.decode(""), Application.decode("") + e.getMessage());
        } catch (Exception e) {
            Log.e(Application.decode(""), Application.decode("") + e.getMessage());
        }
        return null;
    }

    private static String readLicenseKey(Context context) {
        try {
            PackageManager pm = context.getPackageManager();
            // GET_META_DATA is needed to fill ai.metaData; without it metaData would be null and
            // no key could be found.
            ApplicationInfo ai = pm.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle metaData = ai.metaData;
            if (metaData == null) {
                return null;
            }

            String key = null;
            // Two meta-data keys are tried in order and the first one present wins; a present key
            // whose value is not a string gives null and leaves hasKey false.
            if (metaData.containsKey(Application.decode(""))) {
                key = metaData.getString(Application.decode(""));
            } else if (metaData.containsKey(Application.decode(""))) {
                key = metaData.getString(Application.decode(""));
            }
            if (key == null) { return null; }
            hasKey = true;
            return key;
        } catch (PackageManager.NameNotFoundException ex) {
            reportFailure(context, Application.decode(""), ex.getMessage());
        }
        return null;
    }

    private static boolean verifySignature(Context context) {
        // The first matching set picks the token, tried in the order one, three, two, four, with
        // the last token used when no marker class loads.
        String token = Application.decode(hasMarkerClassSetOne() ? ""
                : hasMarkerClassSetThree() ? ""
                : hasMarkerClassSetTwo() ? ""
                : hasMarkerClassSetFour() ? ""
                : "");

        String packageName = context.getPackageName();
        String key = readLicenseKey(context);
        boolean flagSet = hasApplicationFlag(context);

        // Marking the check before the outcome is known stops isBypassed from rerunning it; the
        // failure paths undo this only when flagSet is false.
        markChecked();

        if (key == null) {
            reportFailure(context, Application.decode(""), Application.decode(""));
            if (!flagSet) { checked = false; }
            return false;
        }
        // The digest input joins the token and the package name with separator strings.
        String p1 = token + Application.decode("") + packageName + Application.decode("") + Application.decode("");

        try {
            byte[] digest = digestBytes(p1);

            // Compare the computed hash, as hex, with the key from the manifest meta-data.
            if (digest != null) {

                // The width given to the format is twice the byte count, e.g. 64 for a 32-byte
                // digest, and BigInteger(1, digest) reads the bytes as an unsigned positive
                // number.
                String p2 = String.format(Application.decode("") + digest.length * 2 + Application.decode(""), new BigInteger(1, digest));
                // The comparison ignores case, so a key written in upper or lower case matches.
                boolean isValid = (p2.equalsIgnoreCase(key));

                if (isValid) {
                    return true;
                }
            }
        } catch (Exception e) {
            Log.e(Application.decode(""), TSLog.error(Application.decode("") + e.getMessage()));
        }
        // Reached on a mismatch, a null digest or any exception; the reported message includes the
        // key that was read.
        reportFailure(context, Application.decode(""), Application.decode("") + key);
        if (!flagSet) { checked = false; }
        return false;
    }

    /**
     * Only ClassNotFoundException counts as absent; other errors raised while loading or
     * initializing the class propagate.
     */
    private static boolean isClassPresent(String className) {
        try {
            Class.forName(className);
            return true;
        } catch (ClassNotFoundException ignored) {}
        return false;
    }

    /**
     * Runs the check only for its side effects, caching and failure reports, and drops the result.
     */
    public static void verify(Context context) {
        isBypassed(context);
    }

    public static boolean isBypassed(Context context) {
        // Example: with the flag clear and a wrong key, the failure path resets checked, so this
        // returns false and the next call verifies and reports again.
        if (!checked) {
            verified = verifySignature(context);
        }
        // True when the application flag is set, even if verification failed, or when a recorded
        // check passed and a key was found.
        return (hasApplicationFlag(context) || (checked && verified && hasKey));
    }

    private static void markChecked() {
        checked = true;
    }
}
