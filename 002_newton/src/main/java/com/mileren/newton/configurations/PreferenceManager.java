/*
 * Thin static helpers over Android SharedPreferences. Each call opens the named preference file in
 * private mode and then reads, writes or removes one key, or clears the whole file. Missing values
 * come back as null for strings and -1 for ints, so callers cannot store those as real values and
 * still tell them apart from absence.
 */
package com.mileren.newton.configurations;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

public class PreferenceManager
{
    private static final String logTag = PreferenceManager.class.getCanonicalName();

    public static boolean setStringValue (Context ctx, String preference, String paramName, String value)
    {

        boolean ret = false;

        if (ctx!=null)
        {
            SharedPreferences sharedPref = ctx.getSharedPreferences(preference, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPref.edit();
            editor.putString(paramName, value);
            // apply() updates memory at once and writes to disk in the background. So a true
            // result means the value was queued, not that it reached disk.
            editor.apply();
            ret = true;
        }
        else
        {
            Log.e (logTag, "setStringValue: cannot store value! Invalid context!");
        }

        return ret;
    }

    public static String getStringValue (Context ctx, String preference, String paramName)
    {
        String ret = null;

        if (ctx!=null)
        {
            SharedPreferences sharedPref = ctx.getSharedPreferences(preference, Context.MODE_PRIVATE);
            // The empty-string default is mapped to null below, so a stored "" and a missing key
            // both read back as null.
            ret = sharedPref.getString(paramName, "");

            if (ret.length() < 1)
                ret = null;
        }
        else
        {
            Log.e (logTag, "getStringValue: cannot store value! Invalid context!");
        }

        return ret;
    }

    public static int getIntValue (Context ctx, String preference, String paramName)
    {
        int ret = -1;

        if (ctx!=null)
        {
            SharedPreferences sharedPref = ctx.getSharedPreferences(preference, Context.MODE_PRIVATE);
            // -1 is both the default for a missing key and the result for a null context. A stored
            // -1 therefore reads the same as no value.
            ret = sharedPref.getInt (paramName, -1);
        }
        else
        {
            Log.e (logTag, "getStringValue: cannot store value! Invalid context!");
        }

        return ret;
    }

    public static void deleteKeyInSharedPref(Context ctx, String preference, String paramName)
    {

        if (ctx!=null)
        {
            SharedPreferences sharedPref = ctx.getSharedPreferences(preference, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPref.edit();
            editor.remove(paramName);
            // commit() writes synchronously on the calling thread, unlike the apply() in
            // setStringValue. With a null context this method does nothing and logs nothing.
            editor.commit();
        }


    }

    public static void deleteSharedPreferenceFile(Context ctx, String preference)
    {

        // There is no context check here, so ctx must be non-null.
        SharedPreferences sharedPref = ctx.getSharedPreferences(preference, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        // clear() removes every key in the named preference file, not only the ones set through
        // this class.
        editor.clear();
        editor.commit();

    }

}
