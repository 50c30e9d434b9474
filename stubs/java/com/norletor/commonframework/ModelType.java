// Stand-in for the vendor framework library's ModelType: the board models the code branches on,
// grouped by platform.
package com.norletor.commonframework;

public enum ModelType {
    iQH811, iQV811, iQM995, AM30;

    public boolean isAMx() {
        return this == AM30;
    }

    public boolean isPlatform811() {
        return this == iQH811 || this == iQV811;
    }

    public boolean isPlatform995() {
        return this == iQM995;
    }
}
