/*
 * Plays a full-screen video over the game window with a skip button laid on top that a tap
 * reveals. The static playVideo moves to the UI thread, where the shared instance builds a
 * VideoPlayer and an inflated overlay and adds both to the activity's decor view. The player
 * reports taps and completion back through the two listener interfaces. Taps fade the hidden
 * button in, and it fades out again by itself. Finishing, whether natural or by skip, removes both
 * views and passes the stored Lua callback id to native code on the GL thread.
 */
package com.zalrilin.fytx;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.PixelFormat;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.pelmebex.sanguo15.R;

public class VideoView implements VideoPlayer.OnFinishListener, VideoPlayer.OnClickViewListener{

	private static final String TAG = "VideoView";
	/**
	 * Read once when the class is initialized. Every thread hop below goes through this activity,
	 * and playVideo does nothing when it is null.
	 */
	private static GameActivityBase instance = GameActivityBase.instance;
	private static VideoView videoView = null;
	VideoPlayer videoPlayer;
	ViewGroup group;
	private static View videoLayout;
	private ImageButton skip_btn;
	/**
	 * True while the skip button sits at alpha zero, and onClick uses it to choose between fading
	 * in and fading out; while it is true the button's own tap fades it in and does not skip. It
	 * turns false only when a fade-in ends, so a tap during a fade-in starts another fade-in.
	 */
	private boolean is_hidden_btn = false;
	public native void doLuaFinishCallback(int luaCallback);
	/**
	 * Zero means no Lua callback is made when the video ends.
	 */
	int luaOnFinishCallback;
	
	public static VideoView getInstance() {
		if (videoView == null) {
			videoView = new VideoView();
		}
		return videoView;
	}
	
	@Override
	public void onVideoFinish() {
		// Reached from the player's finish report or from the skip button. View removal is posted
		// to the UI thread and the callback to the GL thread, so the two may run in either order.
		videoPlayer.stop();
        instance.runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				// 移除控件
				group.removeView(videoPlayer);
				group.removeView(videoLayout);

			}
		});
        
		// do lua callback.
		if (luaOnFinishCallback != 0) {
			instance.runOnGLThread(new Runnable() {
				@Override
				public void run() {
					doLuaFinishCallback(luaOnFinishCallback);
				}
			});
		}
	}
	
	public void setLuaOnFinishCallback(int luaCallback) {
		this.luaOnFinishCallback = luaCallback;
	}

	public void showVideo(String fname, int luaCallback,int saddr){
		setLuaOnFinishCallback(luaCallback);
		// 创建控件
		videoPlayer = new VideoPlayer(instance);
		videoPlayer.setOnFinishListener(this);
		videoPlayer.setOnClickViewListener(this);
		// The views go on the decor view so they cover the whole window. The player is added
		// before the overlay so the overlay is drawn above it.
		group = (ViewGroup) instance.getWindow().getDecorView();
		videoPlayer.setVideoFileName(fname,saddr);
		group.addView(videoPlayer);
		videoPlayer.setZOrderMediaOverlay(true);
		LayoutInflater inflater = (LayoutInflater)GameActivityBase.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		videoLayout = inflater.inflate(R.layout.video, null);
		group.addView(videoLayout);
		createFadeBtn();
	}
	
	private View.OnClickListener listener=new View.OnClickListener() 
	{ 
		@Override 
		public void onClick(View view) 
		{ 
			// Skipping only works for files whose name contains story.mp4. Taps on the button
			// during any other video are ignored.
			if(-1 == videoPlayer.getVideoFileName().indexOf("story.mp4"))
			{
				return;
			}
			// A tap on the button while it is hidden only reveals it, as a tap on the video does.
			if(is_hidden_btn)
			{
				fadeInBtn();
				return;
			}
			ImageButton ib = (ImageButton)view; 
			System.out.println("Android listener");
			// The button's tag is turned into text and parsed, and only tag 1 skips. A tag that is
			// not a number makes parseInt throw.
			int tag = Integer.parseInt(String.valueOf(ib.getTag()));
			switch(tag)
			{ 
				case 1: 
					System.out.println("Android listener->skipbutton");
					VideoView.this.onVideoFinish();
					break; 
			} 
		} 
	};
	
	private void createFadeBtn(){
		ImageButton skipbtn=videoLayout.findViewById(R.id.skipButton);
		skip_btn=skipbtn;
        int width = instance.getWindowManager().getDefaultDisplay().getWidth();      
        int height = instance.getWindowManager().getDefaultDisplay().getHeight(); 
        Drawable icon = instance.getResources().getDrawable(R.drawable.icon);     
        // The icon is scaled by the same factor on both axes so the button spans width/4.5. For
        // example, on a 1080-wide screen btn_width is 240, and with a 96-pixel icon scaleWidth is
        // 2.5.
        float btn_width=width/4.5f;
        Matrix matrix = new Matrix();
        float scaleWidth = btn_width / icon.getIntrinsicWidth();
        matrix.postScale(scaleWidth, scaleWidth);
        // The drawable is first rendered into an unscaled bitmap, using ARGB_4444 if it has
        // transparency and RGB_565 otherwise. That bitmap is then copied through the scaling
        // matrix with filtering.
        Bitmap old_bitmap = Bitmap.createBitmap(icon.getIntrinsicWidth(),
        		icon.getIntrinsicHeight(),
                icon.getOpacity() != PixelFormat.OPAQUE ? Bitmap.Config.ARGB_4444
                        : Bitmap.Config.RGB_565);
        Canvas canvas = new Canvas(old_bitmap);
        icon.setBounds(0, 0, icon.getIntrinsicWidth(), icon.getIntrinsicHeight());
        icon.draw(canvas);
        Bitmap newbmp = Bitmap.createBitmap(old_bitmap, 0, 0, icon.getIntrinsicWidth(), icon.getIntrinsicHeight(), matrix, true);
		skipbtn.setBackgroundDrawable(new BitmapDrawable(newbmp));
		skipbtn.setOnClickListener(listener); 
		System.out.println("width: "+width+"height: "+height);
		LinearLayout.LayoutParams params=(LinearLayout.LayoutParams) skipbtn.getLayoutParams();
		// The left margin is 5/6 of the width and the top margin 1/16 of the height, which gives
		// 900 and 120 on a 1080x1920 screen. The cast requires the button's parent to be a
		// LinearLayout.
		params.setMargins(width*5/6, height*1/16, 0, 0);
		skipbtn.setLayoutParams(params);
		AlphaAnimation action=new AlphaAnimation(1.0f,0.0f);
		// A zero-length fade to alpha zero with fill-after hides the button at once while it keeps
		// its place in the layout.
		action.setDuration(0);
		action.setFillAfter(true);
		skipbtn.startAnimation(action);
		is_hidden_btn=true;
	}
	
	private void fadeInBtn(){
		AlphaAnimation action=new AlphaAnimation(0.0f,1.0f);
		action.setDuration(500);
		// When this 500 ms fade-in ends, the button stays visible for 2000 ms and then fades out
		// over 500 ms, and the flag is set back to hidden.
		action.setAnimationListener(new Animation.AnimationListener(){
			
			@Override
			public void onAnimationEnd(Animation animation) {
				is_hidden_btn=false;
				AlphaAnimation action=new AlphaAnimation(1.0f,0.0f);
				action.setDuration(500);
				action.setStartOffset(2000);
				action.setAnimationListener(new Animation.AnimationListener(){

					@Override
					public void onAnimationEnd(Animation animation) {
						is_hidden_btn=true;
					}

					@Override
					public void onAnimationRepeat(Animation animation) {
						
					}

					@Override
					public void onAnimationStart(Animation animation) {
						
					}
				
				});
				action.setFillAfter(true);
				skip_btn.startAnimation(action);
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
				
			}

			@Override
			public void onAnimationStart(Animation animation) {
				
			}
			
		});
		action.setFillAfter(true);
		skip_btn.startAnimation(action);
	}
	
	private void fadeOutBtn(){
		AlphaAnimation action=new AlphaAnimation(1.0f,0.0f);
		action.setDuration(500);
		action.setAnimationListener(new Animation.AnimationListener(){

			@Override
			public void onAnimationEnd(Animation animation) {
					is_hidden_btn=true;
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
				
			}

			@Override
			public void onAnimationStart(Animation animation) {
				
			}
			
		});
		action.setFillAfter(true);
		skip_btn.startAnimation(action);
	}
	
	/**
	 * Can be called from any thread, since all view work is moved to the UI thread. Each call
	 * builds a new player and overlay on the shared instance.
	 */
	public static void playVideo(final String fname, final int luaCallback ,final int saddr) {
		if (instance != null) {
			instance.runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					VideoView.getInstance().showVideo(fname, luaCallback,saddr);

				}
			});
		}
	}

	@Override
	public void onClick() {
		if(is_hidden_btn)
			fadeInBtn();
		else
			fadeOutBtn();
	}
}
