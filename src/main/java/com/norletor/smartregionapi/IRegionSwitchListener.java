/*
 * Callback contract for the outcome of a region switch; RegionRequestHandler maps a message's
 * result string to these constants by exact name.
 */
package com.norletor.smartregionapi;

public interface IRegionSwitchListener {

    public enum RegionSwitchResult {
        UNKNOWN,
        SUCCESS,
        FAILED,
        FAILED_NO_SUCH_REGION,
        FAILED_SET_REGION,
        FAILED_REGION_ALREADY_SET,
        FAILED_REMOVE_BOARD_ACCOUNT,
        FAILED_TRACK_ID_FEATURE,
        FAILED_SECURITY_EXCEPTION
    }

    void onRegionSwitchResult(IRegionSwitchListener.RegionSwitchResult result);
}
