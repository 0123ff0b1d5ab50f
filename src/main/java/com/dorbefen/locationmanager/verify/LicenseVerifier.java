/*
 * Decides whether the host app is licensed by comparing a string from its manifest meta-data with
 * a digest built from the detected variant and the package name. isValid runs performVerification
 * when no check is cached. That method reads the meta-data, hashes through reflection, formats the
 * bytes as hex and compares case-insensitively, retrying once with the last package-name component
 * removed when it is a known suffix. Failures are logged and also posted as an ErrorReporter to
 * the main thread. The static flags checkDone, metaDataFound and licenseValid carry the outcome
 * between calls, and a debuggable app always reads as valid.
 */
package com.dorbefen.locationmanager.verify;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.dorbefen.locationmanager.logger.TSLog;
import com.dorbefen.locationmanager.util.ErrorReporter;
import com.dorbefen.tslocationmanager.Application;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.util.Arrays;
import java.util.List;

public class LicenseVerifier {

    /**
     * Created on the first getHandler call and reused afterwards.
     */
    private static Handler mainHandler;

    private static final String stringA = Application.decode("");
    private static final String stringB = Application.decode("");
    private static final String stringC = Application.decode("");
    private static final String stringD = Application.decode("");
    private static final String stringE = Application.decode("");
    private static final String stringF = Application.decode("");
    private static final String stringG = Application.decode("");
    private static final String stringH = Application.decode("");
    private static final String stringI = Application.decode("");
    private static final String stringJ = Application.decode("");
    private static final String stringK = Application.decode("");
    private static final String stringL = Application.decode("");
    private static final String stringM = Application.decode("");
    private static final String stringN = Application.decode("");
    private static final String stringO = Application.decode("");
    private static final String stringP = Application.decode("");
    private static final String stringQ = Application.decode("");
    private static final String stringS = Application.decode("");
    private static final String stringT = Application.decode("");
    private static final String stringU = Application.decode("");
    private static final String stringV = Application.decode("");
    /**
     * Last package-name components that performVerification may strip before its second digest
     * comparison.
     */
    private static final List<String> knownSuffixes = Arrays.asList(
            Application.decode(""),
            Application.decode(""),
            Application.decode(""),
            Application.decode(""),
            Application.decode(""),
            Application.decode(""),
            Application.decode("")
    );

    /**
     * Set by markChecked before the outcome is known, then cleared after a failure in a
     * non-debuggable app, so the next isValid call verifies again.
     */
    private static boolean checkDone = false;
    /**
     * Set only when readMetaData finds a non-null value, and never reset.
     */
    private static boolean metaDataFound = false;
    /**
     * Holds the most recent performVerification result; isValid reads it only while checkDone is
     * true.
     */
    private static boolean licenseValid = false;

    /**
     * The variant checks run in a fixed order and the first match wins; the last value is used
     * when no variant class loads. Each call repeats every class lookup.
     */
    public static String getVariant() {
        return Application.decode(hasFirstVariantClass() ? ""
                : hasSecondVariantClass() ? ""
                : hasThirdVariantClass() ? ""
                : hasFourthVariantClass() ? ""
                : hasFifthVariantClass() ? ""
                : ""
        );
    }

    /**
     * Returns null when the bundle is absent, when neither key is present, or when the stored
     * value is not a String, because Bundle.getString gives null for other types.
     */
    private static String readMetaData(Context context) {
        try {
            ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle metaData = appInfo.metaData;
            if (metaData == null) {
                return null;
            }

            String key;
            String value;

            // If both keys are present, the first one takes precedence.
            if (metaData.containsKey(Application.decode(""))) {
                key = Application.decode("");
                value = metaData.getString(key);
            } else if (metaData.containsKey(Application.decode(""))) {
                key = Application.decode("");
                value = metaData.getString(key);
            } else {
                value = null;
            }

            if (value != null) {
                metaDataFound = true;
            } else {
                return null;
            }
            return value;

        } catch (PackageManager.NameNotFoundException e) {
            String error = e.getMessage();
            String title = Application.decode("");
            reportError(context, title, error);
        }
        return null;
    }

    /**
     * For ["a","b","c"] and "." this returns "a.b.c"; an empty list gives "" and one element comes
     * back unchanged.
     */
    private static String join(List<String> list, String delim) {
        StringBuilder sb = new StringBuilder();

        // The flag skips the delimiter before the first element, so delimiters appear only between
        // elements.
        boolean loopOnce = true;
        for (String s : list) {
            if (loopOnce) {
                loopOnce = false;
            } else {
                sb.append(delim);
            }
            sb.append(s);
        }
        return sb.toString();
    }

    /****
     * Displays an error box in the logger and posts an ErrorReporter to the main thread.
     *
     * @param context Context of the host app
     * @param title String title
     * @param error String error text
     */
    private static void reportError(Context context, String title, String error) {
        StringBuffer sb = new StringBuffer();
        String packageName = context.getPackageName();

        sb.append(TSLog.header(title + Application.decode("") + packageName));
        sb.append(TSLog.boxRow(error));

        // The extra row is added only for debuggable apps.
        if (isDebuggable(context)) {
            sb.append(TSLog.boxRow(Application.decode("")));
        }
        sb.append(Application.decode(""));
        String report = sb.toString();

        Log.e(Application.decode(""), report);

        // Posting runs ErrorReporter on the main looper whatever thread called reportError.
        getHandler().post(new ErrorReporter(context, title, error));
    }

    /**
     * Class.forName also initializes the class when it is found. Only ClassNotFoundException is
     * caught, so other load errors propagate to the caller.
     */
    private static boolean hasClass(String className) {
        try {
            Class.forName(className);
            return true;
        } catch (ClassNotFoundException e) {}
        return false;
    }

    /**
     * A null digest from computeHash yields false. The format width is twice the byte count, so a
     * 20-byte digest gives a width of 40.
     */
    private static boolean verifySignature(String packageName, String variant, String sha1) {
        byte[] bytes = computeHash(variant + Application.decode("") + packageName + Application.decode("") + Application.decode(""));
        if (null != bytes) {
            final String format = Application.decode("") + bytes.length * 2 + Application.decode("");
            // BigInteger with signum 1 reads the bytes as a non-negative number, so a set high bit
            // does not produce a minus sign.
            final String expectedHash = String.format(format, new BigInteger(1, bytes));
            return sha1.equalsIgnoreCase(expectedHash);
        }
        return false;
    }

    public static Handler getHandler() {
        if (mainHandler == null) {
            mainHandler = new Handler(Looper.getMainLooper());
        }
        return mainHandler;
    }

    /**
     * Reads the flags with no extra PackageManager flags, then masks them with a constant read
     * reflectively from a static ApplicationInfo field. A reflection failure is logged and gives
     * false, and so does a missing package.
     */
    private static boolean isDebuggable(Context context) {
        String packageName = context.getPackageName();
        try {
            ApplicationInfo i = context.getPackageManager().getApplicationInfo(packageName, 0);

            boolean debuggable = false;
            try {
                Field field = ApplicationInfo.class.getDeclaredField(Application.decode(""));
                // For a static field the object passed to getInt is ignored.
                int val = field.getInt(field);
                debuggable = (0 != (i.flags & val));
            } catch (NoSuchFieldException e) {
                TSLog.logger.error(TSLog.error(e.getMessage()));
            } catch (IllegalAccessException e) {
                TSLog.logger.error(TSLog.error(e.getMessage()));
            }
            return debuggable;

        } catch(PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Any failure is logged and returns null, which makes verifySignature return false rather than
     * throw.
     */
    private static byte[] computeHash(String input) {
        try {
            // The digest class and its methods are looked up by reflection.
            Class digestClass = Class.forName(Application.decode(""));
            Method getInstanceMethod = digestClass.getMethod(Application.decode(""), String.class);
            Method digestMethod = digestClass.getMethod(Application.decode(""), byte[].class);

            // The receiver argument is ignored when the looked-up method is static.
            Object inst = getInstanceMethod.invoke(digestClass, Application.decode(""));
            return (byte[]) digestMethod.invoke(inst, input.getBytes(Application.decode("")));

        } catch (ClassNotFoundException e) {
            String errorStr = Application.decode("") + e.getMessage();
            Log.e(Application.decode(""), errorStr);

        } catch (NoSuchMethodException e) {
            String errorStr = Application.decode("") + e.getMessage();
            Log.e(Application.decode(""), errorStr);

        } catch (IllegalAccessException e) {
            String errorStr = Application.decode("") + e.getMessage();
            Log.e(Application.decode(""), errorStr);

        } catch (InvocationTargetException e) {
            String errorStr = Application.decode("") + e.getMessage();
            Log.e(Application.decode(""), errorStr);

        } catch (Exception e) {
            String errorStr = Application.decode("") + e.getMessage();
            Log.e(Application.decode(""), errorStr);
        }
        return null;
    }

    /**
     * True when the named class loads.
     */
    private static boolean hasSecondVariantClass() {
        return hasClass(Application.decode(""));
    }

    /**
     * A debuggable app gets true whatever the check found. Otherwise all three flags must hold.
     * For example, a failing non-debuggable app has checkDone reset, so every call re-runs the
     * check and reports the error again.
     */
    public static boolean isValid(Context context) {
        if (!checkDone) {
            licenseValid = performVerification(context);
        }
        return isDebuggable(context) ? true : (checkDone && licenseValid && metaDataFound);
    }

    /**
     * Discards the result; it only triggers the check and its error reports.
     */
    public static void verify(Context context) {
        LicenseVerifier.isValid(context);
    }

    /**
     * True when either of the two named classes loads.
     */
    private static boolean hasThirdVariantClass() {
        return hasClass(Application.decode("")) || hasClass(Application.decode(""));
    }

    /**
     * True when either of the two named classes loads.
     */
    private static boolean hasFirstVariantClass() {
        return hasClass(Application.decode("")) || hasClass(Application.decode(""));
    }

    private static boolean performVerification(Context context) {
        String variant = getVariant();
        String packageName = context.getPackageName();

        String metaDataSHA1 = readMetaData(context);
        boolean isDebug = isDebuggable(context);
        // Marked before the outcome is known, so a debuggable app keeps checkDone true even after
        // a failure and is not checked again.
        LicenseVerifier.markChecked();

        boolean isValid = false;

        // No meta-data value means verification fails at once, after an error is reported.
        if (metaDataSHA1 == null) {
            String missingTitle = Application.decode("");
            String missingError = Application.decode("");

            reportError(context, missingTitle, missingError);

            if (!isDebug) {
                checkDone = false;
            }
            return false;
        }

        try {
            isValid = verifySignature(packageName, variant, metaDataSHA1);

            // Retry without the last package-name component when it is one of the known suffixes.
            if (!isValid) {
                // String.split treats its argument as a regular expression.
                String[] components = packageName.split(Application.decode(""));
                String lastComponent = components[components.length-1];

                // Only one component is stripped: [a,b,c] with c listed gives a joined name from
                // [a,b], which is hashed once more.
                if (knownSuffixes.contains(lastComponent)) {
                    packageName = join(Arrays.asList(Arrays.copyOf(components, components.length - 1)), Application.decode(""));
                    isValid = verifySignature(packageName, variant, metaDataSHA1);
                }
            }
        } catch (Exception e) {
            String errorStr = Application.decode("") + e.getMessage();
            String report = TSLog.error(errorStr);
            Log.e(Application.decode(""), report);
        }
        if (isValid) {
            return true;
        }

        String invalidTitle = Application.decode("");
        // The error text includes the meta-data value that failed to match.
        String invalidError = Application.decode("") + metaDataSHA1;
        reportError(context, invalidTitle, invalidError);

        // Only non-debuggable apps are re-checked on the next isValid call.
        if (!isDebug) {
            checkDone = false;
        }
        return false;
    }

    /**
     * True when the named class loads.
     */
    private static boolean hasFifthVariantClass() {
        return hasClass(Application.decode(""));
    }

    /**
     * True when either of the two named classes loads.
     */
    private static boolean hasFourthVariantClass() {
        return hasClass(Application.decode("")) || hasClass(Application.decode(""));
    }

    /**
     * Called only from performVerification, before the meta-data value is examined.
     */
    private static void markChecked() {
        checkDone = true;
    }
}
