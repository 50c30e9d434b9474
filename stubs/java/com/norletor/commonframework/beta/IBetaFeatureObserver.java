// Stand-in for the vendor framework library's IBetaFeatureObserver: told when a beta feature's
// state changes.
package com.norletor.commonframework.beta;

public interface IBetaFeatureObserver {
    void onBetaFeatureState(String featureName, boolean enabled, boolean selfChange);
}
