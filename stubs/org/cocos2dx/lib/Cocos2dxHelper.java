/*
 * Stand-in for the Cocos2d-x engine's helper (the engine is a host program, not rebuilt here).
 * UserDefault values live in the engine's shared preferences file, the writable path is the
 * app's files folder, and sound calls only flip the playing state, as no sound engine runs.
 */
package org.cocos2dx.lib;

import android.content.Context;
import android.content.SharedPreferences;

public class Cocos2dxHelper {
    private static final String PREFS_NAME = "Cocos2dxPrefsFile";
    private static Context sContext;
    private static boolean sMusicPaused;
    private static boolean sEffectsPaused;

    static void init(Context context) {
        sContext = context.getApplicationContext();
    }

    private static SharedPreferences prefs() {
        return sContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static boolean getBoolForKey(String key, boolean defaultValue) {
        return prefs().getBoolean(key, defaultValue);
    }

    public static String getStringForKey(String key, String defaultValue) {
        return prefs().getString(key, defaultValue);
    }

    public static void setStringForKey(String key, String value) {
        prefs().edit().putString(key, value).apply();
    }

    public static String getCocos2dxWritablePath() {
        return sContext.getFilesDir().getAbsolutePath();
    }

    public static void pauseBackgroundMusic() {
        sMusicPaused = true;
    }

    public static void resumeBackgroundMusic() {
        sMusicPaused = false;
    }

    public static void pauseAllEffects() {
        sEffectsPaused = true;
    }

    public static void resumeAllEffects() {
        sEffectsPaused = false;
    }

    public static boolean isSoundPaused() {
        return sMusicPaused && sEffectsPaused;
    }
}
