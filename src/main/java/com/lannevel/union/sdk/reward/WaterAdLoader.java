/*
 * Callback contract between the network loaders and a waterfall walker, typed for reward ads in
 * onAdReady.
 */
package com.lannevel.union.sdk.reward;

import com.lannevel.union.sdk.UnionRewardVideoAd;

import java.util.List;

/**
 * A loader that walks a slot's waterfall. The network loaders call it back: onCacheReady after a
 * layer's ad is cached, and loadAd with the failed network while isCacheEmpty is false.
 */
public interface WaterAdLoader {

    void onCacheReady();

    void onLoadFailed(String old);

    void loadAd(String old);

    void showFallback(String kind, String old);

    void onAdReady(List<String> id, UnionRewardVideoAd ad);

    /**
     * False while a layer remains; NetworkRequest reads it on every miss to choose between loadAd
     * and the error.
     */
    boolean isCacheEmpty();
}
