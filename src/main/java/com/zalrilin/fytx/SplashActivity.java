/*
 * The launcher: plays the splash images, then opens WelcomeView.
 */
package com.zalrilin.fytx;

import android.content.Intent;

import com.sybevio.app.sdk.framework.PoolSplashActivity;

public class SplashActivity extends PoolSplashActivity {

	@Override
	public void onSplashStop() {
		startActivity(new Intent(this, WelcomeView.class));
		finish();
	}
}
