/*
 * Robolectric tests that drive the game activity through the static bridge classes (UnionCommon,
 * NativeInterFace, MyJavaHelper, AlarmHelper, AndroidHelpTool and others) as the Lua side would,
 * then check what comes back. Answers to Lua are read from the static
 * Cocos2dxLuaJavaBridge.received list as "id payload" lines, and ids handed back show up in its
 * released list. Before each test a new fytx2 activity is built and both lists are emptied. The
 * received helper idles the main looper first, so answers posted there are counted. Signed-in
 * state lives in the "poolsdk" preferences, and static flags such as UnionCommon.ShowExitView
 * outlive a test.
 */
package com.zalrilin.fytx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;

import com.pelmebex.sanguo15.R;
import com.zalrilin.fytx.user.DBImpl;
import com.zalrilin.fytx.user.UserInfo;
import com.zalrilin.push.PreferenceManager;
import com.zalrilin.util.AndroidHelpTool;
import com.zaltaro.sdk.OtherView;

import java.io.File;
import java.nio.file.Files;
import java.util.Hashtable;
import java.util.List;

import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.shadows.ShadowLooper;

import standin.GameServer;

@RunWith(RobolectricTestRunner.class)
public class GameSideTest {
    /**
     * Rebuilt before every test and used for preferences, system services, dialogs and the
     * activities it starts.
     */
    private fytx2 game;

    @Before
    public void startGame() {
        // setup() runs create, start and resume, so each test begins with a resumed game activity.
        game = Robolectric.buildActivity(fytx2.class).setup().get();
        // Both lists are static and survive the previous test's activity, so without clearing them
        // an old answer for the same id could satisfy an assertion.
        Cocos2dxLuaJavaBridge.received.clear();
        Cocos2dxLuaJavaBridge.released.clear();
    }

    /** What the game side received for a function id, after the main looper has run. */
    private static String received(Object id) {
        ShadowLooper.idleMainLooper();
        String answer = null;
        // Each entry reads "id payload". Matching on the id plus a space keeps id 1 from matching
        // "12 ...", and the last match wins, so after "6 {a}" and "6 {b}" the answer is "{b}".
        // With no match the result stays null, which tests use to show that nothing was sent.
        for (String line : Cocos2dxLuaJavaBridge.received) {
            // Cuts at the first space only, so "4 支付时失败" yields "支付时失败", and a payload that itself
            // holds spaces stays whole.
            if (line.startsWith(id + " ")) answer = line.substring(line.indexOf(' ') + 1);
        }
        return answer;
    }

    private void signInOnThisMachine() {
        // Stands for an account already signed in on this device; commit() writes synchronously,
        // so the next bridge call can already read openId and username.
        game.getSharedPreferences("poolsdk", Context.MODE_PRIVATE).edit().putString("openId", "o1").putString("username", "ann").commit();
    }

    @Test
    public void sdkInitAndLoginReachTheGame() throws Exception {
        UnionCommon.initSDK(5);
        JSONObject init = new JSONObject(received(5));
        assertFalse(init.getBoolean("isMangoLogin"));
        assertTrue(init.getBoolean("isEnterAmount"));
        // Login answers only once an account is stored; its openid is the stored username, while
        // the stored openId ends the timestamp string.
        signInOnThisMachine();
        UnionCommon.openLogin(6);
        JSONObject login = new JSONObject(received(6));
        assertEquals("ann", login.getString("openid"));
        // Only the fixed prefix and suffix are checked; the middle of the timestamp string is not
        // pinned down.
        assertTrue(login.getString("timestamp").startsWith("pool;timestamp="));
        assertTrue(login.getString("timestamp").endsWith(";openId=o1"));
    }

    @Test
    public void loginWithoutAnAccountOrInitSendsNothing() {
        signInOnThisMachine();
        UnionCommon.openLogin(6);
        UnionCommon.initSDK(5);
        // Clearing the preferences removes the signed-in account, so the login under the new id 7
        // must produce no line, and received returns null.
        game.getSharedPreferences("poolsdk", Context.MODE_PRIVATE).edit().clear().commit();
        UnionCommon.openLogin(7);
        assertNull(received(7));
    }

    @Test
    public void serverAndRoleMessagesRecordTheRole() throws Exception {
        // Points the channel server at a loopback port the test never opens.
        game.getSharedPreferences("zalrilin_sdk", Context.MODE_PRIVATE).edit().putString("channel_server", "http://127.0.0.1:1").commit();
        // receiveMsg takes a JSON envelope whose _functionId picks the handler and whose _data
        // carries its arguments: 4 here for the channel settings, then 3 for the server and 2 for
        // the role.
        UnionCommon.receiveMsg("{\"_functionId\":4,\"_data\":{\"QD_Property1\":\"\",\"QD_Property2\":\"\",\"QD_Code1\":\"\","
                + "\"QD_Code2\":\"\",\"QD_Code\":\"c1\",\"QD_Key\":\"k\",\"Login_Type\":\"\",\"GameName\":\"三国\"}}");
        UnionCommon.initSDK(5);
        signInOnThisMachine();
        UnionCommon.openLogin(6);
        // Called only to idle the looper, so the login has finished before the server message
        // arrives.
        received(6);
        UnionCommon.receiveMsg("{\"_functionId\":3,\"_data\":{\"serverId\":12,\"serverName\":\"群雄\",\"payUrl\":\"\"}}");
        // The role report is printed to standard output, so it is captured as UTF-8 to keep the
        // Chinese name intact; the finally block restores the console even if receiveMsg throws.
        java.io.PrintStream out = System.out;
        java.io.ByteArrayOutputStream printed = new java.io.ByteArrayOutputStream();
        System.setOut(new java.io.PrintStream(printed, true, "UTF-8"));
        try {
            UnionCommon.receiveMsg("{\"_functionId\":2,\"_data\":{\"lv\":30,\"nn\":\"曹操\",\"gl\":880,\"playid\":99,\"kid\":1,\"vipLv\":6}}");
            ShadowLooper.idleMainLooper();
        } finally {
            System.setOut(out);
        }
        // The short keys map to named fields: vipLv 6 becomes vipLevel and gl 880 becomes diamond.
        assertTrue(printed.toString("UTF-8").contains("vipLevel=6, diamond=880"));
        // A role message with only lv moves the in-memory level to 31, while the stored row below
        // is expected to keep level 30.
        UnionCommon.receiveMsg("{\"_functionId\":2,\"_data\":{\"lv\":31}}");
        ShadowLooper.idleMainLooper();
        List<UserInfo> users = new DBImpl().getUserInfo(game);
        // Exactly one row for the signed-in account, with serverId 12 from function 3 and level 30
        // from the first role message.
        assertEquals(1, users.size());
        assertEquals("ann", users.get(0).getOpenId());
        assertEquals("12", users.get(0).getServerId());
        assertEquals("30", users.get(0).getLevel());
        assertEquals(31, UnionCommon.playerLeverl);
    }

    @Test
    public void userCenterStateAndReloginReachTheGame() {
        // Registers id 9 for user-centre state; setUserCenterState later answers there with show
        // and name as JSON.
        UnionCommon.openWindows(9);
        UnionCommon.openLogin(6);
        UnionCommon.setUserCenterState(true, "切换账号");
        assertEquals("{\"show\":true,\"name\":\"切换账号\"}", received(9));
        // This relogin comes before any id is registered through backGameLogin; the test only
        // requires that once id 8 is registered, a relogin answers "success".
        UnionCommon.reLoginGame();
        UnionCommon.backGameLogin(8);
        UnionCommon.reLoginGame();
        assertEquals("success", received(8));
    }

    @Test
    public void userCenterOpensOnceForTheSignedInAccountOnly() {
        UnionCommon.initSDK(5);
        UnionCommon.openLogin(6);
        // Counts the dialogs already shown, so the checks below measure only what openUserCenter
        // adds.
        int shown = ShadowDialog.getShownDialogs().size();
        UnionCommon.openUserCenter(true);
        ShadowLooper.idleMainLooper();
        // With no stored account the user centre must show nothing.
        assertEquals(shown, ShadowDialog.getShownDialogs().size());
        signInOnThisMachine();
        UnionCommon.openLogin(6);
        UnionCommon.openUserCenter(true);
        ShadowLooper.idleMainLooper();
        // After sign-in exactly one dialog is added, and its message is the stored username.
        assertEquals(shown + 1, ShadowDialog.getShownDialogs().size());
        assertEquals("ann", shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
    }

    @Test
    public void sdkExitDialogCancelKeepsTheGameRunning() {
        UnionCommon.initSDK(5);
        // Idling lets the SDK initialisation posted to the main looper finish before the exit
        // request.
        ShadowLooper.idleMainLooper();
        UnionCommon.ExitGame();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // The negative button must dismiss the dialog without finishing the activity.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(dialog.isShowing());
        assertFalse(game.isFinishing());
    }

    @Test
    public void exitConfirmationIsShownAndCancelClosesIt() {
        // ShowExitView is static and may have been changed by another test, so it is set here to
        // take the confirmation path.
        UnionCommon.ShowExitView = true;
        AlarmHelper.exitGame();
        ShadowLooper.idleMainLooper();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // The expected message is built from the static GameName field rather than from a fixed
        // name.
        assertEquals("您确定要退出" + UnionCommon.GameName + "吗", shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void storageAndDeviceInfoReachTheGame() throws Exception {
        // Marks external storage as mounted, so the answer carries hasSDCard as the string "true".
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        NativeInterFace.getSdCardPath(3);
        JSONObject storage = new JSONObject(received(3));
        assertEquals("true", storage.getString("hasSDCard"));
        assertEquals(Environment.getExternalStorageDirectory().getAbsolutePath(), storage.getString("basePath"));
        // After answering, id 3 must have been handed back to the bridge.
        assertTrue(Cocos2dxLuaJavaBridge.released.contains(3));
        // Returns 1 when the free space covers the request and 0 otherwise; a request of 0 is
        // expected to fit and Integer.MAX_VALUE is not.
        assertEquals(1, NativeInterFace.checkAvailableBlock(0));
        assertEquals(0, NativeInterFace.checkAvailableBlock(Integer.MAX_VALUE));
        // The limit -1 keeps trailing empty fields, so index 7 exists even when the last fields
        // are empty; field 6 holds the device model and field 7 the text "null".
        String[] device = NativeInterFace.get_device_info().split("\\|", -1);
        assertEquals(android.os.Build.MODEL, device[6]);
        assertEquals("null", device[7]);
    }

    @Test
    public void tipDialogGoesToTheGameAndItsCallbackRuns() throws Exception {
        // Registers the Lua ids the later checks use: 1 receives the init answer, 2 the logout and
        // 4 the tips.
        NativeInterFace.sdkInit("", 1, 2, 4);
        // A one-element array, because a lambda cannot assign a local variable.
        final boolean[] ran = new boolean[1];
        NativeInterFace.ShowGameTipDialog(NativeInterFace.PhraseEnum.LoginTimeOut, NativeInterFace.PhraseEnum.BtnOK, () -> ran[0] = true);
        JSONObject tip = new JSONObject(received(4));
        // The phrases map to fixed texts: LoginTimeOut gives the title and BtnOK the button name.
        assertEquals("登录超时,重试?", tip.getString("title"));
        assertEquals("确定", tip.getString("btn_name"));
        // The Lua side's answer to the tip runs the Runnable passed to ShowGameTipDialog.
        NativeInterFace.luaDialogCallback("");
        assertTrue(ran[0]);
        NativeInterFace.ShowGameMsgTips(NativeInterFace.PhraseEnum.PayFail);
        // A plain message tip goes to id 4 as bare text, not JSON.
        assertEquals("支付时失败", received(4));
        NativeInterFace.sdkInitCallback("{\"code\":0}");
        NativeInterFace.logoutCallback(1);
        assertEquals("{\"code\":0}", received(1));
        assertEquals("1", received(2));
        // The init id 1 is released after its answer, while the logout id 2 stays registered.
        assertTrue(Cocos2dxLuaJavaBridge.released.contains(1));
        assertFalse(Cocos2dxLuaJavaBridge.released.contains(2));
    }

    @Test
    public void downloadedApkGoesToTheInstallerThroughTheFileProvider() throws Exception {
        // Only the file's presence and its path matter to the checks below, so a single byte is
        // enough.
        File apk = new File(Environment.getExternalStorageDirectory(), "update/game.apk");
        apk.getParentFile().mkdirs();
        Files.write(apk.toPath(), new byte[]{1});
        NativeInterFace.updateAppVersion(apk.getPath());
        // The installer intent must carry a content URI under this package's ".provider" authority
        // and the APK MIME type, not a file path.
        Intent install = shadowOf(game).getNextStartedActivity();
        assertEquals("content", install.getData().getScheme());
        assertEquals(game.getPackageName() + ".provider", install.getData().getAuthority());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // A path that does not exist must start no activity.
        NativeInterFace.updateAppVersion(apk.getPath() + ".missing");
        assertNull(shadowOf(game).getNextStartedActivity());
    }

    @Test
    public void clipboardBrowserAndHttpRequestsWork() throws Exception {
        MyJavaHelper.CopyToClipboard("邀请码 123");
        MyJavaHelper.openBrower("https://example.org/help");
        // One idle runs both posted actions, the clipboard copy and the browser intent.
        ShadowLooper.idleMainLooper();
        assertEquals("邀请码 123", ((ClipboardManager) game.getSystemService(Context.CLIPBOARD_SERVICE)).getText().toString());
        assertEquals("https://example.org/help", shadowOf(game).getNextStartedActivity().getDataString());
        // A local GameServer serving from the app's files directory answers the user lookup.
        GameServer server = new GameServer(new File(game.getFilesDir(), "server")).start(0);
        try {
            Hashtable<String, String> query = new Hashtable<>();
            query.put("lk", "nobody");
            // An unknown lk value is expected to answer with code 1.
            assertEquals("{\"code\":1}", MyJavaHelper.HttpSyncRequest(server.httpUrl() + "/client/get_zalrilin_user", query, false));
        } finally {
            // Stopped in finally, so a failed assertion still frees the server.
            server.stop();
        }
        // Nothing listens on loopback port 1, so the request fails, and HttpSyncRequest is
        // expected to return an empty string instead of throwing.
        assertEquals("", MyJavaHelper.HttpSyncRequest("http://127.0.0.1:1/x", new Hashtable<String, String>(), true));
        // A font file that does not exist must still yield a positive width.
        assertTrue(MyJavaHelper.getTextSizeWidth("三国", "missing.ttf", 20, 0) > 0);
    }

    @Test
    public void localNotificationsAreScheduledAndCancelled() {
        ShadowAlarmManager alarms = shadowOf((AlarmManager) game.getSystemService(Context.ALARM_SERVICE));
        // sendNotify takes the trigger time in milliseconds as text, and the alarm is found by
        // that exact time.
        AlarmHelper.sendNotify("标题", "内容", "4102444800000", 7);
        ShadowAlarmManager.ScheduledAlarm once = alarms.getScheduledAlarms().stream()
                .filter(alarm -> alarm.triggerAtTime == 4102444800000L).findFirst().get();
        Intent saved = shadowOf(once.operation).getSavedIntent();
        assertEquals("标题", saved.getStringExtra("title"));
        // Cancelling by id 7 must remove that alarm; idling lets a posted cancel take effect.
        AlarmHelper.cancelNotify(7);
        ShadowLooper.idleMainLooper();
        assertTrue(alarms.getScheduledAlarms().stream().noneMatch(alarm -> alarm.triggerAtTime == 4102444800000L));
        // sendNotifyDaily takes seconds: "4102444800" times 1000 gives the same 4102444800000 ms
        // trigger used above, which is why the earlier alarm had to be gone before this lookup.
        AlarmHelper.sendNotifyDaily("每日", "登录领奖", "4102444800", 8);
        ShadowAlarmManager.ScheduledAlarm daily = alarms.getScheduledAlarms().stream()
                .filter(alarm -> alarm.triggerAtTime == 4102444800000L).findFirst().get();
        // 86400000 ms is 24 × 60 × 60 × 1000, one repeat per day.
        assertEquals(86400000L, daily.interval);
    }

    @Test
    public void pushDataIsStoredOnlyAfterEnteringTheGame() {
        // The last argument is the entry state code: with "1" nothing is stored, while with "0"
        // the URL, the time, the state code and the arena flag are all stored.
        AlarmHelper.setPushData("1700000000", "2", "群雄", "http://127.0.0.1/server/list", "1");
        assertFalse("http://127.0.0.1/server/list".equals(PreferenceManager.getInstance().getString("loginsettingurl", "")));
        AlarmHelper.setPushData("1700000000", "2", "群雄", "http://127.0.0.1/server/list", "0");
        assertEquals("http://127.0.0.1/server/list", PreferenceManager.getInstance().getString("loginsettingurl", ""));
        assertEquals(1700000000L, PreferenceManager.getInstance().getLong("PUSH_NOW", 0));
        assertEquals(0, PreferenceManager.getInstance().getInt("enterSuccessStateCode", -1));
        assertTrue(PreferenceManager.getInstance().getBoolean("PUSH_ARENA", false));
    }

    @Test
    public void rewardedAdReportsEachStageToTheGame() {
        TTAds.openAds(945);
        ShadowLooper.idleMainLooper();
        StringBuilder states = new StringBuilder();
        // "TTAdsCallback " is 14 characters long, so substring(14) leaves the stage digit; the
        // stages must arrive as 1, 2, 4, 5 in that order.
        for (String line : Cocos2dxLuaJavaBridge.received) if (line.startsWith("TTAdsCallback ")) states.append(line.substring(14));
        assertEquals("1245", states.toString());
    }

    @Test
    public void storyVideoCanBeSkipped() {
        VideoView.playVideo("story.mp4", 0, 0);
        ShadowLooper.idleMainLooper();
        // The skip button is looked up from the decor view, so it is found wherever the video
        // overlay is attached.
        ViewGroup decor = (ViewGroup) game.getWindow().getDecorView();
        View skip = decor.findViewById(R.id.skipButton);
        assertTrue(skip.isShown());
        skip.performClick(); // the hidden button fades in first
        // Advancing 600 ms lets the fade finish, so the second click counts as the skip and
        // removes the button.
        ShadowLooper.idleMainLooper(600, java.util.concurrent.TimeUnit.MILLISECONDS);
        skip.performClick();
        ShadowLooper.idleMainLooper();
        assertNull(decor.findViewById(R.id.skipButton));
    }

    @Test
    public void voiceIsRecordedTimedAndPlayedBack() throws Exception {
        // getVoice is cast to Voice to reach its recording and file methods.
        Voice voice = (Voice) Voice.getVoice();
        assertTrue(voice.recordVoice());
        assertTrue(voice.stopRecordVoice());
        // The recorder of this host writes no audio, so the test writes what it would: 50 AMR frames of 20 ms.
        File recording = new File(voice.getVoicePath() + "recording.amr");
        // A 6-byte header plus 50 frames of 32 bytes gives 6 + 1600 = 1606 bytes; only the first
        // byte of each frame is set and the rest stay 0.
        byte[] amr = new byte[6 + 50 * 32];
        System.arraycopy("#!AMR\n".getBytes("US-ASCII"), 0, amr, 0, 6);
        for (int frame = 0; frame < 50; frame++) amr[6 + frame * 32] = 0x3C;
        Files.write(recording.toPath(), amr);
        // The duration must come out at exactly 1.0 for this file.
        assertEquals(1.0f, voice.getDuration(), 0f);
        // Registers a 1000 ms duration for this path, because the shadow media player needs info
        // for a source before it can prepare it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(recording.getPath()), new ShadowMediaPlayer.MediaInfo(1000, 0));
        SFVoiceRecord record = (SFVoiceRecord) SFVoiceRecord.getSFVoiceRecord();
        record.startRecording(recording.getPath());
        record.stopRecording();
        List<ShadowMediaPlayer> players = new java.util.ArrayList<>();
        // Collects the shadow of each player created from here on, so the first player can be
        // checked after the second startPlaying.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        record.startPlaying(recording.getPath());
        record.startPlaying(recording.getPath());
        // Replaying releases the earlier player, and a second stop finds nothing left to release.
        assertEquals(ShadowMediaPlayer.State.END, players.get(0).getState());
        record.stopPlaying();
        record.stopPlaying();
        // Deleting all voice files must remove the recording written above.
        voice.delAllVoiceFile();
        assertFalse(recording.exists());
    }

    @Test
    public void quittingWithoutTheDialogSchedulesTheOfflineReminders() {
        UnionCommon.initSDK(5);
        // State "0" stores the push data, so quitting has data to schedule the reminders with.
        AlarmHelper.setPushData("1700000000", "2", "群雄", "", "0");
        // The flag is static, so the finally block restores it for later tests even if exitGame
        // throws.
        UnionCommon.ShowExitView = false;
        try {
            AlarmHelper.exitGame();
            ShadowLooper.idleMainLooper();
        } finally {
            UnionCommon.ShowExitView = true;
        }
        List<String> actions = new java.util.ArrayList<>();
        // Collects the action of every scheduled alarm; both offline reminder actions must be
        // among them, and a dialog is still expected to be showing.
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf((AlarmManager) game.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
            actions.add(shadowOf(alarm.operation).getSavedIntent().getAction());
        }
        assertTrue(actions.contains(com.zalrilin.push.ServiceCommon.TWO_DAY_OFFLINE_PUSH));
        assertTrue(actions.contains(com.zalrilin.push.ServiceCommon.FOUR_DAY_OFFLINE_PUSH));
        assertTrue(ShadowAlertDialog.getLatestDialog().isShowing());
    }

    @Test
    public void helperCopiesAndAsksBeforeQuitting() {
        // paste places the text on the clipboard, which is read only after idling because the copy
        // is posted.
        AndroidHelpTool.paste("礼包码");
        ShadowLooper.idleMainLooper();
        assertEquals("礼包码", ((ClipboardManager) game.getSystemService(Context.CLIPBOARD_SERVICE)).getText().toString());
        AndroidHelpTool.gameExit();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // The message is the game_exit string resource formatted with the current GameName.
        assertEquals(String.format(game.getString(R.string.game_exit), UnionCommon.GameName), shadowOf(dialog).getMessage().toString());
        // The positive button must close the dialog.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void webPageOpensTheGivenUrl() {
        // OtherView is started with the URL in its OPEN_URL extra.
        OtherView page = Robolectric.buildActivity(OtherView.class,
                new Intent(game, OtherView.class).putExtra(OtherView.OPEN_URL, "https://example.org/notice")).setup().get();
        // The web view is the first child of the first child of the content view, so a change to
        // OtherView's layout depth breaks this lookup.
        android.webkit.WebView web = (android.webkit.WebView) ((ViewGroup) ((ViewGroup) page.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
        assertEquals("https://example.org/notice", shadowOf(web).getLastLoadedUrl());
    }
}
