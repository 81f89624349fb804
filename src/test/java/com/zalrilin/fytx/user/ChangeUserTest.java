/*
 * Checks the channel switch from start to finish against a GameServer run on a temporary data
 * folder. A function-4 message naming channel c9 should turn on the change-user option, and
 * openLogin then starts SelectRolesActivity. Picking the first role should store the registered
 * name and password for the game. Rewriting the channel file to 0 and rechecking should turn the
 * option off again. The static register helper is also used by ServerJobsTest to create an
 * account.
 */
package com.zalrilin.fytx.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.widget.ListView;

import com.zalrilin.fytx.UnionCommon;
import com.zalrilin.fytx.fytx2;

import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.cocos2dx.lib.Cocos2dxHelper;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import standin.GameServer;

@RunWith(RobolectricTestRunner.class)
public class ChangeUserTest {
    /**
     * JUnit gives each test a fresh folder and deletes it afterwards, so channel, cdk and release
     * files never carry over between tests.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private GameServer server;

    @After
    public void stop() {
        server.stop();
    }

    /**
     * Polls the condition up to 100 times, sleeping 50 ms and advancing the main looper by 50 ms
     * each round. It returns quietly on timeout, so the assertion that follows each call reports
     * the failure.
     */
    private static void await(java.util.function.BooleanSupplier done) throws Exception {
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
        }
    }

    /** Registers an account on the stand-in as the account form would and returns the enrollment answer. */
    public static JSONObject register(GameServer server, String username, String password) throws Exception {
        // Writing a body through getOutputStream makes HttpURLConnection send a POST.
        // getInputStream throws on an error status, so a refused registration fails the caller
        // rather than returning JSON.
        HttpURLConnection connection = (HttpURLConnection) new URL(server.httpUrl() + "/client/enrollment/register").openConnection();
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
            // Callers write cdk.txt containing CDK-1 and release.json with minimum_build 1 before
            // calling this. Callers read "openid" and "key" from the answer.
            out.write(new JSONObject().put("username", username).put("password", password).put("cdk", "CDK-1")
                    .put("qq", "").put("wechat", "").put("build", 55000).toString().getBytes("UTF-8"));
        }
        return new JSONObject(new String(connection.getInputStream().readAllBytes(), "UTF-8"));
    }

    @Test
    public void channelSwitchOpensTheRoleListAndTheChosenRoleLogsIn() throws Exception {
        File data = folder.newFolder();
        // The file name c9.json matches QD_Code "c9" in the message sent below, and openZalrilin 1
        // is the switched-on state.
        new File(data, "static/channel").mkdirs();
        Files.write(new File(data, "static/channel/c9.json").toPath(), "{\"openZalrilin\":1}".getBytes("UTF-8"));
        Files.write(new File(data, "cdk.txt").toPath(), "CDK-1\n".getBytes("UTF-8"));
        Files.write(new File(data, "release.json").toPath(), "{\"minimum_build\":1}".getBytes("UTF-8"));
        server = new GameServer(data).start(0);
        fytx2 game = Robolectric.buildActivity(fytx2.class).setup().get();
        // commit() writes synchronously, so both server URLs are stored before the login message
        // is handled.
        game.getSharedPreferences("zalrilin_sdk", Context.MODE_PRIVATE).edit()
                .putString("channel_server", server.httpUrl()).putString("role_server", server.httpUrl()).commit();

        UnionCommon.receiveMsg("{\"_functionId\":4,\"_data\":{\"QD_Property1\":\"\",\"QD_Property2\":\"\",\"QD_Code1\":\"\","
                + "\"QD_Code2\":\"\",\"QD_Code\":\"c9\",\"QD_Key\":\"\",\"Login_Type\":\"2\",\"GameName\":\"三国\"}}");
        // The option is expected to turn on only after the channel file is fetched, so the test
        // waits for it rather than asserting at once.
        await(OwnerSdkHelper::isShowChangeUser);
        assertTrue(OwnerSdkHelper.isShowChangeUser());
        UnionCommon.openLogin(7);
        // Runs the work that openLogin posted, so the started intent can be read on the next line.
        ShadowLooper.idleMainLooper();
        Intent roles = shadowOf(game).getNextStartedActivity();
        assertEquals(SelectRolesActivity.class.getName(), roles.getComponent().getClassName());

        UserInfo user = new UserInfo();
        user.setOpenId(register(server, "ann", "pw").getString("openid"));
        // The user must be in the database with the server-issued openid before the role list is
        // built, because the list is created right after from the captured intent.
        new DBImpl().upDateUserInfo(game, user);
        SelectRolesActivity list = Robolectric.buildActivity(SelectRolesActivity.class, roles).setup().get();
        // The list view id is looked up by resource name at run time.
        ListView view = list.findViewById(list.getResources().getIdentifier("enter_role_listview", "id", list.getPackageName()));
        shadowOf(view).performItemClick(0);
        await(list::isFinishing);
        assertEquals("ann", Cocos2dxHelper.getStringForKey("mangosanguo_user_name", ""));
        assertEquals("pw", Cocos2dxHelper.getStringForKey("mangosanguo_user_pwd", ""));
        // Every log line under the "owner" tag must be free of the password text.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("owner")) assertFalse(item.msg.contains("pw"));

        // Flipping the same channel file to 0 should make the recheck hide the option.
        Files.write(new File(data, "static/channel/c9.json").toPath(), "{\"openZalrilin\":0}".getBytes("UTF-8"));
        OwnerSdkHelper.checkChangeUserStatus();
        await(() -> !OwnerSdkHelper.isShowChangeUser());
        assertFalse(OwnerSdkHelper.isShowChangeUser());
    }
}
