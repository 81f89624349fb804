/*
 * Schedules and cancels AlarmManager broadcasts to ServiceReceiver for polling, next-day and
 * offline reminders, and a seven-day cycle of seasonal event reminders. Target times are built as
 * "yyyy-MM-dd HH:mm:ss" strings and parsed back to absolute milliseconds. Polling, next-day and
 * offline alarms are relative elapsed-realtime wakeups; event alarms are absolute RTC alarms.
 * State is shared through PreferenceManager preferences: offline scheduling writes logoutTime and
 * checkPush reads it, PUSH_NOW holds server time in seconds, and each event action stores its
 * season. Every PendingIntent uses request code 0 and no flags, so alarms differ only by action
 * string: scheduling an action again replaces its alarm, and cancelling by that action removes it.
 */
package com.zalrilin.push;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.SystemClock;
import android.util.Log;

import com.zalrilin.util.AndroidHelpTool;
import com.zalrilin.util.GameInfoHelpTool;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class ServiceCommon {
	/**
	 * These values double as Intent actions, and alarms are matched by action alone. Changing one
	 * leaves alarms already set under the old string out of reach of cancel.
	 */
	public static final String TWO_DAY_OFFLINE_PUSH = "12";
	public static final String FOUR_DAY_OFFLINE_PUSH = "13";
	public static final String NEXT_DAY_PUSH = "11";
	public static final String PUSH_ACTIVITY_1 = "14";
	public static final String PUSH_ACTIVITY_2 = "15";
	public static final String PUSH_ACTIVITY_3 = "16";
	public static final String PUSH_ACTIVITY_4 = "17";
	public static final String PUSH_ACTIVITY_5 = "18";
	public static final String PUSH_ACTIVITY_6 = "19";
	public static final String PUSH_ACTIVITY_7 = "20";
	public static final String PUSH_RepeatNotify = "21";

	
	/**
	 * One hour. It is used when a requested delay is not positive, and doubled as the two-hour
	 * upper cap.
	 */
	private static long delayMillis = 3600000;// 1小时后轮询
	private static long nonetMillis = 1200000;// 20分钟
	/**
	 * Counts startAlarm calls in this process, for logging only. Being static, it restarts from
	 * zero with the process.
	 */
	private static long delayCount = 0;

	// 启动服务定时器
	public static void startAlarm(Context context, long nextMillis, int action) {
		// For action 4 with no connected network, the caller's delay is replaced by 20 minutes
		// before the clamps below.
		if (action == 4 && !isNetworkAvailable(context)) {
			// 无网络20分钟后再拉取
			nextMillis = nonetMillis;
		}
	
		// The clamps run in order: not positive becomes 1h, above 2h becomes 2h, at most 2s
		// becomes 2s. For example, 0 becomes 3600000, 10000000 becomes 7200000 and 500 becomes
		// 2000.
		if (nextMillis <= 0) {
			nextMillis = delayMillis;
		}

		if (nextMillis > delayMillis * 2) {
			nextMillis = delayMillis * 2;
		}
		if (nextMillis <= 2000) {
			nextMillis = 2000;
		}
	
		Intent in = new Intent(context, ServiceReceiver.class);
		
		// An earlier alarm with the same action is replaced, because the PendingIntent matches it.
		in.setAction("" + action);

		PendingIntent pt = PendingIntent.getBroadcast(context, 0, in, 0);

		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		delayCount++;

		Log.i("ALARM", CTime(Now(), "yyyy-MM-dd HH:mm:ss") + ": 第" + delayCount + "次" + nextMillis / 1000 + "秒"
				+ action + "运行..." + context.toString());

		// Elapsed realtime counts from boot and ignores wall-clock changes. The wakeup type wakes
		// the device when the alarm fires.
		am.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + nextMillis, pt);
	}

	//第二天的推送
	public static void NextDayPush(Context context) {
		// Takes the date one day ahead from Common.CTime (passed in seconds) and fixes the time at
		// 09:00:00. The string is then parsed in the JVM default time zone.
		String nextDateStr = Common.CTime((Common.Now()+86400000)/1000, "yyyy-MM-dd");
		nextDateStr += " 09:00:00";
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		long nextMms = 3600000;
		try {
			nextMms = df.parse(nextDateStr).getTime();
		} catch (ParseException e) {
			e.printStackTrace();
		}
		// Converts the absolute target into a delay from now. A non-positive delay schedules
		// nothing.
		nextMms = nextMms - Common.Now();
		if (nextMms <= 0) {
			return;
		}
		Intent intent = new Intent(context, ServiceReceiver.class);
		intent.setAction(NEXT_DAY_PUSH);
		PendingIntent nextDayPush = PendingIntent.getBroadcast(context, 0, intent, 0);
		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		Log.i("ALARM", "第二天推送："+nextMms+"/CTIME="+Common.CTime(nextMms/1000, "yyyy-MM-dd HH:mm:ss"));	
		am.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + nextMms, nextDayPush);
	}
	public static void twoDaysOfflinePush() {
		Log.i("ServiceCommon", "twoDaysOfflinePush()");

		// 172800000 ms is two days, so the target is 09:00 two calendar days ahead.
		String nextDateStr = Common.CTime((Common.Now() + 172800000) / 1000, "yyyy-MM-dd");
		nextDateStr += " 09:00:00";
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		long nextMms = 3600000;// 1小时
		try {
			nextMms = df.parse(nextDateStr).getTime();
		} catch (ParseException e) {
			e.printStackTrace();
		}
		nextMms = nextMms - Common.Now();
		if (nextMms <= 0) {
			// 非法/已过期
			return;
		}
		// Uses the current activity as context, so this needs AndroidHelpTool to hold one.
		Context context =AndroidHelpTool.getActivity();
		Intent intent = new Intent(context, ServiceReceiver.class);
		intent.setAction(TWO_DAY_OFFLINE_PUSH);
		PendingIntent twoDayPush = PendingIntent.getBroadcast(context, 0, intent, 0);
		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		Log.i("ServiceCommon", "twoDaysOfflinePush()" + SystemClock.elapsedRealtime() + "____" + nextMms);
		am.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + nextMms, twoDayPush);
		// logoutTime is written only after the alarm is set, because the early return skips it.
		// checkPush later measures time since logout from this value.
		SharedPreferences.Editor e = PreferenceManager.getInstance().edit();
		e.putLong("logoutTime", new Date().getTime());
		e.commit();
	}
	public static void fourDaysOfflinePush() {
		Log.i("ServiceCommon", "fourDaysOfflinePush()");

		// 345600000 ms is four days.
		String nextDateStr = Common.CTime((Common.Now() + 345600000) / 1000, "yyyy-MM-dd");
		nextDateStr += " 09:00:00";
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		long nextMms = 3600000;// 1小时
		try {
			nextMms = df.parse(nextDateStr).getTime();
		} catch (ParseException e) {
			e.printStackTrace();
		}
		nextMms = nextMms - Common.Now();
		if (nextMms <= 0) {
			// 非法/已过期
			return;
		}
		Log.i("ServiceCommon", "fourDaysOfflinePush1()");
		Context context =AndroidHelpTool.getActivity();
		Intent intent = new Intent(context, ServiceReceiver.class);
		intent.setAction(FOUR_DAY_OFFLINE_PUSH);
		PendingIntent fourDayPush = PendingIntent.getBroadcast(context, 0, intent, 0);
		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		Log.i("ServiceCommon", "fourDaysOfflinePush()" + nextMms);
		am.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + nextMms, fourDayPush);
		Log.i("ServiceCommon", "fourDaysOfflinePush2()");
		// Overwrites the logoutTime written by twoDaysOfflinePush when both run.
		SharedPreferences.Editor e = PreferenceManager.getInstance().edit();
		e.putLong("logoutTime", new Date().getTime());
		e.commit();
	}
	
	
	/**
	 * 七天活动推送设置
	 */
	public static void nextSevenDayPush() throws ParseException {
		SharedPreferences sp = PreferenceManager.getInstance();
		// PUSH_NOW is server time in seconds, hence the *1000 below.
		long currentServerTime = sp.getLong("PUSH_NOW", 1890662400L);
		Log.i("ServiceCommon", "nextSevenDayPush()" + currentServerTime);

		
		
		// Nothing is scheduled or stored unless Common.isEnterGameSuccess() is true.
		if (Common.isEnterGameSuccess()){
			SharedPreferences.Editor e = PreferenceManager.getInstance().edit();
			e.putString("serverName", GameInfoHelpTool.getServerName());
			
			Context context = AndroidHelpTool.getActivity();
			AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
			
			// 设置前，重新获取季节信息
			int season = Common.getGameSeason();
			String[] pushIndex= new String[]{ PUSH_ACTIVITY_1, PUSH_ACTIVITY_2, PUSH_ACTIVITY_3, PUSH_ACTIVITY_4,
					 PUSH_ACTIVITY_5,  PUSH_ACTIVITY_6,  PUSH_ACTIVITY_7, };
			
			long time = new Date(currentServerTime*1000).getTime();
			for (int i = 0; i < 7; i++) {
				// The int product peaks at 518400000 for i = 6, which is within int range.
				long nowMms = time + 86400000 * i;
				// Day i's date is formatted in GMT+8, since getSimpleDateFormat fixes the zone.
				String nextDateStr = Common.getSimpleDateFormat("yyyy-MM-dd").format(new Date(nowMms));
				
				SimpleDateFormat df = Common.getSimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				long nextMms = 0;
				Intent intent = new Intent(context, ServiceReceiver.class);
				switch (season) {
				case 0:
					
					// Season 0 targets 20:50 for either check; with both on, the second recomputes
					// the same value.
					nextDateStr += " 20:50:00";
					if (sp.getBoolean("PUSH_KINGCOMPETITION", true)) {
						nextMms = df.parse(nextDateStr).getTime() - time;
					}
					if (sp.getBoolean("PUSH_MINEFIGHT", true)) {
						nextMms = df.parse(nextDateStr).getTime() - time;
					}
					break;
				case 1:
					
					if (sp.getBoolean("PUSH_KINDOMFIGHT", true)) {
						nextDateStr += " 20:00:00";
						nextMms = df.parse(nextDateStr).getTime() - time;
					}
					
					break;
				// Season 2 leaves nextMms at 0, so that day gets no alarm.
				case 2:

					break;
				case 3:
					
					if (sp.getBoolean("PUSH_ARENA", true)) {
						nextDateStr += " 21:50:00";
						nextMms = df.parse(nextDateStr).getTime() - time;
					}
					break;
				default:
					break;
				}
				// nextMms only filters past times against server time; the alarm uses the absolute
				// parsed time. For example, with server time 21:00 and season 0 on day 0, 20:50
				// minus 21:00 is -10 minutes, so that day is skipped.
				if (nextMms > 0) {
					// Records which season the action for day i was scheduled under.
					e.putInt("season"+ pushIndex[i], season);
					intent.setAction(pushIndex[i]);
					PendingIntent push = PendingIntent.getBroadcast(context, 0, intent, 0);
					
					// An RTC alarm does not wake the device; it is delivered when the device next
					// wakes.
					am.set(AlarmManager.RTC, df.parse(nextDateStr).getTime(), push);
				}
				Log.e("nextSevenDayPush", "pushTime:" + nextDateStr);
				Log.e("nextSevenDayPush", i + " 季节：" + season  +" nowMms:"+nowMms
						+" nextMms：" + nextMms );
				// Seasons advance one per day and wrap 3 to 0, so four days cycle 0,1,2,3.
				season ++;
				// 季序环绕
				if (season > 3)
					season = 0;
			}
			// A single commit after the loop saves serverName and all per-action seasons together.
			e.commit();
		}

	
	}
	
	/**
	 * 开机后重新设置七天活动推送
	 */
	public static void  BootStartResetSevenDayPush(Context context) throws ParseException {

		SharedPreferences sp = PreferenceManager.getInstance(context);
		// With the default 99, day 0 hits the default branch. Then 100 wraps to 0, so days 1 to 6
		// use seasons 0,1,2,3,0,1.
		int season =sp.getInt("PUSH_SEASON", 99);
		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		String[] pushIndex= new String[]{ PUSH_ACTIVITY_1, PUSH_ACTIVITY_2, PUSH_ACTIVITY_3, PUSH_ACTIVITY_4,
				 PUSH_ACTIVITY_5,  PUSH_ACTIVITY_6,  PUSH_ACTIVITY_7, } ;
		for (int i = 0; i < 7; i++) {

			// PUSH_NOW 以秒保存
			long now = sp.getLong("PUSH_NOW", 1890662400L) * 1000L;
			// Device wall-clock time decides whether a target is still in the future.
			long phoneNow = System.currentTimeMillis();
			long nowMms = now + 86400000 * i;
			String nextDateStr = Common.getSimpleDateFormat("yyyy-MM-dd").format(new Date(nowMms));
			Log.e("GANG", "nextDate:" + nextDateStr);
			
			SimpleDateFormat df = Common.getSimpleDateFormat("yyyy-MM-dd HH:mm:ss");

			long nextMms = 0;
			Intent intent = new Intent(context, ServiceReceiver.class);
			switch (season) {
			case 0:
				
				nextDateStr += " 20:50:00";
				if (sp.getBoolean("PUSH_KINGCOMPETITION", true)) {
					nextMms = df.parse(nextDateStr).getTime() - phoneNow;
				}
				if (sp.getBoolean("PUSH_MINEFIGHT", true)) {
					nextMms = df.parse(nextDateStr).getTime() - phoneNow;
				}
				break;
			case 1:
				
				if (sp.getBoolean("PUSH_KINDOMFIGHT", true)) {
					nextDateStr += " 20:00:00";
					nextMms = df.parse(nextDateStr).getTime() - phoneNow;
				}
				
				break;
			case 2:
				
				break;
			case 3:
				
				if (sp.getBoolean("PUSH_ARENA", true)) {
					nextDateStr += " 21:50:00";
					nextMms = df.parse(nextDateStr).getTime() - phoneNow;
				}
				
				break;
			default:
				break;
			}
			// Only targets still ahead of the device clock are re-armed.
			if (nextMms > 0) {
				intent.setAction(pushIndex[i]);
				PendingIntent push = PendingIntent.getBroadcast(context, 0, intent, 0);
				
				am.set(AlarmManager.RTC, df.parse(nextDateStr).getTime(), push);
				Log.e("GANG", "Boot:pushTime:" + nextDateStr);
				Log.e("GANG", "Boot:" + i + " 季节：" + season +" nextMms：" + nextMms);
			}
			season++;
			// 季序环绕
			if (season > 3)
				season = 0;
		}
	}
	
	
	
	public static void checkPush(Context context) throws ParseException  {
		SharedPreferences sp = PreferenceManager.getInstance();
		long logoutTime = sp.getLong("logoutTime", 0);
		// 登出时间于当前时间的差
		long offlineMillis = new Date().getTime() - logoutTime;
		long twodays = 172800000;
		long fourdays = 345600000;
		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		// For example, after 3 days offline only the four-day alarm is cancelled. Within 2 days
		// both are cancelled.
		if (offlineMillis < fourdays) {
			Intent fourDayIntent = new Intent(context, ServiceReceiver.class);
			fourDayIntent.setAction(FOUR_DAY_OFFLINE_PUSH);
			PendingIntent fourDayPush = PendingIntent.getBroadcast(context, 0, fourDayIntent, 0);
			am.cancel(fourDayPush);
			
			if (offlineMillis < twodays) {
				Intent twoDayIntent = new Intent(context, ServiceReceiver.class);
				twoDayIntent.setAction(TWO_DAY_OFFLINE_PUSH);
				PendingIntent twoDayPush = PendingIntent.getBroadcast(context, 0, twoDayIntent, 0);
				am.cancel(twoDayPush);
			}
		}

		// 取消7天内所有活动推送
		int season = Common.getGameSeason();
		for (int i = 0; i < 7; i++) {
			String[] pushIndex= new String[]{ PUSH_ACTIVITY_1, PUSH_ACTIVITY_2, PUSH_ACTIVITY_3, PUSH_ACTIVITY_4,
					 PUSH_ACTIVITY_5,  PUSH_ACTIVITY_6,  PUSH_ACTIVITY_7, } ;
		

			
			Intent intent = new Intent(context, ServiceReceiver.class);
			// Extras take no part in PendingIntent matching, so each cancel removes the alarm for
			// that action whatever season it was set with.
			intent.putExtra("season", season);
			intent.setAction(pushIndex[i]);
			PendingIntent push = PendingIntent.getBroadcast(context, 0, intent, 0);
			am.cancel(push);
			season++;
			if (season > 3)
				season = 0;
		}
	}
	
	
	// ////////获取手机网络状态///////////////////////////////////
	public static boolean isNetworkAvailable(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

		if (cm == null) {
			Log.i("SERVICE", "getSystemService rend null");

		} else {
			// Returns true on the first network in CONNECTED state. It returns false when there is
			// none or the service is null.
			NetworkInfo[] info = cm.getAllNetworkInfo();
			if (info != null) {
				for (int i = 0; i < info.length; i++) {
					if (info[i].getState() == NetworkInfo.State.CONNECTED) {
						Log.i("SERVICE", info[i].getTypeName() + ":CONNECTED");
						return true;
					}
				}
			}
		}
		return false;
	}

	// ////////写文件///////////////////////////////////
	public static void WriterServiceInfo(Context context, String key, String value) {
		// Stored in the private "serverinfo" file. commit writes synchronously.
		SharedPreferences sp = context.getSharedPreferences("serverinfo", Context.MODE_PRIVATE);
		SharedPreferences.Editor ed = sp.edit();

		ed.putString(key, value);
		ed.commit();
	}

	// ////////读文件///////////////////////////////////
	public static String getServiceInfo(Context context, String key, String defValue) {

		SharedPreferences sp = context.getSharedPreferences("serverinfo", Context.MODE_PRIVATE);
		return sp.getString(key, defValue);
	}

	// 获取当前时间戳
	public static long Now() {
		Date myNow = new Date();
		return myNow.getTime();
	}

	// 获取当前秒数
	public static long Minute() {
		Date myNow = new Date();
		// Returns the seconds field (0–59) of the current time, not minutes.
		return myNow.getSeconds();
	}

	// 按格式输出时间
	public static String CTime(long nowTime, String pattern) {
		// nowTime is in milliseconds here, unlike the seconds value passed to Common.CTime above.
		Date myNow = getDate(nowTime);
		SimpleDateFormat zDay = getSimpleDateFormat(pattern);
		String bkDay = zDay.format(myNow);

		return bkDay;
	}

	public static Date getDate(long nowTime) {
		// Sets the whole process's default time zone to GMT+8. This affects every later
		// SimpleDateFormat built without an explicit zone, such as those in the offline methods.
		TimeZone.setDefault(TimeZone.getTimeZone("GMT+8"));
		Date myNow = new Date(nowTime);
		return myNow;
	}

	public static SimpleDateFormat getSimpleDateFormat(String pattern) {
		SimpleDateFormat zDay = new SimpleDateFormat(pattern);
		TimeZone.setDefault(TimeZone.getTimeZone("GMT+8"));
		// The returned formatter is pinned to GMT+8 even if the default is changed again later.
		zDay.setTimeZone(TimeZone.getDefault());
		return zDay;
	}

}
