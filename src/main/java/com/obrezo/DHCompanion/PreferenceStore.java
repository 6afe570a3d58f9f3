/*
 * Writes one string at a time into the app's private SharedPreferences file NAME; apply() saves it
 * asynchronously.
 */
package com.obrezo.DHCompanion;

import android.content.Context;

// The app's SharedPreferences.
public class PreferenceStore {
    static final String NAME = "DHCompanion";

    public static void saveString(Context context, String key, String value) {
        context.getSharedPreferences(NAME, Context.MODE_PRIVATE).edit().putString(key, value).apply();
    }
}
