/*
 * Scores device build strings and ABIs for emulator signs, returning either a firm detection with
 * field-tagged signals or, failing that, softer "possible" hints.
 */
package net.cyrevex.files;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

final class EmulatorEvidence {
    /**
     * Applied to lowercased input, a name must stand alone between non-alphanumerics or string
     * ends, so "nox_player" matches but "noxious" does not.
     */
    private static final Pattern NAMED = Pattern.compile(
        "(^|[^a-z0-9])(mumu(?:player(?:global)?)?[0-9]*|mumuvmm|nemu[0-9]*|"
            + "nxemu[0-9]*|bluestacks|microvirt|ldplayer|genymotion|goldfish|ranchu|"
            + "qemu|vbox[0-9]*|virtualbox|nox|ttvm)([^a-z0-9]|$)");

    /**
     * Signals are kept in discovery order; only a named match sets detected.
     */
    static final class Result {
        final List<String> signals = new ArrayList<>();
        boolean detected;
    }

    /**
     * values is read by position against fields, so values[0] is the fingerprint and values[1] the
     * model. Entries past eight skip named matching but are still scanned for generic prefixes.
     */
    static Result evaluate(String[] values, String[] abis) {
        Result result = new Result();
        String[] fields = {"fingerprint", "model", "hardware", "product", "manufacturer", "brand", "device", "board"};
        if (values != null) {
            for (int i = 0; i < Math.min(values.length, fields.length); i++) {
                String value = lower(values[i]);
                if (NAMED.matcher(value).find()) {
                    result.detected = true;
                    result.signals.add("emu:vendor:" + fields[i] + "=" + bounded(value));
                }
            }
            // The generic-build and x86 hints run only when no named match was found, and the
            // break stops each of them after its first hit.
            if (!result.detected) {
                for (String value : values) {
                    value = lower(value);
                    if (value.startsWith("generic") || value.startsWith("sdk_")
                            || value.startsWith("sdk_gphone")) {
                        result.signals.add("emu:possible:generic_build");
                        break;
                    }
                }
            }
        }
        if (!result.detected && abis != null) {
            for (String abi0 : abis) {
                String abi = lower(abi0);
                if (abi.equals("x86") || abi.equals("x86_64") || abi.equals("i686")) {
                    result.signals.add("emu:possible:x86_abi");
                    break;
                }
            }
        }
        return result;
    }

    private static String lower(String value) {
        return value == null ? "" : value.toLowerCase(Locale.ROOT);
    }

    private static String bounded(String value) {
        // Tabs and line breaks are replaced one for one, so the length is unchanged and the
        // 96-character cut stays in range.
        return value.replaceAll("[\\r\\n\\t]", " ").substring(0, Math.min(value.length(), 96));
    }
}
