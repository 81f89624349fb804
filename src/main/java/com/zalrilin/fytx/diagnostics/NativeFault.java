/*
 * Parses a serialized native crash report with NativeTrace.Cursor and reduces it to a JSON
 * fragment: signal and si_code, the kind of crashing thread, the fault address class, the heap
 * error kind, and allocation and free PCs in libcocos2dcpp.so. detail walks the top-level fields
 * and hands the nested signal and cause messages to instance methods that fill the fields. It then
 * classifies the thread and assembles the text. It returns "" when nothing was found, and
 * otherwise ,"system_detail":{...} with a leading comma, ready to append inside an enclosing
 * object.
 */
package com.zalrilin.fytx.diagnostics;

import java.io.IOException;
import java.nio.charset.Charset;

final class NativeFault {

    /**
     * Indexed by the cause value in the report; index 0 maps to "", and cause checks for values
     * above 0, so only 1 to 5 produce a name.
     */
    private static final String[] HEAP = {
            "", "use_after_free", "double_free", "invalid_free", "overflow", "underflow"
    };

    /**
     * -1 marks that no signal was seen; detail only writes signals from 1 to 64.
     */
    private int signal = -1;
    private int code;
    private String fault = "";
    private String thread = "";
    private String heap = "";
    private String allocation = "";
    private String free = "";

    static String detail(byte[] file, NativeTrace.Cursor threads, long process) throws IOException {
        NativeFault fault = new NativeFault();
        NativeTrace.Cursor input = new NativeTrace.Cursor(file, 0, file.length);
        while (input.more()) {
            int tag = input.tag();
            if (tag == 0x28) {
                fault.pid = input.varint();
            } else if (tag == 0x52) {
                fault.signal(input.bytes());
            } else if (tag == 0x7a) {
                fault.cause(input.bytes());
            } else {
                input.skip(tag);
            }
        }
        NativeTrace.Cursor range = new NativeTrace.Cursor(file, threads.pos, threads.end);
        // If the recorded pid equals process, the thread is "main". Otherwise each name entry
        // overwrites the label, so the last usable name wins; for example, "GLThread 12" gives
        // "gl".
        if (fault.pid == process) {
            fault.thread = "main";
        } else while (range.more()) {
            int field = range.tag();
            if (field == 0x12) {
                NativeTrace.Cursor name = range.bytes();
                int length = name.end - name.pos;
                // Empty names and names over 64 bytes are skipped and leave the previous label.
                if (length != 0 && length <= 64) {
                    String value = new String(file, name.pos, length, Charset.forName("US-ASCII"));
                    fault.thread = value.startsWith("GLThread") ? "gl"
                            : value.equals("RenderThread") ? "render" : "other";
                }
            } else {
                range.skip(field);
            }
        }
        StringBuilder result = new StringBuilder();
        if (fault.signal > 0 && fault.signal <= 64) {
            result.append(",\"signal\":").append(fault.signal);
            // si_code is written only together with a valid signal, and only when it lies between
            // -128 and 255.
            if (fault.code >= -128 && fault.code <= 255) {
                result.append(",\"si_code\":").append(fault.code);
            }
        }
        append(result, "thread", fault.thread);
        append(result, "fault", fault.fault);
        append(result, "heap", fault.heap);
        append(result, "cocos_alloc_pc", fault.allocation);
        append(result, "cocos_free_pc", fault.free);
        if (result.length() == 0) return "";
        // substring(1) drops the comma before the first entry; for example, a main thread alone
        // gives ,"system_detail":{"thread":"main"}.
        return ",\"system_detail\":{" + result.substring(1) + "}";
    }

    private static void append(StringBuilder output, String key, String value) {
        // Empty values leave out the key entirely. Values are not escaped, which holds because
        // every caller passes a fixed word or hex digits.
        if (!value.isEmpty()) output.append(",\"").append(key).append("\":\"").append(value).append("\"");
    }

    private void signal(NativeTrace.Cursor input) throws IOException {
        boolean address = false;
        long value = 0;
        while (input.more()) {
            int tag = input.tag();
            if (tag == 0x08) {
                signal = (int) input.varint();
            } else if (tag == 0x18) {
                code = (int) input.varint();
            } else if (tag == 0x40) {
                address = input.varint() != 0;
            } else if (tag == 0x48) {
                value = input.varint();
            } else {
                input.skip(tag);
            }
        }
        if (address) {
            // A zero address gives "null"; an address below 4096 (nothing left after >>>12) gives
            // "near_null", for example 0x10; when no address flag is present, fault stays "".
            fault = value == 0 ? "null" : value >>> 12 == 0 ? "near_null" : "other";
        }
    }

    private void cause(NativeTrace.Cursor input) throws IOException {
        while (input.more()) {
            int tag = input.tag();
            if (tag != 0x12) {
                input.skip(tag);
                continue;
            }
            NativeTrace.Cursor entry = input.bytes();
            long cause = 0;
            NativeTrace.Cursor location = null;
            while (entry.more()) {
                int field = entry.tag();
                if (field == 0x10) {
                    cause = entry.varint();
                } else if (field == 0x1a) {
                    location = entry.bytes();
                } else {
                    entry.skip(field);
                }
            }
            // The first entry with a known cause wins; later entries are parsed but ignored, and
            // only the winning entry's location is read.
            if (heap.isEmpty() && cause > 0 && cause < HEAP.length) {
                heap = HEAP[(int) cause];
                if (location != null) location(location);
            }
        }
    }

    private void location(NativeTrace.Cursor input) throws IOException {
        while (input.more()) {
            int tag = input.tag();
            if (tag != 0x22 && tag != 0x32) {
                input.skip(tag);
                continue;
            }
            NativeTrace.Cursor frame = input.bytes();
            // Once a PC of that kind is recorded, later frames of the same kind are skipped, so
            // the first frame in the game module wins.
            if ((tag == 0x22 && !allocation.isEmpty()) || (tag == 0x32 && !free.isEmpty())) continue;
            long pc = 0;
            String module = null;
            while (frame.more()) {
                int field = frame.tag();
                if (field == 0x08) {
                    pc = frame.varint();
                } else if (field == 0x32) {
                    module = NativeTrace.module(frame.bytes());
                } else {
                    frame.skip(field);
                }
            }
            if ("libcocos2dcpp.so".equals(module)) {
                // Stored as hex without a prefix; for example, pc 4096 becomes "1000".
                if (tag == 0x22) allocation = Long.toHexString(pc);
                else free = Long.toHexString(pc);
            }
        }
    }

    /**
     * Defaults to 0 when the report has no 0x28 field.
     */
    private long pid;
}
