/*
 * Wraps the slot's current unit in a reward ad tagged "hw" for NetworkRequest.
 */
package com.lannevel.union.sdk.loader;

import com.lannevel.union.sdk.UnionAdSlot;
import com.lannevel.union.sdk.UnionRewardVideoAd;
import com.lannevel.union.sdk.reward.WaterAdLoader;

/**
 * Loads one ad of the slot's unit from the hw network.
 */
public final class HwLoader {

    private HwLoader() {
    }

    public static void load(UnionAdSlot adSlot, UnionRewardVideoAd.UnionRewardVideoAdListener listener, WaterAdLoader waterAdLoader, String old, boolean preload) {
        // Reads the unit id once, so it must already be the layer's unit when this is called.
        NetworkRequest.load(adSlot, new UnionRewardVideoAd("hw", adSlot.getUnitId()), listener, waterAdLoader);
    }
}
