/*
 * Turns broadcast alarms and server data into status-bar notifications for the game. onReceive
 * maps the intent action to a PushInfo and hands it to setNotiType; the text comes from fixed
 * string resources, from a per-activity "season" value in PreferenceManager, or from the intent's
 * "title" and "msg" extras. checkServer instead fetches a JSON array of PushInfo from a URL, keeps
 * only entries newer than the stored "push_last_time", and reschedules its alarm through
 * ServiceCommon. setNotiType filters by app version code, and sendNotifi builds the intent and
 * posts the notification, creating the channel first on Android 8.0 and later.
 */
package com.zalrilin.push;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import java.text.ParseException;

import com.google.gson.Gson;
import com.pelmebex.sanguo15.R;
import com.zalrilin.fytx.UnionCommon;

import org.apache.http.HttpStatus;

public class ServiceReceiver extends BroadcastReceiver {
		private static final String PUSH_CHANNEL_NAME = "PUSH_NOTIFY_NAME";
		private static final String PUSH_CHANNEL_ID = "PUSH_NOTIFY_ID";
	    /**
	     * Every notification is posted under this single id, so each new push replaces the one
	     * currently shown.
	     */
	    private static final int PUSH_NOTIFICATION_ID=1;

	private String getPushUrl(Context context) {
		return Common.getNoticePushUrl();
	}

	private void initConfig(Context context) {
	}

	/**
	 * Dispatches on the action string: the poll actions "3" to "6" fetch the server's push list
	 * through checkServer off the main thread, "11" to "13" use fixed resource texts, "14" to "20"
	 * go through pushActivity with the action as the push id, BOOT_COMPLETED sets the seven-day
	 * pushes again, and any other action takes its title and message from the intent extras.
	 */
	public void onReceive(final Context context, Intent intent) {
		final String rev = intent.getAction();
		Log.e("ServiceReceiver","_________开始" + rev);
		Log.i("ALARM", "onReceive=" + rev);
		if (rev.matches("[3-6]")) {
			new Thread(new Runnable() {
				public void run() {
					checkServer(context, rev);
				}
			}).start();
		} else if (rev.equals(ServiceCommon.NEXT_DAY_PUSH)) {
			setNotiType(context, new PushInfo(context.getString(R.string.push_tip), context.getString(R.string.push_lottry)));
		} else if(rev.equals(ServiceCommon.TWO_DAY_OFFLINE_PUSH)){
			// The reward string is formatted with 2 here and with 4 for the four-day action.
			setNotiType(context, new PushInfo(1, UnionCommon.GameName,String.format(context.getString(R.string.push_getReward), 2)));
		} else if(rev.equals(ServiceCommon.FOUR_DAY_OFFLINE_PUSH)){
			setNotiType(context, new PushInfo(2, UnionCommon.GameName,String.format(context.getString(R.string.push_getReward), 4)));
		} else if (rev.equals(ServiceCommon.PUSH_ACTIVITY_1)) {
			pushActivity(context,ServiceCommon.PUSH_ACTIVITY_1);
		} else if (rev.equals(ServiceCommon.PUSH_ACTIVITY_2)) {
			pushActivity(context,ServiceCommon.PUSH_ACTIVITY_2);
		} else if (rev.equals(ServiceCommon.PUSH_ACTIVITY_3)) {
			pushActivity(context,ServiceCommon.PUSH_ACTIVITY_3);
		} else if (rev.equals(ServiceCommon.PUSH_ACTIVITY_4)) {
			pushActivity(context,ServiceCommon.PUSH_ACTIVITY_4);
		} else if (rev.equals(ServiceCommon.PUSH_ACTIVITY_5)) {
			pushActivity(context,ServiceCommon.PUSH_ACTIVITY_5);
		} else if (rev.equals(ServiceCommon.PUSH_ACTIVITY_6)) {
			pushActivity(context,ServiceCommon.PUSH_ACTIVITY_6);
		} else if (rev.equals(ServiceCommon.PUSH_ACTIVITY_7)) {
			pushActivity(context,ServiceCommon.PUSH_ACTIVITY_7);
		} else if (rev.equals(Intent.ACTION_BOOT_COMPLETED)) {
			try {
				ServiceCommon.BootStartResetSevenDayPush(context);
			} catch (ParseException e) {
				e.printStackTrace();
			}
		} else {
			Log.i("ALARM", "网络推送=" + rev);
			// Missing extras give a null title and message, and the PushInfo is still passed on.
			setNotiType(context,
					new PushInfo(intent.getStringExtra("title"), intent
							.getStringExtra("msg")));
		}
	}
	
	/**
	 * Chooses texts by the value stored under "season" plus the push id, for example key
	 * "season14" for action "14", defaulting to -1.
	 */
	private void pushActivity(Context context,String pushId){
		String serverName=PreferenceManager.getInstance(context).getString("serverName", "");
		int season=PreferenceManager.getInstance(context).getInt("season"+pushId, -1);
		Log.e("GANG", "季节:" + season +" pushId:"+pushId);
		// Value 0 posts two notifications, and 1 and 3 post one each; 2, -1 and any other value
		// post nothing. pushId comes from onReceive as one of "14" to "20", so parseInt succeeds.
		switch (season) {
		case 0:
			setNotiType(context, new PushInfo(Integer.parseInt(pushId), UnionCommon.GameName,String.format(context.getString(R.string.push_pour2), serverName)));
			// Posted with the same notification id as the line above, so this one replaces it on
			// screen.
			setNotiType(context, new PushInfo(Integer.parseInt(pushId), UnionCommon.GameName,String.format(context.getString(R.string.push_king3), serverName)));
			break;
		case 1:
			setNotiType(context, new PushInfo(Integer.parseInt(pushId), UnionCommon.GameName,String.format(context.getString(R.string.push_mine4), serverName)));
			break;
		case 3:
			setNotiType(context, new PushInfo(Integer.parseInt(pushId), UnionCommon.GameName,String.format(context.getString(R.string.push_qunyinghui5), serverName)));
			break;
		default:
			break;
        }
	}

	/**
	 * Does nothing, and schedules no alarm, when the URL is null or shorter than 5 characters.
	 */
	private void checkServer(Context context, String action) {
		Log.i("checkServer", "调用checkServer()");
		String url = getPushUrl(context);
		Log.i("checkServer", "调用checkServer()" + url);
		if (url != null && url.length() >= 5) {
			GetHttp getHttp = new GetHttp(url);
			getHttp.setUserAgent("");
			getHttp.GetWeb();
			int state = getHttp.getState();
			String Result = getHttp.getResult();
			Log.i("checkServer", "Result=" + Result);
			// A non-200 response schedules the alarm with 90000L and skips parsing.
			if (state != HttpStatus.SC_OK) {
				ServiceCommon.startAlarm(context, 90000L, 4);
				return;
			}
			Gson gson = new Gson();
			PushInfo[] pushInfo = null;
			try {
				// A parse failure is only printed; pushInfo stays null and takes the null branch
				// below.
				pushInfo = gson.fromJson(Result, PushInfo[].class);
			} catch (Exception e) {
				e.printStackTrace();
			}
			if (pushInfo == null) {
				Log.i("checkServer", "pushInfo == null");
				ServiceCommon.startAlarm(context, 0L, 5);
				return;
			}
			// The stored value defaults to "0", which the clamp below raises to the start of the
			// window.
			long lastPushTime = Long.parseLong(ServiceCommon.getServiceInfo(context, "push_last_time", "0"));
			Log.i("ALARM", "最后收信时间" + lastPushTime + "================" + context.toString());
			// only look back at most 14 days
			if (lastPushTime < ServiceCommon.Now() - 1209600000L) {
				// 1209600000 ms is 14 × 86400000 ms; a stored 0 becomes now minus 14 days, so
				// older server entries are not shown.
				lastPushTime = ServiceCommon.Now() - 1209600000L;
			}
			Log.i("ALARM", "最后收信时间" + ServiceCommon.CTime(lastPushTime, "yyyy-MM-dd HH:mm:ss"));
			long newPushTime = 0L;
			// Only entries strictly newer than lastPushTime are shown, and newPushTime keeps the
			// largest time among them; with new times 5, 9 and 7, 9 is saved.
			for (int i = 0; i < pushInfo.length; i++) {
				if (pushInfo[i].getTime() > lastPushTime) {
					setNotiType(context, pushInfo[i]);
					if (newPushTime < pushInfo[i].getTime()) {
						newPushTime = pushInfo[i].getTime();
					}
				}
			}
			// When nothing new was shown the stored time is left as is, so the next check uses the
			// same cutoff.
			if (newPushTime > 0L) {
				ServiceCommon.WriterServiceInfo(context, "push_last_time", String.valueOf(newPushTime));
				Log.i("ALARM", "保存收信时间" + ServiceCommon.CTime(newPushTime, "yyyy-MM-dd HH:mm:ss"));
			}
			ServiceCommon.startAlarm(context, 0L, 6);
			return;
		}
	}

	/**
	 * Shows the push only if it lists no versions or the installed versionCode is among them. If
	 * the package lookup fails the code stays 0, so a list without 0 suppresses the push.
	 */
	public void setNotiType(Context context, PushInfo pushInfo) {
		if (pushInfo == null) {
			return;
		}
		Log.i("ALARM", "setNotiType=" + pushInfo.getTitle() + "/"
				+ pushInfo.getMessage());
		int[] vercodes = pushInfo.getVersions();
		Log.i("ALARM", "VercodesA=" + (vercodes != null));
		if (vercodes != null && vercodes.length > 0) {
			int curVercode = 0;
			boolean find = false;
			try {
				PackageInfo pinfo = context.getPackageManager()
						.getPackageInfo(context.getPackageName(),
								PackageManager.GET_CONFIGURATIONS);
				curVercode = pinfo.versionCode;
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
			for (int tmp : vercodes) {
				if (curVercode == tmp) {
					// 存在
					find = true;
					break;
				}
			}
			if (!find) {
				// 没有找到对应的版本号
				return;
			}
		}
		Log.i("ALARM", "准备谈推送通知");
		sendNotifi(context, pushInfo);
		
}
	
	/**
	 * A URL in the PushInfo gives a browsable VIEW intent; otherwise the game's WelcomeView class
	 * is loaded by name, and if either step throws, no notification is posted.
	 */
	@SuppressLint("NewApi") 
	private void sendNotifi(Context context, PushInfo pushInfo) {
		NotificationManager myNotiManager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		Intent Notifyintent = null;
		try {
			if (pushInfo.getUrl() != null) {
				// 打开指定网址
				Notifyintent = new Intent();
				Notifyintent.setAction("android.intent.action.VIEW");
				Notifyintent.addCategory("android.intent.category.BROWSABLE");
				Notifyintent.setData(Uri.parse(pushInfo.getUrl()));
				Log.i("ALARM", "打开网址=" + pushInfo.getUrl());
			} else {
				// 打开游戏
				Log.i("ALARM", "打开风云天下");
				Notifyintent = new Intent(context,
						Class.forName("com.zalrilin.fytx.WelcomeView"));
			}
		} catch (Exception e) {
			e.printStackTrace();
			return;
		}
		
		// NEW_TASK is needed because the activity would be started from a receiver context, not
		// from an activity.
		Notifyintent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		PendingIntent appintent = PendingIntent.getActivity(context, 0,
				Notifyintent, 0);
		String title = pushInfo.getTitle();
		int icon = R.drawable.icon; // 小图标
		// Pushes titled with the push_tip string, such as action "11", use the mmface icon
		// instead.
		if (context.getString(R.string.push_tip).equals(title)) {
			icon = R.drawable.mmface;
		}
		
		
		  // From Android 8.0 a notification needs an existing channel; it is created on the first
		  // post and reused by later calls.
		  if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.O){
			  NotificationChannel channel=myNotiManager.getNotificationChannel(PUSH_CHANNEL_ID);
			  boolean isExist=channel!=null;
			  if (!isExist) {
				channel = new NotificationChannel(PUSH_CHANNEL_ID,PUSH_CHANNEL_NAME,NotificationManager.IMPORTANCE_HIGH);
				myNotiManager.createNotificationChannel(channel);
			}
		        Notification notification=getChannelNotification(context,pushInfo,icon,appintent).build();
	            notification.flags |= Notification.FLAG_AUTO_CANCEL;
	            myNotiManager.notify(PUSH_NOTIFICATION_ID, notification);
		  }else {
			Notification build = getNotification_25(context,pushInfo,icon,appintent).build();
			build.flags |= Notification.FLAG_AUTO_CANCEL;
			myNotiManager.notify(PUSH_NOTIFICATION_ID, build);
		}
	}
	/**
	 * Only reached from the SDK O branch, where the channel-aware Builder constructor exists.
	 */
	@TargetApi(26)
	private Notification.Builder getChannelNotification(Context context,PushInfo pushInfo,int icon, PendingIntent appintent) {
		Notification.Builder builder = new Notification.Builder(context, PUSH_CHANNEL_ID)
        .setContentTitle(pushInfo.getTitle())
        .setContentText(pushInfo.getMessage())
        .setSmallIcon(icon)
        .setTicker(pushInfo.getMessage())
        .setContentIntent(appintent)
        .setAutoCancel(true);
		return builder;
	}
	/**
	 * Pre-Oreo path, using NotificationCompat's builder without a channel id.
	 */
	private NotificationCompat.Builder getNotification_25(Context context,PushInfo pushInfo,int icon, PendingIntent appintent) {
		NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
				.setContentTitle(pushInfo.getTitle())
				.setContentText(pushInfo.getMessage())
				.setSmallIcon(icon)
				.setTicker(pushInfo.getMessage())
				.setContentIntent(appintent)
				.setAutoCancel(true);
		return builder;
	}
}
