/*
 * Stand-in for the Cocos2d-x engine's activity (the engine is a host program, not rebuilt here).
 * It renders nothing: it keeps the running activity for getContext, and runOnGLThread runs the
 * task on the UI thread in place of the engine's GL thread.
 */
package org.cocos2dx.lib;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

public abstract class Cocos2dxActivity extends Activity {
    private static Cocos2dxActivity sContext;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sContext = this;
        Cocos2dxHelper.init(this);
    }

    public static Context getContext() {
        return sContext;
    }

    public void runOnGLThread(Runnable task) {
        runOnUiThread(task);
    }
}
