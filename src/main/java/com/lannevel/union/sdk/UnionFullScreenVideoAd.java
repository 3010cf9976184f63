/*
 * Full-screen video ad kind, with a listener type that pins both callbacks to it.
 */
package com.lannevel.union.sdk;

public class UnionFullScreenVideoAd extends UnionAd {

    public UnionFullScreenVideoAd(String network, String unitId) {
        super(network, unitId);
    }

    public interface UnionFullScreenVideoAdListener extends UnionAdListener<UnionFullScreenVideoAd> {
    }
}
