// Stand-in for the vendor framework library's BetaFeatureHelper: each beta feature is a
// Settings.Global flag "beta_feature_<name>" (unset means off), observed with a ContentObserver.
package com.norletor.commonframework.beta;

import android.content.Context;
import android.database.ContentObserver;
import android.os.Handler;
import android.provider.Settings;

public final class BetaFeatureHelper {
    private static final String KEY_PREFIX = "beta_feature_";

    private BetaFeatureHelper() {
    }

    public static boolean isFeatureEnabled(Context context, String featureName) {
        return Settings.Global.getInt(context.getContentResolver(), KEY_PREFIX + featureName, 0) != 0;
    }

    public static void observeFeature(final Context context, final String featureName, Handler handler,
            final IBetaFeatureObserver observer) {
        context.getContentResolver().registerContentObserver(Settings.Global.getUriFor(KEY_PREFIX + featureName),
                false, new ContentObserver(handler) {
                    @Override
                    public void onChange(boolean selfChange) {
                        observer.onBetaFeatureState(featureName, isFeatureEnabled(context, featureName), selfChange);
                    }
                });
    }
}
