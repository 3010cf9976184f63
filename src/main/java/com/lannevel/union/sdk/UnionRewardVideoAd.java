/*
 * Reward video ad kind, with a listener type that pins both callbacks to it.
 */
package com.lannevel.union.sdk;

public class UnionRewardVideoAd extends UnionAd {

    public UnionRewardVideoAd(String network, String unitId) {
        super(network, unitId);
    }

    public interface UnionRewardVideoAdListener extends UnionAdListener<UnionRewardVideoAd> {
    }
}
