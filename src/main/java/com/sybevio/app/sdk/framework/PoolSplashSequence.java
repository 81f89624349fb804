/*
 * Plays the queued splashes in turn: each is loaded, shown for SHOW_MILLIS and hidden, then the
 * next; a splash that fails to load is skipped. The listener's onFinish runs after the last one,
 * or at once when none is queued. A new play drops the earlier run's pending step and load.
 */
package com.sybevio.app.sdk.framework;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class PoolSplashSequence {

	static final long SHOW_MILLIS = 1500;
	private final List<PoolSplashBaseImage> splashes = new ArrayList<PoolSplashBaseImage>();
	private final Handler handler = new Handler(Looper.getMainLooper());
	private int run;

	public void addSplash(PoolSplashBaseImage splash) {
		splashes.add(splash);
	}

	public void play(Activity context, PoolSplashListener listener) {
		handler.removeCallbacksAndMessages(null);
		show(context, 0, ++run, listener);
	}

	private void show(final Activity context, final int index, final int run, final PoolSplashListener listener) {
		if (index >= splashes.size()) {
			listener.onFinish();
			return;
		}
		final PoolSplashBaseImage splash = splashes.get(index);
		splash.loadImage(context, splash.imageView, new LoadSplashCallback() {
			@Override
			public void onLoadSuccess() {
				if (run != PoolSplashSequence.this.run) return;
				splash.layout.setVisibility(View.VISIBLE);
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						splash.layout.setVisibility(View.INVISIBLE);
						show(context, index + 1, run, listener);
					}
				}, SHOW_MILLIS);
			}

			@Override
			public void onLoadFailed() {
				if (run != PoolSplashSequence.this.run) return;
				show(context, index + 1, run, listener);
			}
		});
	}
}
