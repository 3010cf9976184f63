/*
 * Loads an interaction ad as a single fallback request after one network has failed, switching
 * between tt and gdt. loadAd marks the instance as used and passes a prefixed network key to
 * showFallback. showFallback sets the slot's app id and unit id for that network and calls the
 * matching loader without a waterfall back-reference. isCacheEmpty returns false until loadAd has
 * run and true from then on.
 */
package com.lannevel.union.sdk.reward;

import android.util.Log;

import com.lannevel.adx.sdk.AdTool;
import com.lannevel.union.sdk.AdUnionTool;
import com.lannevel.union.sdk.UnionAdSlot;
import com.lannevel.union.sdk.UnionInteractionAd;
import com.lannevel.union.sdk.UnionRewardVideoAd;
import com.lannevel.union.sdk.loader.GdtLoader;
import com.lannevel.union.sdk.loader.SspLoader;
import com.lannevel.union.sdk.loader.TtLoader;

import java.util.List;

public final class WaterInteractionAdBackup implements WaterAdLoader {

    /**
     * Set by loadAd and never cleared; isCacheEmpty returns its value.
     */
    private boolean hasLoaded;
    private UnionAdSlot adSlot;
    private UnionInteractionAd.UnionInteractionAdListener listener;

    public WaterInteractionAdBackup(UnionAdSlot adSlot, UnionInteractionAd.UnionInteractionAdListener listener) {
        this.adSlot = adSlot;
        this.listener = listener;
    }

    @Override
    public final void onCacheReady() {

    }

    @Override
    public final void onLoadFailed(String old){

    }

    @Override
    public final void loadAd(String old) {
        // Set before dispatch, so the cache counts as empty even if the load that follows fails.
        this.hasLoaded = true;
        // 在补余逻辑中剔除请求失败的再去请求
        String sdkKind = "tt";
        // old, the network that failed, is compared against "tt", ignoring case. "tt" switches to
        // gdt and every other value to tt, so the initial "tt" is always replaced.
        if ("tt".equalsIgnoreCase(old)) {
            sdkKind = "__sdk__gdt";
        } else {
            sdkKind = "__sdk__tt";
        }
        // The key goes in as showFallback's first argument and the failed network as its second,
        // which showFallback passes on to the loader.
        showFallback(sdkKind, old);
    }

    @Override
    public final void showFallback(final String sdk_kind, final String old) {
        // When the slot or the listener is null, no request is made.
        if (adSlot != null && listener != null) {
            Log.d("UAD_LOG", "信息流广告位 " + adSlot.getSlotId() + " 用 " + sdk_kind + " 补余");
            adSlot.setAdCount(1);
            if (("__sdk__gdt".equals(sdk_kind))) {
                adSlot.setAppId(AdUnionTool.getAdTool().getAppId("gdt"));
                adSlot.setUnitId(AdTool.getAdTool().getAdxManager().getAdUnitId(adSlot.getSlotId(), "gdt"));
                // null is passed where the full-screen waterfall loader passes itself, and preload
                // is always false.
                GdtLoader.load(adSlot, listener, null, old, false);
            } else if (("__sdk__ssp".equals(sdk_kind))) {
                adSlot.setAppId(AdUnionTool.getAdTool().getAppId("ssp"));
                adSlot.setUnitId(AdTool.getAdTool().getAdxManager().getAdUnitId(adSlot.getSlotId(), "ssp"));
                SspLoader.load(adSlot, listener, null, old, false);
            } else if (("__sdk__tt".equals(sdk_kind))) {
                adSlot.setAppId(AdUnionTool.getAdTool().getAppId("tt"));
                adSlot.setUnitId(AdTool.getAdTool().getAdxManager().getAdUnitId(adSlot.getSlotId(), "tt"));
                TtLoader.loadInteraction(adSlot, listener, null, old, false);
            } else {
                adSlot.setUnitId(AdTool.getAdTool().getAdxManager().getAdUnitId(adSlot.getSlotId(), "tt"));
                adSlot.setSlotType(AdTool.getAdTool().getAdxManager().getSlotType(adSlot.getSlotId(), "tt"));
                if (adSlot.getSlotType() == 1) {
                    TtLoader.loadInteraction(adSlot, listener, null, old, false);
                } else {
                    TtLoader.load(adSlot, listener, null, old, false);
                }
            }
        }
    }

    @Override
    public final void onAdReady(List<String> rewardBundle, UnionRewardVideoAd ad) {

    }

    @Override
    public final boolean isCacheEmpty() {
        // Returns false before the first loadAd and true after it, whatever the result of the
        // load.
        return hasLoaded;
    }
}
