/*
 * Collects crash, ANR and process-exit diagnostics into a small on-disk queue of single-line JSON
 * records and hands them out for upload. install must succeed first: it picks the writable
 * directory, stores environment fields, chains an uncaught-exception handler, reports an
 * interrupted earlier session and, on API level 30 or later, imports historical process exits on a
 * background thread. recordLua, recordJava and importExit all go through save, which deduplicates,
 * rate-limits, shrinks, evicts and writes records. getPending, getPendingWire and ack read and
 * delete the queue, and every write and deletion runs under the class lock.
 */
package com.zalrilin.fytx.diagnostics;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class CrashDiagnostics {
    /**
     * Queue capacity per directory, also the number of pending records returned and of exit
     * reasons requested.
     */
    private static final int LIMIT = 8;
    /**
     * Files larger than this are rejected when read back, and saved records are kept well below it
     * by the 6000-character cap in save.
     */
    private static final int MAX_BYTES = 8192;
    /**
     * A record with the same type and body is dropped if saved again within this window, unless it
     * has a fixed id.
     */
    private static final long DEDUP_MS = 60000L;
    /**
     * Prefix of the process state summary, which lets exit import tell this code's markers apart
     * from other data.
     */
    private static final String EXIT_BUILD_PREFIX = "ddbuild:";
    private static final Charset US_ASCII = Charset.forName("US-ASCII");
    /**
     * recordLua accepts only these categories; any other value is refused before parsing.
     */
    private static final Set<String> LUA_CATEGORIES = new HashSet<String>(Arrays.asList("runtime", "dialog", "startup", "nil_call", "nil_index", "nil_arithmetic", "nil_concat", "nil_compare", "native_self", "bad_argument", "bad_pattern", "out_of_memory"));

    /**
     * Null until install succeeds; every recording and reading method returns early while it is
     * null.
     */
    private static File directory;
    /**
     * The push process's queue, read and acknowledged by the game process alongside its own; null
     * inside the push process.
     */
    private static File pushDirectory;
    private static String build;
    private static String process = "game";
    private static String device;
    private static int api;
    private static String abi;
    /**
     * Last modification time given to a written record, kept strictly increasing so that queue
     * order follows write order.
     */
    private static long lastWrite;
    private static long lastLuaWrite;
    /**
     * Insertion-ordered, so the first key is the oldest when save trims the map to 32 entries.
     */
    private static final Map<String, Long> seen = new LinkedHashMap<String, Long>();
    /**
     * Matches the header that starts one process section of an ANR trace and captures its pid.
     */
    private static final Pattern ANR_PID = Pattern
            .compile("^----- pid ([0-9]{1,10}) at .+ -----$");
    /**
     * Matches one Java frame line and captures class, method and, when a file position is given,
     * the line number.
     */
    private static final Pattern ANR_JAVA = Pattern
            .compile("^\\s*at ([A-Za-z0-9_.$<>-]{1,120})\\.([A-Za-z0-9_$<>-]{1,120})\\((?:[A-Za-z0-9_$.-]{1,128}:(\\d{1,7})|Native method|Unknown Source)\\)\\s*$");

    private CrashDiagnostics() {
    }

    /**
     * Installs as the game process with no device label.
     */
    public static synchronized void install(Object context, String appBuild) {
        install(context, appBuild, "game", null);
    }

    /**
     * Runs at most once per process, because a set directory makes later calls return at once; any
     * failure leaves diagnostics off.
     */
    public static synchronized void install(Object context, String appBuild, String appProcess, String appDevice) {
        if (directory != null || !matches(appBuild, "[A-Za-z0-9_.-]{1,64}")) return;
        try {
            File base = (File) call(context, "getFilesDir");
            File root = new File(base, "game-diagnostics");
            File push = new File(root, "push");
            // The push process writes into the push subdirectory, and the game process writes into
            // the root and reads the push subdirectory too.
            boolean pushProcess = "push".equals(appProcess);
            File writable = pushProcess ? push : root;
            // mkdirs returns false when the directory already exists, so isDirectory decides
            // whether setup can go on.
            if (!writable.mkdirs() && !writable.isDirectory()) return;
            directory = writable;
            pushDirectory = pushProcess ? null : push;
            build = appBuild;
            process = pushProcess ? "push" : "game";
            // An invalid device label is dropped rather than written into JSON.
            device = matches(appDevice, "[A-Za-z0-9][A-Za-z0-9 ._+()-]{0,63}") ? appDevice : null;
            api = Class.forName("android.os.Build$VERSION").getField("SDK_INT").getInt(null);
            String primaryAbi = (String) Class.forName("android.os.Build").getField("CPU_ABI").get(null);
            abi = matches(primaryAbi, "[A-Za-z0-9_-]{1,24}") ? primaryAbi : "unknown";
            // The handler is wrapped only when a default handler already exists, and the old
            // handler still runs after the record is written, so a failing recordJava cannot
            // swallow the crash.
            final Thread.UncaughtExceptionHandler old = Thread.getDefaultUncaughtExceptionHandler();
            if (old != null) {
                Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
                    public void uncaughtException(Thread thread, Throwable error) {
                        try {
                            recordJava(thread, error);
                        } catch (Throwable ignored) {
                        }
                        old.uncaughtException(thread, error);
                    }
                });
            }
            // The push process stops here, so only the game process starts a session trail and
            // imports exit history.
            if (pushProcess) return;
            // A previous session that never reached the "closed" phase is reported as interrupted.
            Properties previous = SessionTrail.start(root, appBuild);
            String interruptedSession = previous.getProperty("session", "");
            String interruptedBuild = previous.getProperty("build", "");
            String interruptedContext = previous.getProperty("context", "");
            // Each field is checked before it goes into a record: a 32-hex session id, a valid
            // build, a bounded context whose opening names that same session, and a phase other
            // than closed.
            if (matches(interruptedSession, "[0-9a-f]{32}")
                    && matches(interruptedBuild, "[A-Za-z0-9_.-]{1,64}")
                    && interruptedContext.length() < 6000
                    && interruptedContext.startsWith("{\"session\":\"" + interruptedSession + "\",")
                    && !"closed".equals(previous.getProperty("phase"))) {
                try {
                    // The session id becomes the record id, so a second attempt for the same
                    // session finds the file and writes nothing new; a missing or bad time makes
                    // parseLong throw and the report is skipped.
                    save("interrupted", ",\"context\":" + interruptedContext, true,
                            Long.parseLong(previous.getProperty("time")), interruptedBuild,
                            interruptedSession);
                } catch (Exception ignored) {
                }
            }
            // The marker must be set on this run so that a later run can match its exit record to
            // a build and session; reading exits happens off the caller's thread.
            if (api >= 30) {
                markExitBuild(context, appBuild);
                final Object importContext = context;
                Thread reader = new Thread(new Runnable() {
                    public void run() {
                        importExits(importContext);
                    }
                }, "game-diagnostics");
                reader.start();
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Returns true only when a record was written; a duplicate, a write within one second of the
     * previous Lua record, or a full queue all give false.
     */
    public static synchronized boolean recordLua(String category, String traceback) {
        if (directory == null || !LUA_CATEGORIES.contains(category) || traceback == null
                || traceback.length() > 4096) return false;
        try {
            StringBuilder frames = new StringBuilder();
            int count = 0;
            for (String line : traceback.split("\n", -1)) {
                // At most 16 frames are kept, counting only lines that passed the checks.
                if (count == 16) break;
                int tab = line.indexOf('\t');
                if (tab < 1) continue;
                String module = line.substring(0, tab);
                String lineNumber = line.substring(tab + 1);
                if (!matches(module, "(?:app/|framework/)[A-Za-z0-9_/-]{1,108}\\.lua|(?:main|MyApp)\\.lua")
                        || !matches(lineNumber, "[0-9]{1,7}")) continue;
                appendFrame(frames, module, "", Integer.parseInt(lineNumber));
                count++;
            }
            // immediate is false, so Lua records are subject to the one-second rate limit in save.
            return save("lua", ",\"category\":\"" + category + "\",\"frames\":[" + frames + "]", false,
                    System.currentTimeMillis(), build, null);
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Called from the uncaught-exception handler before the previous handler runs.
     */
    private static synchronized void recordJava(Thread thread, Throwable error) throws IOException {
        if (directory == null) return;
        String exception = error.getClass().getName();
        if (!safeName(exception)) exception = "java.lang.Throwable";
        Throwable root = error;
        // Follows the cause chain at most five links deep, stopping at a self-referencing cause,
        // so root is the deepest cause reached.
        for (int depth = 0; depth < 5; depth++) {
            Throwable cause = root.getCause();
            if (cause == null || cause == root) break;
            root = cause;
        }
        // Only the game process notes which text-input framework classes appear in the stacks of
        // the error and its root cause.
        if ("game".equals(process)) {
            boolean key = false;
            boolean ime = false;
            boolean layout = false;
            boolean styles = false;
            Throwable[] stages = { error, root };
            for (int stage = 0; stage < stages.length; stage++) {
                for (StackTraceElement frame : stages[stage].getStackTrace()) {
                    String owner = frame.getClassName();
                    key |= owner.equals("android.text.method.QwertyKeyListener")
                            || owner.equals("android.text.method.BaseKeyListener");
                    ime |= owner.startsWith("android.view.inputmethod.")
                            || owner.equals("com.android.internal.widget.EditableInputConnection");
                    layout |= owner.equals("android.text.DynamicLayout");
                    styles |= owner.equals("android.text.SpannableStringBuilder")
                            || owner.equals("android.text.PackedObjectVector");
                }
                // When the error has no cause, the second stage would scan the same stack again,
                // so the loop ends after one pass.
                if (error == root) break;
            }
            if (key) SessionTrail.note("input", "key_handler");
            if (ime) SessionTrail.note("input", "ime_connection");
            if (layout) SessionTrail.note("input", "text_layout");
            if (styles) SessionTrail.note("input", "text_spans");
        }
        // The cause field is set only for a distinct root whose class name passes the name check.
        String cause = root != error && safeName(root.getClass().getName()) ? root.getClass().getName() : null;
        StringBuilder frames = new StringBuilder();
        // The root cause gets 16 frames when it is the error itself, otherwise 12, plus 4 frames
        // from the outer error.
        appendJavaFrames(frames, root, root == error ? 16 : 12);
        if (root != error) appendJavaFrames(frames, error, 4);
        String threadName = thread == null ? "" : thread.getName();
        // Thread names map onto three roles, main, render or worker, so the raw name is never
        // written.
        String threadRole = "main".equals(threadName) ? "main"
                : threadName.startsWith("GLThread") ? "render" : "worker";
        String json = ",\"exception\":\"" + exception + "\",\"frames\":[" + frames + "]"
                + environment(threadRole, cause);
        save("java", json, true, System.currentTimeMillis(), build, null);
    }

    /**
     * Frames whose class or method name fails the check are skipped and do not count toward the
     * limit.
     */
    private static void appendJavaFrames(StringBuilder output, Throwable error, int limit) {
        int count = 0;
        for (StackTraceElement frame : error.getStackTrace()) {
            if (count == limit) break;
            if (!safeName(frame.getClassName()) || !safeName(frame.getMethodName())) continue;
            appendFrame(output, frame.getClassName(), frame.getMethodName(), frame.getLineNumber());
            count++;
        }
    }

    /**
     * Builds the environment object; null thread role and cause leave those keys out, which is how
     * save calls it for non-Java records.
     */
    private static String environment(String threadRole, String cause) {
        return ",\"environment\":{\"process\":\"" + process + "\"" +
                (device == null ? "" : ",\"device\":\"" + device + "\"") +
                (threadRole == null ? "" : ",\"thread\":\"" + threadRole + "\"") +
                (cause == null ? "" : ",\"cause\":\"" + cause + "\"") + "}";
    }

    /**
     * Returns a JSON array, or an empty array before install.
     */
    public static synchronized String getPending() {
        if (directory == null) return "[]";
        return "[" + pending(",") + "]";
    }

    /**
     * Returns records one per line, which works because collect keeps only records without line
     * breaks.
     */
    public static synchronized String getPendingWire() {
        return directory == null ? "" : pending("\n");
    }

    /**
     * Crash records from both queues come first, then other records, each group in file order;
     * with three crashes and ten other records, the result has the three crashes and the five
     * oldest others.
     */
    private static String pending(String separator) {
        List<String> crashes = new ArrayList<String>();
        List<String> records = new ArrayList<String>();
        collect(directory, crashes, records);
        if (pushDirectory != null) collect(pushDirectory, crashes, records);
        crashes.addAll(records);
        StringBuilder output = new StringBuilder();
        for (int index = 0; index < Math.min(LIMIT, crashes.size()); index++) {
            if (index != 0) output.append(separator);
            output.append(crashes.get(index));
        }
        return output.toString();
    }

    /**
     * A file is kept only if its id field matches the first 32 characters of its name and it is
     * one closed line; files that are unreadable, empty or over MAX_BYTES are skipped.
     */
    private static void collect(File root, List<String> crashes, List<String> records) {
        for (String name : reports(root)) {
            try {
                String body = read(new File(root, name), MAX_BYTES);
                if (!body.startsWith("{\"id\":\"" + name.substring(0, 32) + "\",")
                        || !body.endsWith("}") || body.indexOf('\n') >= 0 || body.indexOf('\r') >= 0) {
                    continue;
                }
                if (crashEvidence(body)) crashes.add(body); else records.add(body);
            } catch (IOException ignored) {
            }
        }
    }

    /**
     * Deletes the record from the own queue, or else from the push queue; a record already gone
     * counts as acknowledged.
     */
    public static synchronized boolean ack(String id) {
        if (directory == null || !matches(id, "[0-9a-f]{32}")) return false;
        File report = new File(directory, id + ".json");
        if (!report.isFile() && pushDirectory != null) report = new File(pushDirectory, id + ".json");
        return !report.exists() || report.delete();
    }

    private static Object activityManager(Object context) throws Exception {
        return context.getClass().getMethod("getSystemService", String.class).invoke(context, "activity");
    }

    /**
     * The summary is "ddbuild:" plus the build, a bar and the session id, stored as ASCII so
     * exitBuild and exitContext can parse it on a later run.
     */
    private static void markExitBuild(Object context, String appBuild) {
        try {
            Object manager = activityManager(context);
            byte[] marker = (EXIT_BUILD_PREFIX + appBuild + "|" + SessionTrail.id()).getBytes(US_ASCII);
            manager.getClass().getMethod("setProcessStateSummary", byte[].class).invoke(manager, marker);
        } catch (Throwable ignored) {
        }
    }

    /**
     * For example a summary "ddbuild:1.4|" followed by a session id yields "1.4"; a missing, long,
     * foreign or malformed marker yields "unknown".
     */
    private static String exitBuild(Object reason) {
        try {
            Object marker = call(reason, "getProcessStateSummary");
            if (marker instanceof byte[] && ((byte[]) marker).length <= 128) {
                String value = new String((byte[]) marker, US_ASCII);
                if (value.startsWith(EXIT_BUILD_PREFIX)) {
                    String exitBuild = value.substring(EXIT_BUILD_PREFIX.length()).split("\\|", -1)[0];
                    if (matches(exitBuild, "[A-Za-z0-9_.-]{1,64}")) return exitBuild;
                }
            }
        } catch (Throwable ignored) {
        }
        return "unknown";
    }

    /**
     * Reads the newest LIMIT exit reasons for the package and imports those newer than the latest
     * exit marker file.
     */
    private static void importExits(Object context) {
        try {
            Object manager = activityManager(context);
            Object list = manager.getClass().getMethod("getHistoricalProcessExitReasons", String.class, Integer.TYPE, Integer.TYPE).invoke(manager, null, Integer.valueOf(0), Integer.valueOf(LIMIT));
            if (!(list instanceof List)) return;
            String packageName = (String) call(context, "getPackageName");
            List<?> reasons = (List<?>) list;
            long previous = lastImportedExit();
            // Oldest first, so the newest imported timestamp ends up as the marker.
            for (int index = reasons.size() - 1; index >= 0; index--) {
                Object reason = reasons.get(index);
                if (!packageName.equals(call(reason, "getProcessName"))) continue;
                int exitReason = ((Integer) call(reason, "getReason")).intValue();
                // Reason codes outside 1 to 16 are ignored.
                if (exitReason < 1 || exitReason > 16) continue;
                long timestamp = ((Long) call(reason, "getTimestamp")).longValue();
                int status = ((Integer) call(reason, "getStatus")).intValue();
                // Reasons at or before the newest imported timestamp have already been handled.
                if (timestamp <= previous) continue;
                String nativeStack = readExitTrace(reason, exitReason);
                String contextJson = exitContext(reason);
                // Exits with reason 1, 10 or 11 are imported only when session context can be
                // recovered from the marker.
                if ((exitReason == 1 || exitReason == 10 || exitReason == 11) && contextJson == null) continue;
                long exitPss = exitMemory(reason, "getPss");
                long exitRss = exitMemory(reason, "getRss");
                importExit(exitReason, status, timestamp, exitBuild(reason), nativeStack, contextJson, exitPss, exitRss);
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * A closed phase is flushed at once, which later keeps install from reporting that session as
     * interrupted.
     */
    public static void note(String key, String value) {
        try {
            SessionTrail.note(key, value);
            if ("phase".equals(key) && "closed".equals(value)) SessionTrail.flush();
        } catch (Throwable ignored) {
        }
    }

    public static void context(String json) {
        try {
            SessionTrail.counts(json);
        } catch (Throwable ignored) {
        }
    }

    /**
     * Returns the stored context of the session named after the bar in the marker, or null when
     * the marker or session id is not valid.
     */
    private static String exitContext(Object reason) {
        try {
            Object summary = call(reason, "getProcessStateSummary");
            if (summary instanceof byte[] && ((byte[]) summary).length <= 128) {
                String value = new String((byte[]) summary, US_ASCII);
                int separator = value.indexOf('|');
                if (!value.startsWith(EXIT_BUILD_PREFIX) || separator <= 0) return null;
                String session = value.substring(separator + 1);
                if (matches(session, "[0-9a-f]{32}")) return SessionTrail.historical(session);
            }
        } catch (Throwable ignored) {
        }
        return null;
    }

    /**
     * Returns -1 when the value is missing or outside 0 to 1 GiB, and importExit then leaves the
     * field out.
     */
    private static long exitMemory(Object reason, String method) {
        long value = -1L;
        try {
            long candidate = ((Long) call(reason, method)).longValue();
            if (candidate >= 0 && candidate <= 1024L * 1024L * 1024L) value = candidate;
        } catch (Throwable ignored) {
        }
        return value;
    }

    /**
     * Exit markers are empty files named "exit-" plus a timestamp; the largest such number is the
     * newest imported exit, and 0 means none.
     */
    private static long lastImportedExit() {
        long latest = 0;
        File[] entries = directory.listFiles();
        if (entries != null) {
            for (File entry : entries) {
                if (!matches(entry.getName(), "exit-[0-9]{1,19}")) continue;
                try {
                    latest = Math.max(latest, Long.parseLong(entry.getName().substring(5)));
                } catch (NumberFormatException ignored) {
                }
            }
        }
        return latest;
    }

    /**
     * Only reasons 5 and 6 carry a trace; the result is a JSON fragment that always includes
     * trace_state and, when frames were found, the stack.
     */
    private static String readExitTrace(Object reason, int exitReason) {
        if (exitReason != 5 && exitReason != 6) return "";
        // Native traces are not read below API level 31.
        if (exitReason == 5 && api < 31) return traceState("unsupported_api");
        try {
            Object stream = call(reason, "getTraceInputStream");
            if (!(stream instanceof InputStream)) return traceState("unavailable");
            try (InputStream input = (InputStream) stream) {
                String frames = exitReason == 5 ? NativeTrace.read(input)
                        : readAnrFrames(input, ((Integer) call(reason, "getPid")).intValue());
                if (frames == null) return traceState("no_supported_frames");
                return traceState("captured") + (exitReason == 5 ? ",\"native_stack\":" : ",\"frames\":") + frames;
            }
        } catch (Exception ignored) {
            return traceState("unreadable");
        }
    }

    private static String traceState(String state) {
        return ",\"trace_state\":\"" + state + "\"";
    }

    /**
     * Returns a JSON frame array, or null when the pid is invalid, the text has no usable line
     * break, or no frames were found.
     */
    private static String readAnrFrames(InputStream input, int pid) throws IOException {
        if (pid <= 0) return null;
        ByteArrayOutputStream output = new ByteArrayOutputStream(4096);
        byte[] buffer = new byte[4096];
        // Reads at most 256 KiB; a read returning zero is treated as an error so the loop cannot
        // spin forever.
        while (output.size() < 256 * 1024) {
            int read = input.read(buffer, 0, Math.min(buffer.length, 256 * 1024 - output.size()));
            if (read < 0) break;
            if (read == 0) throw new IOException("Empty ANR read");
            output.write(buffer, 0, read);
        }
        String text = new String(output.toByteArray(), US_ASCII);
        // When the cap is reached, the last partial line is cut off so no frame line is parsed
        // half read.
        if (output.size() == 256 * 1024) {
            int cut = text.lastIndexOf('\n');
            if (cut < 0) return null;
            text = text.substring(0, cut + 1);
        }
        // Only the main thread of the process with the given pid is collected.
        StringBuilder frames = new StringBuilder("[");
        int count = 0;
        boolean selectedProcess = false;
        boolean mainThread = false;
        // A process header selects or deselects the pid, a quoted line starts a thread, and frames
        // are taken only while inside the main thread of that process; the next header, end marker
        // or thread ends collection.
        for (String line : text.split("\\r?\\n")) {
            Matcher header = ANR_PID.matcher(line);
            if (header.matches()) {
                if (mainThread) break;
                selectedProcess = header.group(1).equals(Integer.toString(pid));
            } else if (line.startsWith("----- end ")) {
                if (mainThread) break;
                selectedProcess = false;
            } else if (selectedProcess && line.startsWith("\"")) {
                if (mainThread) break;
                mainThread = line.startsWith("\"main\" ");
            } else if (mainThread) {
                Matcher frame = ANR_JAVA.matcher(line);
                // Frames that do not match or whose class falls outside the allowed prefixes are
                // skipped without counting.
                if (!frame.matches() || !supportedAnrModule(frame.group(1))) continue;
                if (count > 0) frames.append(',');
                String lineText = frame.group(3);
                frames.append("{\"module\":\"").append(frame.group(1))
                        .append("\",\"function\":\"").append(frame.group(2))
                        .append("\",\"line\":").append(lineText == null ? 0 : Integer.parseInt(lineText))
                        .append('}');
                // Collection stops after 12 frames.
                if (++count == 12) break;
            }
        }
        return count == 0 ? null : frames.append(']').toString();
    }

    private static boolean supportedAnrModule(String module) {
        String[] prefixes = { "com.zalrilin.fytx.", "android.", "com.android.", "java.", "javax.",
                "dalvik.", "libcore.", "kotlin.", "org.cocos2dx." };
        for (String prefix : prefixes) if (module.startsWith(prefix)) return true;
        return false;
    }

    /**
     * Writes one exit record and moves the exit marker forward when it succeeds.
     */
    private static synchronized void importExit(
            int reason, int status, long timestamp, String exitBuild, String trace, String context,
            long pssKiB, long rssKiB) throws IOException {
        long previous = 0;
        File oldMarker = null;
        File[] entries = directory.listFiles();
        if (entries != null) {
            for (File entry : entries) {
                if (!matches(entry.getName(), "exit-[0-9]{1,19}")) continue;
                try {
                    long value = Long.parseLong(entry.getName().substring(5));
                    if (value > previous) { previous = value; oldMarker = entry; }
                } catch (NumberFormatException ignored) {
                }
            }
        }
        // Checked again under the lock, because import runs on its own thread and the marker may
        // have moved since lastImportedExit.
        if (timestamp <= previous) return;
        String extra = ",\"reason\":" + reason + ",\"status\":" + status;
        if (context != null) extra += ",\"context\":" + context;
        if (pssKiB >= 0) extra += ",\"exit_pss_kb\":" + pssKiB;
        if (rssKiB >= 0) extra += ",\"exit_rss_kb\":" + rssKiB;
        extra += trace;
        // Reason 5 becomes native, 6 becomes anr, and every other reason becomes exit.
        String type = reason == 5 ? "native" : reason == 6 ? "anr" : "exit";
        // The id is derived from the exit itself, so importing the same exit twice gives the same
        // file; for example timestamp 1000, reason 6 and status 0 give "00000000000003e8" then
        // "00000006" then "00000000".
        String id = String.format(Locale.US, "%016x%08x%08x", Long.valueOf(timestamp), Integer.valueOf(reason), Integer.valueOf(status));
        if (save(type, extra, true, timestamp, exitBuild, id)) {
            // The new marker is created before the old one is deleted, so a marker is present
            // between the two steps.
            new File(directory, "exit-" + timestamp).createNewFile();
            if (oldMarker != null) oldMarker.delete();
        }
    }

    /**
     * Returns true when the record was written or, for a fixed id, already exists; false means it
     * was deduplicated, rate-limited, too large or found no room.
     */
    private static boolean save(String type, String body, boolean immediate, long occurredAt,
            String crashBuild, String fixedId) throws IOException {
        long now = System.currentTimeMillis();
        String key = type + body;
        Long old = seen.get(key);
        // Deduplication applies only to generated ids; the now >= old check keeps a clock moved
        // backward from blocking records.
        if (fixedId == null && old != null && now >= old && now - old < DEDUP_MS) return false;
        // Non-immediate records, which here are Lua records, are limited to one per second.
        if (!immediate && now >= lastLuaWrite && now - lastLuaWrite < 1000) return false;
        String id = fixedId == null ? UUID.randomUUID().toString().replace("-", "") : fixedId;
        File file = new File(directory, id + ".json");
        // A fixed-id record that already exists counts as saved, so callers still move their
        // markers forward.
        if (fixedId != null && file.exists()) return true;
        if (type.equals("lua") || type.equals("java")) {
            String sessionContext = SessionTrail.snapshot();
            if (sessionContext != null) body += ",\"context\":" + sessionContext;
        }
        // Java records already carry their own environment with thread and cause.
        if (!type.equals("java")) body += environment(null, null);
        String json = "{\"id\":\"" + id + "\",\"type\":\"" + type + "\",\"time\":" + occurredAt +
                ",\"build\":\"" + crashBuild + "\",\"api\":" + api + ",\"abi\":\"" + abi + "\"" + body + "}";
        // Oversized records are shrunk by dropping events, then native system details.
        if (json.length() > 6000) json = json.replaceAll("\"events\":\\[.*?\\]", "\"events\":[]");
        // The system detail object is removed only up to its first closing brace.
        if (json.length() > 6000 && type.equals("native")) {
            int begin = json.indexOf(",\"system_detail\":{");
            int end = begin < 0 ? -1 : json.indexOf('}', begin);
            if (end > begin) json = json.substring(0, begin) + json.substring(end + 1);
        }
        if (json.length() > 6000) return false;
        // When the queue is full, the oldest non-crash record is evicted first.
        List<String> files = reports();
        while (files.size() >= LIMIT) {
            int removable = 0;
            while (removable < files.size() && crashEvidence(new File(directory, files.get(removable)))) {
                removable++;
            }
            if (removable == files.size()) {
                if (!crashEvidence(json)) return false;
                removable = 0;
            }
            // A failed delete stops the save instead of letting the queue grow past LIMIT.
            if (!new File(directory, files.remove(removable)).delete()) return false;
        }
        write(file, json);
        // Each record gets a modification time at least one millisecond after the previous one, so
        // sorting by time keeps write order even within one millisecond.
        file.setLastModified(lastWrite = Math.max(now, lastWrite + 1));
        // Drops the oldest key so the map never holds more than 32 entries.
        if (seen.size() >= 32) seen.remove(seen.keySet().iterator().next());
        seen.put(key, Long.valueOf(now));
        if (!immediate) lastLuaWrite = now;
        return true;
    }

    /**
     * Java, native and anr records count as crashes, and exit records do only with reason 3, 4 or
     * 9. The offset of 10 is the length of the type key with its quotes and colon, so kind points
     * at the type value.
     */
    private static boolean crashEvidence(String json) {
        int kind = json.indexOf("\",\"type\":\"");
        if (kind < 0) return false;
        kind += 10;
        return json.startsWith("native\"", kind) || json.startsWith("anr\"", kind)
                || json.startsWith("java\"", kind)
                || json.startsWith("exit\"", kind) && (json.indexOf(",\"reason\":3,", kind) >= 0
                || json.indexOf(",\"reason\":4,", kind) >= 0
                || json.indexOf(",\"reason\":9,", kind) >= 0);
    }

    /**
     * Reads only the first 256 bytes, enough to reach the type and the early fields that follow
     * it; an empty or unreadable file counts as no crash.
     */
    private static boolean crashEvidence(File file) {
        int count = (int) Math.min(256L, file.length());
        if (count <= 0) return false;
        byte[] prefix = new byte[count];
        try (DataInputStream input = new DataInputStream(new FileInputStream(file))) {
            input.readFully(prefix);
            return crashEvidence(new String(prefix, US_ASCII));
        } catch (IOException ignored) {
            return false;
        }
    }

    private static List<String> reports() {
        return reports(directory);
    }

    /**
     * Returns record files in the directory sorted oldest first by modification time, with ties
     * broken by name; other files, such as exit markers and the temporary file, are ignored.
     */
    private static List<String> reports(final File root) {
        String[] entries = root.list();
        List<String> files = new ArrayList<String>();
        if (entries != null) {
            for (String name : entries) if (matches(name, "[0-9a-f]{32}\\.json")) files.add(name);
        }
        Collections.sort(files, new Comparator<String>() {
            public int compare(String left, String right) {
                long delta = new File(root, left).lastModified() - new File(root, right).lastModified();
                return delta == 0 ? left.compareTo(right) : delta < 0 ? -1 : 1;
            }
        });
        return files;
    }

    /**
     * Writes into one shared temporary file and renames it into place, so readers see either no
     * record or the whole record; the temporary file is removed on failure.
     */
    private static void write(File file, String body) throws IOException {
        File temporary = new File(file.getParentFile(), ".pending");
        try {
            FileOutputStream output = new FileOutputStream(temporary);
            try { output.write(body.getBytes("UTF-8")); } finally { output.close(); }
            if (!temporary.renameTo(file)) throw new IOException("Unable to move diagnostic record");
        } finally {
            if (temporary.exists()) temporary.delete();
        }
    }

    /**
     * Rejects empty files and files over the maximum with IOException, which collect treats as a
     * skip.
     */
    private static String read(File file, int maximum) throws IOException {
        int count = (int) file.length();
        if (count <= 0 || count > maximum) throw new IOException("Invalid diagnostic size");
        byte[] data = new byte[count];
        DataInputStream input = new DataInputStream(new FileInputStream(file));
        try { input.readFully(data); } finally { input.close(); }
        return new String(data, "UTF-8");
    }

    /**
     * Calls a public no-argument method by reflection, so the code needs no compile-time link to
     * the Android classes.
     */
    private static Object call(Object target, String method) throws Exception {
        return target.getClass().getMethod(method).invoke(target);
    }

    private static boolean safeName(String value) {
        return matches(value, "[A-Za-z0-9_.$<>-]{1,120}");
    }

    /**
     * String.matches needs the whole value to match; null never matches.
     */
    private static boolean matches(String value, String expression) {
        return value != null && value.matches(expression);
    }

    /**
     * Inserts a comma before every frame except the first, judged by whether the builder is still
     * empty.
     */
    private static void appendFrame(StringBuilder output, String module, String function, int line) {
        if (output.length() > 0) output.append(',');
        output.append("{\"module\":\"").append(module).append("\",\"function\":\"").append(function)
                .append("\",\"line\":").append(line).append('}');
    }
}
