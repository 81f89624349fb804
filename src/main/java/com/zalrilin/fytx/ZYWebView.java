/*
 * Holds the game activity that in-game web pages open over.
 */
package com.zalrilin.fytx;

import android.app.Activity;

public class ZYWebView {
	static Activity s_activity;

	public static void setActivity(Activity activity) {
		s_activity = activity;
	}
}
