/*
 * Runs server-backed SDK jobs against a GameServer whose folder gets a fresh cdk.txt and
 * release.json before each test, matching what ChangeUserTest.register sends. The pay poll signs
 * in with the openid and key from a real registration stored in the "zalrilin_sdk" preferences. It
 * expects code 0 and the isOpenPay flag cleared. The skin check is run twice on the same folder:
 * the first run should download the 3-byte file, and the second should report the files as
 * current.
 */
package com.zaltaro.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.content.Context;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import com.zalrilin.fytx.user.ChangeUserTest;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import standin.GameServer;

@RunWith(RobolectricTestRunner.class)
public class ServerJobsTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private GameServer server;
    private File data;

    @Before
    public void start() throws Exception {
        data = folder.newFolder();
        Files.write(new File(data, "cdk.txt").toPath(), "CDK-1\n".getBytes("UTF-8"));
        Files.write(new File(data, "release.json").toPath(), "{\"minimum_build\":1}".getBytes("UTF-8"));
        server = new GameServer(data).start(0);
    }

    @After
    public void stop() {
        server.stop();
    }

    @Test
    public void payPollingReportsTheServersNotifyListForTheSignedInPlayer() throws Exception {
        JSONObject account = ChangeUserTest.register(server, "ann", "pw");
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // server_url, open_id and login_key are where the pay poll finds the server and the
        // signed-in player.
        activity.getSharedPreferences("zalrilin_sdk", Context.MODE_PRIVATE).edit().putString("server_url", server.httpUrl())
                .putString("open_id", account.getString("openid")).putString("login_key", account.getString("key")).commit();
        // Set beforehand so the test can see the poll clear it.
        ZalrilinSDK.isOpenPay = true;
        CompletableFuture<String> result = new CompletableFuture<>();
        PayConfirmPolling.polling(activity, result::complete);
        // get with a timeout fails the test with TimeoutException instead of hanging if the
        // callback never comes.
        assertEquals(0, new JSONObject(result.get(30, TimeUnit.SECONDS)).getInt("code"));
        assertFalse(ZalrilinSDK.isOpenPay);
    }

    @Test
    public void skinCheckDownloadsNewFilesAndThenReportsCurrent() throws Exception {
        File skin = new File(data, "static/g1/skin");
        skin.mkdirs();
        Files.write(new File(skin, "a.png").toPath(), new byte[]{1, 2, 3});
        final List<Integer> codes = new ArrayList<>();
        // Records every message code in arrival order. The codes arrive through the main looper,
        // so each check is followed by idling it.
        Handler handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                codes.add(msg.what);
            }
        };
        new FileCheck(handler).checkFile(server.httpUrl(), server.httpUrl(), "g1");
        ShadowLooper.idleMainLooper();
        // The copy lands under external storage in a folder named by ZalrilinSDK.sdkType, keeping
        // the server's static path.
        File downloaded = new File(Environment.getExternalStorageDirectory(), ZalrilinSDK.sdkType + "/static/g1/skin/a.png");
        assertEquals(3, downloaded.length());
        new FileCheck(handler).checkFile(server.httpUrl(), server.httpUrl(), "g1");
        ShadowLooper.idleMainLooper();
        // The first check is expected to send 0, 1, 2 and the second, with the file already
        // present, 0 then 3.
        assertEquals(List.of(0, 1, 2, 0, 3), codes);
    }
}
