/*
 * Robolectric tests for LaunchGate: the signed update check, hot-patch and APK handling, account
 * requests, the game-drawn text field and the read-only provider for the verified APK. Each test
 * serves a temporary folder through a local HTTPS GameServer whose client socket factory is made
 * the default, then builds the game activity and attaches WebsiteBoot. LaunchGate works in the
 * background, so the helpers poll: settle waits for the update state to leave a busy value, and
 * account waits for the answer to a request token. After each test, pending account work is
 * cancelled and then the server is stopped.
 */
package com.zalrilin.fytx.launch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.zalrilin.fytx.fytx2;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.GameServer;

@RunWith(RobolectricTestRunner.class)
public class LaunchGateTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private GameServer server;
    private File data;
    private fytx2 game;

    @Before
    public void start() throws Exception {
        data = folder.newFolder();
        new File(data, "files").mkdirs();
        // hot.zip holds one Lua script, whose patched text is checked once the patch is applied.
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(data, "files/hot.zip")))) {
            zip.putNextEntry(new ZipEntry("scripts/app/main.lua"));
            zip.write("print('patched')".getBytes("UTF-8"));
        }
        // The only code in the list; the tests expect it to register a single account.
        Files.write(new File(data, "cdk.txt").toPath(), "CDK-1\n".getBytes("UTF-8"));
        // The default release offers a hot patch on base_build 55000; tests that need other data
        // rewrite release.json before calling begin.
        release("\"hot\":{\"base_build\":55000,\"revision\":1,\"minimum\":0,\"archive\":\"hot.zip\"}");
        server = new GameServer(data).start(0);
        // The default SSL socket factory is static, so HTTPS connections opened by LaunchGate
        // accept this server's certificate.
        HttpsURLConnection.setDefaultSSLSocketFactory(server.clientContext().getSocketFactory());
        game = Robolectric.buildActivity(fytx2.class).setup().get();
        // attach must report success before any LaunchGate call is made.
        assertTrue(WebsiteBoot.attach());
    }

    @After
    public void stop() throws Exception {
        // Cancels any account request still running before the server goes away.
        LaunchGate.cancelCocosAccount();
        server.stop();
    }

    private void release(String extra) throws Exception {
        // The extra text is inserted before the closing brace and must be complete members with no
        // trailing comma; REALM ends in a comma, so its caller adds "x":0 after it.
        Files.write(new File(data, "release.json").toPath(), ("{\"channel\":\"official\",\"latest_build\":55000,\"minimum_build\":1,"
                + "\"generation\":1,\"notes\":\"\"," + extra + "}").getBytes("UTF-8"));
    }

    /**
     * Polls pollUpdate every 50 ms, up to 200 times or about 10 s, and returns the first state
     * other than busy; otherwise it fails naming the busy state.
     */
    private static JSONObject settle(String busy) throws Exception {
        for (int i = 0; i < 200; i++) {
            JSONObject state = new JSONObject(LaunchGate.pollUpdate());
            if (!busy.equals(state.optString("state"))) return state;
            Thread.sleep(50);
        }
        throw new AssertionError("still " + busy);
    }

    /**
     * Starts the request under the token and then polls for it; an empty string means no answer
     * yet, and after about 10 s the test fails.
     */
    private static JSONObject account(int token, String action, String body) throws Exception {
        assertTrue(LaunchGate.startCocosAccount(token, action, body));
        for (int i = 0; i < 200; i++) {
            String result = LaunchGate.pollCocosAccount(token);
            if (!result.isEmpty()) return new JSONObject(result);
            Thread.sleep(50);
        }
        throw new AssertionError("no account answer");
    }

    @Test
    public void updateCheckOffersTheHotPatchAndApplyInstallsIt() throws Exception {
        LaunchGate.begin(server.httpsUrl(), server.publicKey(), "official");
        // A patch that is offered but not required shows as hot_optional.
        assertEquals("hot_optional", settle("checking").getString("state"));
        LaunchGate.apply("hot");
        // apply downloads the patch, and the ready state gives the root where the archive was
        // unpacked.
        JSONObject ready = settle("downloading");
        assertEquals("ready", ready.getString("state"));
        assertEquals("print('patched')", new String(Files.readAllBytes(new File(ready.getString("root"), "scripts/app/main.lua").toPath()), "UTF-8"));
    }

    @Test
    public void manifestSignedWithAnotherKeyOrChannelIsRefused() throws Exception {
        // This server is never started; only its different public key is used.
        GameServer other = new GameServer(folder.newFolder());
        LaunchGate.begin(server.httpsUrl(), other.publicKey(), "official");
        assertEquals("error", settle("checking").getString("state"));
        // A channel other than the manifest's "official" is refused.
        LaunchGate.begin(server.httpsUrl(), server.publicKey(), "beta");
        assertEquals("error", settle("checking").getString("state"));
        // Plain http is refused even with the right key and channel.
        LaunchGate.begin(server.httpsUrl().replace("https:", "http:"), server.publicKey(), "official");
        assertEquals("error", settle("checking").getString("state"));
    }

    @Test
    public void buildBelowTheMinimumNeedsTheApk() throws Exception {
        // latest and minimum are both 60000, so the check demands the APK, and accepting an
        // account then answers update_required.
        Files.write(new File(data, "release.json").toPath(), "{\"channel\":\"official\",\"latest_build\":60000,\"minimum_build\":60000,\"generation\":2}".getBytes("UTF-8"));
        LaunchGate.begin(server.httpsUrl(), server.publicKey(), "official");
        assertEquals("apk_required", settle("checking").getString("state"));
        assertEquals("update_required", new JSONObject(LaunchGate.acceptCocosAccount()).getString("state"));
    }

    @Test
    public void registerThenLoginAndAWrongPasswordIsRefused() throws Exception {
        LaunchGate.begin(server.httpsUrl(), server.publicKey(), "official");
        settle("checking");
        // The name is sent with spaces around it, and the later login as "ann" expects it to be
        // stored trimmed.
        JSONObject registered = account(1, "register", "{\"username\":\" ann \",\"password\":\"pw\",\"cdk\":\"CDK-1\",\"qq\":\"10001\",\"wechat\":\"\"}");
        assertEquals("realm", registered.getString("state"));
        String openId = new JSONObject(LaunchGate.acceptCocosAccount()).getString("openid");
        // A second registration with the same CDK must fail.
        assertEquals("error", account(2, "register", "{\"username\":\"bob\",\"password\":\"pw\",\"cdk\":\"CDK-1\",\"qq\":\"1\",\"wechat\":\"\"}").getString("state"));
        assertEquals("账号或密码错误", account(3, "login", "{\"username\":\"ann\",\"password\":\"bad\"}").getString("message"));
        assertEquals("realm", account(4, "login", "{\"username\":\"ann\",\"password\":\"pw\"}").getString("state"));
        assertEquals(openId, new JSONObject(LaunchGate.acceptCocosAccount()).getString("openid"));
    }

    /**
     * A realm entry plus a join link; it ends with a comma, so the text that follows it must close
     * the member list.
     */
    private static final String REALM = "\"realm\":{\"id\":7001,\"name\":\"一区\",\"available\":true,\"key\":\"gm_7001\"},"
            + "\"qq_join_url\":\"https://qm.qq.com/q/group1\",";

    @Test
    public void qqBindingIsRequiredThenSentAndVerified() throws Exception {
        release(REALM + "\"x\":0");
        LaunchGate.begin(server.httpsUrl(), server.publicKey(), "official");
        settle("checking");
        // Without a QQ number the account is held at "required", and nothing can be accepted yet.
        assertEquals("required", account(1, "register", "{\"username\":\"ann\",\"password\":\"pw\",\"cdk\":\"CDK-1\",\"qq\":\"\",\"wechat\":\"\"}").getString("state"));
        assertEquals("", LaunchGate.acceptCocosAccount());
        java.io.PrintStream out = System.out;
        java.io.ByteArrayOutputStream printed = new java.io.ByteArrayOutputStream();
        // The verification code is printed to standard output, so output is captured as UTF-8
        // while it is sent.
        System.setOut(new java.io.PrintStream(printed, true, "UTF-8"));
        try {
            assertEquals("sent", account(2, "send", "{\"qq\":\"10001\"}").getString("state"));
        } finally {
            System.setOut(out);
        }
        // The greedy .* removes everything up to the last ": ", so a line ending in ": 123456"
        // leaves "123456".
        String code = printed.toString("UTF-8").trim().replaceAll(".*: ", "");
        // A wrong code must fail before the real one binds the account.
        assertEquals("error", account(3, "verify", "{\"qq\":\"10001\",\"code\":\"000000\"}").getString("state"));
        JSONObject bound = account(4, "verify", "{\"qq\":\"10001\",\"code\":\"" + code + "\"}");
        assertEquals("realm", bound.getString("state"));
        assertTrue(bound.getBoolean("can_join"));
        assertTrue(LaunchGate.openCocosJoin());
        assertEquals(7001, new JSONObject(LaunchGate.acceptCocosAccount()).getJSONObject("realm").getInt("id"));
        // The portal opens first with the realm's gm path and then the join link, and both are
        // read in that order from the started activities.
        assertTrue(LaunchGate.openPlayerPortal());
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        org.robolectric.shadows.ShadowActivity shadow = org.robolectric.Shadows.shadowOf(game);
        assertEquals(server.httpsUrl() + "/gm/7001/?from=game", shadow.getNextStartedActivity().getDataString());
        assertEquals("https://qm.qq.com/q/group1", shadow.getNextStartedActivity().getDataString());
    }

    @Test
    public void apkThatIsNotThisAppsIsRefusedAndItsLinkOpensInTheBrowser() throws Exception {
        // Bytes that are not an APK, offered as an optional build 56000.
        Files.write(new File(data, "files/game.apk").toPath(), "not an apk".getBytes("UTF-8"));
        Files.write(new File(data, "release.json").toPath(), "{\"channel\":\"official\",\"latest_build\":56000,\"minimum_build\":1,\"generation\":1,\"apk\":\"game.apk\"}".getBytes("UTF-8"));
        LaunchGate.begin(server.httpsUrl(), server.publicKey(), "official");
        assertEquals("apk_optional", settle("checking").getString("state"));
        LaunchGate.apply("apk");
        // Verification fails, so nothing is kept under verified-apk.
        assertEquals("error", settle("downloading").getString("state"));
        assertFalse(new File(game.getFilesDir(), "verified-apk/game.apk").exists());
        // The download link still opens in the browser.
        assertTrue(LaunchGate.openAPKDownload());
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        assertEquals(server.httpsUrl() + "/files/game.apk", org.robolectric.Shadows.shadowOf(game).getNextStartedActivity().getDataString());
        String installation = LaunchGate.screenshotInstallation();
        // An installation id of 32 lowercase hex digits that stays the same on a second call.
        assertTrue(installation.matches("[0-9a-f]{32}"));
        assertEquals(installation, LaunchGate.screenshotInstallation());
    }

    @Test
    public void accountMenuNeedsTheCheckAndReportsACancel() throws Exception {
        // A key from a server that was never started makes the check fail.
        LaunchGate.begin(server.httpsUrl(), new GameServer(folder.newFolder()).publicKey(), "official");
        assertEquals("error", settle("checking").getString("state"));
        LaunchGate.openAccount();
        // Without a passed check the menu answers update_required, and takeAccount hands out each
        // answer only once.
        assertEquals("update_required", new JSONObject(LaunchGate.takeAccount()).getString("state"));
        assertEquals("", LaunchGate.takeAccount());
        LaunchGate.begin(server.httpsUrl(), server.publicKey(), "official");
        settle("checking");
        LaunchGate.openAccount();
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        android.app.Dialog menu = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        // Cancelling the menu dialog must be reported as cancelled.
        menu.cancel();
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        assertEquals("cancelled", new JSONObject(LaunchGate.takeAccount()).getString("state"));
    }

    @Test
    public void gameDrawnFieldKeepsItsTextForItsTokenOnly() {
        // Token 0 is refused; a field's text is read back only under the token that set it, and
        // closing the field clears it.
        assertFalse(LaunchGate.editCocosField(0, "ann", 0, 16));
        assertTrue(LaunchGate.editCocosField(3, "ann", 0, 16));
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        assertEquals("ann", LaunchGate.readCocosField(3));
        assertEquals("", LaunchGate.readCocosField(4));
        LaunchGate.closeCocosField(3);
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        assertEquals("", LaunchGate.readCocosField(3));
    }

    @Test
    public void installerReadsOnlyTheVerifiedApk() throws Exception {
        // Read through this package's ".verified-install" authority; before the file exists the
        // query returns null.
        android.net.Uri uri = android.net.Uri.parse("content://" + game.getPackageName() + ".verified-install/game.apk");
        assertEquals(null, game.getContentResolver().query(uri, null, null, null, null));
        File verified = new File(game.getFilesDir(), "verified-apk/game.apk");
        verified.getParentFile().mkdirs();
        Files.write(verified.toPath(), new byte[]{1, 2, 3});
        try (android.database.Cursor cursor = game.getContentResolver().query(uri, null, null, null, null)) {
            assertTrue(cursor.moveToFirst());
            // The SIZE column reports the 3 bytes written.
            assertEquals(3, cursor.getLong(cursor.getColumnIndex(android.provider.OpenableColumns.SIZE)));
        }
        try (java.io.InputStream input = game.getContentResolver().openInputStream(uri)) {
            assertEquals(3, input.readAllBytes().length);
        }
        try {
            // Opening for writing must throw FileNotFoundException, so the provider serves reads
            // only.
            game.getContentResolver().openOutputStream(uri);
            throw new AssertionError("write allowed");
        } catch (java.io.FileNotFoundException expected) {
        }
    }

    /**
     * Collects EditText views depth first in child order, which is the order in which the values
     * below are typed.
     */
    private static void editors(android.view.View view, java.util.List<android.widget.EditText> found) {
        if (view instanceof android.widget.EditText) found.add((android.widget.EditText) view);
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) editors(((android.view.ViewGroup) view).getChildAt(i), found);
        }
    }

    @Test
    public void registrationFormEntersTheRealm() throws Exception {
        LaunchGate.begin(server.httpsUrl(), server.publicKey(), "official");
        settle("checking");
        LaunchGate.openAccount();
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        // Item 1 of the account menu opens the registration form.
        org.robolectric.Shadows.shadowOf((android.app.AlertDialog) org.robolectric.shadows.ShadowAlertDialog.getLatestDialog()).clickOnItem(1);
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        android.app.AlertDialog form = (android.app.AlertDialog) org.robolectric.shadows.ShadowAlertDialog.getLatestDialog();
        java.util.List<android.widget.EditText> fields = new java.util.ArrayList<>();
        editors(form.getWindow().getDecorView(), fields);
        String[] values = {"ann", "password1", "CDK-1", "10001", "ann_wx"};
        // Values go in field order: username, password, CDK, QQ and WeChat.
        for (int i = 0; i < values.length; i++) fields.get(i).setText(values[i]);
        form.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        // Waits up to about 5 s for a new dialog to replace the form, idling the looper each time
        // so posted UI changes run.
        for (int i = 0; i < 100 && org.robolectric.shadows.ShadowAlertDialog.getLatestDialog() == form; i++) {
            Thread.sleep(50);
            org.robolectric.shadows.ShadowLooper.idleMainLooper();
        }
        android.app.AlertDialog ready = (android.app.AlertDialog) org.robolectric.shadows.ShadowAlertDialog.getLatestDialog();
        // Confirming the ready dialog hands the account to takeAccount.
        ready.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        JSONObject account = new JSONObject(LaunchGate.takeAccount());
        // Realm 7000 and an openid of 32 hex digits are expected.
        assertEquals(7000, account.getJSONObject("realm").getInt("id"));
        assertTrue(account.getString("openid").matches("[0-9a-f]{32}"));
    }
}
