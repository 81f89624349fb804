/*
 * Drives ServiceReceiver directly with numeric action strings and inspects the results through
 * Robolectric's notification and alarm shadows. Every posted notification is read as id 1, so only
 * the latest one can be checked. Server-backed polls are expected to finish asynchronously and
 * schedule a follow-up alarm. That alarm is used as the signal to stop waiting. Other actions post
 * fixed or extra-supplied texts at once, and the seven-day and boot paths are checked through the
 * set of scheduled alarm actions.
 */
package com.zalrilin.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.zalrilin.util.GameInfoHelpTool;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.GameServer;

@RunWith(RobolectricTestRunner.class)
public class ServerPushTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private GameServer server;
    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void stop() {
        // The failure and fixed-text tests never start a server, so the field can still be null
        // here.
        if (server != null) server.stop();
    }

    /**
     * Gives null when nothing has been posted with id 1, which the failed-poll and boot tests rely
     * on.
     */
    private Notification posted() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1);
    }

    /**
     * Waits up to 100 × 50 ms for any alarm to be scheduled, treating the rescheduling alarm as
     * the sign that the receiver's background work has ended.
     */
    private void receive(Intent intent) throws Exception {
        new ServiceReceiver().onReceive(app, intent);
        for (int i = 0; i < 100 && shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).peekNextScheduledAlarm() == null; i++) {
            Thread.sleep(50);
        }
    }

    @Test
    public void pollShowsOnlyEntriesNewerThanTheLastPush() throws Exception {
        File data = folder.newFolder();
        long now = System.currentTimeMillis();
        // With push_last_time set to now − 3,600,000, the entry at now − 7,200,000 is older and
        // must be skipped. The entry at now − 60,000 has version [55000] and a url, and it is the
        // one expected to be shown. The entry at now − 30,000 has version [1] and is not shown,
        // yet its time becomes the new push_last_time.
        Files.write(new File(data, "push.json").toPath(), ("[{\"title\":\"旧\",\"message\":\"old\",\"time\":" + (now - 7200000L)
                + "},{\"title\":\"新活动\",\"message\":\"new\",\"url\":\"https://127.0.0.1/e\",\"time\":" + (now - 60000L)
                + ",\"version\":[55000]},{\"title\":\"旧版本\",\"message\":\"v1\",\"time\":" + (now - 30000L) + ",\"version\":[1]}]").getBytes("UTF-8"));
        server = new GameServer(data).start(0);
        GameInfoHelpTool.setLoginSettingUrl(server.httpUrl() + "/server/list");
        ServiceCommon.WriterServiceInfo(app, "push_last_time", String.valueOf(now - 3600000L));
        receive(new Intent("4"));
        assertEquals("新活动", posted().extras.getString(Notification.EXTRA_TITLE));
        assertEquals("https://127.0.0.1/e", shadowOf(posted().contentIntent).getSavedIntent().getDataString());
        // The stored value is the newest entry's time even though that entry was not posted.
        assertEquals(String.valueOf(now - 30000L), ServiceCommon.getServiceInfo(app, "push_last_time", "0"));
        // After a successful poll the next alarm carries action "6".
        assertEquals("6", shadowOf(shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE))
                .peekNextScheduledAlarm().operation).getSavedIntent().getAction());
    }

    @Test
    public void failedPollReschedulesWithoutPosting() throws Exception {
        // Nothing listens on port 1 of localhost, so the connection is refused at once.
        GameInfoHelpTool.setLoginSettingUrl("http://127.0.0.1:1/server/list");
        receive(new Intent("3"));
        assertEquals(null, posted());
        // A failed poll is expected to reschedule action "4" instead of posting.
        assertEquals("4", shadowOf(shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE))
                .peekNextScheduledAlarm().operation).getSavedIntent().getAction());
    }

    @Test
    public void fixedTextAndExtrasActionsPostTheirTexts() {
        // These actions are called without waiting, so posting must happen inside onReceive.
        new ServiceReceiver().onReceive(app, new Intent("11"));
        assertEquals(app.getString(com.pelmebex.sanguo15.R.string.push_tip), posted().extras.getString(Notification.EXTRA_TITLE));
        assertEquals("PUSH_NOTIFY_ID", posted().getChannelId());
        assertNotNull(((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotificationChannel("PUSH_NOTIFY_ID"));
        // Action 30 takes its title and text from the intent extras, and tapping it opens
        // WelcomeView.
        new ServiceReceiver().onReceive(app, new Intent("30").putExtra("title", "标题").putExtra("msg", "内容"));
        assertNotNull(posted());
        assertEquals("内容", posted().extras.getString(Notification.EXTRA_TEXT));
        assertEquals("com.zalrilin.fytx.WelcomeView", shadowOf(posted().contentIntent).getSavedIntent().getComponent().getClassName());
        new ServiceReceiver().onReceive(app, new Intent("12"));
        String twoDays = posted().extras.getString(Notification.EXTRA_TEXT);
        new ServiceReceiver().onReceive(app, new Intent("13"));
        // Actions 12 and 13 must post different texts.
        assertNotEquals(twoDays, posted().extras.getString(Notification.EXTRA_TEXT));
    }

    @Test
    public void sevenDayEventsFollowTheSeasonAndPostTheirText() throws Exception {
        org.robolectric.Robolectric.buildActivity(com.zalrilin.fytx.fytx2.class).setup();
        // The first argument is a time in seconds, the same unit as the boot test's
        // currentTimeMillis() / 1000.
        com.zalrilin.fytx.AlarmHelper.setPushData("1700000000", "1", "群雄", "", "0");
        com.zalrilin.fytx.AlarmHelper.savePushPreference(2, false);
        ServiceCommon.nextSevenDayPush();
        assertTrue(scheduled().containsAll(java.util.Arrays.asList("14", "16", "17", "18")));
        new ServiceReceiver().onReceive(app, new Intent("17"));
        // The event text must include the name passed to setPushData.
        assertTrue(posted().extras.getString(Notification.EXTRA_TEXT).contains("群雄"));
    }

    /**
     * A HashSet collapses several alarms that share an action into one entry.
     */
    private java.util.Set<String> scheduled() {
        java.util.Set<String> actions = new java.util.HashSet<>();
        for (org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm alarm
                : shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
            actions.add(shadowOf(alarm.operation).getSavedIntent().getAction());
        }
        return actions;
    }

    @Test
    public void bootSetsTheSevenDayPushesAgainAndPostsNothing() {
        org.robolectric.Robolectric.buildActivity(com.zalrilin.fytx.fytx2.class).setup();
        com.zalrilin.fytx.AlarmHelper.setPushData(String.valueOf(System.currentTimeMillis() / 1000), "1", "群雄", "", "0");
        // Sent as a real broadcast so it reaches the registered boot receiver. Idling the main
        // looper delivers it before the alarms are inspected.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        java.util.Set<String> actions = scheduled();
        assertTrue(actions.containsAll(java.util.Arrays.asList("16", "17", "18", "20")));
        // The boot path must leave out actions 15 and 19, which the other path can schedule.
        assertFalse(actions.contains("15") || actions.contains("19"));
        assertNull(posted());
    }
}
