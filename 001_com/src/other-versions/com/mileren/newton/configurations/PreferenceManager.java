/*
 * Wraps private SharedPreferences so code can store and read one string at a time under a file
 * name and key. Both methods check the context first; with a null context they only log an error,
 * and the read returns null. Reads treat an empty stored string the same as a missing key, which
 * lets callers clear a value by writing "".
 */
package com.mileren.newton.configurations;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

public class PreferenceManager {
    private final static String TAG = PreferenceManager.class.getSimpleName();

    /**
     * The value goes into the named preferences file in private mode. A null value is passed
     * straight to putString.
     */
    public static void setStringValue(Context context, String preferenceFile, String tag, String value) {
        if (context != null) {
            SharedPreferences sharedPref = context.getSharedPreferences(preferenceFile, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPref.edit();
            editor.putString(tag, value);
            // apply() updates the in-memory preferences at once and writes to disk in the
            // background, so a read made right after this sees the new value.
            editor.apply();
        } else {
            Log.e(TAG, "setStringVAlue: cannot store value! Invalid context!");
        }
    }

    public static String getStringValue(Context context, String preferenceFile, String tag) {
        String retval = null;
        if (context != null) {
            SharedPreferences sharedPref = context.getSharedPreferences(preferenceFile, Context.MODE_PRIVATE);
            retval = sharedPref.getString(tag, "");
            // A missing key yields the default "", so both a missing key and a stored "" come back
            // as null. FlowEventManager depends on this to end a flow.
            if (retval.length() <= 0) retval = null;
        } else {
            Log.e(TAG, "getStringValue: cannot store value! Invalid context!");
        }
        return retval;
    }

}
