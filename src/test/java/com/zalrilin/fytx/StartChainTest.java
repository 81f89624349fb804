/*
 * Robolectric tests follow the launch chain from SplashActivity to WelcomeView to the game
 * activity fytx2, and check the local user store. Each activity is built through its lifecycle,
 * and the main looper is advanced by fixed spans of simulated time so that delayed steps run. The
 * started intents are then read from the activity's shadow.
 */
package com.zalrilin.fytx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.widget.Button;
import android.os.Looper;

import com.zalrilin.fytx.user.DBImpl;
import com.zalrilin.fytx.user.UserInfo;

import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class StartChainTest {

    @Test
    public void launcherOpensWelcomeViewOnceAfterTheSplash() {
        // Runs AsyncTask work inline on the calling thread, so the splash's background step
        // finishes while the looper is idled.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // The pause and resume pair repeats the resume, yet the checks below still expect
        // WelcomeView to be started only once.
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().pause().resume().get();
        // Five seconds of simulated time lets the delayed posts run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertTrue(splash.isFinishing());
        assertEquals(WelcomeView.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        assertNull(shadowOf(splash).getNextStartedActivity());
    }

    @Test
    public void grantedPermissionsStartTheGameActivity() {
        Application app = RuntimeEnvironment.getApplication();
        // Granting both permissions up front lets WelcomeView go straight on to the game activity.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        WelcomeView welcome = Robolectric.buildActivity(WelcomeView.class).setup().visible().windowFocusChanged(true).get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        Intent next = shadowOf(welcome).getNextStartedActivity();
        assertEquals(fytx2.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void deniedPermissionShowsTheRetryScreen() {
        WelcomeView welcome = Robolectric.buildActivity(WelcomeView.class).setup().visible().windowFocusChanged(true).get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        ShadowActivity.PermissionsRequest asked = shadowOf(welcome).getLastRequestedPermission();
        // Answers every requested permission with a denial.
        int[] denied = new int[asked.requestedPermissions.length];
        java.util.Arrays.fill(denied, PackageManager.PERMISSION_DENIED);
        welcome.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, denied);
        // The retry screen must show buttons with ids 1 and 2, and the activity must stay open.
        assertTrue(welcome.findViewById(1) instanceof Button);
        assertTrue(welcome.findViewById(2) instanceof Button);
        assertTrue(!welcome.isFinishing());
    }

    @Test
    public void userStoreKeepsOneRowPerOpenId() {
        DBImpl db = new DBImpl();
        UserInfo user = new UserInfo();
        user.setOpenId("o1");
        user.setLevel("3");
        // Saving the same openId a second time must update the row instead of adding one, which
        // leaves level 4.
        db.upDateUserInfo(RuntimeEnvironment.getApplication(), user);
        user.setLevel("4");
        db.upDateUserInfo(RuntimeEnvironment.getApplication(), user);
        List<UserInfo> users = db.getUserInfo(RuntimeEnvironment.getApplication());
        assertEquals(1, users.size());
        assertEquals("4", users.get(0).getLevel());
    }
}
