/*
 * Loads one splash image from an asset path off the main thread and reports the outcome through a
 * LoadSplashCallback, as the asset-backed variant of PoolSplashBaseImage.
 */
package com.sybevio.app.sdk.framework;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;

public class PoolSplashAsset extends PoolSplashBaseImage{
	
	private String assetPath;

	public PoolSplashAsset(View layout, ImageView imageView, String assetPath) {
		super(layout, imageView);
		this.assetPath = assetPath;
	}

	@Override
	void loadImage(final Activity context, final ImageView imageView, final LoadSplashCallback callback) {
		new AsyncTask<Object, Integer, Object>() {

			@Override
			protected Bitmap doInBackground(Object... params) {
				Bitmap bitmap = null;			
				try {
					InputStream is = context.getAssets().open(PoolSplashAsset.this.assetPath);
					bitmap = BitmapFactory.decodeStream(is);
					is.close();
				} catch (IOException e) {
					PoolSdkLog.logError("load asset splash failed : " + PoolSplashAsset.this.assetPath, e);
				}
				
				return bitmap;
			}

			@Override
			protected void onPostExecute(Object result) {
				
				if(result == null){
					callback.onLoadFailed();
					
				} else {
					imageView.setImageBitmap((Bitmap)result);
					callback.onLoadSuccess();
				}
			};
			
		}.execute(assetPath);
	}
}
