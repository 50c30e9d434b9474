// Stand-in for the vendor framework library's app store App: an app to install from a link.
package com.norletor.commonframework.app.model;

public class App {
    public final String id;
    public final String packageName;
    public final boolean libraryUpdate;
    public final String link;

    public App(String id, String packageName, boolean libraryUpdate, String link) {
        this.id = id;
        this.packageName = packageName;
        this.libraryUpdate = libraryUpdate;
        this.link = link;
    }

    @Override
    public String toString() {
        return "App{" + id + ", " + packageName + ", " + link + "}";
    }
}
