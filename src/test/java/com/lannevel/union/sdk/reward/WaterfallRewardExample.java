/*
 * Runs one rewarded-video waterfall end to end under Robolectric, with no real ad network behind
 * it. It reads a JSON input, installs its ad setting in the ADX manager singleton and stocks the
 * listed units so that only they fill. It then seeds the waterfall cache for the setting's first
 * slot and starts WaterfallRewardBackup for that slot, with a listener that records a load or an
 * error. It waits up to ten seconds and prints what was heard. The setting and the cache must both
 * be in place before loadAd is called.
 */
package com.lannevel.union.sdk.reward;

import com.google.gson.Gson;
import com.lannevel.adx.sdk.AdTool;
import com.lannevel.adx.sdk.entity.AdSetting;
import com.lannevel.union.sdk.UnionAdSlot;
import com.lannevel.union.sdk.UnionRewardVideoAd;
import com.lannevel.union.sdk.waterfall.WaterAdCache;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.FileReader;
import java.io.Reader;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.CyclicBarrier;
import java.util.concurrent.TimeUnit;

import adnetwork.AdNetwork;

/**
 * One rewarded-video waterfall run, as an app calls the library. Reads the ad setting and the
 * units that have ads from src/test/resources/waterfall-example.json, or from -Dinput=FILE:
 * mvn -q test -Dtest=WaterfallRewardExample
 */
@RunWith(RobolectricTestRunner.class)
public class WaterfallRewardExample {

    /**
     * Shape of the JSON input: setting is the ad setting in the server's form, and stock maps a
     * network id to the unit ids that network should fill.
     */
    static class Input {
        AdSetting setting;
        Map<String, List<String>> stock;
    }

    @Test
    public void run() throws Exception {
        ShadowLog.stream = System.out;
        Input input;
        try (Reader reader = new FileReader(System.getProperty("input", "src/test/resources/waterfall-example.json"))) {
            input = new Gson().fromJson(reader, Input.class);
        }
        // This must come first, because the manager's slot lookups walk this setting.
        AdTool.getAdTool().getAdxManager().setAdSetting(input.setting);
        for (Map.Entry<String, List<String>> network : input.stock.entrySet()) {
            for (String unitId : network.getValue()) {
                AdNetwork.stock(network.getKey(), unitId);
            }
        }
        // Only the first slot in the setting is run, and an empty slot list throws here.
        AdSetting.Data.As as = input.setting.getData().getAs().get(0);
        // This is a Vector copy of the layers in setting order, so the cache's queue is kept apart
        // from the setting's own list.
        WaterAdCache.serialQueues.put(as.getId(), new Vector<>(as.getWf().getSo()));
        WaterAdCache.successCounts.put(as.getId(), 0);

        UnionAdSlot slot = new UnionAdSlot();
        slot.setSlotId(as.getId());
        slot.setReq_count(as.getWf().getRc());
        final String[] heard = new String[1];
        final CountDownLatch done = new CountDownLatch(1);
        UnionRewardVideoAd.UnionRewardVideoAdListener listener = new UnionRewardVideoAd.UnionRewardVideoAdListener() {
            @Override
            public void onAdLoad(UnionRewardVideoAd ad) {
                heard[0] = "ad from " + ad.getNetwork() + ", unit " + ad.getUnitId();
                done.countDown();
            }

            @Override
            public void onError(int code, String message) {
                heard[0] = "error " + code + ": " + message;
                done.countDown();
            }
        };
        // A barrier of one party trips at once on each await, so the loop calls loadAd a single
        // time.
        CyclicBarrier barrier = new CyclicBarrier(1);
        WaterfallRewardBackup backup = new WaterfallRewardBackup(slot, listener, false, barrier);
        for (int i = 0; i < barrier.getParties(); i++) {
            backup.loadAd(null);
        }
        // This returns after the first callback or after ten seconds. The timeout result is not
        // checked; the print below covers both cases.
        done.await(10, TimeUnit.SECONDS);
        System.out.println("listener: " + (heard[0] == null ? "nothing within 10 s" : heard[0]));
    }
}
