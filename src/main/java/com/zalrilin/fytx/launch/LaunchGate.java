/*
 * Gates the game's start on a signed release manifest and brokers account sign-in, publishing
 * results as small JSON strings that the game polls. begin queues runCheck on the single WORK
 * thread; runCheck fetches and verifies the manifest, decides whether an APK or hot patch is
 * needed, and writes the result to update and ready. apply then downloads and hash-checks the
 * chosen artifact on the same thread. Sign-in runs either through native dialogs (openAccount,
 * form, showRealm) or through a token protocol where the game draws its own screens
 * (startCocosAccount, then pollCocosAccount, then acceptCocosAccount). attach must run first,
 * because app and screen are null until then.
 */
package com.zalrilin.fytx.launch;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Base64;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

public final class LaunchGate {
    /**
     * Application context set by attach. begin returns early while it is null, and the private
     * update and account helpers dereference it without checking.
     */
    private static Context app;
    private static final long MIB = 1024L * 1024L;
    /**
     * Expected value of the manifest's format field; verify rejects any manifest carrying a
     * different one.
     */
    private static final String FORMAT = "dadai-android-release-v1";
    /**
     * One worker thread, so checks, downloads and account requests run one at a time in the order
     * they were queued.
     */
    private static final ExecutorService WORK = Executors.newSingleThreadExecutor();
    /**
     * Held weakly so a finished activity can still be collected; the UI entry points give up or
     * report an error once it has been cleared.
     */
    private static WeakReference<Activity> screen = new WeakReference<>(null);
    /**
     * True only after runCheck accepts the current build and its hot revision. begin clears it,
     * and so does a 426 reply, so account requests are refused until a fresh check succeeds.
     */
    private static volatile boolean ready;
    /**
     * Realm id recorded by enterRealm, or 0 when the realm did not qualify; openPlayerPortal
     * accepts only 7000 to 7999.
     */
    private static volatile int playerPortalRealm;
    private static String origin, publicKey, channel;
    /**
     * Last manifest that passed verify and the policy checks. apply and openAPKDownload re-check
     * its expiry, and status copies its version field.
     */
    private static volatile JSONObject policy;
    /**
     * JSON strings the game reads by polling. takeAccount hands account over once and resets it to
     * empty.
     */
    private static volatile String update = "{}", account = "";
    /**
     * Token of the single game-driven account request in flight, 0 when idle; read and written
     * under the class lock.
     */
    private static int cocosRequest;
    private static boolean dialogActive;
    /**
     * Enrollment result kept between game-driven requests, so later send, verify or status actions
     * can reuse its openid and key.
     */
    private static JSONObject cocosAccount;
    private static boolean cocosVerified;
    private static String cocosResult = "";
    /**
     * Text and owning token of the hidden input field. A cocosField of 0 means no field is open.
     */
    private static volatile String cocosText = "";
    private static volatile int cocosField;
    private static EditText cocosEditor;
    /**
     * Hot revision currently loaded, or 0. Enrollment requests send it along with the build code.
     */
    private static volatile long currentHot;

    private LaunchGate() {
    }

    public static void attach(Activity activity) {
        app = activity.getApplicationContext();
        screen = new WeakReference<>(activity);
    }

    public static synchronized void begin(String server, String key, String updateChannel) {
        // A second begin is ignored while a check is still running; the check ends when the queued
        // task replaces the checking state.
        if (app == null || "checking".equals(new JSONObjectSafe(update).state())) return;
        origin = server;
        publicKey = key;
        channel = updateChannel;
        // The checking state is published before the task is queued, so a repeated begin sees it
        // at once and returns early.
        update = status("checking", "", "");
        ready = false;
        WORK.execute(() -> {
            try {
                // All update work goes through WORK, so this check never overlaps a download
                // started by apply.
                runCheck();
            } catch (Exception ignored) {
                // Any failure, whether network, signature or policy, becomes a single retryable
                // error state. ready stays false because it was cleared above.
                update = status("error", "暂时无法校验更新，请重试", "");
            }
        });
    }

    public static String pollUpdate() {
        return update;
    }

    public static synchronized void apply(String kind) {
        // The policy is copied to a local first, so the queued task uses the manifest that passed
        // the expiry check even if a later check replaces it.
        final JSONObject release = policy;
        if ("downloading".equals(new JSONObjectSafe(update).state())) return;
        // expires_at is in Unix seconds. A missing value reads as 0, which counts as expired.
        if (release == null || release.optLong("expires_at") <= System.currentTimeMillis() / 1000L) {
            update = status("error", "更新信息已过期，请重试", "");
            return;
        }
        // Setting downloading here makes a second apply return early until the task publishes its
        // own state.
        update = status("downloading", "正在连接更新服务器…", "");
        WORK.execute(() -> {
            try {
                if ("apk".equals(kind)) {
                    installAPK(release);
                } else if ("hot".equals(kind)) {
                    installHot(release);
                    // Re-running the check finds the new revision's marker and moves the state to
                    // ready, hot_optional or apk_optional, with the new root.
                    runCheck();
                } else {
                    // An unknown kind falls through to the catch below and ends as the generic
                    // error state.
                    throw new IOException("wrong update type");
                }
            } catch (Exception ignored) {
                update = status("error", "下载或校验未完成，请重试", "");
            }
        });
    }

    public static void openAccount() {
        // Results go into account rather than being returned, so the game always learns the
        // outcome by polling takeAccount.
        Activity current = screen.get();
        if (current == null) {
            account = status("error", "请先完成客户端更新", "");
            return;
        }
        if (!ready) {
            account = status("update_required", "", "");
            return;
        }
        current.runOnUiThread(() -> {
            // The flag stops a second menu stacking on an open one. cancelAccount and enterRealm
            // clear it.
            if (dialogActive) return;
            dialogActive = true;
            new AlertDialog.Builder(current)
                    .setTitle("游戏账号")
                    .setItems(new String[]{"登录", "使用 CDK 注册"}, (dialog, which) -> form(current, which == 1))
                    .setOnCancelListener(dialog -> cancelAccount())
                    .show();
        });
    }

    public static synchronized boolean startCocosAccount(int token, String action, String body) {
        // Only one request may be pending, and tokens must be positive because 0 marks the idle
        // slot.
        if (cocosRequest != 0 || token < 1) return false;
        boolean login = "login".equals(action) || "register".equals(action);
        boolean gameStatus = "status".equals(action);
        boolean binding = "send".equals(action) || "verify".equals(action);
        if (!login && !binding && !gameStatus) return false;
        // login and register start from scratch. status, send and verify reuse the stored
        // enrollment result; if nothing is stored, performCocosAccount answers with a prompt to
        // log in again.
        JSONObject previous = login ? null : cocosAccount;
        if (login) {
            cocosAccount = null;
            cocosVerified = false;
        }
        cocosRequest = token;
        cocosResult = "";
        // The caller gets true at once; the outcome arrives later through pollCocosAccount with
        // the same token.
        WORK.execute(() -> performCocosAccount(token, action, body, login, previous));
        return true;
    }

    public static synchronized String pollCocosAccount(int token) {
        // A token that no longer matches (cancelled, replaced, or already collected) always gets
        // the cancelled error, never an empty string.
        if (cocosRequest != token) return status("error", "请求已取消", "");
        String result = cocosResult;
        // An empty result means the request is still running. The first non-empty result frees the
        // slot, so each result is delivered once.
        if (!result.isEmpty()) {
            cocosResult = "";
            cocosRequest = 0;
        }
        return result;
    }

    public static synchronized void cancelCocosAccount() {
        // With the slot reset, finishCocosAccount drops whatever a still-running request later
        // produces.
        cocosRequest = 0;
        cocosResult = "";
        cocosAccount = null;
        cocosVerified = false;
        closeCocosField(cocosField);
    }

    public static synchronized String acceptCocosAccount() {
        // Accepting needs a passing update check, a request that ended with success, and a realm
        // marked available; otherwise the result is an empty string.
        if (!ready) return status("update_required", "", "");
        JSONObject verified = cocosAccount;
        if (!cocosVerified || verified == null) return "";
        JSONObject realm = verified.optJSONObject("realm");
        if (realm == null || !realm.optBoolean("available")) return "";
        // enterRealm writes the full result into account, and takeAccount returns and clears it in
        // the same call.
        enterRealm(verified, realm);
        cocosAccount = null;
        cocosVerified = false;
        return takeAccount();
    }

    public static boolean editCocosField(
            int token,
            String value,
            int kind,
            int limit
    ) {
        Activity current = screen.get();
        // Rejects a missing activity, a non-positive token and limits outside 1 to 256 before
        // touching any state.
        if (current == null || token < 1 || limit < 1 || limit > 256) return false;
        // Calling again with the open field's token keeps the typed text rather than resetting it
        // to value, for example when the game refocuses the same field.
        boolean restore = cocosField == token;
        if (!restore) {
            cocosText = value;
            cocosField = token;
        }
        boolean retain = restore;
        current.runOnUiThread(() -> {
            // Checked again on the UI thread, because closeCocosField or another field may have
            // taken over after this call was queued.
            if (cocosField != token || current.isFinishing()) return;
            // An editor still attached to this activity is reused and only asked to show the
            // keyboard again.
            if (retain && cocosEditor != null && cocosEditor.getContext() == current) {
                requestCocosKeyboard(token, cocosEditor);
                return;
            }
            // The old editor is removed without hiding the keyboard, because the new one takes
            // focus straight away.
            removeCocosEditor(current, false);
            FrameLayout root = current.findViewById(android.R.id.content);
            // Invisible 1x1 editor that carries the soft keyboard input for the game's text field
            EditText editor = new EditText(current);
            editor.setFocusableInTouchMode(true);
            editor.setSingleLine(true);
            // kind 1 is a password, kind 2 a number and any other kind text without suggestions.
            editor.setInputType(kind == 1 ? InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD
                    : kind == 2 ? InputType.TYPE_CLASS_NUMBER
                    : InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
            editor.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_ACTION_DONE);
            editor.setFilters(new InputFilter[]{new InputFilter.LengthFilter(limit)});
            // The editor starts with the stored text and the cursor at its end, so typing
            // continues where it left off.
            editor.setText(cocosText);
            editor.setSelection(editor.length());
            editor.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence sequence, int start, int count, int after) {}

                @Override
                public void onTextChanged(CharSequence sequence, int start, int before, int count) {
                    // Only the current field may write, so late callbacks from a replaced editor
                    // cannot overwrite another field's text.
                    if (cocosField == token) cocosText = sequence.toString();
                }

                @Override
                public void afterTextChanged(Editable editable) {}
            });
            editor.setOnEditorActionListener((view, action, event) -> {
                // Done only hides the keyboard; the field stays open until the game calls
                // closeCocosField.
                if (action != EditorInfo.IME_ACTION_DONE) return false;
                InputMethodManager manager = (InputMethodManager)
                        current.getSystemService(Context.INPUT_METHOD_SERVICE);
                manager.hideSoftInputFromWindow(view.getWindowToken(), 0);
                return true;
            });
            // A transparent 1x1 view in the content frame can still hold focus and receive
            // keyboard input while the game draws the visible text itself.
            editor.setAlpha(0f);
            root.addView(editor, new FrameLayout.LayoutParams(1, 1));
            cocosEditor = editor;
            requestCocosKeyboard(token, editor);
        });
        return true;
    }

    public static void closeCocosField(int token) {
        // Token 0 or a stale token does nothing, so closing an old field cannot close a newer one.
        if (token == 0 || cocosField != token) return;
        cocosField = 0;
        cocosText = "";
        Activity current = screen.get();
        if (current == null) return;
        current.runOnUiThread(() -> {
            // Removal happens only if no new field has opened before this runs on the UI thread.
            if (cocosField == 0) removeCocosEditor(current, true);
        });
    }

    public static String readCocosField(int token) {
        // Any token other than the open field's reads as empty.
        return cocosField == token ? cocosText : "";
    }

    public static boolean openCocosJoin() {
        synchronized (LaunchGate.class) {
            Activity current = screen.get();
            JSONObject verified = cocosAccount;
            // A stored enrollment result is enough here, even one not yet verified.
            if (current == null || verified == null) return false;
            Uri uri = Uri.parse(verified.optString("qq_join_url"));
            // Only an https link on the qm.qq.com host is opened.
            if (!"https".equals(uri.getScheme()) || !"qm.qq.com".equals(uri.getHost())) return false;
            current.runOnUiThread(() -> {
                try {
                    current.startActivity(new Intent(Intent.ACTION_VIEW, uri));
                } catch (RuntimeException ignored) {
                }
            });
            // Returns true once the launch is queued; a failure to start the activity is
            // swallowed.
            return true;
        }
    }

    public static synchronized String takeAccount() {
        // Read-and-clear, so each account result or status reaches the caller once.
        String result = account;
        account = "";
        return result;
    }

    public static boolean openAPKDownload() {
        Activity current = screen.get();
        JSONObject release = policy;
        // Refuses when no activity is attached, no manifest has been accepted, or the manifest has
        // expired.
        if (current == null
                || release == null
                || release.optLong("expires_at") <= System.currentTimeMillis() / 1000L
        ) return false;
        JSONObject apk = release.optJSONObject("apk");
        if (apk == null) return false;
        Uri uri = Uri.parse(apk.optString("url"));
        // Only https links with a host and no user-info part are handed to the browser.
        if (!"https".equals(uri.getScheme())
                || uri.getHost() == null
                || uri.getUserInfo() != null
        ) return false;
        current.runOnUiThread(() -> {
            try {
                current.startActivity(
                        new Intent(Intent.ACTION_VIEW, uri)
                                .addCategory(Intent.CATEGORY_BROWSABLE)
                );
            } catch (RuntimeException ignored) {
                // When no app can handle the link, the player is told to use the in-game download
                // instead.
                Toast.makeText(current, "无法打开浏览器，请选择游戏内下载", Toast.LENGTH_LONG).show();
            }
        });
        return true;
    }

    public static boolean openPlayerPortal() {
        Activity current = screen.get();
        int realmID = playerPortalRealm;
        // origin stays null until begin, and the realm must lie in 7000 to 7999; for realm 7001
        // the path appended to origin is /gm/7001/?from=game.
        if (current == null || origin == null || realmID < 7000 || realmID > 7999) return false;
        Uri uri = Uri.parse(origin + "/gm/" + realmID + "/?from=game");
        current.runOnUiThread(() -> {
            try {
                current.startActivity(new Intent(Intent.ACTION_VIEW, uri));
            } catch (RuntimeException ignored) {
                Toast.makeText(current, "无法打开浏览器，请安装或启用浏览器后重试。", Toast.LENGTH_SHORT).show();
            }
        });
        return true;
    }

    public static synchronized String screenshotInstallation() {
        // Returns a stable per-install id: the stored value when it is 32 lowercase hex
        // characters, otherwise a new one.
        if (app == null) return "";
        SharedPreferences settings = app.getSharedPreferences("screenshot_trace", Context.MODE_PRIVATE);
        String key = settings.getString("installation", "");
        if (key != null && key.matches("[a-f0-9]{32}")) return key;
        // A random UUID with its dashes removed is 32 lowercase hex characters, so it passes the
        // check above on later calls.
        key = UUID.randomUUID().toString().replace("-", "");
        // The id is returned only if the commit succeeded, so the caller never receives an id that
        // would change on the next call.
        return settings.edit().putString("installation", key).commit()
                ? key
                : "";
    }

    private static boolean sameSignatures(Signature[] left, Signature[] right) {
        // Null or empty arrays never match, and the arrays must be the same length.
        if (left == null || right == null || left.length == 0 || left.length != right.length) {
            return false;
        }
        // Order is ignored: each left signature only has to equal some signature on the right.
        for (Signature value : left) {
            boolean found = false;
            for (Signature candidate : right) found |= value.equals(candidate);
            if (!found) return false;
        }
        return true;
    }

    /**
     * Marks a 426 reply to a POST, so the callers can clear ready and ask for an update instead of
     * showing a generic error.
     */
    private static final class UpdateRequired extends IOException {
    }

    private static class JSONObjectSafe {
        final String raw;

        JSONObjectSafe(String value) {
            raw = value;
        }

        /**
         * Reads the state field of a stored status string; a string that does not parse as JSON
         * yields an empty state.
         */
        String state() {
            try {
                return new JSONObject(raw).optString("state");
            } catch (Exception ignored) {
                return "";
            }
        }
    }

    private static void runCheck() throws Exception {
        // Verification runs before any field is read, so every value below comes from the signed
        // payload.
        JSONObject release = verify(readText(origin + "/client/update/manifest", null)
                .getBytes(StandardCharsets.UTF_8));
        long build = buildCode();
        long latest = release.getLong("latest_build");
        long minimum = release.getLong("minimum_build");
        long generation = release.getLong("generation");
        SharedPreferences settings = app.getSharedPreferences("release", Context.MODE_PRIVATE);
        // Highest generation accepted so far for this channel; 0 before the first check.
        long currentGeneration = settings.getLong("generation-" + channel, 0);
        // Refuses a manifest older than the stored generation and inconsistent build bounds. For
        // example, minimum 110, latest 125 and build 120 pass, while build 130 fails.
        if (generation < currentGeneration || minimum < 1 || minimum > latest || build > latest) {
            throw new IOException("unsupported release policy");
        }
        // A newer generation is stored before the policy is used, so later checks refuse anything
        // older.
        if (generation > currentGeneration
                && !settings.edit().putLong("generation-" + channel, generation).commit()) {
            throw new IOException("cannot store release generation");
        }
        policy = release;
        String state;
        String root = "";
        // Below the minimum build only an APK update helps, and ready stays false.
        if (build < minimum) {
            state = "apk_required";
        } else {
            JSONObject hot = release.optJSONObject("hot");
            // Reset so a hot block for another base build, or a missing marker with no fallback,
            // leaves revision 0 in use.
            currentHot = 0;
            if (hot != null && hot.getLong("base_build") == build) {
                long revision = hot.getLong("revision");
                File directory = hotRoot(build, revision);
                File marker = new File(directory, ".verified");
                // A revision counts as installed only when its marker holds the archive's SHA-256
                // as written by installHot.
                if (marker.isFile()
                        && readMarker(marker).equals(hot.getJSONObject("archive").getString("sha256"))) {
                    currentHot = revision;
                    root = directory.getAbsolutePath();
                } else {
                    // Fall back to an older, previously verified revision for this build
                    long storedRevision = settings.getLong("hot-" + build, 0);
                    File stored = hotRoot(build, storedRevision);
                    File storedMarker = new File(stored, ".verified");
                    String expectedStored = settings.getString("hot-sha-" + build, "");
                    // The fallback must be older than the advertised revision and its marker must
                    // match the hash saved when it was installed. For example, with revision 4
                    // advertised and only 3 verified, revision 3 is used.
                    if (storedRevision > 0
                            && storedRevision < revision
                            && !expectedStored.isEmpty()
                            && storedMarker.isFile()
                            && readMarker(storedMarker).equals(expectedStored)
                    ) {
                        currentHot = storedRevision;
                        root = stored.getAbsolutePath();
                    }
                }
                // Below the hot minimum the root is cleared, so the game loads no patch, and ready
                // stays false. Continuing the example, hot minimum 3 with current 3 gives
                // hot_optional with revision 3's root.
                if (currentHot < hot.getLong("minimum")) {
                    state = "hot_required";
                    root = "";
                } else if (currentHot < revision) {
                    state = "hot_optional";
                    ready = true;
                } else {
                    // With the newest hot revision loaded, an older build still gets apk_optional.
                    state = build < latest ? "apk_optional" : "ready";
                    ready = true;
                }
            } else {
                state = build < latest ? "apk_optional" : "ready";
                ready = true;
            }
        }
        // root is the directory path of the verified patch, or empty when none applies.
        update = status(state, release.optString("notes"), root);
    }

    private static void installHot(JSONObject release) throws Exception {
        JSONObject hot = release.getJSONObject("hot");
        long build = buildCode();
        long revision = hot.getLong("revision");
        // The patch must target exactly this build and have a positive revision.
        if (build != hot.getLong("base_build") || revision <= 0) throw new IOException("wrong hot base");
        File parent = hotRoot(build, revision).getParentFile();
        ensureDirectory(parent);
        // Temporary files go inside the build's directory, next to the final revision folder, so
        // the later rename stays within one directory.
        File archive = File.createTempFile("archive-", ".part", parent);
        File staging = File.createTempFile("stage-", ".part", parent);
        // createTempFile reserves a unique name; replacing the file with a directory gives a
        // private staging folder.
        if (!staging.delete() || !staging.mkdir()) throw new IOException("cannot stage hot update");
        try {
            JSONObject entry = hot.getJSONObject("archive");
            // Hot archives are capped at 256 MiB, and download checks both size and hash before
            // returning.
            download(entry, archive, 256L * MIB);
            extract(archive, staging);
            // The marker is written and synced last, so a folder only counts as verified after
            // every extracted file has been flushed.
            try (FileOutputStream marker = new FileOutputStream(new File(staging, ".verified"))) {
                marker.write(entry.getString("sha256").getBytes(StandardCharsets.US_ASCII));
                marker.getFD().sync();
            }
            File target = hotRoot(build, revision);
            // A folder that already exists for this revision is reused only if its marker carries
            // the same hash.
            if (target.exists()) {
                File existingMarker = new File(target, ".verified");
                if (!existingMarker.isFile()
                        || !readMarker(existingMarker).equals(entry.getString("sha256"))) {
                    throw new IOException("existing hot revision is incomplete");
                }
            } else if (!staging.renameTo(target)) {
                throw new IOException("cannot commit hot update");
            }
            // Saved hash and revision let runCheck fall back to this revision when a later one is
            // advertised but not installed.
            if (!app.getSharedPreferences("release", Context.MODE_PRIVATE)
                    .edit()
                    .putLong("hot-" + build, revision)
                    .putString("hot-sha-" + build, entry.getString("sha256"))
                    .commit()) {
                throw new IOException("cannot record verified update");
            }
        } finally {
            //noinspection ResultOfMethodCallIgnored
            archive.delete();
            // After a successful rename the staging folder no longer exists, so this cleans up
            // only when something failed.
            deleteStage(staging);
        }
    }

    private static void installAPK(JSONObject release) throws Exception {
        File directory = new File(app.getFilesDir(), "verified-apk");
        ensureDirectory(directory);
        File verified = new File(directory, "game.apk");
        File downloaded = null;
        boolean durable = false;
        JSONObject apk = release.getJSONObject("apk");
        try {
            // A previously verified game.apk with the expected size and hash is reused without
            // downloading again.
            if (!matchesAPK(verified, apk)) {
                downloaded = File.createTempFile("apk-", ".apk", directory);
                // APK downloads are capped at 2048 MiB.
                download(apk, downloaded, 2048L * MIB);
            }
            update = status("downloading", "正在校验安装包…", "");
            PackageManager packages = app.getPackageManager();
            int flags = PackageManager.GET_SIGNATURES;
            PackageInfo installed = packages.getPackageInfo(app.getPackageName(), flags);
            File candidate = downloaded == null ? verified : downloaded;
            PackageInfo archived = packages.getPackageArchiveInfo(candidate.getPath(), flags);
            // The archive must carry this app's package name, exactly the manifest's latest build,
            // a version code above the installed one, and the same signing certificates.
            if (archived == null
                    || !app.getPackageName().equals(archived.packageName)
                    || archived.versionCode != release.getLong("latest_build")
                    || archived.versionCode <= installed.versionCode
                    || !sameSignatures(installed.signatures, archived.signatures)
            ) throw new IOException("APK signer or package mismatch");
            // The downloaded file takes the verified name only after every check above has passed.
            if (downloaded != null && !downloaded.renameTo(verified)) throw new IOException("cannot place verified APK");
            // From here on the file is kept; the finally block deletes the download only when
            // verification failed.
            durable = true;
            Activity current = screen.get();
            if (current == null) throw new IOException("game activity unavailable");
            current.runOnUiThread(() -> {
                try {
                    // From API level 26, for apps targeting 26 or later, installing needs the
                    // unknown-sources permission, so the player is sent to settings first.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                            && app.getApplicationInfo().targetSdkVersion >= 26
                            && !packages.canRequestPackageInstalls()
                    ) {
                        current.startActivity(
                                new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                                        Uri.parse("package:" + app.getPackageName()))
                        );
                        // The flow stops here; the game calls apply again after the player
                        // returns, and the stored APK is then reused.
                        update = status("install_permission", "允许安装后返回游戏继续", "");
                        return;
                    }
                    // The content URI names game.apk under an authority built from the package
                    // name, and read permission is granted to the installer.
                    Uri uri = Uri.parse(
                            "content://" + app.getPackageName() + ".verified-install/game.apk"
                    );
                    Intent install = new Intent(Intent.ACTION_VIEW)
                            .setDataAndType(uri, "application/vnd.android.package-archive")
                            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    current.startActivity(install);
                    update = status("install_pending", "请完成系统安装确认", "");
                } catch (RuntimeException error) {
                    update = status("error", "系统安装程序暂不可用", "");
                }
            });
        } finally {
            if (!durable && downloaded != null) //noinspection ResultOfMethodCallIgnored
                downloaded.delete();
        }
    }

    private static boolean matchesAPK(File archive, JSONObject manifest) throws Exception {
        // A size mismatch skips the hash; the SHA-256 is then compared as lowercase hex against
        // the manifest.
        if (!archive.isFile() || archive.length() != manifest.getLong("bytes")) return false;
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        try (FileInputStream input = new FileInputStream(archive)) {
            byte[] buffer = new byte[64 * 1024];
            for (int count; (count = input.read(buffer)) >= 0; ) {
                digest.update(buffer, 0, count);
            }
        }
        return hex(digest.digest()).equals(manifest.getString("sha256"));
    }

    private static void download(JSONObject entry, File destination, long maximum) throws Exception {
        long expected = entry.getLong("bytes");
        // A declared size must lie between 1 byte and the caller's cap.
        if (expected <= 0 || expected > maximum) throw new IOException("invalid update size");
        String sha256 = entry.getString("sha256");
        // Only 64 lowercase hex characters are accepted, matching what hex produces.
        if (!sha256.matches("[0-9a-f]{64}")) throw new IOException("invalid update hash");
        HttpsURLConnection connection = connect(entry.getString("url"));
        try {
            // connect disables redirects, so a redirect reply fails here like any other status
            // that is not 200.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
                throw new IOException("artifact unavailable");
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            long received = 0, lastUpdate = 0;
            try (InputStream input = connection.getInputStream();
                 FileOutputStream output = new FileOutputStream(destination)) {
                byte[] buffer = new byte[64 * 1024];
                for (int count; (count = input.read(buffer)) >= 0; ) {
                    received += count;
                    // Stops as soon as the stream runs past the declared size instead of writing
                    // the excess.
                    if (received > expected) throw new IOException("unexpected update size");
                    digest.update(buffer, 0, count);
                    output.write(buffer, 0, count);
                    long now = SystemClock.elapsedRealtime();
                    // Progress is published at most every 250 ms and never on the final chunk, so
                    // the next visible state is the verifying message.
                    if (now >= lastUpdate && received < expected) {
                        update = progress(received, expected);
                        lastUpdate = now + 250;
                    }
                }
                update = status("downloading", "正在校验更新文件…", "");
                // A short stream fails here as well as a hash mismatch; a partial file is left for
                // the caller to delete.
                if (received != expected || !hex(digest.digest()).equals(sha256)) {
                    throw new IOException("update integrity failed");
                }
                // The data is flushed to disk only after it has passed verification.
                output.getFD().sync();
            }
        } finally {
            connection.disconnect();
        }
    }

    private static void extract(File archive, File staging) throws IOException {
        byte[] buffer = new byte[16 * 1024];
        long written = 0;
        int files = 0;
        Set<String> paths = new HashSet<>();
        try (ZipInputStream input = new ZipInputStream(new FileInputStream(archive))) {
            for (ZipEntry entry; (entry = input.getNextEntry()) != null; ) {
                String relative = entry.getName();
                // Directory entries are skipped, because parents are created from the file paths
                // below.
                if (entry.isDirectory()) continue;
                // Each path must pass safeHotPath and appear only once, and at most 2000 files are
                // allowed; the 2001st file throws.
                if (!safeHotPath(relative) || !paths.add(relative) || ++files > 2000) {
                    throw new IOException("invalid hot file");
                }
                File target = new File(staging, relative);
                String root = staging.getCanonicalPath() + File.separator;
                // Resolving canonical paths adds a second check that a file cannot land outside
                // the staging folder.
                if (!target.getCanonicalPath().startsWith(root)) {
                    throw new IOException("hot file outside stage");
                }
                ensureDirectory(target.getParentFile());
                try (FileOutputStream output = new FileOutputStream(target)) {
                    for (int count; (count = input.read(buffer)) >= 0; ) {
                        written += count;
                        // The byte count covers all entries together, so the patch unpacks to at
                        // most 384 MiB.
                        if (written > 384L * MIB) throw new IOException("hot archive too large");
                        output.write(buffer, 0, count);
                    }
                    output.getFD().sync();
                }
            }
        }
        // An archive with no files is rejected, so a verified revision always contains content.
        if (files == 0) throw new IOException("empty hot patch");
    }

    // Only Lua scripts under scripts/app/ and known asset types under res/ may be patched
    static boolean safeHotPath(String relative) {
        // Paths use a restricted character set and 1 to 240 characters. An empty segment rejects
        // leading, trailing and doubled slashes, and a leading dot rejects hidden names and ..
        // segments. For example, res/ui/a.png passes, while res/a/../b.png and res/x.json fail.
        if (relative == null || !relative.matches("[A-Za-z0-9_./-]{1,240}")) return false;
        for (String part : relative.split("/", -1)) {
            if (part.isEmpty() || part.startsWith(".")) return false;
        }
        if (relative.startsWith("scripts/app/")) {
            return relative.endsWith(".lua") && !relative.equals("scripts/app/LaunchEnrollment.lua");
        }
        return relative.startsWith("res/")
                && relative.matches(".+\\.(png|jpg|plist|ccbi|mp3|ogg|wav|fnt|pvr|ccz)");
    }

    private static void form(Activity parent, boolean register) {
        LinearLayout body = new LinearLayout(parent);
        body.setOrientation(LinearLayout.VERTICAL);
        body.setFocusableInTouchMode(true);
        int pad = (int) (22 * parent.getResources().getDisplayMetrics().density);
        body.setPadding(pad, pad / 3, pad, 0);
        // The password is sent untrimmed, unlike the other fields.
        EditText username = field(parent, body, "账号", InputType.TYPE_CLASS_TEXT);
        EditText password = field(parent, body, "密码（至少 8 位）",
                InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        EditText cdk = register ? field(parent, body, "CDK 激活码", InputType.TYPE_CLASS_TEXT) : null;
        EditText qq = register ? field(parent, body, "QQ 号（务必填写真实）", InputType.TYPE_CLASS_NUMBER) : null;
        EditText wechat = register ? field(parent, body, "微信号（务必填写真实）", InputType.TYPE_CLASS_TEXT) : null;
        TextView message = new TextView(parent);
        body.addView(message);
        ScrollView scroll = new ScrollView(parent);
        scroll.addView(body);
        AlertDialog dialog = new AlertDialog.Builder(parent)
                .setTitle(register ? "注册并激活区服" : "登录")
                .setView(scroll)
                .setOnCancelListener(ignored -> cancelAccount())
                .setNegativeButton("取消", (ignored, which) -> cancelAccount())
                .setPositiveButton(register ? "注册" : "登录", null)
                .create();
        dialog.setOnShowListener(shown -> dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(view -> {
            JSONObject request = new JSONObject();
            try {
                request.put("username", username.getText().toString().trim());
                request.put("password", password.getText().toString());
                if (register) {
                    request.put("cdk", cdk.getText().toString().trim());
                    request.put("qq", qq.getText().toString().trim());
                    request.put("wechat", wechat.getText().toString().trim());
                }
                // buildCode can throw NameNotFoundException and put can throw JSONException; both
                // end in the invalid-input message.
                request.put("build", buildCode());
                request.put("hot_revision", currentHot);
            } catch (Exception error) {
                message.setText("账号信息无效");
                return;
            }
            // The button stays disabled while the request runs, which prevents duplicate
            // submissions.
            view.setEnabled(false);
            message.setText("正在提交…");
            WORK.execute(() -> {
                try {
                    JSONObject result = new JSONObject(readText(origin + "/client/enrollment/"
                            + (register ? "register" : "login"), request));
                    parent.runOnUiThread(() -> {
                        // A dialog closed while the request was running drops the late result.
                        if (!dialog.isShowing()) return;
                        // A missing result code defaults to 2, so only an explicit 0 counts as
                        // success; a server msg is shown as given.
                        if (result.optInt("result", 2) != 0) {
                            message.setText(result.optString("msg", "账号操作失败"));
                            view.setEnabled(true);
                            return;
                        }
                        dialog.dismiss();
                        showRealm(parent, result);
                    });
                } catch (UpdateRequired required) {
                    ready = false;
                    parent.runOnUiThread(() -> {
                        if (dialog.isShowing()) {
                            dialog.dismiss();
                            dialogActive = false;
                            account = status("update_required", "", "");
                        }
                    });
                } catch (Exception error) {
                    parent.runOnUiThread(() -> {
                        if (dialog.isShowing()) {
                            message.setText("暂时无法连接账号服务，请重试");
                            view.setEnabled(true);
                        }
                    });
                }
            });
        }));
        dialog.show();
        Window window = dialog.getWindow();
        // The keyboard starts hidden, and focus goes to the container, so no field grabs it until
        // the player taps one.
        if (window != null) window.setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN
                        | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
        );
        body.requestFocus();
    }

    private static EditText field(Activity activity, LinearLayout body, String text, int type) {
        EditText value = new EditText(activity);
        value.setSingleLine(true);
        value.setHint(text);
        value.setInputType(type);
        value.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
        body.addView(value, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        return value;
    }

    private static void performCocosAccount(
            int token,
            String action,
            String body,
            boolean login,
            JSONObject binding
    ) {
        // For status, send and verify, the stored enrollment result stands in until the code below
        // replaces or confirms it.
        JSONObject result = binding;
        try {
            // Checked on the worker thread as well, because a failed check may have run after the
            // request was accepted.
            if (!ready) throw new UpdateRequired();
            JSONObject request = new JSONObject(body);
            if (login) {
                request.put("username", request.getString("username").trim());
                if ("register".equals(action)) {
                    // Registration requires cdk, qq and wechat keys in the body; a missing key
                    // throws and ends in the generic error.
                    for (String key : new String[]{"cdk", "qq", "wechat"}) {
                        request.put(key, request.getString(key).trim());
                    }
                }
                request.put("build", buildCode());
                request.put("hot_revision", currentHot);
                result = new JSONObject(readText(
                        origin + "/client/enrollment/" + action,
                        request
                ));
                if (result.optInt("result", 2) != 0) {
                    finishCocosAccount(token, status("error", result.optString("msg", "账号操作未完成"), ""),
                            null, false);
                    return;
                }
            }
            // A binding action with no stored enrollment asks the player to log in again.
            if (result == null) {
                finishCocosAccount(token, status("error", "请重新登录", ""), null, false);
                return;
            }
            JSONObject realm = result.getJSONObject("realm");
            boolean available = realm.optBoolean("available");
            // Only realms 7001 and 7002, and only when available, go through the QQ binding check;
            // other realms go straight to the realm payload.
            if (available
                    && (realm.optInt("id") == 7001
                    || realm.optInt("id") == 7002)
            ) {
                // After login the binding status is queried; otherwise the game's send or verify
                // action is forwarded with the qq and code from its body.
                String bindingAction = login ? "status" : action;
                JSONObject bindingResult = bindingRequest(
                        result,
                        bindingAction,
                        request.optString("qq").trim(),
                        request.optString("code").trim()
                );
                String state = bindingResult.optString("state");
                String bindingMessage = bindingResult.optString(
                        "message",
                        "暂时无法确认绑定状态，请重试"
                );
                if (!"bound".equals(state)) {
                    String statusResult;
                    // States other than required and sent, including the empty state of
                    // bindingRequest's fallback, are reported as a binding error after login and
                    // as a plain error otherwise.
                    boolean legacyBinding = !"required".equals(state) && !"sent".equals(state);
                    if (legacyBinding) {
                        statusResult = status(login ? "binding_error" : "error", bindingMessage, "");
                    } else {
                        String publishedMessage = "sent".equals(state)
                                ? bindingMessage
                                : "";
                        statusResult = status(state, publishedMessage, "");
                    }
                    // The enrollment result is kept even when unbound, so the following send or
                    // verify can reuse it.
                    finishCocosAccount(token, statusResult, result, false);
                    return;
                }
            }
            Uri join = Uri.parse(result.optString("qq_join_url"));
            // can_join tells the game whether openCocosJoin would accept the stored join link.
            JSONObject payload = new JSONObject()
                    .put("state", "realm")
                    .put("name", realm.getString("name"))
                    .put("available", realm.optBoolean("available"))
                    .put("can_join", "https".equals(join.getScheme())
                            && "qm.qq.com".equals(join.getHost()));
            // Only this path marks the request a success, which acceptCocosAccount requires. An
            // unavailable realm still arrives here with available false and cannot be accepted.
            finishCocosAccount(token, payload.toString(), result, true);
        } catch (UpdateRequired required) {
            // The stored account is dropped and ready is cleared, so the game must update before
            // trying again.
            ready = false;
            finishCocosAccount(token, status("update_required", "", ""), null, false);
        } catch (Exception error) {
            // Other failures keep the last known result, so the player can retry a binding step
            // without logging in again.
            finishCocosAccount(token, status(
                    "error",
                    "暂时无法连接账号服务，请重试",
                    ""
            ), result, false);
        }
    }

    private static synchronized void finishCocosAccount(
            int token,
            String payload,
            JSONObject verified,
            boolean success
    ) {
        // Results for a cancelled or replaced token are discarded, leaving the newer request's
        // state untouched.
        if (cocosRequest != token) return;
        cocosResult = payload;
        cocosAccount = verified;
        cocosVerified = success;
    }

    private static void requestCocosKeyboard(int token, EditText editor) {
        editor.requestFocus();
        // Posting waits until the editor is attached and focused, and the checks skip the request
        // if the field changed in between.
        editor.post(() -> {
            if (cocosField != token || cocosEditor != editor || !editor.isFocused()) return;
            // From API level 30 the window's insets controller shows the keyboard; earlier levels,
            // or a missing controller, use the input method service.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                WindowInsetsController controller = editor.getWindowInsetsController();
                if (controller != null) {
                    controller.show(WindowInsets.Type.ime());
                    return;
                }
            }
            InputMethodManager manager = (InputMethodManager)
                    editor.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            if (manager != null) manager.showSoftInput(editor, 0);
        });
    }

    /**
     * Runs on the UI thread from the field callbacks, and always clears cocosEditor, so a later
     * editCocosField builds a fresh editor.
     */
    private static void removeCocosEditor(Activity current, boolean hideKeyboard) {
        if (cocosEditor == null) return;
        if (hideKeyboard) {
            InputMethodManager manager = (InputMethodManager)
                    current.getSystemService(Context.INPUT_METHOD_SERVICE);
            manager.hideSoftInputFromWindow(cocosEditor.getWindowToken(), 0);
        }
        ViewGroup parent = (ViewGroup) cocosEditor.getParent();
        if (parent != null) parent.removeView(cocosEditor);
        cocosEditor = null;
    }

    private static String hex(byte[] bytes) {
        // Two lowercase hex characters per byte; for example, byte 0xAB becomes "ab".
        char[] text = new char[bytes.length * 2];
        for (int index = 0; index < bytes.length; index++) {
            int value = bytes[index] & 0xff;
            text[index * 2] = "0123456789abcdef".charAt(value >>> 4);
            text[index * 2 + 1] = "0123456789abcdef".charAt(value & 0x0f);
        }
        return new String(text);
    }

    private static long buildCode() throws PackageManager.NameNotFoundException {
        // The package's own version code, compared with the manifest's latest_build, minimum_build
        // and base_build values.
        return app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionCode;
    }

    // Checks the ECDSA signature of the release manifest, then its format, channel and validity window
    private static JSONObject verify(byte[] document) throws Exception {
        // The signature covers the decoded payload bytes, not the envelope text, and publicKey is
        // a Base64 X.509 public key string.
        JSONObject envelope = new JSONObject(new String(document, StandardCharsets.UTF_8));
        byte[] payload = Base64.decode(envelope.getString("payload"), Base64.NO_WRAP);
        byte[] signature = Base64.decode(envelope.getString("signature"), Base64.NO_WRAP);
        KeyFactory factory = KeyFactory.getInstance("EC");
        PublicKey key = factory.generatePublic(
                new X509EncodedKeySpec(Base64.decode(publicKey, Base64.NO_WRAP))
        );
        java.security.Signature verifier = java.security.Signature.getInstance("SHA256withECDSA");
        verifier.initVerify(key);
        verifier.update(payload);
        if (!verifier.verify(signature)) throw new IOException("release signature mismatch");
        JSONObject release = new JSONObject(new String(payload, StandardCharsets.UTF_8));
        long now = System.currentTimeMillis() / 1000L;
        // issued_at may be up to 120 seconds ahead of the device clock. For example, at now 1000,
        // 1120 passes and 1121 fails.
        if (!FORMAT.equals(release.getString("format"))
                || !channel.equals(release.getString("channel"))
                || release.getLong("expires_at") <= now
                || release.getLong("issued_at") > now + 120
                || release.getLong("generation") < 1
        ) throw new IOException("expired or wrong-channel release");
        return release;
    }

    private static HttpsURLConnection connect(String target) throws IOException {
        URL url = new URL(target);
        // Only plain https URLs without user-info are opened.
        if (!"https".equals(url.getProtocol()) || url.getUserInfo() != null) {
            throw new IOException("HTTPS required");
        }
        HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();
        // Redirects are not followed, so callers see a 3xx status and treat it as a failure.
        connection.setInstanceFollowRedirects(false);
        // Connects time out after 8 seconds, and reads stall out after 12 seconds.
        connection.setConnectTimeout(8000);
        connection.setReadTimeout(12000);
        connection.setUseCaches(false);
        return connection;
    }

    private static String readText(String target, JSONObject body) throws Exception {
        HttpsURLConnection connection = connect(target);
        try {
            if (body != null) {
                byte[] payload = body.toString().getBytes(StandardCharsets.UTF_8);
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json");
                connection.setFixedLengthStreamingMode(payload.length);
                try (OutputStream output = connection.getOutputStream()) {
                    output.write(payload);
                }
            }
            int code = connection.getResponseCode();
            // 426 Upgrade Required: the server rejects this client build
            if (body != null && code == 426) throw new UpdateRequired();
            // A GET must return 200. A POST fails only on 5xx here, so 4xx replies are read below.
            if (body == null && code != HttpURLConnection.HTTP_OK
                    || body != null && code >= 500) throw new IOException("http unavailable");
            // For 4xx replies the error body is returned, so the server's JSON message can be
            // shown to the player.
            InputStream raw = code >= 400 ? connection.getErrorStream() : connection.getInputStream();
            if (raw == null) throw new IOException("response unavailable");
            try (InputStream input = raw; ByteArrayOutputStream output = new ByteArrayOutputStream()) {
                byte[] buffer = new byte[4096];
                for (int count; (count = input.read(buffer)) >= 0; ) {
                    // Responses are capped at 128 KiB; a 200 KiB body throws.
                    if (output.size() + count > 128 * 1024) throw new IOException("response too large");
                    output.write(buffer, 0, count);
                }
                return new String(output.toByteArray(), StandardCharsets.UTF_8);
            }
        } finally {
            connection.disconnect();
        }
    }

    private static JSONObject bindingRequest(
            JSONObject accountResult,
            String action,
            String qq,
            String code
    ) {
        // Never throws: any failure returns an object holding only a message, whose empty state
        // callers treat as not bound.
        try {
            JSONObject request = new JSONObject();
            request.put("openid", accountResult.getString("openid"));
            request.put("key", accountResult.getString("key"));
            request.put("operation", action);
            request.put("qq", qq);
            request.put("code", code);
            int realmID = accountResult.getJSONObject("realm").optInt("id");
            // Realm 7002 has its own route; every other id uses the 7001 route.
            String route = realmID == 7002
                    ? "/gm/7002/qq-bind/game"
                    : "/gm/7001/qq-bind/game";
            return new JSONObject(readText(origin + route, request));
        } catch (Exception ignored) {
            return new JSONObject(Collections.singletonMap(
                    "message",
                    "暂时无法连接绑定服务，可稍后重试"
            ));
        }
    }

    private static void showQQBinding(
            Activity current,
            JSONObject accountResult,
            JSONObject realm
    ) {
        // A custom title-less dialog with send, confirm and back controls; back and outside
        // cancels both end in cancelAccount.
        Dialog dialog = new Dialog(current);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        LinearLayout body = new LinearLayout(current);
        body.setOrientation(LinearLayout.VERTICAL);
        int padding = dp(current, 20);
        body.setPadding(
                padding,
                dp(current, 14),
                padding,
                dp(current, 14)
        );
        body.setBackground(panel(current, 0xff2b1c15, 0xff9d7548));
        body.setFocusableInTouchMode(true);
        TextView title = bindingText(current, "绑定 QQ", 22, 0xffffdda2);
        title.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        body.addView(title, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        bindingLabel(body, "QQ 号");
        LinearLayout qqRow = new LinearLayout(current);
        qqRow.setGravity(Gravity.CENTER_VERTICAL);
        body.addView(qqRow, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Both inputs accept digits only: up to 15 for the QQ number and 6 for the code.
        EditText qq = bindingField(current, "输入你的 QQ 号", 15);
        qqRow.addView(qq, new LinearLayout.LayoutParams(
                0,
                dp(current, 44),
                1
        ));
        Button send = bindingButton(current, "获取验证码", false);
        LinearLayout.LayoutParams sendLayout = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                dp(current, 44)
        );
        sendLayout.leftMargin = dp(current, 8);
        qqRow.addView(send, sendLayout);
        bindingLabel(body, "验证码");
        EditText code = bindingField(current, "输入 6 位验证码", 6);
        body.addView(code, ViewGroup.LayoutParams.MATCH_PARENT, dp(current, 44));
        TextView message = bindingText(
                current,
                "验证码将发到 QQ，10 分钟内有效。",
                13,
                0xffddbb91
        );
        message.setPadding(
                dp(current, 10),
                dp(current, 7),
                dp(current, 10),
                dp(current, 7)
        );
        message.setBackground(panel(current, 0xff38261b, 0xff63452d));
        LinearLayout.LayoutParams messageLayout = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        messageLayout.topMargin = dp(current, 10);
        body.addView(message, messageLayout);
        message.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        LinearLayout buttons = new LinearLayout(current);
        LinearLayout.LayoutParams buttonsLayout = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        buttonsLayout.topMargin = dp(current, 11);
        body.addView(buttons, buttonsLayout);
        Button back = bindingButton(current, "返回登录", false);
        buttons.addView(back, ViewGroup.LayoutParams.WRAP_CONTENT, dp(current, 44));
        Button confirm = bindingButton(current, "确认绑定", true);
        LinearLayout.LayoutParams confirmLayout = new LinearLayout.LayoutParams(
                0,
                dp(current, 44),
                1
        );
        confirmLayout.leftMargin = dp(current, 8);
        buttons.addView(confirm, confirmLayout);
        back.setOnClickListener(view -> dialog.cancel());
        send.setOnClickListener(view -> submitBinding(
                current,
                dialog,
                accountResult,
                realm,
                qq,
                code,
                message,
                send,
                confirm,
                "send"
        ));
        confirm.setOnClickListener(view -> submitBinding(
                current,
                dialog,
                accountResult,
                realm,
                qq,
                code,
                message,
                send,
                confirm,
                "verify"
        ));
        ScrollView scroll = new ScrollView(current);
        scroll.setFillViewport(true);
        scroll.addView(body);
        dialog.setContentView(scroll);
        dialog.setOnCancelListener(ignored -> cancelAccount());
        body.requestFocus();
        dialog.show();
        Window window = dialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawableResource(android.R.color.transparent);
            // Width is 470 dp, or the screen width minus 24 dp when that is smaller.
            int available = current.getResources().getDisplayMetrics().widthPixels
                    - dp(current, 24);
            int width = Math.min(dp(current, 470), available);
            window.setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT);
            window.setSoftInputMode(
                    WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN
                            | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
            );
        }
    }

    private static void submitBinding(
            Activity current,
            Dialog dialog,
            JSONObject accountResult,
            JSONObject realm,
            EditText qqInput,
            EditText codeInput,
            TextView message,
            Button send,
            Button confirm,
            String operation
    ) {
        String qq = qqInput.getText().toString().trim();
        String code = codeInput.getText().toString().trim();
        // QQ numbers must have 5 to 15 digits and no leading zero.
        if (!qq.matches("[1-9][0-9]{4,14}")) {
            message.setText("请填写有效的 QQ 号");
            return;
        }
        boolean sending = operation.equals("send");
        // The six-digit code is checked only for verify; send needs just the number.
        if (!sending && !code.matches("[0-9]{6}")) {
            message.setText("请填写 6 位验证码");
            return;
        }
        // Both buttons stay disabled until the reply arrives, so only one request is in flight.
        send.setEnabled(false);
        confirm.setEnabled(false);
        message.setTextColor(0xffddbb91);
        message.setText(sending ? "正在获取验证码…" : "正在验证…");
        WORK.execute(() -> {
            JSONObject result = bindingRequest(accountResult, operation, qq, code);
            current.runOnUiThread(() -> {
                if (!dialog.isShowing()) return;
                if ("bound".equals(result.optString("state"))) {
                    // dismiss does not fire the cancel listener, so a successful binding does not
                    // also report a cancelled account.
                    dialog.dismiss();
                    Toast.makeText(current, "QQ 绑定成功", Toast.LENGTH_SHORT).show();
                    enterRealm(accountResult, realm);
                    return;
                }
                boolean sent = "sent".equals(result.optString("state"));
                message.setTextColor(sent ? 0xffc8e5a8 : 0xffffb79e);
                message.setText(sent
                        ? "验证码已发送，请查看 QQ 消息。"
                        : result.optString("message", "操作未完成，请稍后重试"));
                // Buttons are re-enabled after any reply other than bound, so the player can
                // resend or retry.
                send.setEnabled(true);
                confirm.setEnabled(true);
            });
        });
    }

    private static TextView bindingText(
            Activity current,
            String text,
            int size,
            int color
    ) {
        TextView view = new TextView(current);
        view.setText(text);
        view.setTextSize(size);
        view.setTextColor(color);
        return view;
    }

    private static void bindingLabel(LinearLayout body, String text) {
        // The container was created with an Activity, so the cast holds for the callers shown
        // here.
        Activity current = (Activity) body.getContext();
        TextView label = bindingText(current, text, 14, 0xffebc997);
        label.setPadding(0, dp(current, 7), 0, dp(current, 3));
        body.addView(label);
    }

    private static EditText bindingField(
            Activity current,
            String hint,
            int maximum
    ) {
        EditText input = new EditText(current);
        input.setSingleLine(true);
        input.setInputType(InputType.TYPE_CLASS_NUMBER);
        input.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
        // The length filter caps input at the given maximum number of characters.
        input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(maximum)});
        input.setHint(hint);
        input.setHintTextColor(0xffc2a78a);
        input.setTextColor(0xffffe9c5);
        input.setTextSize(16);
        input.setPadding(dp(current, 11), 0, dp(current, 11), 0);
        // The focused state gets a brighter outline than the default state.
        StateListDrawable background = new StateListDrawable();
        background.addState(
                new int[]{android.R.attr.state_focused},
                panel(current, 0xff1d130e, 0xffedbc68)
        );
        background.addState(new int[0], panel(current, 0xff1d130e, 0xff8a6549));
        input.setBackground(background);
        return input;
    }

    private static Button bindingButton(
            Activity current,
            String label,
            boolean primary
    ) {
        Button button = new Button(current);
        button.setText(label);
        button.setTextColor(0xffffe7ba);
        button.setTextSize(15);
        button.setPadding(dp(current, 13), 0, dp(current, 13), 0);
        // A StateListDrawable uses the first state that matches, so disabled must come before
        // pressed and default last.
        StateListDrawable background = new StateListDrawable();
        background.addState(
                new int[]{-android.R.attr.state_enabled},
                panel(current, 0xff54463c, 0xff625648)
        );
        background.addState(
                new int[]{android.R.attr.state_pressed},
                panel(current, 0xffa85332, 0xffffcd85)
        );
        background.addState(
                new int[0],
                panel(
                        current,
                        primary ? 0xff8a3827 : 0xff49301f,
                        0xffbd8b51
                )
        );
        button.setBackground(background);
        return button;
    }

    private static GradientDrawable panel(
            Activity current,
            int fill,
            int stroke
    ) {
        // Rounded 7 dp panel with a 1 dp outline, used for the binding dialog's body, fields,
        // buttons and message box.
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(fill);
        drawable.setCornerRadius(dp(current, 7));
        drawable.setStroke(dp(current, 1), stroke);
        return drawable;
    }

    private static int dp(Activity current, int value) {
        // Rounds density times value; for example, density 2.75 and 20 gives 55 pixels.
        return Math.round(current.getResources().getDisplayMetrics().density * value);
    }

    private static void showRealm(Activity parent, JSONObject result) {
        JSONObject realm = result.optJSONObject("realm");
        if (realm == null) return;
        int realmID = realm.optInt("id");
        // Unavailable realms and realms other than 7001 and 7002 skip the binding check.
        if (realmID != 7001 && realmID != 7002 || !realm.optBoolean("available")) {
            showRealmReady(parent, result, realm);
            return;
        }
        WORK.execute(() -> {
            JSONObject state = bindingRequest(result, "status", "", "");
            parent.runOnUiThread(() -> {
                // Skipped when the activity is finishing or a different activity has been attached
                // since.
                if (parent.isFinishing() || screen.get() != parent) return;
                String bindingState = state.optString("state");
                switch (bindingState) {
                    case "required":
                        showQQBinding(parent, result, realm);
                        break;
                    case "bound":
                        showRealmReady(parent, result, realm);
                        break;
                    // Unknown states, including the failure fallback, show the server message or a
                    // default text, with a retry that runs the status query again.
                    default:
                        String error = state.optString("message");
                        new AlertDialog.Builder(parent)
                                .setTitle("QQ 绑定状态")
                                .setMessage(error.isEmpty()
                                        ? "暂时无法确认绑定状态，请返回登录重试"
                                        : error)
                                .setPositiveButton("重试", (dialog, which) -> showRealm(
                                        parent,
                                        result
                                ))
                                .setNegativeButton("返回登录", (dialog, which) ->
                                        cancelAccount())
                                .setOnCancelListener(dialog -> cancelAccount())
                                .show();
                        break;
                }
            });
        });
    }

    private static void showRealmReady(
            Activity parent,
            JSONObject result,
            JSONObject realm
    ) {
        String group = result.optString("qq_group");
        String join = result.optString("qq_join_url");
        String text = "已绑定区服  "
                + realm.optString("name");
        // The group line and the CDK reminder appear only when the result names a group.
        if (!group.isEmpty()) {
            text += "\nQQ群  " + group
                    + "\n申请入群时填写激活用的 CDK";
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(parent)
                .setTitle("账号已验证")
                .setMessage(text)
                .setOnCancelListener(ignored -> cancelAccount())
                .setPositiveButton("进入区服", (ignored, which) ->
                        enterRealm(result, realm));
        Uri joinURL = Uri.parse(join);
        if ("https".equals(joinURL.getScheme())
                && "qm.qq.com".equals(joinURL.getHost())
        ) {
            // The join button appears only for https links on qm.qq.com.
            builder.setNeutralButton("一键加群", (ignored, which) -> {
                try {
                    parent.startActivity(new Intent(Intent.ACTION_VIEW, joinURL));
                } catch (RuntimeException ignored2) {
                }
                // Clicking closes the dialog, so the flow restarts through showRealm, which
                // re-checks binding for 7001 and 7002.
                showRealm(parent, result);
            });
        }
        builder.show();
    }

    private static void enterRealm(JSONObject result, JSONObject realm) {
        dialogActive = false;
        int realmID = realm.optInt("id");
        // The portal realm is set only when the realm is available and its key equals "gm_" plus
        // its id, such as gm_7001 for 7001; otherwise it is 0.
        playerPortalRealm = realm.optBoolean("available")
                && ("gm_" + realmID).equals(realm.optString("key"))
                ? realmID
                : 0;
        // The game receives the whole enrollment result through takeAccount.
        account = result.toString();
    }

    private static void cancelAccount() {
        dialogActive = false;
        account = status("cancelled", "", "");
    }

    private static File hotRoot(long build, long revision) {
        // One folder per build and revision; build 120, revision 4 maps to verified-hot/120/4
        // under the app's files directory.
        return new File(app.getFilesDir(), "verified-hot/" + build + "/" + revision);
    }

    private static String readMarker(File marker) throws IOException {
        // A valid marker is exactly 64 bytes; any other length reads as empty and never matches a
        // hash.
        if (marker.length() != 64) return "";
        try (FileInputStream input = new FileInputStream(marker)) {
            byte[] data = new byte[64];
            int offset = 0;
            // Loops because a single read may return fewer bytes than requested.
            while (offset < data.length) {
                int read = input.read(data, offset, data.length - offset);
                if (read < 0) return "";
                offset += read;
            }
            return new String(data, StandardCharsets.US_ASCII);
        }
    }

    private static void ensureDirectory(File directory) throws IOException {
        // Fails only when the folder neither exists nor could be created.
        if (!directory.isDirectory() && !directory.mkdirs()) {
            throw new IOException("cannot open update directory");
        }
    }

    private static void deleteStage(File directory) {
        // listFiles returns null for plain files and for missing paths, which ends the recursion.
        File[] children = directory.listFiles();
        if (children != null) {
            for (File child : children) deleteStage(child);
        }
        //noinspection ResultOfMethodCallIgnored
        directory.delete();
    }

    /**
     * Progress is reported as byte counts, letting the game draw its own bar.
     */
    private static String progress(long received, long total) {
        try {
            return new JSONObject()
                    .put("state", "downloading")
                    .put("received", received)
                    .put("total", total)
                    .toString();
        } catch (Exception ignored) {
            return status("downloading", "正在下载…", "");
        }
    }

    /**
     * Every state string carries the same four fields. version comes from the last accepted
     * policy, or is empty before one exists.
     */
    private static String status(String state, String message, String root) {
        try {
            return new JSONObject()
                    .put("state", state)
                    .put("message", message)
                    .put("root", root)
                    .put("version", policy == null ? "" : policy.optString("version"))
                    .toString();
        } catch (Exception ignored) {
            return "{}";
        }
    }

}
