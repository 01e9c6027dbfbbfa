/*
 * Reads and writes boolean flags in the app's default SharedPreferences. Writes use apply, so they
 * reach memory at once and disk later.
 */
package com.pelvanor.preferences;

import android.content.Context;
import android.preference.PreferenceManager;

public class Preferences {

    public static boolean getSharedPreferencesBoolean(Context context, String key, boolean defaultValue) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(key, defaultValue);
    }

    public static void putSharedPreferencesBoolean(Context context, String key, boolean value) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(key, value).apply();
    }
}
