/*
 * Caches the default SharedPreferences in a static field on first use. Every later call returns
 * that same object, whichever overload is used and whatever context is passed.
 */
package com.zalrilin.push;

import android.content.Context;
import android.content.SharedPreferences;

import com.zalrilin.application.BApplication;

public class PreferenceManager {

	private static SharedPreferences _pref = null;
	private static Context _context;

	private PreferenceManager() {

	}

	public static SharedPreferences getInstance() {
		if (_pref == null) {
			_context = BApplication.getContext();
			_pref = android.preference.PreferenceManager
					.getDefaultSharedPreferences(_context);
		}
		return _pref;

	}

	/**
	 * The context argument only matters when nothing is cached yet.
	 */
	public static SharedPreferences getInstance(Context context) {
		if (_pref == null) {
			_context = context;
			_pref = android.preference.PreferenceManager
					.getDefaultSharedPreferences(_context);

		}
		return _pref;

	}
}
