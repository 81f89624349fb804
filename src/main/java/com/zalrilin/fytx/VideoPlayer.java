/*
 * A full-screen surface that plays one video file with MediaPlayer once its surface exists. A
 * name that starts with "/" is a file path, any other name an asset. The finish listener hears
 * when playback ends or the file can't be played, the click listener each touch.
 */
package com.zalrilin.fytx;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.IOException;

public class VideoPlayer extends SurfaceView implements SurfaceHolder.Callback, MediaPlayer.OnCompletionListener {

	public interface OnFinishListener {
		void onVideoFinish();
	}

	public interface OnClickViewListener {
		void onClick();
	}

	private MediaPlayer player;
	private String fileName;
	private OnFinishListener onFinishListener;
	private OnClickViewListener onClickViewListener;

	public VideoPlayer(Context context) {
		super(context);
		getHolder().addCallback(this);
	}

	public void setOnFinishListener(OnFinishListener listener) {
		onFinishListener = listener;
	}

	public void setOnClickViewListener(OnClickViewListener listener) {
		onClickViewListener = listener;
	}

	/** saddr is the game's source address value; the file name alone picks the source here. */
	public void setVideoFileName(String name, int saddr) {
		fileName = name;
	}

	public String getVideoFileName() {
		return fileName;
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		player = new MediaPlayer();
		try {
			if (fileName.startsWith("/")) {
				player.setDataSource(fileName);
			} else {
				AssetFileDescriptor fd = getContext().getAssets().openFd(fileName);
				player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
				fd.close();
			}
			player.setDisplay(holder);
			player.setOnCompletionListener(this);
			player.prepare();
			player.start();
		} catch (IOException | RuntimeException e) {
			Log.e("VideoPlayer", "can't play " + fileName, e);
			onCompletion(player);
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		stop();
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		if (onFinishListener != null) {
			onFinishListener.onVideoFinish();
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_DOWN && onClickViewListener != null) {
			onClickViewListener.onClick();
		}
		return true;
	}

	public void stop() {
		if (player != null) {
			MediaPlayer done = player;
			player = null;
			done.release();
		}
	}
}
