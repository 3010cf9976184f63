/*
 * Immutable pair of network name and unit id that every loaded ad carries; the subclasses add only
 * the ad kind.
 */
package com.lannevel.union.sdk;

/**
 * A loaded ad: the network and the unit that served it.
 */
public class UnionAd {

    private final String network;
    private final String unitId;

    public UnionAd(String network, String unitId) {
        this.network = network;
        this.unitId = unitId;
    }

    public String getNetwork() {
        return network;
    }

    public String getUnitId() {
        return unitId;
    }
}
