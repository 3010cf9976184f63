/*
 * Runs WaterFullScreenVideoAdBackup against AdNetwork with chosen units stocked, and records each
 * callback in a blocking queue so a test can wait for the next answer. The cases cover a walk that
 * skips unstocked layers and ends in NO_FILL, layer loads held at the barrier until a loaded
 * layer's task arrives, and bf counting. They also cover a layer's settings staying on the slot
 * while its ad is heard, which queue the slot's flags pick, and which network each layer id
 * reaches.
 */
package com.lannevel.union.sdk.reward;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.lannevel.adx.sdk.entity.AdSetting;
import com.lannevel.union.sdk.UnionAdSlot;
import com.lannevel.union.sdk.UnionFullScreenVideoAd;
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
public class WaterFullScreenVideoAdBackupTest {

    /**
     * Ads and "error <code>" strings land here from any callback thread; Waterfall.next waits for
     * each.
     */
    private final BlockingQueue<Object> heard = new LinkedBlockingQueue<>();
    private final UnionFullScreenVideoAd.UnionFullScreenVideoAdListener listener = new UnionFullScreenVideoAd.UnionFullScreenVideoAdListener() {
        @Override
        public void onAdLoad(UnionFullScreenVideoAd ad) {
            heard.add(ad);
        }

        @Override
        public void onError(int code, String message) {
            heard.add("error " + code);
        }
    };

    @Before
    public void clear() {
        // WaterAdCache and AdNetwork are static, so without this one test's layers and stock would
        // leak into the next.
        Waterfall.clear();
    }

    private UnionFullScreenVideoAd nextAd() throws InterruptedException {
        return (UnionFullScreenVideoAd) Waterfall.next(heard);
    }

    @Test
    public void walkFallsThroughToTheFirstFillThenEndsInTheError() throws Exception {
        // Layers gdt g1, ks k2 and vv v3 sit at pos 1 to 3; only k2 is stocked, so the walk passes
        // g1 and stops at k2.
        Waterfall.queue(WaterAdCache.serialQueues, Waterfall.setting(false, 1, "gdt/g1", "ks/k2", "vv/v3"));
        AdNetwork.stock("ks", "k2");
        UnionAdSlot slot = Waterfall.slot(1);
        // A barrier of one party trips on every await alone, so nothing blocks.
        WaterFullScreenVideoAdBackup backup = new WaterFullScreenVideoAdBackup(slot, listener, false, new CyclicBarrier(1));

        backup.loadAd(null);

        UnionFullScreenVideoAd ad = nextAd();
        assertEquals("ks k2", ad.getNetwork() + " " + ad.getUnitId());
        // These are the second layer's values: pos 2 gives "2", cpm 10 × 2 gives "20", and the app
        // id is ks's.
        assertEquals("2", slot.getWf_sort());
        assertEquals("20", slot.getCpm());
        assertEquals("app-ks", slot.getAppId());
        assertFalse(backup.isCacheEmpty());

        // The next load takes v3, which is not stocked; with nothing left, the listener hears
        // NO_FILL.
        backup.loadAd(null);

        assertEquals("error " + AdNetwork.NO_FILL, Waterfall.next(heard));
        assertTrue(backup.isCacheEmpty());
    }

    @Test
    public void layerLoadsWaitForALoadedLayersTaskAndBfCountsIt() throws Exception {
        Waterfall.queue(WaterAdCache.serialQueues, Waterfall.setting(true, 3, "vv/v1", "vv/v2"));
        AdNetwork.stock("vv", "v1");
        // Two parties: the layer's load waits until another party reaches the barrier.
        WaterFullScreenVideoAdBackup backup = new WaterFullScreenVideoAdBackup(Waterfall.slot(2), listener, false, new CyclicBarrier(2));

        backup.loadAd(null);
        // Nothing may arrive for 300 ms, showing the load is held.
        assertNull("a layer loaded before the barrier tripped", heard.poll(300, TimeUnit.MILLISECONDS));
        backup.onCacheReady();

        assertEquals("v1", nextAd().getUnitId());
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
        new WaterFullScreenVideoAdBackup(slot, listener, false, barrier).onCacheReady();

        // Each await needs the loader's side to arrive within two seconds, or a TimeoutException
        // fails the test; two arrivals are expected.
        barrier.await(2, TimeUnit.SECONDS);
        barrier.await(2, TimeUnit.SECONDS);
    }

    @Test
    public void aLayerKeepsItsSettingsOnTheSlotWhileItLoads() throws Exception {
        // Both tt layers are stocked, with cpm "10" and "20".
        Waterfall.queue(WaterAdCache.serialQueues, Waterfall.setting(false, 2, "tt/t1", "tt/t2"));
        AdNetwork.stock("tt", "t1");
        AdNetwork.stock("tt", "t2");
        final UnionAdSlot slot = Waterfall.slot(2);
        WaterFullScreenVideoAdBackup backup = new WaterFullScreenVideoAdBackup(slot, new UnionFullScreenVideoAd.UnionFullScreenVideoAdListener() {
            @Override
            public void onAdLoad(UnionFullScreenVideoAd ad) {
                try {
                    // Holds the first answer open while the second load runs; if that load moved
                    // the slot on too early, the first answer would read cpm 20.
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
        // The two loads run back to back with no barrier; each answer must still read its own
        // layer's cpm.
        backup.loadAd(null);

        assertEquals("t1 cpm 10", Waterfall.next(heard));
        assertEquals("t2 cpm 20", Waterfall.next(heard));
    }

    @Test
    public void queuesAreTakenInPrecedence() throws Exception {
        // rty_cn, bidding: the queue that loads
        Object[][] cases = {
                {1, true, WaterAdCache.retryQueues},
                {0, true, WaterAdCache.biddingQueues},
                {0, false, WaterAdCache.serialQueues},
        };
        List<Map<String, Vector<AdSetting.Data.As.Wf.So>>> queues = Arrays.asList(WaterAdCache.retryQueues,
                WaterAdCache.biddingQueues, WaterAdCache.serialQueues);
        // Per the rows, rty_cn 1 takes retry over bidding, and bidding takes precedence over
        // serial.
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
            slot.setBidding((Boolean) c[1]);
            WaterFullScreenVideoAdBackup backup = new WaterFullScreenVideoAdBackup(slot, listener, false, null);

            backup.loadAd(null);
            nextAd();

            for (Map<String, Vector<AdSetting.Data.As.Wf.So>> queue : queues) {
                // The taken queue is at 0 and the others are still at 1.
                assertEquals(queue == c[2] ? 0 : 1, queue.get(Waterfall.SLOT).size());
            }
            // Expected true even though the other queues still hold the layer.
            assertTrue(backup.isCacheEmpty());
        }
    }

    @Test
    public void eachLayerIdReachesItsNetwork() throws Exception {
        // layer id, the network asked
        String[][] cases = {{"tt", "tt"}, {"gdt", "gdt"}, {"ssp", "ssp"}, {"ks", "ks"}, {"vv", "vv"}, {"op", "tt"}};
        // Per the rows, an op layer is asked of tt in this walk; every other id reaches its own
        // network.
        for (String[] c : cases) {
            Waterfall.clear();
            Waterfall.queue(WaterAdCache.serialQueues, Waterfall.setting(false, 1, c[0] + "/u1"));
            AdNetwork.stock(c[1], "u1");

            new WaterFullScreenVideoAdBackup(Waterfall.slot(1), listener, false, null).loadAd(null);

            // The layer id is the message, naming the failing row.
            assertEquals(c[0], c[1], nextAd().getNetwork());
        }
    }
}
