/*
 * Loads full-screen video ads one waterfall layer at a time from the static WaterAdCache queues,
 * with request tasks held back by a CyclicBarrier that the caller passes in. loadAd checks that
 * the chosen queue is non-empty, then submits a pool task that waits on the barrier. Under the
 * class lock, the task takes the head entry, copies its settings into the shared slot and calls
 * the loader that matches the entry's network id. onCacheReady submits further tasks that only
 * wait on the same barrier, which adds parties that can trip it while cached results arrive. Every
 * task reads and writes the one adSlot object and the static caches.
 */
package com.lannevel.union.sdk.reward;

import android.os.Handler;
import android.os.Looper;

import com.lannevel.adx.sdk.AdTool;
import com.lannevel.adx.sdk.tracker.report.util.BLogger;
import com.lannevel.union.sdk.AdUnionTool;
import com.lannevel.union.sdk.UnionAdSlot;
import com.lannevel.union.sdk.UnionFullScreenVideoAd;
import com.lannevel.union.sdk.UnionRewardVideoAd;
import com.lannevel.union.sdk.loader.GdtLoader;
import com.lannevel.union.sdk.loader.KsLoader;
import com.lannevel.union.sdk.loader.SspLoader;
import com.lannevel.union.sdk.loader.TtLoader;
import com.lannevel.union.sdk.loader.VvLoader;
import com.lannevel.union.sdk.waterfall.WaterAdCache;
import com.lannevel.union.sdk.utils.NamedThreadFactory;

import java.util.List;
import java.util.concurrent.CyclicBarrier;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Loads one waterfall layer per loadAd call for a full-screen video slot. Each call takes the head
 * entry of one shared per-slot queue in WaterAdCache. The queue is chosen in a fixed precedence:
 * retryQueues when getRty_cn() > 0, else biddingQueues when bidding, else serialQueues. loadAd,
 * onCacheReady and isCacheEmpty all use this same order.
 */
public class WaterFullScreenVideoAdBackup implements WaterAdLoader {

    /**
     * Shared by every task of this instance; each layer overwrites its ad count, sort, switch,
     * validity time, cpm and unit id before the slot is handed to a loader.
     */
    UnionAdSlot adSlot;
    private boolean preload;
    private UnionFullScreenVideoAd.UnionFullScreenVideoAdListener fullScreenListener;

    private ExecutorService executor;
    private Handler mainHandler;
    /**
     * Incremented once for each layer taken from a queue.
     */
    private int requestCount = 0;
    /**
     * Supplied by the caller and possibly shared with other loaders; when null, loadAd tasks load
     * without waiting and onCacheReady submits nothing.
     */
    CyclicBarrier cyclicBarrier;
    /**
     * Incremented by each submitted task just before its first barrier wait; it is only written to
     * the log.
     */
    int awaitCount;

    public WaterFullScreenVideoAdBackup(UnionAdSlot adSlot,
                                        UnionFullScreenVideoAd.UnionFullScreenVideoAdListener listener,
                                        boolean preload,
                                        CyclicBarrier cyclicBarrier) {
        // Any exception during setup is caught and dropped, so the constructor itself never
        // throws.
        try {
            this.preload = preload;
            this.adSlot = adSlot;
            this.fullScreenListener = listener;
            this.cyclicBarrier = cyclicBarrier;
            // Every submitted task may block on the barrier, so the pool size caps how many of
            // this loader's tasks can wait at once. A thread idle for a minute ends, so a finished
            // waterfall holds none; a later task starts one.
            executor = Executors.newFixedThreadPool(adSlot.getReq_count(), new NamedThreadFactory("full_backup"));
            ((ThreadPoolExecutor) executor).setKeepAliveTime(60, TimeUnit.SECONDS);
            ((ThreadPoolExecutor) executor).allowCoreThreadTimeOut(true);
            // Bound to the main looper; loadAd creates it again under the lock if it is still
            // null.
            mainHandler = new Handler(Looper.getMainLooper());
            BLogger.d("UAD_LOG", "WaterFullScreenVideoAdBackup obj:" + hashCode() + "size=" + adSlot.getReq_count());
        } catch (Exception e) {
        }
    }

    @Override
    public final void onCacheReady() {
        // Two waiting schemes, chosen per slot by wfIsBf: the first counts successes in
        // WaterAdCache.successCounts and stops once they reach the request target, and the second
        // waits a number of rounds set by the primary and secondary cache sizes.
        if (AdTool.getAdTool().getAdxManager().wfIsBf(adSlot.getSlotId())) {
            if (cyclicBarrier != null) {
                // The slot needs an existing entry here: a missing one unboxes null and throws on
                // the calling thread before any task is submitted. Otherwise the count goes up by
                // one, for example from 2 to 3.
                Integer successCount = WaterAdCache.successCounts.get(adSlot.getSlotId());
                WaterAdCache.successCounts.put(adSlot.getSlotId(), successCount + 1);
                executor.submit(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            awaitCount++;
                            BLogger.d("UAD_LOG", "await2瀑布流缓存成功等待ing  slotId:" + adSlot.getSlotId() + "successCount=" + WaterAdCache.successCounts.get(adSlot.getSlotId()));
                            // The target is read when the task runs, not when onCacheReady is
                            // called. When retries are configured it doubles, for example from 3
                            // to 6.
                            int wfReqCount = AdTool.getAdTool().getAdxManager().getWfReqCount(adSlot.getSlotId());
                            if (adSlot.getRty_cn() > 0) {
                                wfReqCount += wfReqCount;
                            }

                            // The task waits once while the count is at or below the target. For
                            // example, with a target of 6 and a count of 6 it still waits once,
                            // and the check that follows then makes it return.
                            if (WaterAdCache.successCounts.get(adSlot.getSlotId()) <= wfReqCount) {
                                cyclicBarrier.await();
                            }

                            // The count is read again after the wait, because other tasks may have
                            // raised it while this one was blocked.
                            if (WaterAdCache.successCounts.get(adSlot.getSlotId()) >= wfReqCount) {
                                //此时不允许等待
                                return;
                            }

                            // Counts the queue picked by the usual precedence.
                            int size;
                            // The queue size is read only once, before the loop, so entries that
                            // are removed later do not shorten the number of rounds.
                            if (adSlot.getRty_cn() > 0) {
                                size = WaterAdCache.retryQueues.get(adSlot.getSlotId()).size();
                            } else if (adSlot.isBidding()) {
                                size = WaterAdCache.biddingQueues.get(adSlot.getSlotId()).size();
                            } else {
                                size = WaterAdCache.serialQueues.get(adSlot.getSlotId()).size();
                            }
                            BLogger.d("UAD_LOG", "等待length=" + size);
                            // The task joins one more barrier round per queued entry and stops
                            // early once the count reaches the target. For example, a queue of 4
                            // with a target that is never reached gives 4 more waits.
                            for (int i = 0; i < size; i++) {
                                BLogger.d("UAD_LOG", "线程obj:" + WaterFullScreenVideoAdBackup.this.hashCode() + " 缓存成功等待第 " + i + "次");
                                cyclicBarrier.await();
                                if (WaterAdCache.successCounts.get(adSlot.getSlotId()) >= wfReqCount) {
                                    BLogger.d("UAD_LOG", "并发结束");
                                    return;
                                }
                            }
                        } catch (Exception e) {
                            // An interrupted wait, a broken barrier or a missing count ends only
                            // this task; the error is printed and nothing else is reported.
                            e.printStackTrace();
                        }
                    }
                });
            }
        } else {
            // This scheme has no success counting, so the decision to wait more rests only on
            // cache sizes seen after the first round.
            if (cyclicBarrier != null) {
                executor.submit(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            awaitCount++;
                            BLogger.d("UAD_LOG", "瀑布流缓存成功等待ing  slotId:" + adSlot.getSlotId() + "awaitCount=" + awaitCount);
                            // The first wait always happens, and the request count is read only
                            // after it returns, so it reflects the configuration at release time.
                            cyclicBarrier.await();
                            int wfReqCount = AdTool.getAdTool().getAdxManager().getWfReqCount(adSlot.getSlotId());
                            BLogger.d("UAD_LOG", "瀑布流缓存成功等待ing--> after await " + wfReqCount);
                            // keep waiting while either cache for this slot holds fewer entries than requested
                            if (WaterAdCache.primaryCache.size() > 0 &&
                                    WaterAdCache.primaryCache.containsKey(adSlot.getSlotId()) &&
                                    WaterAdCache.primaryCache.get(adSlot.getSlotId()) != null &&
                                    WaterAdCache.primaryCache.get(adSlot.getSlotId()).size() < wfReqCount
                                    || WaterAdCache.secondaryCache.size() > 0 &&
                                    WaterAdCache.secondaryCache.containsKey(adSlot.getSlotId()) &&
                                    WaterAdCache.secondaryCache.get(adSlot.getSlotId()) != null &&
                                    WaterAdCache.secondaryCache.get(adSlot.getSlotId()).size() < wfReqCount) {
                                // The condition above groups as (primary check) || (secondary
                                // check), since && binds before ||. When it holds, the task joins
                                // wfReqCount more rounds, e.g. 3 gives four awaits in total.
                                for (int i = 0; i < wfReqCount; i++) {
                                    BLogger.d("UAD_LOG", "瀑布流缓存成功等待ing " + i + " slotId:" + adSlot.getSlotId());
                                    cyclicBarrier.await();
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        }
    }

    @Override
    public final void onLoadFailed(String old) {

    }

    @Override
    public final void loadAd(String old) {
        // Without a slot or a listener nothing is submitted, which matches isCacheEmpty reporting
        // true in that case.
        if (adSlot == null || fullScreenListener == null) {
            return;
        }
        // This check runs on the calling thread in the same order as isCacheEmpty and finds a
        // missing queue through a null lookup. It saves a task when the queue is already empty,
        // but the task checks again under the lock.
        if (adSlot.getRty_cn() > 0) {
            if (WaterAdCache.retryQueues.get(adSlot.getSlotId()) == null ||
                    WaterAdCache.retryQueues.get(adSlot.getSlotId()).size() == 0) {
                return;
            }
        } else if (adSlot.isBidding()) {
            if (WaterAdCache.biddingQueues.get(adSlot.getSlotId()) == null ||
                    WaterAdCache.biddingQueues.get(adSlot.getSlotId()).size() == 0) {
                return;
            }
        } else {
            if (WaterAdCache.serialQueues.get(adSlot.getSlotId()) == null ||
                    WaterAdCache.serialQueues.get(adSlot.getSlotId()).size() == 0) {
                return;
            }
        }

        // The task blocks on the barrier first, so no layer is taken until enough parties are
        // waiting, counting tasks from loadAd, from onCacheReady and from any other user of the
        // same barrier.
        executor.submit(new Runnable() {
            @Override
            public void run() {
                if (cyclicBarrier != null) {
                    try {
                        BLogger.e("UAD_LOG", Thread.currentThread().getName() + "：" + adSlot.getSlotId() + " " +
                                "cyclicBarrier obj:" + WaterFullScreenVideoAdBackup.this.hashCode());
                        awaitCount++;
                        BLogger.e("UAD_LOG", "awaitCount=" + awaitCount);
                        cyclicBarrier.await();
                    } catch (Exception e) {
                        // A failed wait, whether interrupted or broken, is only printed; the task
                        // then goes on to take and load its layer anyway.
                        e.printStackTrace();
                    }
                }
                String so_kind;
                String unitId;
                // The caches are static and shared, so the read, configure and remove of the head
                // entry and its load are serialized across all instances through the class lock.
                synchronized (WaterFullScreenVideoAdBackup.class) {
                    // Another task may have taken the last layer since loadAd checked.
                    if (isCacheEmpty()) {
                        return;
                    }
                    // Each branch reads the head entry of the selected queue, copies its position,
                    // validity time and cpm into the slot with a count of one and the switch on,
                    // then removes the entry so the next task gets the following layer.
                    if (adSlot.getRty_cn() > 0) {
                        // 重试逻辑
                        so_kind = WaterAdCache.retryQueues.get(adSlot.getSlotId()).get(0).getId();
                        unitId = WaterAdCache.retryQueues.get(adSlot.getSlotId()).get(0).getSi();
                        BLogger.d("UAD_LOG", "瀑布流重试请求长度： " + WaterAdCache.retryQueues.get(adSlot.getSlotId()).size());
                        requestCount++;
                        BLogger.d("UAD_LOG", Thread.currentThread().getName() + "瀑布流激励视频广告位 "
                                + adSlot.getSlotId() + " 下一层：" + so_kind + " unitId:" + unitId + " sort:" + WaterAdCache.retryQueues.get(adSlot.getSlotId()).get(0).getPos() + " obj:" + WaterFullScreenVideoAdBackup.this.hashCode());

                        adSlot.setAdCount(1);
                        adSlot.setWf_sort(WaterAdCache.retryQueues.get(adSlot.getSlotId()).get(0).getPos() + "");
                        adSlot.setWf_switch("1");
                        adSlot.setValid_time(WaterAdCache.retryQueues.get(adSlot.getSlotId()).get(0).getVt());
                        adSlot.setCpm(WaterAdCache.retryQueues.get(adSlot.getSlotId()).get(0).getCpm());
                        // Removal comes after all the reads above, so they all see the same head
                        // entry.
                        WaterAdCache.retryQueues.get(adSlot.getSlotId()).remove(0);
                    } else if (adSlot.isBidding()) {
                        // 竞价逻辑
                        so_kind = WaterAdCache.biddingQueues.get(adSlot.getSlotId()).get(0).getId();
                        unitId = WaterAdCache.biddingQueues.get(adSlot.getSlotId()).get(0).getSi();
                        BLogger.d("UAD_LOG", "瀑布流竞价请求列表长度： " + WaterAdCache.biddingQueues.get(adSlot.getSlotId()).size());
                        requestCount++;
                        BLogger.d("UAD_LOG", Thread.currentThread().getName() + "瀑布流激励视频广告位 "
                                + adSlot.getSlotId() + " 下一层：" + so_kind + " unitId:" + unitId + " sort:" + WaterAdCache.biddingQueues.get(adSlot.getSlotId()).get(0).getPos() + " obj:" + WaterFullScreenVideoAdBackup.this.hashCode());

                        adSlot.setAdCount(1);
                        adSlot.setWf_sort(WaterAdCache.biddingQueues.get(adSlot.getSlotId()).get(0).getPos() + "");
                        adSlot.setWf_switch("1");
                        adSlot.setValid_time(WaterAdCache.biddingQueues.get(adSlot.getSlotId()).get(0).getVt());
                        adSlot.setCpm(WaterAdCache.biddingQueues.get(adSlot.getSlotId()).get(0).getCpm());
                        WaterAdCache.biddingQueues.get(adSlot.getSlotId()).remove(0);
                    } else {
                        // 串行逻辑
                        so_kind = WaterAdCache.serialQueues.get(adSlot.getSlotId()).get(0).getId();
                        unitId = WaterAdCache.serialQueues.get(adSlot.getSlotId()).get(0).getSi();

                        BLogger.d("UAD_LOG", "瀑布流串行请求列表长度： " + WaterAdCache.serialQueues.get(adSlot.getSlotId()).size());
                        requestCount++;
                        BLogger.d("UAD_LOG", Thread.currentThread().getName() + "瀑布流激励视频广告位 "
                                + adSlot.getSlotId() + " 下一层：" + so_kind + " unitId:" + unitId + " sort:" + WaterAdCache.serialQueues.get(adSlot.getSlotId()).get(0).getPos() + " obj:" + WaterFullScreenVideoAdBackup.this.hashCode());

                        adSlot.setAdCount(1);
                        adSlot.setWf_sort(WaterAdCache.serialQueues.get(adSlot.getSlotId()).get(0).getPos() + "");
                        adSlot.setWf_switch("1");
                        adSlot.setValid_time(WaterAdCache.serialQueues.get(adSlot.getSlotId()).get(0).getVt());
                        adSlot.setCpm(WaterAdCache.serialQueues.get(adSlot.getSlotId()).get(0).getCpm());
                        WaterAdCache.serialQueues.get(adSlot.getSlotId()).remove(0);
                    }
                    // This covers a constructor that failed before it created the handler.
                    if (mainHandler == null) {
                        mainHandler = new Handler(Looper.getMainLooper());
                    }

                    // The unit id is taken from the si value of the entry just removed. It is set
                    // on the shared slot that the loader receives.
                    adSlot.setUnitId(unitId);
                    // 走原始流程请求单层广告
                    if ("tt".equals(so_kind)) {
                        TtLoader.load(adSlot, fullScreenListener, WaterFullScreenVideoAdBackup.this, old, preload);
                    } else if ("gdt".equals(so_kind)) {
                        adSlot.setAppId(AdUnionTool.getAdTool().getAppId("gdt"));
                        GdtLoader.load(adSlot, fullScreenListener, WaterFullScreenVideoAdBackup.this, old, preload);
                    } else if ("ssp".equals(so_kind)) {
                        adSlot.setAppId(AdUnionTool.getAdTool().getAppId("ssp"));
                        SspLoader.load(adSlot, fullScreenListener, WaterFullScreenVideoAdBackup.this, old, preload);
                    } else if ("ks".equals(so_kind)) {
                        adSlot.setAppId(AdUnionTool.getAdTool().getAppId("ks"));
                        KsLoader.load(adSlot, fullScreenListener, WaterFullScreenVideoAdBackup.this, old, preload);
                    } else if ("vv".equals(so_kind)) {
                        adSlot.setAppId(AdUnionTool.getAdTool().getAppId("vv"));
                        VvLoader.load(adSlot, fullScreenListener, WaterFullScreenVideoAdBackup.this, old, preload);
                    } else {
                        TtLoader.load(adSlot, fullScreenListener, WaterFullScreenVideoAdBackup.this, old, preload);
                    }
                }

            }
        });
    }

    @Override
    public final void showFallback(String old, String errorMsg) {
    }

    @Override
    public final void onAdReady(List<String> rewardBundle, UnionRewardVideoAd ad) {

    }

    @Override
    public final boolean isCacheEmpty() {
        // A missing slot or listener counts as empty. A missing queue is detected with
        // containsKey, so a key that is present but mapped to null would throw on size() rather
        // than report empty.
        if (adSlot != null && fullScreenListener != null) {
            if (adSlot.getRty_cn() > 0) {
                if (!WaterAdCache.retryQueues.containsKey(adSlot.getSlotId()) ||
                        WaterAdCache.retryQueues.get(adSlot.getSlotId()).size() == 0) {
                    return true;
                }
            } else if (adSlot.isBidding()) {
                if (!WaterAdCache.biddingQueues.containsKey(adSlot.getSlotId()) ||
                        WaterAdCache.biddingQueues.get(adSlot.getSlotId()).size() == 0) {
                    return true;
                }
            } else {
                if (!WaterAdCache.serialQueues.containsKey(adSlot.getSlotId()) ||
                        WaterAdCache.serialQueues.get(adSlot.getSlotId()).size() == 0) {
                    return true;
                }
            }
            return false;
        } else {
            return true;
        }
    }
}
