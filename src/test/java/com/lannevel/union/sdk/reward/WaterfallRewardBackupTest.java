/*
 * Runs WaterfallRewardBackup against AdNetwork with chosen units stocked, and records each
 * callback in a blocking queue. It shares the walk, barrier, bf and precedence cases with the
 * full-screen tests. It also checks that every field of the filled layer lands on the slot, that
 * the failure and fallback hooks load the next layer, and that two loaders of one slot never take
 * the same layer. The last cases cover how each layer id maps to a network and app id, and when
 * rpm is copied.
 */
package com.lannevel.union.sdk.reward;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.lannevel.adx.sdk.entity.AdSetting;
import com.lannevel.union.sdk.UnionAdSlot;
import com.lannevel.union.sdk.UnionRewardVideoAd;
import com.lannevel.union.sdk.waterfall.WaterAdCache;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CyclicBarrier;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import adnetwork.AdNetwork;

@RunWith(RobolectricTestRunner.class)
public class WaterfallRewardBackupTest {

    /**
     * Ads and "error <code>" strings arrive here from any callback thread.
     */
    private final BlockingQueue<Object> heard = new LinkedBlockingQueue<>();
    private final UnionRewardVideoAd.UnionRewardVideoAdListener listener = new UnionRewardVideoAd.UnionRewardVideoAdListener() {
        @Override
        public void onAdLoad(UnionRewardVideoAd ad) {
            heard.add(ad);
        }

        @Override
        public void onError(int code, String message) {
            heard.add("error " + code);
        }
    };

    @Before
    public void clear() {
        // Static caches and stock would otherwise carry over between tests.
        Waterfall.clear();
    }

    private UnionRewardVideoAd nextAd() throws InterruptedException {
        return (UnionRewardVideoAd) Waterfall.next(heard);
    }

    @Test
    public void walkFallsThroughToTheFirstFillAndCopiesItsLayer() throws Exception {
        // Layers gdt g1, adx a2 with rpm "7" and tt t3; adx and tt are stocked, so the walk stops
        // at a2 and t3 stays queued.
        Waterfall.queue(WaterAdCache.serialQueues, Waterfall.setting(false, 1, "gdt/g1", "adx/a2/7", "tt/t3"));
        AdNetwork.stock("adx", "a2");
        AdNetwork.stock("tt", "t3");
        UnionAdSlot slot = Waterfall.slot(1);
        // One-party barrier: each await trips alone, so no load waits.
        WaterfallRewardBackup backup = new WaterfallRewardBackup(slot, listener, false, new CyclicBarrier(1));

        backup.loadAd(null);

        UnionRewardVideoAd ad = nextAd();
        assertEquals("adx a2", ad.getNetwork() + " " + ad.getUnitId());
        // The fill sets adCount to 1 and copies the second layer: pos "2", vt 2000, cpm "20", pi
        // "p2", rpm "7", unit a2 and adx's app id.
        assertEquals(1, slot.getAdCount());
        assertEquals("2", slot.getWf_sort());
        assertEquals("1", slot.getWf_switch());
        assertEquals(2000, slot.getValid_time());
        assertEquals("20", slot.getCpm());
        assertEquals("p2", slot.getPlacementId());
        assertEquals("7", slot.getRpm());
        assertEquals("a2", slot.getUnitId());
        assertEquals("app-adx", slot.getAppId());
        // Of the three layers, g1 and a2 were taken; t3 remains, so the cache is not empty.
        assertEquals(1, WaterAdCache.serialQueues.get(Waterfall.SLOT).size());
        assertFalse(backup.isCacheEmpty());
    }

    @Test
    public void walkWithNothingStockedEndsInTheError() throws Exception {
        Waterfall.queue(WaterAdCache.serialQueues, Waterfall.setting(false, 1, "gdt/g1", "tt/t2"));
        // Nothing is stocked, so every layer misses.
        WaterfallRewardBackup backup = new WaterfallRewardBackup(Waterfall.slot(1), listener, false, new CyclicBarrier(1));

        backup.loadAd(null);

        // The test expects NO_FILL once no layer is left, and then isCacheEmpty to be true.
        assertEquals("error " + AdNetwork.NO_FILL, Waterfall.next(heard));
        assertTrue(backup.isCacheEmpty());
    }

    @Test
    public void fallbackAndFailureHooksLoadTheNextLayer() throws Exception {
        Waterfall.queue(WaterAdCache.serialQueues, Waterfall.setting(false, 1, "tt/t1", "gdt/g2"));
        AdNetwork.stock("tt", "t1");
        AdNetwork.stock("gdt", "g2");
        WaterfallRewardBackup backup = new WaterfallRewardBackup(Waterfall.slot(1), listener, false, null);

        // onLoadFailed loads the next layer, t1; showFallback then loads the one after, g2.
        backup.onLoadFailed("ks");
        assertEquals("t1", nextAd().getUnitId());
        backup.showFallback("tt", "no fill");
        assertEquals("g2", nextAd().getUnitId());
    }

    @Test
    public void layerLoadsWaitForALoadedLayersTaskAndBfCountsIt() throws Exception {
        Waterfall.queue(WaterAdCache.serialQueues, Waterfall.setting(true, 3, "tt/t1", "tt/t2"));
        AdNetwork.stock("tt", "t1");
        // Two parties: the layer's load waits until another party reaches the barrier.
        WaterfallRewardBackup backup = new WaterfallRewardBackup(Waterfall.slot(2), listener, false, new CyclicBarrier(2));

        backup.loadAd(null);
        // Silence for 300 ms shows the load is held.
        assertNull("a layer loaded before the barrier tripped", heard.poll(300, TimeUnit.MILLISECONDS));
        backup.onCacheReady();

        assertEquals("t1", nextAd().getUnitId());
        // Seeded at 0 by setting; the explicit call and the fill bring it to 2.
        assertEquals(2, (int) WaterAdCache.successCounts.get(Waterfall.SLOT));
    }

    @Test
    public void bfTaskInBiddingModeWaitsPerBiddingLayerWithoutASerialQueue() throws Exception {
        // The layer sits only in the bidding queue; the slot has no serial queue.
        Waterfall.queue(WaterAdCache.biddingQueues, Waterfall.setting(true, 3, "tt/t1"));
        UnionAdSlot slot = Waterfall.slot(1);
        slot.setBidding(true);
        CyclicBarrier barrier = new CyclicBarrier(2);

        // Nothing is loaded first; onCacheReady alone must bring the loader's side to the barrier.
        new WaterfallRewardBackup(slot, listener, false, barrier).onCacheReady();

        // Both awaits need the loader's side within two seconds, or a TimeoutException fails the
        // test.
        barrier.await(2, TimeUnit.SECONDS);
        barrier.await(2, TimeUnit.SECONDS);
    }

    @Test
    public void aLayerKeepsItsSettingsOnTheSlotWhileItLoads() throws Exception {
        Waterfall.queue(WaterAdCache.serialQueues, Waterfall.setting(false, 2, "tt/t1", "tt/t2"));
        AdNetwork.stock("tt", "t1");
        AdNetwork.stock("tt", "t2");
        final UnionAdSlot slot = Waterfall.slot(2);
        WaterfallRewardBackup backup = new WaterfallRewardBackup(slot, new UnionRewardVideoAd.UnionRewardVideoAdListener() {
            @Override
            public void onAdLoad(UnionRewardVideoAd ad) {
                try {
                    // Holds the first answer open while the second load runs; if that load moved
                    // the slot on early, t1 would read cpm 20.
                    Thread.sleep(300);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                heard.add(ad.getUnitId() + " cpm " + slot.getCpm());
            }

            @Override
            public void onError(int code, String message) {
                heard.add("error " + code);
            }
        }, false, null);

        backup.loadAd(null);
        // The two loads run back to back with no barrier; each answer must still show its own
        // layer's cpm.
        backup.loadAd(null);

        assertEquals("t1 cpm 10", Waterfall.next(heard));
        assertEquals("t2 cpm 20", Waterfall.next(heard));
    }

    @Test
    public void twoLoadersOfASlotNeverTakeTheSameLayer() throws Exception {
        // The loaders' tasks leave the barrier together; a few rounds give them the chance to race.
        for (int round = 0; round < 30; round++) {
            Waterfall.clear();
            Waterfall.queue(WaterAdCache.serialQueues, Waterfall.setting(false, 1, "tt/t1", "tt/t2"));
            AdNetwork.stock("tt", "t1");
            AdNetwork.stock("tt", "t2");
            CyclicBarrier barrier = new CyclicBarrier(2);

            // Both loaders share the barrier and the slot's serial queue; t1 and t2 must each
            // arrive once, with t1 first.
            new WaterfallRewardBackup(Waterfall.slot(1), listener, false, barrier).loadAd(null);
            new WaterfallRewardBackup(Waterfall.slot(1), listener, false, barrier).loadAd(null);

            assertEquals("t1", nextAd().getUnitId());
            assertEquals("t2", nextAd().getUnitId());
        }
    }

    @Test
    public void queuesAreTakenInPrecedence() throws Exception {
        // rty_cn, otherAD, bidding, high: the queue that loads, the only one left empty by it
        Object[][] cases = {
                {1, false, true, true, WaterAdCache.retryQueues},
                {1, true, true, true, WaterAdCache.biddingQueues},
                {0, true, false, true, WaterAdCache.highQueues},
                {1, true, false, false, WaterAdCache.otherAdQueues},
                {0, false, false, false, WaterAdCache.serialQueues},
        };
        // Per the rows, rty_cn 1 takes retry only while otherAD is off; bidding, high and otherAD
        // follow in that order, and serial comes last.
        List<Map<String, Vector<AdSetting.Data.As.Wf.So>>> queues = Arrays.asList(WaterAdCache.retryQueues,
                WaterAdCache.biddingQueues, WaterAdCache.highQueues, WaterAdCache.otherAdQueues, WaterAdCache.serialQueues);
        for (Object[] c : cases) {
            Waterfall.clear();
            AdSetting setting = Waterfall.setting(false, 1, "tt/t1");
            // Each queue gets its own copy of the one layer, so only the queue taken is emptied.
            for (Map<String, Vector<AdSetting.Data.As.Wf.So>> queue : queues) {
                Waterfall.queue(queue, setting);
            }
            AdNetwork.stock("tt", "t1");
            UnionAdSlot slot = Waterfall.slot(1);
            slot.setRty_cn((Integer) c[0]);
            slot.setOtherAD((Boolean) c[1]);
            slot.setBidding((Boolean) c[2]);
            slot.setHigh((Boolean) c[3]);
            WaterfallRewardBackup backup = new WaterfallRewardBackup(slot, listener, false, null);

            backup.loadAd(null);
            nextAd();

            for (Map<String, Vector<AdSetting.Data.As.Wf.So>> queue : queues) {
                // The taken queue is at 0 and the others are still at 1.
                assertEquals(queue == c[4] ? 0 : 1, queue.get(Waterfall.SLOT).size());
            }
            // Expected true even though the other queues still hold the layer.
            assertTrue(backup.isCacheEmpty());
        }
    }

    @Test
    public void eachLayerIdReachesItsNetwork() throws Exception {
        // layer id, the network asked, the app id set
        String[][] cases = {{"tt", "tt", "app-tt"}, {"gdt", "gdt", "app-gdt"}, {"ssp", "ssp", "app-ssp"},
                {"pdd", "ssp", "app-ssp"}, {"ks", "ks", "app-ks"}, {"vv", "vv", "app-vv"}, {"op", "op", "app-op"},
                {"hw", "hw", "app-hw"}, {"adx", "adx", "app-adx"}, {"ctest", "ctest", "app-adx"}, {"other", "tt", "app-tt"}};
        // Per the rows, pdd is asked of ssp with ssp's app id, ctest stays ctest but takes adx's
        // app id, and an unknown id falls back to tt.
        for (String[] c : cases) {
            Waterfall.clear();
            Waterfall.queue(WaterAdCache.serialQueues, Waterfall.setting(false, 1, c[0] + "/u1"));
            AdNetwork.stock(c[1], "u1");
            UnionAdSlot slot = Waterfall.slot(1);

            new WaterfallRewardBackup(slot, listener, false, null).loadAd(null);

            assertEquals(c[0], c[1], nextAd().getNetwork());
            // The layer id is the message, naming the failing row.
            assertEquals(c[0], c[2], slot.getAppId());
        }
    }

    @Test
    public void rpmIsCopiedOnlyFromAdxOrCtestLayersThatGiveOne() throws Exception {
        // layer, rpm on the slot after it loads (the slot starts with "old")
        String[][] cases = {{"ctest/u1/7", "7"}, {"adx/u1/0", "old"}, {"adx/u1/", "old"}, {"gdt/u1/7", "old"}};
        // Per the rows, only a ctest or adx layer with an rpm other than "0" or empty replaces the
        // slot's rpm.
        for (String[] c : cases) {
            Waterfall.clear();
            Waterfall.queue(WaterAdCache.serialQueues, Waterfall.setting(false, 1, c[0]));
            // Stocks the layer's own network, its first part.
            AdNetwork.stock(c[0].split("/")[0], "u1");
            UnionAdSlot slot = Waterfall.slot(1);
            // A marker value that shows whether the load replaced the rpm.
            slot.setRpm("old");

            new WaterfallRewardBackup(slot, listener, false, null).loadAd(null);

            nextAd();
            assertEquals(c[0], c[1], slot.getRpm());
        }
    }
}
