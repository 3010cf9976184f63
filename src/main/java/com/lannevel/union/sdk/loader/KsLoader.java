/*
 * Ks loaders for reward and full-screen ads; the listener's type picks the overload, and each
 * hands NetworkRequest an ad tagged "ks" for the slot's current unit.
 */
package com.lannevel.union.sdk.loader;

import com.lannevel.union.sdk.UnionAdSlot;
import com.lannevel.union.sdk.UnionFullScreenVideoAd;
import com.lannevel.union.sdk.UnionRewardVideoAd;
import com.lannevel.union.sdk.reward.WaterAdLoader;

/**
 * Loads one ad of the slot's unit from the ks network.
 */
public final class KsLoader {

    private KsLoader() {
    }

    public static void load(UnionAdSlot adSlot, UnionRewardVideoAd.UnionRewardVideoAdListener listener, WaterAdLoader waterAdLoader, String old, boolean preload) {
        NetworkRequest.load(adSlot, new UnionRewardVideoAd("ks", adSlot.getUnitId()), listener, waterAdLoader);
    }

    public static void load(UnionAdSlot adSlot, UnionFullScreenVideoAd.UnionFullScreenVideoAdListener listener, WaterAdLoader waterAdLoader, String old, boolean preload) {
        // The full-screen walk's ks layer yields an ad with network "ks" and unit "k2" in its
        // test.
        NetworkRequest.load(adSlot, new UnionFullScreenVideoAd("ks", adSlot.getUnitId()), listener, waterAdLoader);
    }
}
