/*
 * Static helpers for time formatting, game-state checks, deriving a push URL and building a device
 * description string. The date helpers take times in seconds and reset the process-wide default
 * time zone to GMT+8 on every call, so any other code that uses the default zone sees that change.
 * MBInfo joins manufacturer, model, OS release, screen size and the identifier helpers. Those
 * helpers read IMSI, device id and MAC only when UnionCommon.isMacAndImei is true and otherwise
 * use placeholders.
 */
package com.zalrilin.push;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;

import com.zalrilin.application.BApplication;
import com.zalrilin.fytx.UnionCommon;
import com.zalrilin.util.AndroidHelpTool;
import com.zalrilin.util.GameInfoHelpTool;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

@SuppressLint("DefaultLocale")
public class Common {
	public static long Now() {
		Date myNow = new Date(); // 取得现在时间
		// Returns milliseconds, while CTime and getDate(long) expect seconds, so the value must be
		// divided by 1000 before passing it to them.
		return myNow.getTime();
	}

	// UNIX时间 转换日期
	public static String CTime(long nowTime, String pattern) {
		// nowTime is in seconds; e.g. 1 with pattern "HH:mm" gives "08:00", because the
		// formatter's zone is GMT+8.
		Date myNow = getDate(nowTime);

		SimpleDateFormat zDay = getSimpleDateFormat(pattern);
		String bkDay = zDay.format(myNow);
		return bkDay;
	}

	/**
	 * Formats a millisecond span as HH:MM:SS with an optional leading minus. E.g. 3723000 gives
	 * "01:02:03", and -61000 gives "-00:01:01". Leftover milliseconds are dropped, and hours are
	 * not capped, so 100 hours gives "100:00:00".
	 */
	public static String ReciprocalTime(long tl) {
		String Result = "";
		if (tl < 0) {
			tl = Math.abs(tl);
			Result = "-";
		}
		long[] numAry = new long[] { 1000l * 3600, 1000l * 60, 1000l };
		long Resint = 0;
		for (long num : numAry) {
			// The separator goes before every unit except hours.
			if (num != numAry[0])
				Result += ":";
			// A remainder smaller than the unit prints "00" and is carried unchanged to the next,
			// smaller unit.
			if (tl >= num) {
				Resint = tl / num;
				if (Resint < 10)
					Result += "0" + Resint;
				else
					Result += Resint;
				tl = tl % num;
			} else
				Result += "00";
		}
		return Result;
	}

	/**
	 * 获取当前时区Date
	 */
	@SuppressLint("SimpleDateFormat")
	public static Date getDate() {
		SimpleDateFormat sdf = new SimpleDateFormat();
		TimeZone.setDefault(TimeZone.getTimeZone("GMT+8"));
		sdf.setTimeZone(TimeZone.getDefault());
		// The returned Date is only an instant; the lasting effect of this call is the change to
		// the default zone.
		Date currentDate = new Date();
		return currentDate;
	}

	/**
	 * 将秒级UNIX时间转换为Date
	 */
	public static Date getDate(long timeMillis) {
		TimeZone.setDefault(TimeZone.getTimeZone("GMT+8"));
		// Seconds are scaled to milliseconds here; 1700000000 becomes 1700000000000.
		Date currentDate = new Date(timeMillis * 1000);
		return currentDate;
	}

	/**
	 * 获取当前时区SimpleDateFormat
	 */
	@SuppressLint("SimpleDateFormat")
	public static SimpleDateFormat getSimpleDateFormat() {
		SimpleDateFormat sdf = new SimpleDateFormat();
		TimeZone.setDefault(TimeZone.getTimeZone("GMT+8"));
		sdf.setTimeZone(TimeZone.getDefault());

		return sdf;
	}

	/**
	 * 获取当前时区SimpleDateFormat
	 */
	@SuppressLint("SimpleDateFormat")
	public static SimpleDateFormat getSimpleDateFormat(String pattern) {
		SimpleDateFormat sdf = new SimpleDateFormat(pattern);
		// The GMT+8 zone is applied both to the process default and to this formatter.
		TimeZone.setDefault(TimeZone.getTimeZone("GMT+8"));
		sdf.setTimeZone(TimeZone.getDefault());

		return sdf;
	}
	// 获取游戏的服 ID
	public static final int getGameSeason() {
		return GameInfoHelpTool.getGameSeason();
	}

	public static boolean isEnterGameSuccess() {
		// Any state code of zero or above counts as having entered the game.
		return GameInfoHelpTool.getEnterSuccessStateCode() >= 0;
	}

	
	/**
	 * 由shared里面保存的登录设置地址推导推送地址
	 * 
	 * @return
	 */
	public static String getNoticePushUrl() {
		String loginSettingUrl = PreferenceManager.getInstance(
				BApplication.getContext()).getString("loginsettingurl", "");
		String noticePushUrl = "";
		Log.i("Common", "Common_settingUrl = " + loginSettingUrl);
		// Every "/server/" is replaced, e.g. "a/server/b" becomes "a/notice/push/b". A saved URL
		// without that segment, or no saved URL, gives "".
		boolean _success = loginSettingUrl.contains("/server/");
		if (_success) {
			noticePushUrl = loginSettingUrl.replaceAll("/server/",
					"/notice/push/");
			Log.e("Config", "noticePushUrl+++" + noticePushUrl);
		} else {
			Log.e("Config", "无法解析推送Push的地址!!Config.Notice_Push_Url");
		}

		return noticePushUrl;
	}

	// 取得手机识别信息
	public static String MBInfo(Context context) {
		// The result has the shape "DEC:MAKER model |
		// release|width|height,VER:...,IMEI:...,IMSI:...", with the manufacturer upper-cased.
		int[] px = getPixels();
		String mbinfo = "DEC:" + Build.MANUFACTURER.toUpperCase()
				+ " " + Build.MODEL + " | "
				+ Build.VERSION.RELEASE + "|"
				+ px[0] + "|" + px[1] + "," + "VER:" + getImeiAndMac(context)
				+ "," + "IMEI:" + getImei(context) + "," + "IMSI:"
				+ getImsi(context);
		Log.i("MBInfo", mbinfo);
		return mbinfo;
	}

	// 取得IMSI
	public static String getImsi(Context context) {
		String Imsi = "0";
		TelephonyManager telMgr = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);
		// The result is "0" when the flag is off or the subscriber id is null.
		if (UnionCommon.isMacAndImei && telMgr.getSubscriberId() != null)
			Imsi = telMgr.getSubscriberId();
		return Imsi;
	}

	// 取得IMEI与MAC组合识别串（IMEI部分固定为"null"）
	public static String getImeiAndMac(Context context) {
		TelephonyManager tm = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);
		String Imei = null;
		if (UnionCommon.isMacAndImei)
			tm.getDeviceId();
		Imei = "null";

		// 取得MAC
		WifiManager wifi = (WifiManager) AndroidHelpTool.getActivity()
				.getSystemService(Context.WIFI_SERVICE);
		String mac = null;
		if (UnionCommon.isMacAndImei)
			mac = wifi.getConnectionInfo().getMacAddress();
		if (mac == null)
			mac = "null";

		// Colons are stripped, e.g. "aa:bb" becomes "aabb"; the fallback "null" is unchanged.
		mac = mac.replace(":", "");
		Imei = Imei + "|" + mac;
		
		Log.e("getImeiAndMac", " Imei + mac : " + Imei);
		
		return Imei;

	}
    
	// 取得IMEI与MAC的MD5哈希
	public static String getImei(Context context) {
		TelephonyManager tm = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);
		String Imei = null;
		if (UnionCommon.isMacAndImei)
			Imei = tm.getDeviceId();
		if (Imei == null)
			Imei = "null";

		// 取得MAC
		WifiManager wifi = (WifiManager) BApplication.getContext()
				.getSystemService(Context.WIFI_SERVICE);
		String mac = null;
		if (UnionCommon.isMacAndImei)
			mac = wifi.getConnectionInfo().getMacAddress();
		if (mac == null)
			mac = " null ";

		// Unlike getImeiAndMac, the MAC keeps its colons and the fallback is " null " with spaces.
		// With the flag off the hash input is "null  null ", so changing this format changes every
		// resulting hash.
		Imei = Imei + " " + mac;
		Imei = MessageDigestUtil.getMD5(Imei);
		Log.e("getImei", "md5 : " + Imei);
		return Imei;

	}
	
	// 取得系統解析度
	public static int[] getPixels() {

		// Needs a current activity from AndroidHelpTool. Entries 3 and 4 repeat the width and
		// height after densityDpi.
		Activity avy = AndroidHelpTool.getActivity();
		DisplayMetrics dm = new DisplayMetrics();
		avy.getWindowManager().getDefaultDisplay().getMetrics(dm);
		int[] res = new int[] { dm.widthPixels, dm.heightPixels, dm.densityDpi,
				dm.widthPixels, dm.heightPixels };
		Log.i("TIGER", "PixelsWidth=" + dm.widthPixels + "/Height="
				+ dm.heightPixels + "/density=" + dm.density + "/densityDpi="
				+ dm.densityDpi);
		return res;
	}
}
