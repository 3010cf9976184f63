/*
 * Gdt loaders, one per ad kind; the listener's type picks the overload, which wraps the slot's
 * current unit id in an ad of that kind and hands it to NetworkRequest.
 */
package com.lannevel.union.sdk.loader;

import com.lannevel.union.sdk.UnionAdSlot;
import com.lannevel.union.sdk.UnionFullScreenVideoAd;
import com.lannevel.union.sdk.UnionInteractionAd;
import com.lannevel.union.sdk.UnionRewardVideoAd;
import com.lannevel.union.sdk.reward.WaterAdLoader;

/**
 * Loads one ad of the slot's unit from the gdt network.
 */
public final class GdtLoader {

    private GdtLoader() {
    }

    public static void load(UnionAdSlot adSlot, UnionRewardVideoAd.UnionRewardVideoAdListener listener, WaterAdLoader waterAdLoader, String old, boolean preload) {
        // The slot's unit id is read here once, so the layer's unit must be on the slot before
        // this call.
        NetworkRequest.load(adSlot, new UnionRewardVideoAd("gdt", adSlot.getUnitId()), listener, waterAdLoader);
    }

    public static void load(UnionAdSlot adSlot, UnionFullScreenVideoAd.UnionFullScreenVideoAdListener listener, WaterAdLoader waterAdLoader, String old, boolean preload) {
        NetworkRequest.load(adSlot, new UnionFullScreenVideoAd("gdt", adSlot.getUnitId()), listener, waterAdLoader);
    }

    public static void load(UnionAdSlot adSlot, UnionInteractionAd.UnionInteractionAdListener listener, WaterAdLoader waterAdLoader, String old, boolean preload) {
        // Interaction ads from gdt are always plain: the flag is false.
        NetworkRequest.load(adSlot, new UnionInteractionAd("gdt", adSlot.getUnitId(), false), listener, waterAdLoader);
    }
}
