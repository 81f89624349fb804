/*
 * Static bridge that schedules, cancels and configures local push alarms, saves push settings and
 * runs the game's exit flow. Every method uses the Context stored by init, so init must run first;
 * GameActivityBase calls it with itself during onCreate. Alarms are sent to ServiceReceiver as
 * broadcasts whose PendingIntent request code is the notify ID, so each ID maps to one alarm slot.
 * Push settings and the login URL are written synchronously with commit to the PreferenceManager
 * preferences.
 */
package com.zalrilin.fytx;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.pelmebex.sanguo15.R;
import com.zalrilin.application.BApplication;
import com.zalrilin.push.PreferenceManager;
import com.zalrilin.push.ServiceCommon;
import com.zalrilin.push.ServiceReceiver;
import com.zalrilin.util.GameInfoHelpTool;

import java.text.ParseException;

import org.cocos2dx.lib.Cocos2dxHelper;

public class AlarmHelper {
	/**
	 * exitGame and cancelNotify cast this to Activity and GameActivityBase, so it must be that
	 * activity and not the application context.
	 */
	private static Context ctx = null;
    
    public static void init(Context ctx)
    {
    	AlarmHelper.ctx = ctx;
    }
    
    /********************** 以下为推送通知相关功能 ********************/
    
    // 发送本地推送通知
    public static void sendNotify(String title, String msg, String timestamp, int notifyID){
    	Log.d("debug", "启动定时器：ID="+notifyID+"; title="+title+"; msg="+msg+"; timestamp="+timestamp);
    	// The title, message and ID travel as extras. FLAG_UPDATE_CURRENT with the same ID reuses
    	// the existing PendingIntent and replaces its extras, and AlarmManager.set with that
    	// PendingIntent replaces any alarm already pending for it.
    	Intent intent = new Intent(ctx, ServiceReceiver.class);
		intent.putExtra("title", title);
		intent.putExtra("msg", msg);
		intent.putExtra("id", notifyID);
		intent.setAction(ServiceCommon.PUSH_RepeatNotify);
		PendingIntent pi = PendingIntent.getBroadcast(ctx,notifyID, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		AlarmManager am = (AlarmManager)ctx.getSystemService(Context.ALARM_SERVICE);

		// timestamp is epoch milliseconds held in a string; a non-numeric value throws
		// NumberFormatException before anything is scheduled.
		am.set(AlarmManager.RTC_WAKEUP, Long.parseLong(timestamp), pi);
    }
    
    /**
	 * 定时重复发送
    * @param triggerAtMillis 首次触发时间 (毫秒)
    * @param intervalMillis 间隔 (毫秒)
    */
    public static void sendRepeatNotify(String title, String msg, String triggerAtMillis,String intervalMillis,int notifyID) {
		Log.i("sendRepeatNotify测试开始", "===>>> notify id:" + notifyID);
		Intent intent = new Intent(ctx, ServiceReceiver.class);
		intent.putExtra("title", title);
		intent.putExtra("msg", msg);
		intent.putExtra("id", notifyID);
		intent.setAction(ServiceCommon.PUSH_RepeatNotify);
		// Uses the same broadcast and request-code scheme as sendNotify, so a repeating alarm and
		// a one-shot alarm with the same ID share a slot and the later call wins.
		PendingIntent pi = PendingIntent.getBroadcast(ctx,notifyID, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		
		AlarmManager am = (AlarmManager)ctx.getSystemService(Context.ALARM_SERVICE);
		am.setRepeating(AlarmManager.RTC_WAKEUP, Long.parseLong(triggerAtMillis),
				Long.parseLong(intervalMillis), pi);// 间隔
		Log.i("sendRepeatNotify测试完成", "===>>> notify id:" + notifyID);
	}
    
    /**
	 * 每天重复发送
	 * @param tirggerTime 首次触发时间 (秒)
	 */
	public static void sendNotifyDaily(String title, String msg, String tirggerTime,
			int notifyID) {
		Log.i("info22222", "===>>> notify id:" + notifyID);

		// Converts the trigger from seconds to milliseconds and fixes the interval at 86400000 ms;
		// for example, tirggerTime "90" becomes "90000".
		String intervalMillis =String.valueOf(24 * 60 * 60 * 1000);  //每天一次
		String _tirggerTime = String.valueOf(Long.parseLong(tirggerTime)*1000);

		sendRepeatNotify(title,msg,_tirggerTime,intervalMillis,notifyID);
		Log.e("push2222", "一天推送:sendNotifyDaily===" + _tirggerTime+" "+notifyID);
	}
    
    public static void setServerlUrl(String url){		
		SharedPreferences sp = PreferenceManager.getInstance(BApplication.getContext());
		SharedPreferences.Editor ed = sp.edit();		
		ed.putString("loginsettingurl", url);
		ed.commit();	
		
		Log.e("push", "推送消息url:" + url);
	}

    
    public static void savePushPreference(int type, boolean isOn){
		String key = "";

		// Types 1 to 5 each select a setting key; setPushData calls this with exactly those five
		// values.
		switch(type){
		case 1: key = "SOUND_PUSH"; break;
		case 2: key = "PUSH_KINGCOMPETITION"; break;
		case 3: key = "PUSH_MINEFIGHT"; break;
		case 4: key = "PUSH_KINDOMFIGHT"; break;
		case 5: key = "PUSH_ARENA"; break;
		}

		SharedPreferences sp = PreferenceManager.getInstance(BApplication.getContext());
		SharedPreferences.Editor ed = sp.edit();		
		ed.putBoolean(key, isOn);
		ed.commit();		
	}
	
    
	public static void cancelNotify(final int notifyID){
		((GameActivityBase)ctx).runOnUiThread(new Runnable(){
			@Override
			public void run() {
	    		// The same intent as sendNotify schedules, so the PendingIntent matches its alarm.
	    		Intent intent = new Intent(ctx, ServiceReceiver.class).setAction(ServiceCommon.PUSH_RepeatNotify);
	    		PendingIntent pi = PendingIntent.getBroadcast(ctx, notifyID, intent, PendingIntent.FLAG_CANCEL_CURRENT);
	    		AlarmManager am = (AlarmManager)ctx.getSystemService(Context.ALARM_SERVICE);    		
	    		am.cancel(pi);				
			}});   	
    }
	
    /*********************** 以上为推送通知相关功能 ********************/
    
	public static void exitGame() {
		Log.e("进入退出函数","开始+++++++++++++++");
		((Activity)ctx).runOnUiThread(new Runnable() {

			@Override
			public void run() {
				Log.e("run函数","开始+++++++++++++++");
				// Without the exit dialog the game quits at once, but first it schedules the
				// offline reminders when the stored enterSuccessStateCode is 0.
				if (UnionCommon.ShowExitView == false) {
					if(PreferenceManager.getInstance(BApplication.getContext()).getInt(
							"enterSuccessStateCode", -1) ==0){ 
						Log.e("推送","开始+++++++++++++++");
						// Only nextSevenDayPush can throw ParseException here; catching it lets
						// the two-day and four-day pushes still run.
						try {
							ServiceCommon.nextSevenDayPush();
						} catch (ParseException e) {
							e.printStackTrace();
						}
						ServiceCommon.twoDaysOfflinePush();
						ServiceCommon.fourDaysOfflinePush();
					}
					
					// 直接退出游戏
					UnionCommon.ExitGame();
					return;
				}
				// The dialog is not cancelable, so it closes only through its two buttons; the
				// negative button does nothing beyond closing it.
				AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
				builder.setCancelable(false);
				builder.setIcon(R.drawable.icon);
				builder.setTitle(UnionCommon.GameName);
				builder.setMessage(String.format(UnionCommon.ExitConfirmFormat,
						UnionCommon.GameName));
				builder.setPositiveButton(UnionCommon.ConfirmText,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								if(PreferenceManager.getInstance(BApplication.getContext()).getInt(
										"enterSuccessStateCode", -1) ==0){ 
									Log.e("推送","开始+++++++++++++++");
									try {
										ServiceCommon.nextSevenDayPush();
									} catch (ParseException e) {
										e.printStackTrace();
									}
									ServiceCommon.twoDaysOfflinePush();
									ServiceCommon.fourDaysOfflinePush();
								}
								// doSomethingbeforeExit chooses UnionCommon.ExitGame over an
								// immediate System.exit(0), which ends the process.
								if (UnionCommon.doSomethingbeforeExit) {

									UnionCommon.ExitGame();
								}
								else {

									System.exit(0);
								}
							}

						});
				builder.setNegativeButton("取消",
						new DialogInterface.OnClickListener() {
							// 取消按钮事件监听
							public void onClick(DialogInterface dialog,
									int which) {

							} // 取消按钮事件监听结束
						});

				builder.create().show();

			}
		});
	}

	public static void nextDayPsh() {
		Log.e("推送", "第二天发送");
		ServiceCommon.NextDayPush(BApplication.getContext());
	}
	
	public static void setPushData(String currentServerTime,
			String gameSeason, String serverName, String loginSettingUrl,
			String enterSuccessStateCode) {
		// A nonzero code means the player did not enter the game, so only the code is stored and
		// nothing else runs, including the logging below.
		if (Integer.parseInt(enterSuccessStateCode) != 0) {
			Log.e("pushData", enterSuccessStateCode + "____没进入游戏");
			GameInfoHelpTool.setEnterSuccessStateCode(Integer
					.parseInt(enterSuccessStateCode));
			return;
		} else {
			// currentServerTime must fit in an int; any non-numeric or out-of-range field throws
			// NumberFormatException partway through the stores.
			GameInfoHelpTool.setCurrentServerTime(Integer
					.parseInt(currentServerTime));
			GameInfoHelpTool.setGameSeason(Integer.parseInt(gameSeason));
			GameInfoHelpTool.setServerName(serverName);
			GameInfoHelpTool.setEnterSuccessStateCode(Integer
					.parseInt(enterSuccessStateCode));
			GameInfoHelpTool.setLoginSettingUrl(loginSettingUrl);
			PreferenceManager.getInstance(BApplication.getContext());
			// Copies the five Cocos2d-x flags push_node_1 to push_node_5 into the matching setting
			// keys through savePushPreference, defaulting to true when a flag is unset.
			for(int m = 1; m < 6; m++){
				boolean value = Cocos2dxHelper.getBoolForKey(String
						.format("push_node_%d", m), true);
				Log.e("push_node",value + "__" + m);
				savePushPreference(m, value);
			}
		}
		Log.e("pushData", currentServerTime + "");
		Log.e("pushData", gameSeason + "");
		Log.e("pushData", serverName + "");
		Log.e("pushData", enterSuccessStateCode + "");
		Log.e("pushData", loginSettingUrl + "");
	
	}
}
