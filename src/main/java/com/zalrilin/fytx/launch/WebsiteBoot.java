/*
 * Gets the current Cocos2dx activity through a reflective call to its static getContext and passes
 * it to LaunchGate.attach. Returns true only once that call has been reached; a non-Activity
 * result or a reflection error returns false, and the error is also logged.
 */
package com.zalrilin.fytx.launch;

import android.app.Activity;
import android.util.Log;

// 通过反射取得当前 Cocos2dx Activity，并挂上本地账号入口。
public final class WebsiteBoot {
    private WebsiteBoot() {}

    public static boolean attach() {
        try {
            Object host = Class.forName("org.cocos2dx.lib.Cocos2dxActivity")
                    .getMethod("getContext")
                    .invoke(null);
            if (!(host instanceof Activity)) return false;
            LaunchGate.attach((Activity) host);
            return true;
        } catch (ReflectiveOperationException e) {
            Log.e("DadaiLaunch", "Cannot attach local account panel", e);
            return false;
        }
    }
}
