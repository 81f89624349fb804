/*
 * Robolectric tests for crash recording. A session not closed before a restart is reported as
 * interrupted, Lua errors are kept once each, and a Java crash is saved before the earlier
 * uncaught handler runs. Native tombstones are parsed by NativeTrace and imported from application
 * exit records. Pending records come back from getPending as a JSON array, and a record leaves it
 * when its id is passed to ack. Install keeps its state in the static directory field, so each
 * test empties that field first and install acts as it would on a fresh process start.
 */
package com.zalrilin.fytx.diagnostics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivityManager;

@RunWith(RobolectricTestRunner.class)
public class CrashDiagnosticsTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /** Each install runs once per process; clearing its directory stands for a new process. */
    @Before
    public void newProcess() throws Exception {
        // Reached by reflection because the field is private; a rename makes every test fail here
        // with NoSuchFieldException.
        Field directory = CrashDiagnostics.class.getDeclaredField("directory");
        directory.setAccessible(true);
        // The null receiver is how reflection sets a static field.
        directory.set(null, null);
    }

    private JSONArray pending() throws Exception {
        return new JSONArray(CrashDiagnostics.getPending());
    }

    @Test
    public void unclosedSessionIsReportedOnTheNextStartAndAClosedOneIsNot() throws Exception {
        CrashDiagnostics.install(app, "5.50-55000");
        CrashDiagnostics.note("phase", "battle");
        CrashDiagnostics.context("{\"scenes\":3}");
        // The next two updates are malformed, and the report must still show scenes 3 from the
        // first update.
        CrashDiagnostics.context("{\"scenes\":4\"battles\":12}");
        CrashDiagnostics.context("{\"scenes\":5,}");
        // The id of the session that the simulated restart below leaves unclosed.
        String interrupted = SessionTrail.id();
        newProcess();
        CrashDiagnostics.install(app, "5.50-55000");
        JSONObject record = pending().getJSONObject(0);
        assertEquals("interrupted", record.getString("type"));
        assertEquals(interrupted, record.getString("id"));
        assertEquals("battle", record.getJSONObject("context").getString("phase"));
        assertEquals(3, record.getJSONObject("context").getJSONObject("counts").getInt("scenes"));
        // Acknowledging the report removes it, and after the next restart the session opened by
        // the install above is expected to leave nothing pending.
        assertTrue(CrashDiagnostics.ack(interrupted));
        CrashDiagnostics.note("phase", "closed");
        newProcess();
        CrashDiagnostics.install(app, "5.50-55000");
        assertEquals(0, pending().length());
    }

    @Test
    public void luaErrorsAreRecordedOnceAndAcknowledged() throws Exception {
        CrashDiagnostics.install(app, "5.50-55000");
        // An unknown kind with a traceback that names no frame is not recorded.
        assertFalse(CrashDiagnostics.recordLua("unknown", "stack traceback:"));
        assertTrue(CrashDiagnostics.recordLua("nil_call", "stack traceback:\n\t[string \"app/main.lua\"]:12: in function 'start'"));
        // The same kind and traceback a second time returns false, so a repeated error is stored
        // only once.
        assertFalse(CrashDiagnostics.recordLua("nil_call", "stack traceback:\n\t[string \"app/main.lua\"]:12: in function 'start'"));
        JSONObject record = pending().getJSONObject(0);
        assertEquals(1, pending().length());
        // The wire form is the single pending record itself, not an array.
        assertEquals(record.toString(), new JSONObject(CrashDiagnostics.getPendingWire()).toString());
        assertTrue(CrashDiagnostics.ack(record.getString("id")));
        assertEquals(0, pending().length());
    }

    @Test
    public void javaCrashIsRecordedBeforeTheOldHandlerRuns() throws Exception {
        final Throwable[] handed = new Throwable[1];
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        // A capturing handler is set before install, so the handler that install puts in place
        // must pass the crash on to it.
        Thread.setDefaultUncaughtExceptionHandler((thread, error) -> handed[0] = error);
        CrashDiagnostics.install(app, "5.50-55000");
        IllegalStateException crash = new IllegalStateException("boom");
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);
        // Restored before the assertions, so a failing check does not leave the capturing handler
        // behind.
        Thread.setDefaultUncaughtExceptionHandler(before);
        assertEquals(crash, handed[0]);
        assertTrue(CrashDiagnostics.getPending().contains("IllegalStateException"));
    }

    /**
     * Writes a length-delimited field: a tag varint, a length varint, then the bytes.
     */
    private static void field(ByteArrayOutputStream out, int tag, byte[] value) {
        varint(out, tag);
        varint(out, value.length);
        out.write(value, 0, value.length);
    }

    /**
     * Seven bits per byte, low bits first, with the high bit marking that more bytes follow, so
     * 300 becomes 0xAC then 0x02. The unsigned shift also ends the loop for negative values, after
     * ten bytes.
     */
    private static void varint(ByteArrayOutputStream out, long value) {
        while ((value & ~0x7fL) != 0) {
            out.write((int) (value & 0x7f) | 0x80);
            value >>>= 7;
        }
        out.write((int) value);
    }

    /** A tombstone with tid 42 whose thread 42 has one frame in libgame.so. */
    private static byte[] tombstone(long crashingTid) {
        // Built from the inside out: the frame holds pc 0x1234, the module path and the build id,
        // the thread wraps the frame, the entry adds tid 42, and the file adds the crashing tid.
        ByteArrayOutputStream frame = new ByteArrayOutputStream();
        varint(frame, 0x08);
        varint(frame, 0x1234);
        field(frame, 0x32, "/data/app/lib/arm64/libgame.so".getBytes());
        field(frame, 0x42, "abcd".getBytes());
        ByteArrayOutputStream thread = new ByteArrayOutputStream();
        field(thread, 0x22, frame.toByteArray());
        ByteArrayOutputStream entry = new ByteArrayOutputStream();
        varint(entry, 0x08);
        varint(entry, 42);
        field(entry, 0x12, thread.toByteArray());
        ByteArrayOutputStream file = new ByteArrayOutputStream();
        varint(file, 0x30);
        // With 7 here no thread entry matches, so read is expected to return null.
        varint(file, crashingTid);
        field(file, 0x82, entry.toByteArray());
        return file.toByteArray();
    }

    @Test
    public void nativeTombstoneReadsTheCrashingThreadsFrames() throws Exception {
        // The module path shrinks to its file name, and pc 0x1234 is given in hex without a
        // prefix.
        assertEquals("{\"frames\":[{\"module\":\"libgame.so\",\"pc\":\"1234\",\"build_id\":\"abcd\"}]}",
                NativeTrace.read(new ByteArrayInputStream(tombstone(42))));
        assertNull(NativeTrace.read(new ByteArrayInputStream(tombstone(7))));
    }

    @Test
    public void nativeExitIsImportedWithItsTombstone() throws Exception {
        ShadowActivityManager manager = shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE));
        manager.addApplicationExitInfo(ShadowActivityManager.ApplicationExitInfoBuilder.newBuilder()
                .setProcessName(app.getPackageName()).setReason(5).setTimestamp(System.currentTimeMillis() - 1000)
                .setTraceInputStream(new ByteArrayInputStream(tombstone(42))).build());
        CrashDiagnostics.install(app, "5.50-55000");
        // Import runs off the test thread, so the test polls every 50 ms for up to 5 seconds.
        for (int i = 0; i < 100 && pending().length() == 0; i++) Thread.sleep(50);
        JSONObject record = pending().getJSONObject(0);
        assertEquals("native", record.getString("type"));
        assertEquals("libgame.so", record.getJSONObject("native_stack").getJSONArray("frames").getJSONObject(0).getString("module"));
    }
}
