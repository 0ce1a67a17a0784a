/*
 * Gathers device evidence into a Result. The probes run in order: emulator findings from
 * EmulatorEvidence over Build fields and ABIs, optionally the MuMuComponents file scan, root files
 * and test-keys, a hooking-framework class, names in the process's memory maps, and a connected
 * debugger. Each probe sets its flag and appends its own signal strings, so the signals list
 * explains the flags in probe order. signerSha256 separately reports the hash of the app's first
 * signing certificate.
 */
package net.cyrevex.files;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;
import android.os.Debug;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The device probes that the access check, the session check and the integrity report send:
 * root, hooking frameworks, emulators and a connected debugger, each with its signals.
 */
final class DeviceChecks {
    /**
     * Finding any one of these paths marks the device rooted, and each path found adds its own
     * signal.
     */
    private static final String[] ROOT_PATHS = {
            "/system/bin/su", "/system/xbin/su", "/sbin/su", "/su/bin/su", "/system/sbin/su",
            "/vendor/bin/su", "/data/local/su", "/data/local/bin/su", "/data/local/xbin/su",
            "/system/app/Superuser.apk", "/system/app/SuperSU.apk", "/data/adb/magisk", "/sbin/.magisk"};
    /**
     * Lowercase names searched for in /proc/self/maps; each one is reported at most once, however
     * many mapped lines contain it.
     */
    private static final String[] HOOKS = {"frida", "xposed", "substrate"};

    /**
     * Every flag starts false and the signal list starts empty; run fills both.
     */
    static final class Result {
        boolean rooted, hooked, emulated, debugger;
        final List<String> signals = new ArrayList<>();
    }

    private DeviceChecks() {}

    static Result run(Context context) {
        return run(context, false);
    }

    /** With {@code mumu}, the MuMu component scan joins the emulator probes. */
    static Result run(Context context, boolean mumu) {
        Result result = new Result();
        // The Build values go in this fixed order together with the supported ABIs;
        // EmulatorEvidence decides detection and the signals, which are copied in unchanged.
        EmulatorEvidence.Result emulator = EmulatorEvidence.evaluate(new String[]{
                Build.FINGERPRINT, Build.MODEL, Build.HARDWARE, Build.PRODUCT,
                Build.MANUFACTURER, Build.BRAND, Build.DEVICE, Build.BOARD}, Build.SUPPORTED_ABIS);
        result.emulated = emulator.detected;
        result.signals.addAll(emulator.signals);
        if (mumu) {
            MuMuComponents.Result scan = MuMuComponents.scan(path -> new File(path).exists());
            // |= lets the component scan add a detection but never clear one found from the Build
            // values.
            result.emulated |= scan.detected;
            result.signals.addAll(scan.signals);
        }
        for (String path : ROOT_PATHS) {
            if (new File(path).exists()) {
                result.rooted = true;
                result.signals.add("root:file:" + path);
            }
        }
        // Build.TAGS can be null, hence the check; test-keys in the tags also counts as root.
        if (Build.TAGS != null && Build.TAGS.contains("test-keys")) {
            result.rooted = true;
            result.signals.add("root:test-keys");
        }
        try {
            // initialize=false only asks whether this class's loader can find the class, without
            // running its static initializer; if it is not found or fails to link, no signal is
            // added.
            Class.forName("de.robv.android.xposed.XposedBridge", false, DeviceChecks.class.getClassLoader());
            result.hooked = true;
            result.signals.add("hook:class:xposed");
        } catch (ClassNotFoundException | LinkageError absent) {
        }
        // If the maps file cannot be read, or any exception occurs while reading it, nothing is
        // added.
        try (BufferedReader maps = new BufferedReader(new FileReader("/proc/self/maps"))) {
            List<String> named = new ArrayList<>();
            for (String line; (line = maps.readLine()) != null; ) {
                String lower = line.toLowerCase(Locale.ROOT);
                // Matching is a substring test on the lowercased line, so a name anywhere in a
                // mapped path counts.
                for (String hook : HOOKS) if (lower.contains(hook) && !named.contains(hook)) named.add(hook);
            }
            for (String hook : named) {
                result.hooked = true;
                result.signals.add("hook:maps:" + hook);
            }
        } catch (Exception unreadable) {
        }
        // Only a debugger attached at this moment sets the flag.
        result.debugger = Debug.isDebuggerConnected();
        if (result.debugger) result.signals.add("debug:connected");
        return result;
    }

    /** The lowercase hex SHA-256 of the app's first signing certificate, or null. */
    @SuppressWarnings("deprecation")
    static String signerSha256(Context context) {
        // From API 28 (P) the signers come from signingInfo's APK contents signers, and on earlier
        // versions from the deprecated signatures field; only the first certificate is hashed. Any
        // exception, such as a missing package or algorithm, returns null, and so does an empty
        // signer list.
        try {
            PackageManager manager = context.getPackageManager();
            Signature[] signatures;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                PackageInfo info = manager.getPackageInfo(context.getPackageName(),
                        PackageManager.GET_SIGNING_CERTIFICATES);
                // A null signingInfo gives null rather than an exception.
                signatures = info.signingInfo == null ? null : info.signingInfo.getApkContentsSigners();
            } else {
                signatures = manager.getPackageInfo(context.getPackageName(),
                        PackageManager.GET_SIGNATURES).signatures;
            }
            if (signatures == null || signatures.length == 0) return null;
            return GameFiles.hex(MessageDigest.getInstance("SHA-256").digest(signatures[0].toByteArray()));
        } catch (Exception unreadable) {
            return null;
        }
    }
}
