// Stand-in for the vendor framework library's AppsManager (the app store client). There is no app
// store here: binding reports a connection, and an install reports DOWNLOADING and never completes.
package com.norletor.commonframework.app;

import android.content.Context;
import android.util.Log;

import com.norletor.commonframework.app.model.App;
import com.norletor.commonframework.app.model.AppInfo;

import java.util.List;

public class AppsManager {
    private static final String TAG = "AppsManager";

    public interface IAppsManagerListener {
        void onServiceConnected();

        void onServiceDisconnected();

        void onAllAppsRequested(List<AppInfo> apps);

        void onAllAppsForNotificationCenterRequested(List<AppInfo> apps);

        void onAppStateRequested(AppInfo app);

        void onAppStateChanged(AppInfo appInfo);
    }

    private volatile IAppsManagerListener listener;

    public void setListener(IAppsManagerListener listener) {
        this.listener = listener;
    }

    public boolean bindToService(Context context) {
        Log.d(TAG, "bindToService: no app store here, connected as a stand-in");
        IAppsManagerListener l = listener;
        if (l != null) {
            l.onServiceConnected();
        }
        return true;
    }

    public boolean install(App app) {
        Log.d(TAG, "install " + app + ": downloading, never completes here");
        IAppsManagerListener l = listener;
        if (l != null) {
            l.onAppStateChanged(new AppInfo(app, State.DOWNLOADING));
        }
        return true;
    }
}
