// Stand-in for Capacitor's PluginCall: one call from the page, whose outcome goes to the host.
package com.getcapacitor;

public class PluginCall {
    /** Receives the outcome: the resolved object, or null and the rejection message. */
    public interface Outcome {
        void settled(JSObject resolved, String rejected);
    }

    private final Outcome host;

    public PluginCall(Outcome host) { this.host = host; }

    public void resolve(JSObject data) { host.settled(data, null); }

    public void reject(String message) { host.settled(null, message); }
}
