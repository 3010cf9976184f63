/*
 * Test helper that installs a one-slot setting on AdTool, copies its layers into WaterAdCache
 * queues, builds slots, resets all shared state, and waits for listener answers.
 */
package com.lannevel.union.sdk.reward;

import static org.junit.Assert.assertNotNull;

import com.google.gson.Gson;
import com.lannevel.adx.sdk.AdTool;
import com.lannevel.adx.sdk.entity.AdSetting;
import com.lannevel.union.sdk.UnionAdSlot;
import com.lannevel.union.sdk.waterfall.WaterAdCache;

import java.util.Arrays;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import adnetwork.AdNetwork;

/**
 * What the tests do as the caller: hand the ADX stand-in a setting for one slot, fill its queues,
 * stock the network stand-in, and wait for the listener.
 */
final class Waterfall {

    /**
     * The one slot id every setting, queue and slot uses.
     */
    static final String SLOT = "slot1";

    private Waterfall() {
    }

    /**
     * Hands the ADX stand-in a setting whose slot has these layers, each a "network/unit" with
     * pos, valid time, cpm and placement id made from its place, rpm "0" unless given after a
     * second slash, and slot type 1 when a third part "1" follows.
     */
    static AdSetting setting(boolean bf, int requestCount, String... layers) {
        StringBuilder so = new StringBuilder();
        for (int i = 0; i < layers.length; i++) {
            // Appending "/0/0" fills missing parts, so "tt/t1" gives rpm "0" and st 0; the -1
            // limit keeps empty parts, so "adx/u1/" gives rpm "" and st 0.
            String[] part = (layers[i] + "/0/0").split("/", -1);
            // The layer at index i gets pi "p(i+1)", pos i+1, vt 1000·(i+1) and cpm 10·(i+1), so
            // the second layer gets p2, 2, 2000 and "20".
            so.append(i == 0 ? "" : ",").append(String.format(
                    "{\"id\":\"%s\",\"si\":\"%s\",\"pi\":\"p%d\",\"pos\":%d,\"vt\":%d,\"cpm\":\"%d\",\"rpm\":\"%s\",\"st\":%s}",
                    part[0], part[1], i + 1, i + 1, 1000 * (i + 1), 10 * (i + 1), part[2], part[3]));
        }
        // Every network's app id is "app-" plus its name; bf becomes 1 or 0, and rc takes the
        // request count.
        AdSetting setting = new Gson().fromJson("{\"data\":{\"app\":{\"tt\":\"app-tt\",\"gdt\":\"app-gdt\",\"ssp\":\"app-ssp\","
                + "\"pdd\":\"app-pdd\",\"ks\":\"app-ks\",\"vv\":\"app-vv\",\"op\":\"app-op\",\"hw\":\"app-hw\",\"adx\":\"app-adx\"},"
                + "\"as\":[{\"id\":\"" + SLOT + "\",\"wf\":{\"bf\":" + (bf ? 1 : 0) + ",\"rc\":" + requestCount
                + ",\"so\":[" + so + "]}}]}}", AdSetting.class);
        // This is shared state: the last setting installed is the one the loaders and
        // AdUnionTool.getAppId read.
        AdTool.getAdTool().getAdxManager().setAdSetting(setting);
        // Resets the slot's bf counter with each new setting.
        WaterAdCache.successCounts.put(SLOT, 0);
        return setting;
    }

    /**
     * Puts the slot's layers of the setting in the given queue.
     */
    static void queue(Map<String, Vector<AdSetting.Data.As.Wf.So>> queues, AdSetting setting) {
        // A fresh Vector per call, so taking from one queue leaves the setting and the other
        // queues as they were.
        queues.put(SLOT, new Vector<>(setting.getData().getAs().get(0).getWf().getSo()));
    }

    /**
     * Only id and request count are set; flags start false, counts at 0 and strings null.
     */
    static UnionAdSlot slot(int requestCount) {
        UnionAdSlot slot = new UnionAdSlot();
        slot.setSlotId(SLOT);
        slot.setReq_count(requestCount);
        return slot;
    }

    static void clear() {
        // Covers every WaterAdCache map, so no queue, cached ad or count survives into the next
        // test.
        AdNetwork.clear();
        for (Map<String, ?> map : Arrays.asList(WaterAdCache.successCounts, WaterAdCache.serialQueues,
                WaterAdCache.retryQueues, WaterAdCache.biddingQueues, WaterAdCache.highQueues,
                WaterAdCache.otherAdQueues, WaterAdCache.primaryCache, WaterAdCache.secondaryCache)) {
            map.clear();
        }
    }

    /**
     * What the listener heard next: an ad, or "error <code>".
     */
    static Object next(BlockingQueue<Object> heard) throws InterruptedException {
        // Five seconds bound the wait, so a silent listener fails the test instead of hanging it.
        Object answer = heard.poll(5, TimeUnit.SECONDS);
        assertNotNull("the listener heard nothing", answer);
        return answer;
    }
}
