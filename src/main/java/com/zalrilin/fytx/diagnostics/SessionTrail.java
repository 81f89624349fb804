/*
 * The trail of the running game session, kept in session.properties under the diagnostics root
 * (session, build, time, phase, context) and as sessions/<id>.json for historical. start returns
 * what the previous session left. note keeps the latest value of each key and the last 16 notes
 * as events; counts keeps the game's counters object. Each change is written at once, so a
 * session that dies leaves its last context behind.
 */
package com.zalrilin.fytx.diagnostics;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;

/**
 * All state is static, and every method is synchronized on the class, so note, counts and flush
 * never interleave. start must run first: until then session is null, note, counts and flush do
 * nothing, and snapshot returns null. Each accepted note or counts call rewrites both files
 * through flush. flush then trims sessions/ to the eight most recently modified files.
 */
final class SessionTrail {

    private static final int EVENTS = 16;
    private static final int KEEP = 8;
    /**
     * WORD and PAIR admit no quote or backslash, which lets snapshot paste keys and values into
     * JSON without escaping.
     */
    private static final String WORD = "[A-Za-z0-9_.:-]{1,64}";
    private static final String PAIR = "\"[A-Za-z0-9_]{1,32}\":-?[0-9]{1,12}";

    private static File root;
    private static String session;
    private static String build;
    private static long time;
    private static final Map<String, String> notes = new LinkedHashMap<String, String>();
    private static final List<String> events = new ArrayList<String>();
    private static String counts = "{}";

    private SessionTrail() {
    }

    static synchronized Properties start(File directory, String appBuild) throws IOException {
        Properties previous = new Properties();
        File file = new File(directory, "session.properties");
        // The previous file is read before flush overwrites it; when none exists, the returned
        // Properties is empty.
        if (file.isFile()) {
            try (FileInputStream input = new FileInputStream(file)) {
                previous.load(input);
            }
        }
        root = directory;
        // A random UUID with its dashes removed: 32 hex characters.
        session = UUID.randomUUID().toString().replace("-", "");
        build = appBuild;
        time = System.currentTimeMillis();
        notes.clear();
        events.clear();
        counts = "{}";
        notes.put("phase", "started");
        flush();
        return previous;
    }

    static synchronized String id() {
        return session;
    }

    static synchronized void note(String key, String value) throws IOException {
        // Input that fails WORD is dropped without error.
        if (session == null || key == null || value == null || !key.matches(WORD) || !value.matches(WORD)) return;
        notes.put(key, value);
        events.add("\"" + key + "=" + value + "\"");
        // Keeps the newest 16 events: the seventeenth note pushes out the oldest event, while
        // notes keeps the last value of each key.
        if (events.size() > EVENTS) events.remove(0);
        flush();
    }

    /** Keeps a flat JSON object of counters such as {"scenes":3}. */
    static synchronized void counts(String json) throws IOException {
        // Accepts an empty {} or 1 to 32 integer pairs: {"scenes":3,"deaths":-1} is kept, while
        // {"a":1.5} or a nested object is ignored.
        if (session == null || json == null || !json.matches("\\{(" + PAIR + "(," + PAIR + "){0,31})?\\}")) return;
        counts = json;
        flush();
    }

    static synchronized String snapshot() {
        if (session == null) return null;
        StringBuilder json = new StringBuilder("{\"session\":\"").append(session).append("\",\"build\":\"")
                .append(build).append("\"");
        for (Map.Entry<String, String> note : notes.entrySet()) {
            json.append(",\"").append(note.getKey()).append("\":\"").append(note.getValue()).append("\"");
        }
        return json.append(",\"counts\":").append(counts).append(",\"events\":[")
                .append(String.join(",", events)).append("]}").toString();
    }

    static synchronized void flush() throws IOException {
        if (session == null) return;
        String context = snapshot();
        Properties properties = new Properties();
        properties.setProperty("session", session);
        properties.setProperty("build", build);
        properties.setProperty("time", Long.toString(time));
        // phase is always present, since start puts it and note only replaces values.
        properties.setProperty("phase", notes.get("phase"));
        properties.setProperty("context", context);
        // The properties are stored into session.tmp and then renamed over session.properties, so
        // an interrupted store leaves the temp file partial, not the one start loads.
        File temp = new File(root, "session.tmp");
        try (FileOutputStream output = new FileOutputStream(temp)) {
            properties.store(output, null);
        }
        temp.renameTo(new File(root, "session.properties"));
        File sessions = new File(root, "sessions");
        sessions.mkdirs();
        Files.write(new File(sessions, session + ".json").toPath(), context.getBytes(Charset.forName("UTF-8")));
        File[] kept = sessions.listFiles();
        if (kept != null && kept.length > KEEP) {
            // Sorted oldest first by modification time; with 10 files the first 2 are deleted,
            // leaving the 8 newest.
            Arrays.sort(kept, Comparator.comparingLong(File::lastModified));
            for (int i = 0; i < kept.length - KEEP; i++) kept[i].delete();
        }
    }

    static synchronized String historical(String id) throws IOException {
        // Returns null before start, or when no file exists for id.
        if (root == null) return null;
        File file = new File(new File(root, "sessions"), id + ".json");
        return file.isFile() ? new String(Files.readAllBytes(file.toPath()), Charset.forName("UTF-8")) : null;
    }
}
