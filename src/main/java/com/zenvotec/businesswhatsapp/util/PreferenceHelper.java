/*
 * Wraps the one SharedPreferences file "sp_save_video_status" behind a lazily created singleton.
 * The first getInstance call fixes the context, and later calls ignore theirs. Getters return the
 * given default, or 0 for getLong, when a key is missing. Writes go through apply, so they are
 * visible in memory at once and reach disk later without reporting errors.
 */
package com.zenvotec.businesswhatsapp.util;

import android.content.Context;
import android.content.SharedPreferences;

public class PreferenceHelper {
	public static SharedPreferences preferences;
	public static PreferenceHelper instance;

	public PreferenceHelper(Context context) {
		// Assigns the static field, so constructing another instance directly also changes what
		// the singleton reads and writes.
		preferences = context.getSharedPreferences("sp_save_video_status", 0);
	}

	public static PreferenceHelper getInstance(Context context) {
		if (instance == null)
			instance = new PreferenceHelper(context);
		return instance;
	}

	public boolean getBoolean(String key, boolean defValue) {
		return preferences.getBoolean(String.valueOf(key), defValue);
	}

	public int getInt(String key, int defValue) {
		return preferences.getInt(String.valueOf(key), defValue);
	}

	public long getLong(String key) {
		return preferences.getLong(key, 0L);
	}

	/**
	 * Like the other getters, this throws ClassCastException if the key holds a value of another
	 * type.
	 */
	public String getString(String key, String defValue) {
		return preferences.getString(key, defValue);
	}

	public void putBoolean(String key, Boolean value) {
		SharedPreferences.Editor editor = preferences.edit();
		editor.putBoolean(String.valueOf(key), value.booleanValue());
		editor.apply();
	}

	public void putInt(String key, Integer value) {
		SharedPreferences.Editor editor = preferences.edit();
		editor.putInt(key, value.intValue());
		editor.apply();
	}

	public void putLong(String key, Long value) {
		SharedPreferences.Editor editor = preferences.edit();
		editor.putLong(key, value.longValue());
		editor.apply();
	}

	public void putString(String key, String value) {
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString(key, value);
		editor.apply();
	}
}
