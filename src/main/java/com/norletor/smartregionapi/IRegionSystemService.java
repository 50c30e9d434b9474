package com.norletor.smartregionapi;

public interface IRegionSystemService extends IRegionService {

    /**
     * Public API
     * Set region with given code.
     *
     * @param regionCode code (e.g. "D1")
     * @param explicitUserAction whether the switch was explicitly requested by the user
     * @return status of operation @see {@link IRegionSwitchListener.RegionSwitchResult}
     */
    IRegionSwitchListener.RegionSwitchResult switchRegion(String regionCode, boolean explicitUserAction);

    /**
     * Public API (from system app only)
     * Optional callback to set extended listener for more detailed switch results.
     * Callback is invoked on the main application thread.
     *
     * @param switchListener - callback invoked when the operation completes
     */
    void setSwitchListener(IRegionSwitchListener switchListener);
}
