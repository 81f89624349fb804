/*
 * Starts crash diagnostics only in the app's main process or its ":remote" process, found by
 * reading the process name from /proc/self/cmdline. The version is labelled
 * versionName-versionCode, the process is tagged "game" or "push", and the device model is passed
 * along. Any exception or linkage error is swallowed, so diagnostics never stop startup.
 */
package com.zalrilin.fytx.diagnostics;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;

import java.io.FileInputStream;

public final class DiagnosticBootstrap {

    private DiagnosticBootstrap() {
    }

    public static void install(Context context) {
        try {
            String packageName = context.getPackageName();
            String process = processName();
            // Example: for package "p", process "p" is tagged game and "p:remote" is tagged push;
            // any other name, such as "p:other", returns early.
            if (!packageName.equals(process) && !(packageName + ":remote").equals(process)) {
                return;
            }
            PackageInfo info = context.getPackageManager().getPackageInfo(packageName, 0);
            CrashDiagnostics.install(context, info.versionName + "-" + info.versionCode,
                    packageName.equals(process) ? "game" : "push", Build.MODEL);
        } catch (Exception | LinkageError ignored) {
            // Diagnostic startup must not prevent the game from launching.
        }
    }

    private static String processName() throws Exception {
        try (FileInputStream file = new FileInputStream("/proc/self/cmdline")) {
            byte[] buffer = new byte[256];
            // On an empty file read returns -1, so the loop below does not run and the name is
            // empty; names longer than 256 bytes are cut short.
            int length = file.read(buffer);
            int end = 0;
            // cmdline arguments are separated by NUL bytes, so stopping at the first one keeps
            // only the process name.
            while (end < length && buffer[end] != 0) {
                end++;
            }
            return new String(buffer, 0, end, "UTF-8");
        }
    }
}
