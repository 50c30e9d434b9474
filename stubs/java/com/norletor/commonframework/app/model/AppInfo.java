// Stand-in for the vendor framework library's app store AppInfo: an app and its state.
package com.norletor.commonframework.app.model;

import com.norletor.commonframework.app.State;

public class AppInfo {
    public final App app;
    public final State state;

    public AppInfo(App app, State state) {
        this.app = app;
        this.state = state;
    }

    @Override
    public String toString() {
        return "AppInfo{" + app + ", " + state + "}";
    }
}
