/*
 * Probes a fixed list of emulator file paths through a caller-supplied Visibility check and
 * reports how many were visible as signal strings.
 */
package net.cyrevex.files;

import java.util.ArrayList;
import java.util.List;

/** Looks for files that belong to the MuMu emulator; two or more of them count as a detection. */
final class MuMuComponents {
    static final class Result {
        boolean detected;
        final List<String> signals = new ArrayList<>();
    }

    interface Visibility {
        boolean exists(String path);
    }

    private static final String[] PATHS = {
            "/vendor/bin/nemuVM-nemu-service",
            "/vendor/bin/nemuVM-nemu-control",
            "/vendor/bin/nemuinput",
            "/system/bin/nemuinit",
            "/vendor/lib64/libnemuinput.so",
            "/system/lib64/libnemuinitaidl.so"
    };

    private MuMuComponents() {
    }

    static Result scan(Visibility visibility) {
        Result result = new Result();
        List<String> found = new ArrayList<>();
        for (String path : PATHS) {
            try {
                // A SecurityException from the check counts the path as absent rather than ending
                // the scan.
                if (visibility.exists(path)) found.add(path);
            } catch (SecurityException ignored) {
            }
        }
        result.detected = found.size() >= 2;
        if (!found.isEmpty()) {
            // For example, one visible path gives detected false and the signals
            // emu:possible:mumu_components=1 plus one emu:component: entry; when none are found,
            // signals stay empty.
            result.signals.add((result.detected ? "emu:vendor:" : "emu:possible:")
                    + "mumu_components=" + found.size());
            for (String path : found) result.signals.add("emu:component:" + path);
        }
        return result;
    }
}
