/*
 * Converts the crash PC into an offset inside libcocos2dcpp.so, and only when signal equals 1. It
 * first checks every call entry named "pc": all of them must agree and be positive. It then
 * searches the mapping entries (tag 0x8a) for the one containing that PC, which must be the only
 * match, executable, the game module without '!' in its path, and at file offset 0. The result is
 * the load value plus the PC's distance from the mapping start, kept below a fixed limit. Any
 * doubt returns "" instead of a guess.
 */
package com.zalrilin.fytx.diagnostics;

import java.io.IOException;

final class NativePc {

    private NativePc() {
    }

    static String gameFrame(byte[] report, NativeTrace.Cursor call, long signal) throws IOException {
        if (signal != 1) return "";
        long frame = -1;
        while (call.more()) {
            int tag = call.tag();
            if (tag != 0x1a) {
                call.skip(tag);
                continue;
            }
            NativeTrace.Cursor item = call.bytes();
            boolean symbol = false;
            long pc = 0;
            while (item.more()) {
                int field = item.tag();
                if (field == 0x0a) {
                    NativeTrace.Cursor name = item.bytes();
                    symbol = name.end - name.pos == 2
                            && name.data[name.pos] == 'p'
                            && name.data[name.pos + 1] == 'c';
                } else if (field == 0x10) {
                    pc = item.varint();
                } else {
                    item.skip(field);
                }
            }
            if (symbol) {
                // Example: two "pc" entries of 0x5000 give frame 0x5000; a zero pc, or a second pc
                // that differs, returns "".
                if (pc > 0 && (frame == -1 || frame == pc)) frame = pc;
                else return "";
            }
        }
        if (frame < 0) return "";
        // The upper limit for the computed offset; any result at or above it is rejected.
        final long limit = 11421496L;
        NativeTrace.Cursor input = new NativeTrace.Cursor(report, 0, report.length);
        long match = -1;
        while (input.more()) {
            int tag = input.tag();
            if (tag != 0x8a) { input.skip(tag); continue; }
            NativeTrace.Cursor item = input.bytes();
            long start = 0, end = 0, offset = 0, mapLoad = 0;
            boolean exec = false, game = false;
            while (item.more()) {
                int field = item.tag();
                if (field == 0x08) start = item.varint();
                else if (field == 0x10) end = item.varint();
                else if (field == 0x18) mapLoad = item.varint();
                else if (field == 0x30) exec = item.varint() != 0;
                else if (field == 0x3a) {
                    NativeTrace.Cursor path = item.bytes();
                    game = "libcocos2dcpp.so".equals(NativeTrace.module(path));
                    // A path containing '!' is not counted as the game module, even when its file
                    // name matches.
                    for (int j = path.pos; game && j < path.end; j++)
                        if (path.data[j] == '!') game = false;
                } else if (field == 0x48) offset = item.varint();
                else item.skip(field);
            }
            // Only mappings whose range [start, end) contains the frame are considered.
            if (start < 0 || end <= start || frame < start || frame >= end) continue;
            // A second containing mapping, or one that is not an executable game mapping at offset
            // 0, gives up rather than choosing one.
            if (match != -1 || !game || !exec || offset != 0) return "";
            long relative = frame - start;
            // Comparing relative with limit minus mapLoad checks mapLoad+relative against the limit
            // without adding first. Example: start 0x7000, frame 0x7400 and mapLoad 0x100 give
            // match 0x500.
            if (mapLoad < 0 || mapLoad >= limit || relative >= limit - mapLoad) return "";
            match = mapLoad + relative;
        }
        if (match < 0) return "";
        // build_id is always written empty.
        return "{\"module\":\"libcocos2dcpp.so\",\"pc\":\""
                + Long.toHexString(match) + "\",\"build_id\":\"\"}";
    }
}
