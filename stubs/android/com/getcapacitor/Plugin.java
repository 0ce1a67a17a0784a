// Stand-in for Capacitor's Plugin base class: the bridge it was registered with and its life cycle.
package com.getcapacitor;

import android.content.Context;

public class Plugin {
    private Bridge bridge;

    void setBridge(Bridge bridge) { this.bridge = bridge; }

    public Bridge getBridge() { return bridge; }

    public Context getContext() { return bridge.getContext(); }

    public void load() {}

    protected void handleOnDestroy() {}
}
