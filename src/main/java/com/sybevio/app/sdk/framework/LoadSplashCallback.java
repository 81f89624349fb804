/*
 * Tells a PoolSplashSequence whether one splash image has loaded into its view.
 */
package com.sybevio.app.sdk.framework;

interface LoadSplashCallback {
	void onLoadSuccess();

	void onLoadFailed();
}
