/*
 * Builds a full-screen black splash screen from every image in the poolsdk_splash assets folder
 * and plays them as a sequence each time the activity resumes. onCreate puts one center-cropped
 * ImageView in a hidden RelativeLayout and queues one PoolSplashAsset per file, all sharing that
 * layout and view. onResume gives the sequence a listener that calls the subclass's onSplashStop
 * when the sequence ends.
 */
package com.sybevio.app.sdk.framework;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.RelativeLayout;

import java.io.IOException;

public abstract class PoolSplashActivity extends Activity {

	private ImageView imageView;
	private RelativeLayout layout;
	private PoolSplashSequence sequence = new PoolSplashSequence();
	
	protected void onCreate(Bundle savedInstance) {
		super.onCreate(savedInstance);
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);
        
		layout = new RelativeLayout(this);
		layout.setBackgroundColor(Color.BLACK);
		layout.setVisibility(View.INVISIBLE);
		
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);		
		
		this.imageView = new ImageView(this);
		
		// 定义ImageView的大小
		this.imageView.setScaleType(ScaleType.CENTER_CROP);
		RelativeLayout.LayoutParams iviewParams = new RelativeLayout.LayoutParams(
				LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT);
		layout.addView(this.imageView, iviewParams);		
		
		String splashAssetsPath = "poolsdk_splash";
		// Starts empty, so a failed listing leaves no splashes queued rather than a null array.
		String[] assetsPaths=new String[0];
		try {
			assetsPaths = this.getAssets().list(splashAssetsPath);
		} catch (IOException e) {
			PoolSdkLog.logError("load assets splash error",e);
		}
		
		PoolSdkLog.logInfo("assetsPaths size "+assetsPaths.length);
		
		// Files are queued in the order that list() returns them.
		for(int i=0; i<assetsPaths.length; i++){
			this.sequence.addSplash(new PoolSplashAsset(layout, imageView, splashAssetsPath+"/"+assetsPaths[i]));			
		}
		
		this.setContentView(layout, layoutParams);
	}
	
	@Override
	protected void onResume(){
		super.onResume();		
		this.sequence.play(this, new PoolSplashListener(){			
			@Override
			public void onFinish(){
				onSplashStop();
			}
		});
	}	
	
	/**
	 * Called from the sequence's finish listener; subclasses put here whatever must run once the
	 * splashes are done.
	 */
	public abstract void onSplashStop(); 
	
}
