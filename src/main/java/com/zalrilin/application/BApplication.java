/*
 * Keeps the application context for code that has no other way to reach it; the application
 * class sets it in onCreate.
 */
package com.zalrilin.application;

import android.app.Application;
import android.content.Context;

public class BApplication extends Application {
	private static Context context;

	public static Context getContext() {
		return context;
	}

	public static void setContext(Context c) {
		context = c;
	}
}
