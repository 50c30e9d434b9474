/*
 * Callback contract for the outcome of a region mapping fetch, reported as one enum value.
 */
package com.norletor.smartregionapi;

public interface IRegionRequestListener {

    enum RegionResponse {
        UNKNOWN,
        SUCCESS_NO_CHANGES,
        SUCCESS_UPDATED,
        FAILED,
        FAILED_SECURITY_EXCEPTION
    }

    void onMappingFetchResult(RegionResponse result);
}
