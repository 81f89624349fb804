/*
 * The SDK server's address: the "server_url" setting in the zalrilin_sdk preferences, or the
 * written default.
 */
package com.zaltaro.sdk;

import android.content.Context;

public class Constant {
	public static final String SERVER_URL = "https://sdk.game-portal.example";

	public static String getServerUrl(Context context) {
		return context.getSharedPreferences("zalrilin_sdk", Context.MODE_PRIVATE)
				.getString("server_url", SERVER_URL);
	}
}
