/*
 * Rejects a session reply unless it declares version 1 and has a numeric serverTime. Its ticket
 * must be letters, digits, underscores or hyphens, then a dot and 64 lowercase hex digits, at most
 * 2048 characters. Both admission and active must hold a boolean blocked and numeric
 * minimumVersion and updateDeadline.
 */
package net.cyrevex.files;

import org.json.JSONObject;

final class SfoSessionProtocol {
    static void validate(JSONObject reply) throws Exception {
        if (reply.optInt("sessionVersion") != 1 || !(reply.opt("serverTime") instanceof Number)
            || !reply.optString("ticket").matches("[A-Za-z0-9_-]+\\.[a-f0-9]{64}")
            || reply.getString("ticket").length() > 2048)
            throw new IllegalArgumentException("Invalid session reply");
        for (String name : new String[]{"admission", "active"}) {
            // getJSONObject throws when either policy object is missing.
            JSONObject policy = reply.getJSONObject(name);
            if (!(policy.opt("blocked") instanceof Boolean)
                || !(policy.opt("minimumVersion") instanceof Number)
                || !(policy.opt("updateDeadline") instanceof Number))
                throw new IllegalArgumentException("Invalid policy reply");
        }
    }
}
