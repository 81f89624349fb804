/*
 * Reads a native tombstone (protobuf) from an exit trace stream. The crashing thread is the entry
 * of the threads map (field 16) whose key is the tombstone's tid (field 6). Its backtrace frames
 * become {"module","pc","build_id"} objects, NativePc adds the crash pc inside the game module,
 * and NativeFault the system detail. read returns null when no crashing thread or frame is found.
 */
package com.zalrilin.fytx.diagnostics;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;

/**
 * read buffers the whole stream, then scans the top-level fields twice: first for the tid and
 * signal flag, then for the threads entry with that key. After that it walks that thread's frames.
 * Cursor is the one decoder: every length-delimited field becomes a Cursor over the same array,
 * inside its parent's window. Any bad tag, varint, wire type or length throws IOException out of
 * read.
 */
final class NativeTrace {

    /**
     * Input over 1 MiB is refused; the check follows each write, so one more 8192-byte chunk may
     * be held before it throws.
     */
    private static final int MAX_BYTES = 1024 * 1024;
    private static final int MAX_FRAMES = 16;

    private NativeTrace() {
    }

    /** A window [pos, end) over protobuf bytes. */
    static final class Cursor {
        final byte[] data;
        int pos;
        final int end;

        Cursor(byte[] data, int pos, int end) {
            this.data = data;
            this.pos = pos;
            this.end = end;
        }

        boolean more() {
            return pos < end;
        }

        /**
         * A tag is field<<3|wire type; 0 and values past int range are rejected so callers can
         * compare plain ints.
         */
        int tag() throws IOException {
            long tag = varint();
            if (tag <= 0 || tag > Integer.MAX_VALUE) throw new IOException("Bad tag");
            return (int) tag;
        }

        /**
         * Seven bits per byte, low group first, high bit set while more follow: 0x96 0x01 gives
         * 0x16 | 1<<7 = 150. Ten bytes cover shifts 0 to 63, and an eleventh continuation byte
         * throws.
         */
        long varint() throws IOException {
            long value = 0;
            for (int shift = 0; shift < 64; shift += 7) {
                if (pos >= end) throw new IOException("Truncated varint");
                int b = data[pos++] & 0xff;
                value |= (long) (b & 0x7f) << shift;
                if ((b & 0x80) == 0) return value;
            }
            throw new IOException("Long varint");
        }

        /**
         * The length is checked against what is left, so a sub-window never reaches past its
         * parent; this cursor then moves beyond it.
         */
        Cursor bytes() throws IOException {
            long length = varint();
            if (length < 0 || length > end - pos) throw new IOException("Truncated field");
            Cursor inner = new Cursor(data, pos, pos + (int) length);
            pos += (int) length;
            return inner;
        }

        /**
         * Wire types 0, 1, 2 and 5 are passed over by their size; any other type, groups included,
         * throws.
         */
        void skip(int tag) throws IOException {
            switch (tag & 7) {
            case 0: varint(); break;
            case 1: advance(8); break;
            case 2: bytes(); break;
            case 5: advance(4); break;
            default: throw new IOException("Bad wire type");
            }
        }

        private void advance(int count) throws IOException {
            if (count > end - pos) throw new IOException("Truncated field");
            pos += count;
        }
    }

    /** The file name after the last '/' of a path. */
    static String module(Cursor path) {
        // "/system/lib64/libc.so" yields "libc.so"; a path with no slash is returned whole.
        int start = path.pos;
        for (int i = path.pos; i < path.end; i++) if (path.data[i] == '/') start = i + 1;
        return new String(path.data, start, path.end - start, Charset.forName("US-ASCII"));
    }

    static String read(InputStream input) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int read;
        while ((read = input.read(buffer)) != -1) {
            output.write(buffer, 0, read);
            if (output.size() > MAX_BYTES) throw new IOException("Tombstone too large");
        }
        byte[] file = output.toByteArray();
        long tid = -1;
        boolean signal = false;
        Cursor top = new Cursor(file, 0, file.length);
        while (top.more()) {
            int tag = top.tag();
            // 0x30 is field 6 as a varint; 0x52 is field 10 as bytes, of which only presence
            // counts.
            if (tag == 0x30) tid = top.varint();
            else if (tag == 0x52) { signal = true; top.skip(tag); }
            else top.skip(tag);
        }
        Cursor crashing = null;
        top = new Cursor(file, 0, file.length);
        while (top.more()) {
            int tag = top.tag();
            // 0x82 is field 16 as bytes: 16<<3|2 = 130, which takes two bytes on the wire.
            if (tag != 0x82) { top.skip(tag); continue; }
            Cursor entry = top.bytes();
            long key = -1;
            Cursor value = null;
            while (entry.more()) {
                int field = entry.tag();
                if (field == 0x08) key = entry.varint();
                else if (field == 0x12) value = entry.bytes();
                else entry.skip(field);
            }
            if (key == tid && value != null) crashing = value;
        }
        if (crashing == null) return null;
        StringBuilder frames = new StringBuilder();
        int count = 0;
        // A fresh cursor is needed because walking moves pos, and NativeFault.detail below must
        // get crashing with its window unread.
        Cursor thread = new Cursor(file, crashing.pos, crashing.end);
        while (thread.more() && count < MAX_FRAMES) {
            int tag = thread.tag();
            // Each field 4 (0x22) is one frame; inside it 0x08 is field 1, 0x32 field 6 and 0x42
            // field 8.
            if (tag != 0x22) { thread.skip(tag); continue; }
            Cursor frame = thread.bytes();
            long pc = 0;
            String name = "", build = "";
            while (frame.more()) {
                int field = frame.tag();
                if (field == 0x08) pc = frame.varint();
                else if (field == 0x32) name = module(frame.bytes());
                else if (field == 0x42) { Cursor id = frame.bytes(); build = new String(file, id.pos, id.end - id.pos, Charset.forName("US-ASCII")); }
                else frame.skip(field);
            }
            // Names and build ids go into the JSON unescaped, so anything outside these patterns
            // is replaced.
            if (!name.matches("[A-Za-z0-9_.+-]{1,64}")) name = "unknown";
            if (!build.matches("[0-9a-f]{0,64}")) build = "";
            if (count++ > 0) frames.append(',');
            frames.append("{\"module\":\"").append(name).append("\",\"pc\":\"")
                    .append(Long.toHexString(pc)).append("\",\"build_id\":\"").append(build).append("\"}");
        }
        // NativePc gets its own cursor and the signal flag as 1 or 0; an empty string leaves
        // crash_pc out.
        String game = NativePc.gameFrame(file, new Cursor(file, crashing.pos, crashing.end), signal ? 1 : 0);
        if (count == 0 && game.isEmpty()) return null;
        return "{\"frames\":[" + frames + "]" + (game.isEmpty() ? "" : ",\"crash_pc\":" + game)
                + NativeFault.detail(file, crashing, tid) + "}";
    }
}
