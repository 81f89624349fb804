/*
 * The game values that AlarmHelper.setPushData receives and the push code reads back. The server
 * time is kept as PUSH_NOW (seconds), the season as PUSH_SEASON for the reset after boot, the
 * enter state as enterSuccessStateCode and the login setting URL as loginsettingurl in the push
 * preferences, where ServiceCommon, AlarmHelper and Common read them; an enter state below 0
 * means the player has not entered the game.
 */
package com.zalrilin.util;

import com.zalrilin.push.PreferenceManager;

public class GameInfoHelpTool {
	private static int gameSeason;
	private static int enterSuccessStateCode = -1;
	private static String serverName = "";

	public static int getGameSeason() {
		return gameSeason;
	}

	public static void setGameSeason(int season) {
		gameSeason = season;
		PreferenceManager.getInstance().edit().putInt("PUSH_SEASON", season).commit();
	}

	public static int getEnterSuccessStateCode() {
		return enterSuccessStateCode;
	}

	public static void setEnterSuccessStateCode(int code) {
		enterSuccessStateCode = code;
		PreferenceManager.getInstance().edit().putInt("enterSuccessStateCode", code).commit();
	}

	public static String getServerName() {
		return serverName;
	}

	public static void setServerName(String name) {
		serverName = name;
	}

	public static void setCurrentServerTime(int seconds) {
		PreferenceManager.getInstance().edit().putLong("PUSH_NOW", seconds).commit();
	}

	public static void setLoginSettingUrl(String url) {
		PreferenceManager.getInstance().edit().putString("loginsettingurl", url).commit();
	}
}
