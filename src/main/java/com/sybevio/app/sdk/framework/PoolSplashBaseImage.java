/*
 * One splash of a PoolSplashSequence: the layout that holds it, the view it loads into, and how
 * the subclass loads its image.
 */
package com.sybevio.app.sdk.framework;

import android.app.Activity;
import android.view.View;
import android.widget.ImageView;

public abstract class PoolSplashBaseImage {

	final View layout;
	final ImageView imageView;

	public PoolSplashBaseImage(View layout, ImageView imageView) {
		this.layout = layout;
		this.imageView = imageView;
	}

	abstract void loadImage(Activity context, ImageView imageView, LoadSplashCallback callback);
}
