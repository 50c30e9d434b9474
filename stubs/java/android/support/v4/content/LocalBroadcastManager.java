// Stand-in for the support library's LocalBroadcastManager (served only as an AAR): a broadcast
// goes through the app context's sendBroadcast, kept to the app's own package.
package android.support.v4.content;

import android.content.Context;
import android.content.Intent;

public final class LocalBroadcastManager {
    private final Context appContext;

    private LocalBroadcastManager(Context appContext) {
        this.appContext = appContext;
    }

    public static LocalBroadcastManager getInstance(Context context) {
        return new LocalBroadcastManager(context.getApplicationContext());
    }

    /** Sends a copy of the intent limited to this app's package. */
    public void sendBroadcast(Intent intent) {
        Intent local = new Intent(intent);
        local.setPackage(appContext.getPackageName());
        appContext.sendBroadcast(local);
    }
}
