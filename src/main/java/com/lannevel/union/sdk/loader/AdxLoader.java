/*
 * Wraps the slot's current unit in a reward ad and hands it to NetworkRequest.
 */
package com.lannevel.union.sdk.loader;

import com.lannevel.union.sdk.UnionAdSlot;
import com.lannevel.union.sdk.UnionRewardVideoAd;
import com.lannevel.union.sdk.reward.WaterAdLoader;

/**
 * Loads one ad of the slot's unit from the network named by id (adx or ctest).
 */
public final class AdxLoader {

    private AdxLoader() {
    }

    public static void load(UnionAdSlot adSlot, String id, UnionRewardVideoAd.UnionRewardVideoAdListener listener, WaterAdLoader waterAdLoader, boolean preload) {
        // The network name is id as given, so a ctest layer is asked of ctest, not adx.
        NetworkRequest.load(adSlot, new UnionRewardVideoAd(id, adSlot.getUnitId()), listener, waterAdLoader);
    }
}
