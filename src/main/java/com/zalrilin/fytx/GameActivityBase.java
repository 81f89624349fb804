/*
 * Shared Cocos2d-x game activity that connects the Java helpers to the running instance, forces
 * landscape and the GMT+8 default time zone, keeps the screen on while resumed, and schedules push
 * checks and alarms. A Timer posts a message every second to a Handler, which forwards a heartbeat
 * call to a Lua function on the GL thread. Screen-off, screen-on and user-present broadcasts pause
 * or resume sound, as onStart and onStop also do. The _stopped flag stops a screen-on event from
 * resuming audio while the activity is stopped. The activity also runs the unknown-sources
 * permission check before an APK install.
 */
package com.zalrilin.fytx;

import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.provider.Settings;
import android.util.Log;
import android.widget.Toast;

import com.zalrilin.push.ServiceCommon;
import com.zalrilin.util.AndroidHelpTool;

import java.text.ParseException;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxHelper;
import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;

public abstract class GameActivityBase extends Cocos2dxActivity {
	public static GameActivityBase instance;

	PowerManager.WakeLock wakeLock;

	// 每秒向 Lua 发送一次心跳
	Timer timer = new Timer();
	/**
	 * Runs on the Timer's own thread, so it only posts a message and leaves the work to the
	 * handler.
	 */
	TimerTask task = new TimerTask() {
		public void run() {
			Message message = new Message();
			message.what = 1;
			handler.sendMessage(message);
		}
	};
	final Handler handler = new Handler() {

		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				// A function ID of 0 means no Lua heartbeat is registered, so nothing is sent.
				if (UnionCommon.takeHeartbeatFunctionId != 0) {
					instance.runOnGLThread(new Runnable() {
						@Override
						public void run() {
							Cocos2dxLuaJavaBridge.callLuaFunction(
									UnionCommon.takeHeartbeatFunctionId,
									"success");
						}
					});

				}
				break;

			}
			super.handleMessage(msg);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		// The base activity is always created without restoring saved state.
		super.onCreate(null);

		instance = this;
		
		// Make sure we're on GMT+8 TimeZone
		TimeZone tz = TimeZone.getTimeZone("GMT+8");
		// This changes the default for the whole process, so every later date formatting and
		// parsing uses GMT+8.
		TimeZone.setDefault(tz);

		NativeInterFace.s_instance = this;
		MyJavaHelper.s_instance = this;
		Voice.setActivity(this);
		ZYWebView.setActivity(this);
		TTAds.initTTAds(this);

		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		
		wakeLock = ((PowerManager) getSystemService(POWER_SERVICE)).newWakeLock(
				(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ON_AFTER_RELEASE),
				"Galaxywar");
		
		AndroidHelpTool.setActivity(instance);
		AlarmHelper.init(instance);
		try {
			ServiceCommon.checkPush(instance);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		ServiceCommon.startAlarm(instance, 0, 3);// 开启定时任务
		
		// The first heartbeat fires immediately, then one follows every 1000 ms until onDestroy
		// cancels the timer.
		timer.schedule(task, 0, 1000);

		// 注册广播接收器
		getApplication().registerReceiver(screenReceivers[0] = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				// Each of these receivers unregisters itself on its first delivery, so it reacts
				// only once per onCreate; onDestroy unregisters those still waiting.
				getApplication().unregisterReceiver(this);
				onScreenOFF();
			}
		}, new IntentFilter(Intent.ACTION_SCREEN_OFF));

		getApplication().registerReceiver(screenReceivers[1] = new BroadcastReceiver() {

					@Override
					public void onReceive(Context context, Intent intent) {
						// While the keyguard is still up, a screen-on event is ignored and the
						// receiver stays registered; the user-present receiver then resumes sound
						// after unlock.
						if(!isScreenLocked()){
							getApplication().unregisterReceiver(this);
							onScreenON();
						}						
					}

				}, new IntentFilter(Intent.ACTION_SCREEN_ON));
		
		getApplication().registerReceiver(screenReceivers[2] = new BroadcastReceiver() {

					@Override
					public void onReceive(Context context, Intent intent) {
						getApplication().unregisterReceiver(this);
						onScreenON();
					}

				}, new IntentFilter(Intent.ACTION_USER_PRESENT));
		
	}
	
	/**
	 * 检查安装未知应用权限，已有权限时启动保存的安装 Intent
	 */
	private Intent installIntent;	
	/**
	 * A non-null intent is saved for later. When permission is missing, the user is sent to the
	 * settings screen with request code 3, and onActivityResult calls back with null so the saved
	 * intent is the one started.
	 */
	public void chaeckPromisson(Intent intent) {

		if (intent != null) {
			//保存
			Log.d("设置安装Intent", "开始");
			installIntent = intent;
			Log.d("设置安装Intent", "结束");
		}

		boolean haveInstallPermission = instance.getPackageManager()
				.canRequestPackageInstalls();
		if (!haveInstallPermission) {
			Toast.makeText(this, "请开启安装未知应用权限", Toast.LENGTH_LONG).show();
			Log.d("权限申请", "开始");
			Uri packageURI = Uri.parse("package:" + getPackageName());
			Intent settingsIntent = new Intent(
					Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, packageURI);
			startActivityForResult(settingsIntent, 3);
			Log.d("权限申请", "开始");
		} else {
			// 安装apk
			startActivity(installIntent);
		}

	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);

		if (resultCode == RESULT_OK && requestCode == 3) {
			chaeckPromisson(null);
		}
	}

    private void onScreenOFF(){
        Cocos2dxHelper.pauseAllEffects();
        Cocos2dxHelper.pauseBackgroundMusic();        
    }
    
    private void onScreenON(){
    	// Skipped while the activity is stopped, because onStart resumes the audio itself.
    	if(!_stopped){
	        Cocos2dxHelper.resumeBackgroundMusic();
	        Cocos2dxHelper.resumeAllEffects();
    	}
    }
    
    public boolean isScreenLocked(){
    	KeyguardManager mKeyguardManager = (KeyguardManager)getSystemService(Context.KEYGUARD_SERVICE);
    	return mKeyguardManager.inKeyguardRestrictedInputMode();
    }	

	@Override
	protected void onResume() {
		super.onResume();
		wakeLock.acquire();
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (wakeLock != null) {
			wakeLock.release();
		}
	}

	/** The screen-off, screen-on and user-present receivers registered in onCreate. */
	private final BroadcastReceiver[] screenReceivers = new BroadcastReceiver[3];

	@Override
	protected void onDestroy() {
		super.onDestroy();
		timer.cancel();
		for (BroadcastReceiver receiver : screenReceivers) {
			try {
				getApplication().unregisterReceiver(receiver);
			} catch (IllegalArgumentException alreadyUnregistered) {
				// It unregistered itself on its delivery.
			}
		}
	}

	private boolean _stopped = false;
	@Override
	protected void onStart() {
		super.onStart();
		Cocos2dxHelper.resumeBackgroundMusic();
		Cocos2dxHelper.resumeAllEffects();
		
		_stopped = false;
	}

	@Override
	public void onStop() {
		super.onStop();
        Cocos2dxHelper.pauseAllEffects();
        Cocos2dxHelper.pauseBackgroundMusic();
		_stopped = true;
	}

}
