/*
 * Runs WaterInteractionAdBackup with tt t1, gdt g2 and ssp s3 stocked. It checks that a failure at
 * one network loads the other, and that showFallback picks its network from the kind or, failing
 * that, from the slot type.
 */
package com.lannevel.union.sdk.reward;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lannevel.union.sdk.UnionInteractionAd;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import adnetwork.AdNetwork;

@RunWith(RobolectricTestRunner.class)
public class WaterInteractionAdBackupTest {

    private final BlockingQueue<Object> heard = new LinkedBlockingQueue<>();
    private final UnionInteractionAd.UnionInteractionAdListener listener = new UnionInteractionAd.UnionInteractionAdListener() {
        @Override
        public void onAdLoad(UnionInteractionAd ad) {
            heard.add(ad);
        }

        @Override
        public void onError(int code, String message) {
            heard.add("error " + code);
        }
    };

    @Before
    public void stock() {
        Waterfall.clear();
        // The three units are stocked after the reset so any network these tests name can fill.
        AdNetwork.stock("tt", "t1");
        AdNetwork.stock("gdt", "g2");
        AdNetwork.stock("ssp", "s3");
    }

    /**
     * The ad that a fallback of the given kind loads: network, unit and whether it is an
     * interaction ad.
     */
    private String fallback(String kind, int slotType) throws InterruptedException {
        // Slot type travels as the tt layer's fourth part; gdt and ssp get st 0.
        Waterfall.setting(false, 1, "tt/t1/0/" + slotType, "gdt/g2", "ssp/s3");
        new WaterInteractionAdBackup(Waterfall.slot(1), listener).showFallback(kind, "ks");
        UnionInteractionAd ad = (UnionInteractionAd) Waterfall.next(heard);
        return ad.getNetwork() + " " + ad.getUnitId() + " " + ad.isInteraction();
    }

    @Test
    public void loadAdTakesOneAdFromTheOtherNetwork() throws Exception {
        // No queue is filled; the layers come only from the installed setting.
        Waterfall.setting(false, 1, "tt/t1", "gdt/g2");
        WaterInteractionAdBackup afterTt = new WaterInteractionAdBackup(Waterfall.slot(1), listener);
        assertFalse(afterTt.isCacheEmpty());

        // The failed name is given as "TT"; gdt's g2 loads next, so letter case does not matter.
        afterTt.loadAd("TT");

        assertEquals("g2", ((UnionInteractionAd) Waterfall.next(heard)).getUnitId());
        // The single other layer is used up.
        assertTrue(afterTt.isCacheEmpty());

        // A new loader after a gdt failure takes tt, as an interaction ad.
        new WaterInteractionAdBackup(Waterfall.slot(1), listener).loadAd("gdt");

        UnionInteractionAd ad = (UnionInteractionAd) Waterfall.next(heard);
        assertEquals("tt t1", ad.getNetwork() + " " + ad.getUnitId());
        assertTrue(ad.isInteraction());
    }

    @Test
    public void showFallbackLoadsFromTheNamedNetworkElseBySlotType() throws Exception {
        // A kind naming gdt or ssp loads that network as a plain ad, and one naming tt loads tt as
        // an interaction ad; ks, which is not offered, loads tt with the flag taken from the slot
        // type.
        assertEquals("gdt g2 false", fallback("__sdk__gdt", 0));
        assertEquals("ssp s3 false", fallback("__sdk__ssp", 0));
        assertEquals("tt t1 true", fallback("__sdk__tt", 0));
        assertEquals("tt t1 true", fallback("__sdk__ks", 1));
        assertEquals("tt t1 false", fallback("__sdk__ks", 0));
    }

    @Test
    public void theListenerHearsTheErrorWhenTheNetworkHasNoAd() throws Exception {
        // Nothing is stocked, so g2's NO_FILL reaches the listener.
        AdNetwork.clear();
        Waterfall.setting(false, 1, "gdt/g2");

        new WaterInteractionAdBackup(Waterfall.slot(1), listener).loadAd("tt");

        assertEquals("error " + AdNetwork.NO_FILL, Waterfall.next(heard));
    }
}
