/*
 * Turns one ad into one network request and routes the outcome: a fill goes into the slot's shared
 * cache and to the waterfall loader, and a miss goes to the next layer or to the listener's error.
 */
package com.lannevel.union.sdk.loader;

import com.lannevel.adx.sdk.tracker.report.util.BLogger;
import com.lannevel.union.sdk.UnionAd;
import com.lannevel.union.sdk.UnionAdListener;
import com.lannevel.union.sdk.UnionAdSlot;
import com.lannevel.union.sdk.reward.WaterAdLoader;
import com.lannevel.union.sdk.waterfall.WaterAdCache;

import java.util.Vector;

import adnetwork.AdNetwork;

/**
 * The flow that every loader shares: asks the ad's network for its unit. A fill is cached for the
 * slot and reported to the waterAdLoader, if any, then given to the listener. On no fill the
 * waterAdLoader loads its next layer while it has one; else the listener hears the error.
 */
final class NetworkRequest {

    private NetworkRequest() {
    }

    /**
     * The ad carries both network and unit; adSlot is read only for its id, which is the cache
     * key.
     */
    static <T extends UnionAd> void load(final UnionAdSlot adSlot, final T ad, final UnionAdListener<T> listener, final WaterAdLoader waterAdLoader) {
        AdNetwork.request(ad.getNetwork(), ad.getUnitId(), new AdNetwork.Callback() {
            @Override
            public void onFill() {
                BLogger.d("UAD_LOG", ad.getNetwork() + " unitId:" + ad.getUnitId() + " 加载成功");
                if (waterAdLoader != null) {
                    // putIfAbsent then get yields one Vector per slot even if two fills race, so
                    // neither ad is dropped.
                    WaterAdCache.primaryCache.putIfAbsent(adSlot.getSlotId(), new Vector<UnionAd>());
                    WaterAdCache.primaryCache.get(adSlot.getSlotId()).add(ad);
                    // Runs before the listener, so the waterfall loader's own follow-up starts
                    // before the caller hears the ad.
                    waterAdLoader.onCacheReady();
                }
                listener.onAdLoad(ad);
            }

            @Override
            public void onNoFill(int code, String message) {
                BLogger.e("UAD_LOG", ad.getNetwork() + " unitId:" + ad.getUnitId() + " 加载失败 " + code + " " + message);
                // The failed network's name goes to loadAd so the next layer can be chosen; with
                // no waterfall loader or nothing queued, the error ends the request.
                if (waterAdLoader != null && !waterAdLoader.isCacheEmpty()) {
                    waterAdLoader.loadAd(ad.getNetwork());
                } else {
                    listener.onError(code, message);
                }
            }
        });
    }
}
