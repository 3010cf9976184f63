/*
 * Static maps keyed by slot id, so every loader of one slot, on any thread, sees the same queues,
 * cached ads and bf counter. The maps are ConcurrentHashMaps holding Vector values, so each single
 * map or list call is synchronized.
 */
package com.lannevel.union.sdk.waterfall;

import com.lannevel.adx.sdk.entity.AdSetting;
import com.lannevel.union.sdk.UnionAd;

import java.util.Map;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The waterfall state that all loaders share, keyed by slot id: the queues of layers still to
 * load, the ads loaded so far, and in bf mode how many layers have loaded.
 */
public final class WaterAdCache {

    /**
     * The tests seed it at 0 per slot; the bf tests expect 2 after one explicit onCacheReady and
     * one fill.
     */
    public static final Map<String, Integer> successCounts = new ConcurrentHashMap<>();

    /**
     * Layers still to load, in order; a layer is removed as it is taken, so two loaders never get
     * the same one.
     */
    public static final Map<String, Vector<AdSetting.Data.As.Wf.So>> serialQueues = new ConcurrentHashMap<>();
    /**
     * Which queue loaders take depends on rty_cn, otherAD, bidding and high; see the precedence
     * tests.
     */
    public static final Map<String, Vector<AdSetting.Data.As.Wf.So>> retryQueues = new ConcurrentHashMap<>();
    public static final Map<String, Vector<AdSetting.Data.As.Wf.So>> biddingQueues = new ConcurrentHashMap<>();
    public static final Map<String, Vector<AdSetting.Data.As.Wf.So>> highQueues = new ConcurrentHashMap<>();
    public static final Map<String, Vector<AdSetting.Data.As.Wf.So>> otherAdQueues = new ConcurrentHashMap<>();

    /**
     * Every ad filled under a waterfall loader, appended by NetworkRequest.
     */
    public static final Map<String, Vector<UnionAd>> primaryCache = new ConcurrentHashMap<>();
    public static final Map<String, Vector<UnionAd>> secondaryCache = new ConcurrentHashMap<>();

    private WaterAdCache() {
    }
}
