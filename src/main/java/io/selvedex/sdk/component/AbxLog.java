/*
 * Sends SDK log messages to an optional observer and, in QA mode, to the Android log under one
 * tag. Each level method first passes its level and text to the registered observer, then writes
 * to logcat only when the shared qaMode flag is set. checkDebugAppInstalled sets that flag by
 * checking whether a given package is installed, so it must run before messages can reach logcat.
 * Long debug messages are capped and split by printLong.
 */
package io.selvedex.sdk.component;

import android.content.Context;
import android.util.Log;

import app.config.AppStateHolder;

import io.selvedex.sdk.domain.ABXConstants;

public class AbxLog {
    public static final int MAX_LOG_LENGTH = 10000;

    public static IPairObserver<Integer, String> observer;

    public static void checkDebugAppInstalled(final Context context) {
        boolean qaModeFlag = true;
        try{
            // getApplicationInfo throws when the package is not installed, so reaching the next
            // line means it exists; any exception clears the flag.
            context.getPackageManager().getApplicationInfo("com.igaworks.adbrixrm.debug", 0);
        }catch(Exception e){
            qaModeFlag = false;
        }

        AppStateHolder.Holder.INSTANCE.qaMode.getAndSet(qaModeFlag);

        if(!AppStateHolder.Holder.INSTANCE.qaMode.get()) return;
        AbxLog.d("QA MODE!", true);
    }

    public static void v(String what, boolean onlyInQaMode) {
        // The observer is notified before the QA check, so it receives every message even when
        // nothing is written to logcat.
        notifyObserver(Log.VERBOSE, what);
        if(!AppStateHolder.Holder.INSTANCE.qaMode.get()) return;
        Log.v(ABXConstants.LOGTAG, what);
    }

    public static void d(String what, boolean onlyInQaMode) {
        notifyObserver(Log.DEBUG, what);

        if(!AppStateHolder.Holder.INSTANCE.qaMode.get()) return;
        // Only debug messages are split; the other levels hand the whole text to Log in one call.
        if(what.length() > 4000) {
            printLong(ABXConstants.LOGTAG, what);
        } else {
            Log.d(ABXConstants.LOGTAG, what);
        }

    }

    public static void i(String what, boolean onlyInQaMode) {
        notifyObserver(Log.INFO, what);
        if(!AppStateHolder.Holder.INSTANCE.qaMode.get()) return;
        Log.i(ABXConstants.LOGTAG, what);
    }

    public static void w(String what, boolean onlyInQaMode) {
        notifyObserver(Log.WARN, what);
        if(!AppStateHolder.Holder.INSTANCE.qaMode.get()) return;
        Log.w(ABXConstants.LOGTAG, what);
    }

    public static void e(String what, boolean onlyInQaMode) {
        notifyObserver(Log.ERROR, what);
        if(!AppStateHolder.Holder.INSTANCE.qaMode.get()) return;
        Log.e(ABXConstants.LOGTAG, what);
    }

    // Truncates to MAX_LOG_LENGTH and prints in chunks of 4000 characters.
    public static void printLong(String tag, String what) {
        // Example: a 9500-character text stays whole and prints as 4000, 4000 and 1500 characters,
        // while a 12000-character text is first cut to 10000 and prints as 4000, 4000 and 2000.
        if(what.length() > MAX_LOG_LENGTH) {
            what = what.substring(0, MAX_LOG_LENGTH);
        }

        if(what.length() > 4000) {
            Log.d(tag, what.substring(0, 4000));
            printLong(tag, what.substring(4000));
        } else {
            Log.d(tag, what);
        }
    }

    /**
     * Passing null removes the observer, and notifyObserver then does nothing.
     */
    public static  void setLogObserver(IPairObserver<Integer, String> obs) {
        observer = obs;
    }

    public static void notifyObserver(Integer logLevel, String what) {
        // Reading the field once into a local means the null check and the call see the same
        // observer even if setLogObserver runs in between.
        IPairObserver<Integer, String> current = observer;
        if(current != null) {
            current.update(logLevel, what);
        }
    }
}
