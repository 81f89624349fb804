/*
 * Told once a PoolSplashSequence has shown its last splash.
 */
package com.sybevio.app.sdk.framework;

public interface PoolSplashListener {
	void onFinish();
}
