package com.evnonia.voicescreenlocker.lock;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's own preference store. Each instance reads the given context's preferences, so nothing
 * is kept between applications.
 */
public class EPreferences {

    private final SharedPreferences preferences;

    private EPreferences(Context context) {
        // Every instance opens the same "epreferences" file, so the backup PIN lives apart from
        // the default preferences.
        preferences = context.getSharedPreferences("epreferences", Context.MODE_PRIVATE);
    }

    public static EPreferences getInstance(Context context) {
        return new EPreferences(context);
    }

    public String getPreferencesStr(String key, String defValue) {
        return preferences.getString(key, defValue);
    }

    public void setPreferencesStr(String key, String value) {
        // commit() writes before returning, so a new instance read right after sees the value.
        preferences.edit().putString(key, value).commit();
    }
}
