/*
 * Each call opens the same private preferences file named config, so a key written by a setter is
 * read back by the matching getter, which returns the caller's default when the key is absent.
 */
package com.fenlanix.update.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Reads and writes the app's settings, all in one SharedPreferences file.
 */
public class PrefUtils {
	private static final String PREF_NAME = "config";

	private static SharedPreferences getPrefs(Context context) {
		return context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
	}

	public static void setInt(Context context, String key, int value) {
		// apply updates the in-memory values at once and writes to disk in the background, so a
		// get right after a set already sees the new value.
		getPrefs(context).edit().putInt(key, value).apply();
	}

	public static int getInt(Context context, String key, int defValue) {
		return getPrefs(context).getInt(key, defValue);
	}

	public static void setBoolean(Context context, String key, boolean value) {
		getPrefs(context).edit().putBoolean(key, value).apply();
	}

	public static void setString(Context context, String key, String value) {
		getPrefs(context).edit().putString(key, value).apply();
	}

	public static String getString(Context context, String key, String defValue) {
		return getPrefs(context).getString(key, defValue);
	}
}
