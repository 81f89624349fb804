/*
 * The README's start command: runs the app under Robolectric (the Android host here) as a player
 * starts it. It opens the manifest's launcher activity, moves the main looper on through the
 * splash and the logo delay, grants the permissions when asked, follows each activity that is
 * started and prints it, and ends once fytx2 runs and its heartbeat reaches the engine stand-in.
 * JUnit only provides Robolectric's sandbox; this is a program run: StartRun.main.
 */
package com.zalrilin.fytx;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;

import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class StartRun {
    /** The function id the Lua game registers for its heartbeat through UnionCommon. */
    private static final int HEARTBEAT_FUNCTION = 1;

    public static void main(String[] args) {
        Result result = new JUnitCore().run(StartRun.class);
        result.getFailures().forEach(failure -> System.out.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        System.out.println("application: " + app.getClass().getName());
        Intent next = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity screen = null;
        for (int step = 0; step < 60 && !(screen instanceof fytx2); step++) {
            if (next != null) {
                screen = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next)
                        .setup().visible().windowFocusChanged(true).get();
                System.out.println("screen: " + screen.getClass().getName());
                next = null;
                continue;
            }
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
            ShadowActivity shadow = shadowOf(screen);
            ShadowActivity.PermissionsRequest asked = shadow.getLastRequestedPermission();
            if (asked != null && !screen.isFinishing()
                    && app.checkSelfPermission(asked.requestedPermissions[0]) != PackageManager.PERMISSION_GRANTED) {
                System.out.println("permissions asked, granted: " + String.join(", ", asked.requestedPermissions));
                shadowOf(app).grantPermissions(asked.requestedPermissions);
                int[] granted = new int[asked.requestedPermissions.length];
                java.util.Arrays.fill(granted, PackageManager.PERMISSION_GRANTED);
                screen.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, granted);
            }
            next = shadow.getNextStartedActivity();
        }
        if (!(screen instanceof fytx2)) throw new IllegalStateException("fytx2 did not start");
        UnionCommon.setTakeHeartbeatFunctionId(HEARTBEAT_FUNCTION);
        for (int i = 0; i < 3; i++) {
            Thread.sleep(1000);
            ShadowLooper.idleMainLooper();
        }
        synchronized (Cocos2dxLuaJavaBridge.class) {
            long beats = Cocos2dxLuaJavaBridge.received.stream().filter((HEARTBEAT_FUNCTION + " success")::equals).count();
            System.out.println("heartbeats received by the engine: " + beats);
            if (beats == 0) throw new IllegalStateException("no heartbeat reached the engine");
        }
    }
}
