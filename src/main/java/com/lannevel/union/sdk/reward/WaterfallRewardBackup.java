/*
 * Loads rewarded-video ads one waterfall layer at a time from per-slot queues kept in
 * WaterAdCache, running each layer as a task on its own thread pool. loadAd picks a queue by the
 * slot's mode and submits a task; the task may wait on the CyclicBarrier, then under a class-wide
 * lock takes the queue head, copies its settings onto the shared adSlot and calls the loader that
 * matches the layer's id. Each loader is given this object, and its failure and fallback callbacks
 * call loadAd again, so each failed layer pulls in the next one until the queue is empty.
 * onCacheReady adds tasks that keep joining barrier rounds after an ad is cached; it counts
 * successes when wfIsBf is true for the slot and compares cache sizes otherwise.
 */
package com.lannevel.union.sdk.reward;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.lannevel.adx.sdk.AdTool;
import com.lannevel.adx.sdk.tracker.report.util.BLogger;
import com.lannevel.union.sdk.AdUnionTool;
import com.lannevel.union.sdk.UnionAdSlot;
import com.lannevel.union.sdk.UnionRewardVideoAd;
import com.lannevel.union.sdk.loader.AdxLoader;
import com.lannevel.union.sdk.loader.GdtLoader;
import com.lannevel.union.sdk.loader.HwLoader;
import com.lannevel.union.sdk.loader.KsLoader;
import com.lannevel.union.sdk.loader.OpLoader;
import com.lannevel.union.sdk.loader.PddLoader;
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
 * Holds no ad itself: it only feeds layers to the per-network loaders and answers their callbacks
 * (onLoadFailed, showFallback, isCacheEmpty) for one slot.
 */
public final class WaterfallRewardBackup implements WaterAdLoader {


    /**
     * One slot object is reused for every layer and overwritten in place each time; its slot id
     * keys every WaterAdCache map read here, and its retry count and mode flags decide which queue
     * is used.
     */
    UnionAdSlot adSlot;

    /**
     * Bound to the main looper; the load task rebuilds it if it is found null.
     */
    Handler mainHandler;
    /**
     * Passed to every loader; when null, loadAd returns at once and isCacheEmpty reports empty.
     */
    UnionRewardVideoAd.UnionRewardVideoAdListener rewardListener;
    /**
     * Passed unchanged to every loader call.
     */
    boolean preload;

    /**
     * Increased once for each layer a task takes off a queue, whatever the mode.
     */
    private int requestCount = 0;

    /**
     * When this is null, onCacheReady submits nothing and layer loads start without waiting.
     */
    CyclicBarrier barrier;
    /**
     * Guards how the tasks of all loaders take layers from the shared queues and load them.
     */
    static final Object lock = new Object();
    /**
     * Increased by each task just before its first barrier wait and written to the log; it does
     * not change how any task behaves.
     */
    int awaitCount;

    /**
     * Any exception during setup is swallowed and leaves executor null; with a null adSlot the
     * call to getReq_count throws, and loadAd then returns at its null check before the executor
     * is used.
     */
    public WaterfallRewardBackup(final UnionAdSlot adSlot, final UnionRewardVideoAd.UnionRewardVideoAdListener rewardListener, final boolean preload, CyclicBarrier cyclicBarrier) {
        try {
            this.preload = preload;
            this.rewardListener = rewardListener;
            this.mainHandler = new Handler(Looper.getMainLooper());
            this.barrier = cyclicBarrier;
            this.adSlot = adSlot;
            // One pool thread per requested ad. Every submitted task may block on the barrier, so
            // any task beyond this count waits in the pool's queue until a thread frees up. A
            // thread idle for a minute ends, so a finished waterfall holds none; a later task
            // starts one.
            executor = Executors.newFixedThreadPool(adSlot.getReq_count(), new NamedThreadFactory("reward_backup"));
            ((ThreadPoolExecutor) executor).setKeepAliveTime(60, TimeUnit.SECONDS);
            ((ThreadPoolExecutor) executor).allowCoreThreadTimeOut(true);
            BLogger.d("UAD_LOG", "WaterfullRewardVideoAdBackup obj:" + this.hashCode() + "size=" + adSlot.getReq_count());
        } catch (Exception e) {

        }
    }

    /**
     * Runs the load tasks and the barrier-waiting tasks from onCacheReady; the pool size set in
     * the constructor limits how many of them can block on the barrier at once.
     */
    private ExecutorService executor;


    /**
     * 在线程池中于 CyclicBarrier 上等待瀑布流各层的缓存结果
     */
    @Override
    public void onCacheReady() {
        // In this mode an ad is counted toward a per-slot success total, and the waiting task
        // keeps joining barrier rounds until that total reaches the target.
        if (AdTool.getAdTool().getAdxManager().wfIsBf(adSlot.getSlotId())) {
            if (null != barrier) {
                Integer successCount = WaterAdCache.successCounts.get(adSlot.getSlotId());
                // The total is raised before the task is queued, so the task already sees this
                // success when it compares against the target.
                WaterAdCache.successCounts.put(adSlot.getSlotId(), successCount + 1);
                executor.submit(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // The wait task can call await more than once; every call is one
                            // arrival in one barrier round.
                            awaitCount++;
                            BLogger.d("UAD_LOG", "await2瀑布流缓存成功等待ing  slotId:" + adSlot.getSlotId() + "successCount=" + WaterAdCache.successCounts.get(adSlot.getSlotId()));
                            // The target is the slot's waterfall request count, doubled when
                            // retries are on. Example: 3 requests with rty_cn 1 give a target of
                            // 6.
                            int count = AdTool.getAdTool().getAdxManager().getWfReqCount(adSlot.getSlotId());
                            if (adSlot.getRty_cn() > 0) {
                                count = count + count;
                            }
                            // At or below the target, the task joins one round first; above it, it
                            // skips straight to the check below and returns. Example: target 4 and
                            // total 5 give no wait and an immediate return.
                            if (WaterAdCache.successCounts.get(adSlot.getSlotId()) <= count) {
                                barrier.await();

                            }
                            // Once the target is met after that round, the task ends and joins no
                            // further rounds.
                            if (WaterAdCache.successCounts.get(adSlot.getSlotId()) >= count) {
                                return;
                            }
                            // Retry, bidding and high modes count their own queue, in that
                            // precedence; every other mode counts the serial queue.
                            int size;
                            if (adSlot.getRty_cn() > 0) {
                                size = WaterAdCache.retryQueues.get(adSlot.getSlotId()).size();
                            } else {
                                if (adSlot.isBidding()) {
                                    size = WaterAdCache.biddingQueues.get(adSlot.getSlotId()).size();
                                } else if (adSlot.isHigh()) {
                                    size = WaterAdCache.highQueues.get(adSlot.getSlotId()).size();
                                } else {
                                    size = WaterAdCache.serialQueues.get(adSlot.getSlotId()).size();
                                }
                            }
                            BLogger.d("UAD_LOG", "等待length=" + size);
                            // One more round for each layer still queued, stopping early when the
                            // target is met. The size is read once, so layers taken later do not
                            // shorten the loop. Example: 3 layers, total 2, target 4 give up to 3
                            // more rounds.
                            for (int i = 0; i < size; i++) {
                                BLogger.d("UAD_LOG", "线程obj:" + WaterfallRewardBackup.this.hashCode() + " 缓存成功等待第 " + i + "次");
                                // A broken or interrupted barrier throws here; the catch below
                                // prints it and the task ends without further rounds.
                                barrier.await();
                                if (WaterAdCache.successCounts.get(adSlot.getSlotId()) >= count) {
                                    BLogger.d("UAD_LOG", "并发结束");
                                    return;
                                }
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                });

            }

        } else {
            // Without success counting, the task joins one round and then decides from the cache
            // sizes whether to join more.
            if (null != barrier) {
                executor.submit(new Runnable() {
                    public void run() {

                        try {

                            awaitCount++;
                            BLogger.d("UAD_LOG", "await1瀑布流缓存成功等待ing  slotId:" + adSlot.getSlotId() + "awaitCount=" + awaitCount);
                            // Waiting comes first, so the count and the cache sizes below are read
                            // only after the round has tripped.
                            barrier.await();
                            int count = AdTool.getAdTool().getAdxManager().getWfReqCount(adSlot.getSlotId());
                            BLogger.d("UAD_LOG", "瀑布流缓存成功等待ing--> after await " + count);
                            // More rounds are needed when the primary or the secondary cache holds
                            // an entry list for this slot with fewer than count items. Example:
                            // count 3 with one primary entry gives 3 more rounds; if neither cache
                            // holds the slot, the task ends after the first round.
                            if ((WaterAdCache.primaryCache.size() > 0 && WaterAdCache.primaryCache.containsKey(adSlot.getSlotId()) && WaterAdCache.primaryCache.get(adSlot.getSlotId()) != null && WaterAdCache.primaryCache.get(adSlot.getSlotId()).size() < count) || (WaterAdCache.secondaryCache.size() > 0 && WaterAdCache.secondaryCache.containsKey(adSlot.getSlotId()) && WaterAdCache.secondaryCache.get(adSlot.getSlotId()) != null && WaterAdCache.secondaryCache.get(adSlot.getSlotId()).size() < count)) {
                                // Exactly count rounds run, whatever the caches hold while they
                                // run.
                                for (int i = 0; i < count; i++) {
                                    BLogger.d("UAD_LOG", "瀑布流缓存成功等待ing " + i + " slotId:" + adSlot.getSlotId());
                                    barrier.await();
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


    /**
     * Checks the queue chosen for the slot and returns without submitting anything when it is
     * missing or empty, so reaching the end of the waterfall queues no task. Otherwise it submits
     * one task that waits on the barrier if there is one, takes one layer and starts its load; old
     * is passed through to every loader except AdxLoader.
     */
    @Override
    public final void loadAd(final String old) {
        if (adSlot == null || rewardListener == null) {
            return;
        }
        // Order of precedence: retry queue when rty_cn is above zero and the slot is not other-AD,
        // then bidding, high, other-AD and serial. Example: rty_cn 2 on an other-AD slot that is
        // neither bidding nor high uses the other-AD queue.
        if (adSlot.getRty_cn() > 0 && !adSlot.isOtherAD()) {

            if (WaterAdCache.retryQueues.get(adSlot.getSlotId()) == null || WaterAdCache.retryQueues.get(adSlot.getSlotId()).size() == 0) {
                return;
            }
        } else if (adSlot.isBidding()) {

            if (WaterAdCache.biddingQueues.get(adSlot.getSlotId()) == null || WaterAdCache.biddingQueues.get(adSlot.getSlotId()).size() == 0) {
                return;
            }
        } else if (adSlot.isHigh()) {

            if (WaterAdCache.highQueues.get(adSlot.getSlotId()) == null || WaterAdCache.highQueues.get(adSlot.getSlotId()).size() == 0) {
                return;
            }
        } else if (adSlot.isOtherAD()) {

            if (WaterAdCache.otherAdQueues.get(adSlot.getSlotId()) == null || WaterAdCache.otherAdQueues.get(adSlot.getSlotId()).size() == 0) {
                return;
            }
        } else {

            if (WaterAdCache.serialQueues.get(adSlot.getSlotId()) == null || WaterAdCache.serialQueues.get(adSlot.getSlotId()).size() == 0) {
                return;

            }
        }
        // The task waits in the pool's queue while every thread is busy or blocked on the barrier.
        executor.submit(
                new Runnable() {
                    @Override
                    public void run() {

                        // If await throws, the exception is printed and the task still goes on to
                        // take and load a layer.
                        if (barrier != null) {
                            try {
                                BLogger.e("UAD_LOG", Thread.currentThread().getName() + "：" + adSlot.getSlotId() + " cyclicBarrier obj:" + WaterfallRewardBackup.this.hashCode());
                                awaitCount++;
                                BLogger.e("UAD_LOG", "awaitCount=" + awaitCount);
                                barrier.await();
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }
                        // Each branch below assigns id and unitId exactly once; placementId starts
                        // empty and is always replaced by the head's value.
                        final String id;
                        final String unitId;
                        String placementId ="";
                        // The head is taken and loaded under one lock shared by all loaders, so
                        // no two tasks take the same layer or load while another sets up the slot.
                        synchronized (lock) {
                            // Another task may have taken the last layer since loadAd checked.
                            if (isCacheEmpty()) {
                                return;
                            }
                            // Same order of precedence as the check in loadAd. Each branch reads
                            // index 0, copies it onto the slot and removes it last, all under the
                            // lock, so the head is still at index 0 while it is being read.
                            if (adSlot.getRty_cn() > 0 && !adSlot.isOtherAD()) {
                                id = WaterAdCache.retryQueues.get(adSlot.getSlotId()).get(0).getId();
                                unitId = WaterAdCache.retryQueues.get(adSlot.getSlotId()).get(0).getSi();
                                placementId = WaterAdCache.retryQueues.get(adSlot.getSlotId()).get(0).getPi();
                                BLogger.d("UAD_WF_RETRY_LOG", "瀑布流重试请求长度： " + WaterAdCache.retryQueues.get(adSlot.getSlotId()).size());
                                requestCount++;


                                BLogger.d("UAD_WF_RETRY_LOG", Thread.currentThread().getName() + "瀑布流激励视频广告位 " + adSlot.getSlotId() + " 下一层：" + id + " unitId:" + unitId + " sort:" + WaterAdCache.retryQueues.get(adSlot.getSlotId()).get(0).getPos() + " obj:" + WaterfallRewardBackup.this.hashCode());
                                // Each layer asks its network for a single ad.
                                adSlot.setAdCount(1);
                                // The layer's position is stored as a string on the slot for the
                                // loader to use.
                                adSlot.setWf_sort("" + WaterAdCache.retryQueues.get(adSlot.getSlotId()).get(0).getPos());
                                adSlot.setWf_switch("1");
                                adSlot.setValid_time(WaterAdCache.retryQueues.get(adSlot.getSlotId()).get(0).getVt());
                                adSlot.setCpm(WaterAdCache.retryQueues.get(adSlot.getSlotId()).get(0).getCpm());
                                adSlot.setPlacementId(placementId);

                                // The rpm is copied only for adx or ctest layers with a non-empty
                                // value other than "0"; otherwise the slot keeps whatever rpm an
                                // earlier layer set, because the slot is reused.
                                if (("adx".equalsIgnoreCase(id) || "ctest".equalsIgnoreCase(id)) && !"0".equals(WaterAdCache.retryQueues.get(adSlot.getSlotId()).get(0).getRpm()) && !TextUtils.isEmpty(WaterAdCache.retryQueues.get(adSlot.getSlotId()).get(0).getRpm())) {
                                    adSlot.setRpm(WaterAdCache.retryQueues.get(adSlot.getSlotId()).get(0).getRpm());
                                }
                                // The layer is used up before its load starts, so a failed load
                                // calls onLoadFailed and loadAd takes the next head rather than
                                // retrying this one.
                                WaterAdCache.retryQueues.get(adSlot.getSlotId()).remove(0);
                            } else {
                                // Bidding comes before high, so a slot flagged for both uses the
                                // bidding queue.
                                if (adSlot.isBidding()) {
                                    id = WaterAdCache.biddingQueues.get(adSlot.getSlotId()).get(0).getId();
                                    unitId = WaterAdCache.biddingQueues.get(adSlot.getSlotId()).get(0).getSi();
                                    placementId = WaterAdCache.biddingQueues.get(adSlot.getSlotId()).get(0).getPi();
                                    BLogger.d("UAD_FOUR", "瀑布流04场景请求列表长度： " + WaterAdCache.biddingQueues.get(adSlot.getSlotId()).size());
                                    requestCount++;
                                    BLogger.d("UAD_FOUR", Thread.currentThread().getName() + "瀑布流激励视频广告位 " + adSlot.getSlotId() + " 下一层：" + id + " unitId:" + unitId + " sort:" + WaterAdCache.biddingQueues.get(adSlot.getSlotId()).get(0).getPos() + " obj:" + WaterfallRewardBackup.this.hashCode());
                                    adSlot.setAdCount(1);
                                    adSlot.setWf_sort("" + WaterAdCache.biddingQueues.get(adSlot.getSlotId()).get(0).getPos());
                                    adSlot.setWf_switch("1");
                                    adSlot.setValid_time(WaterAdCache.biddingQueues.get(adSlot.getSlotId()).get(0).getVt());
                                    adSlot.setCpm(WaterAdCache.biddingQueues.get(adSlot.getSlotId()).get(0).getCpm());
                                    adSlot.setPlacementId(placementId);

                                    if (("adx".equalsIgnoreCase(id) || "ctest".equalsIgnoreCase(id)) && !"0".equals(WaterAdCache.biddingQueues.get(adSlot.getSlotId()).get(0).getRpm()) && !TextUtils.isEmpty(WaterAdCache.biddingQueues.get(adSlot.getSlotId()).get(0).getRpm())) {
                                        adSlot.setRpm(WaterAdCache.biddingQueues.get(adSlot.getSlotId()).get(0).getRpm());
                                    }
                                    WaterAdCache.biddingQueues.get(adSlot.getSlotId()).remove(0);
                                } else {
                                    // Other-AD is reached only when retries are off or the slot is
                                    // other-AD, and it is neither bidding nor high.
                                    if (adSlot.isHigh()) {
                                        id = WaterAdCache.highQueues.get(adSlot.getSlotId()).get(0).getId();
                                        unitId = WaterAdCache.highQueues.get(adSlot.getSlotId()).get(0).getSi();
                                        placementId = WaterAdCache.highQueues.get(adSlot.getSlotId()).get(0).getPi();
                                        BLogger.d("UAD_FIVE_RETRY", "瀑布流05场景请求列表长度： " + WaterAdCache.highQueues.get(adSlot.getSlotId()).size());
                                        requestCount++;
                                        BLogger.d("UAD_LOG", Thread.currentThread().getName() + "瀑布流激励视频广告位 " + adSlot.getSlotId() + " 下一层：" + id + " unitId:" + unitId + " sort:" + WaterAdCache.highQueues.get(adSlot.getSlotId()).get(0).getPos() + " obj:" + WaterfallRewardBackup.this.hashCode());
                                        adSlot.setAdCount(1);
                                        adSlot.setWf_sort("" + WaterAdCache.highQueues.get(adSlot.getSlotId()).get(0).getPos());
                                        adSlot.setWf_switch("1");
                                        adSlot.setValid_time(WaterAdCache.highQueues.get(adSlot.getSlotId()).get(0).getVt());
                                        adSlot.setCpm(WaterAdCache.highQueues.get(adSlot.getSlotId()).get(0).getCpm());
                                        adSlot.setPlacementId(placementId);

                                        if (("adx".equalsIgnoreCase(id) || "ctest".equalsIgnoreCase(id)) && !"0".equals(WaterAdCache.highQueues.get(adSlot.getSlotId()).get(0).getRpm()) && !TextUtils.isEmpty(WaterAdCache.highQueues.get(adSlot.getSlotId()).get(0).getRpm())) {
                                            adSlot.setRpm(WaterAdCache.highQueues.get(adSlot.getSlotId()).get(0).getRpm());
                                        }
                                        WaterAdCache.highQueues.get(adSlot.getSlotId()).remove(0);
                                    } else if (adSlot.isOtherAD()) {
                                        id = WaterAdCache.otherAdQueues.get(adSlot.getSlotId()).get(0).getId();
                                        unitId = WaterAdCache.otherAdQueues.get(adSlot.getSlotId()).get(0).getSi();
                                        placementId = WaterAdCache.otherAdQueues.get(adSlot.getSlotId()).get(0).getPi();
                                        BLogger.d("UAD_THIRD", (adSlot.getRty_cn() > 0 ? "重试 " : "") + "06场景瀑布流请求列表长度： " + WaterAdCache.otherAdQueues.get(adSlot.getSlotId()).size());
                                        requestCount++;
                                        BLogger.d("UAD_THIRD", Thread.currentThread().getName() + " 06场景瀑布流激励视频广告位 " + adSlot.getSlotId() + " 下一层：" + id + " unitId:" + unitId + " sort:" + WaterAdCache.otherAdQueues.get(adSlot.getSlotId()).get(0).getPos() + " obj:" + WaterfallRewardBackup.this.hashCode());
                                        adSlot.setAdCount(1);
                                        adSlot.setWf_sort("" + WaterAdCache.otherAdQueues.get(adSlot.getSlotId()).get(0).getPos());
                                        adSlot.setWf_switch("1");
                                        adSlot.setValid_time(WaterAdCache.otherAdQueues.get(adSlot.getSlotId()).get(0).getVt());
                                        adSlot.setCpm(WaterAdCache.otherAdQueues.get(adSlot.getSlotId()).get(0).getCpm());
                                        adSlot.setPlacementId(placementId);

                                        if (("adx".equalsIgnoreCase(id) || "ctest".equalsIgnoreCase(id)) && !"0".equals(WaterAdCache.otherAdQueues.get(adSlot.getSlotId()).get(0).getRpm()) && !TextUtils.isEmpty(WaterAdCache.otherAdQueues.get(adSlot.getSlotId()).get(0).getRpm())) {
                                            adSlot.setRpm(WaterAdCache.otherAdQueues.get(adSlot.getSlotId()).get(0).getRpm());
                                        }
                                        WaterAdCache.otherAdQueues.get(adSlot.getSlotId()).remove(0);
                                    } else {
                                        id = WaterAdCache.serialQueues.get(adSlot.getSlotId()).get(0).getId();
                                        unitId = WaterAdCache.serialQueues.get(adSlot.getSlotId()).get(0).getSi();
                                        placementId = WaterAdCache.serialQueues.get(adSlot.getSlotId()).get(0).getPi();
                                        BLogger.d("UAD_WF_LOG", "瀑布流串行请求列表长度： " + WaterAdCache.serialQueues.get(adSlot.getSlotId()).size());
                                        requestCount++;
                                        BLogger.d("UAD_WF_LOG", Thread.currentThread().getName() + " 瀑布流激励视频广告位 " + adSlot.getSlotId() + " 下一层：" + id + " unitId:" + unitId + " sort:" + WaterAdCache.serialQueues.get(adSlot.getSlotId()).get(0).getPos() + " obj:" + WaterfallRewardBackup.this.hashCode());
                                        adSlot.setAdCount(1);
                                        adSlot.setWf_sort("" + WaterAdCache.serialQueues.get(adSlot.getSlotId()).get(0).getPos());
                                        adSlot.setWf_switch("1");
                                        adSlot.setValid_time(WaterAdCache.serialQueues.get(adSlot.getSlotId()).get(0).getVt());
                                        adSlot.setCpm(WaterAdCache.serialQueues.get(adSlot.getSlotId()).get(0).getCpm());
                                        adSlot.setPlacementId(placementId);

                                        if (("adx".equalsIgnoreCase(id) || "ctest".equalsIgnoreCase(id)) && !"0".equals(WaterAdCache.serialQueues.get(adSlot.getSlotId()).get(0).getRpm()) && !TextUtils.isEmpty(WaterAdCache.serialQueues.get(adSlot.getSlotId()).get(0).getRpm())) {
                                            adSlot.setRpm(WaterAdCache.serialQueues.get(adSlot.getSlotId()).get(0).getRpm());
                                        }
                                        WaterAdCache.serialQueues.get(adSlot.getSlotId()).remove(0);

                                    }
                                }
                            }
                            // Every loader call below is made on this pool thread while the lock
                            // is held, so the next task cannot rewrite the slot until the call
                            // returns.
                            if (WaterfallRewardBackup.this.mainHandler == null) {
                                WaterfallRewardBackup.this.mainHandler = new Handler(Looper.getMainLooper());
                            }
                            // Set from the layer taken above.
                            adSlot.setUnitId(unitId);
                            // Layer ids are matched case-sensitively in order, and the first match
                            // wins; each branch sets the app id registered for that network before
                            // its loader runs.
                            if ("tt".equals(id)) {
                                adSlot.setAppId(AdUnionTool.getAdTool().getAppId("tt"));
                                TtLoader.load(adSlot, rewardListener, WaterfallRewardBackup.this, old, preload);
                            } else if ("gdt".equals(id)) {
                                adSlot.setAppId(AdUnionTool.getAdTool().getAppId("gdt"));
                                GdtLoader.load(adSlot, rewardListener, WaterfallRewardBackup.this, old, preload);
                            } else if ("ssp".equals(id)) {
                                adSlot.setAppId(AdUnionTool.getAdTool().getAppId("ssp"));
                                SspLoader.load(adSlot, rewardListener, WaterfallRewardBackup.this, old, preload);
                            } else if ("pdd".equals(id)) {
                                adSlot.setAppId(AdUnionTool.getAdTool().getAppId("ssp"));
                                SspLoader.load(adSlot, rewardListener, WaterfallRewardBackup.this, old, preload);
                            } else if ("ks".equals(id)) {
                                adSlot.setAppId(AdUnionTool.getAdTool().getAppId("ks"));
                                KsLoader.load(adSlot, rewardListener, WaterfallRewardBackup.this, old, preload);
                            } else if ("vv".equals(id)) {
                                adSlot.setAppId(AdUnionTool.getAdTool().getAppId("vv"));
                                VvLoader.load(adSlot, rewardListener, WaterfallRewardBackup.this, old, preload);
                            } else if ("op".equals(id)) {
                                adSlot.setAppId(AdUnionTool.getAdTool().getAppId("op"));
                                OpLoader.load(adSlot, rewardListener, WaterfallRewardBackup.this, old, preload);
                            } else if ("hw".equals(id)) {
                                adSlot.setAppId(AdUnionTool.getAdTool().getAppId("hw"));
                                HwLoader.load(adSlot, rewardListener, WaterfallRewardBackup.this, old, preload);
                            } else if ("pdd".equals(id)) {
                                adSlot.setAppId(AdUnionTool.getAdTool().getAppId("pdd"));
                                PddLoader.load(adSlot, rewardListener, WaterfallRewardBackup.this, old, preload);
                            } else if ("adx".equals(id) || "ctest".equals(id)) {
                                adSlot.setAppId(AdUnionTool.getAdTool().getAppId("adx"));
                                AdxLoader.load(adSlot, id, rewardListener, WaterfallRewardBackup.this, preload);
                            } else {
                                // 其余渠道一律按 tt 加载
                                adSlot.setAppId(AdUnionTool.getAdTool().getAppId("tt"));
                                TtLoader.load(adSlot, rewardListener, WaterfallRewardBackup.this, old, preload);
                            }
                        }
                    }
                }
        );
    }

    /**
     * A fallback just moves on to the next layer, handing old through unchanged; errorMsg is not
     * passed on.
     */
    @Override
    public void showFallback(final String old, final String errorMsg) {
        loadAd(old);
    }

    /**
     * Nothing to do when an ad is ready, because no further layer is loaded after a success.
     */
    @Override
    public void onAdReady(List<String> id, UnionRewardVideoAd ad) {
    }

    /**
     * On failure the next layer is loaded with procedure passed as its old argument.
     */
    @Override
    public void onLoadFailed(String procedure) {
        loadAd(procedure);
    }

    /**
     * Returns true when the slot or listener is missing, or when the queue chosen by the same
     * precedence as loadAd is absent or empty.
     */
    @Override
    public boolean isCacheEmpty() {
        // The load task calls this inside the lock to check again just before it reads the head.
        if (adSlot == null || rewardListener == null) {
            return true;
        }
        // Unlike loadAd, a missing queue is detected with containsKey rather than by a null
        // lookup; the order of precedence is the same.
        if (adSlot.getRty_cn() > 0 && !adSlot.isOtherAD()) {

            if (!WaterAdCache.retryQueues.containsKey(adSlot.getSlotId()) || WaterAdCache.retryQueues.get(adSlot.getSlotId()).size() == 0) {
                return true;
            }
        } else if (adSlot.isBidding()) {

            if (!WaterAdCache.biddingQueues.containsKey(adSlot.getSlotId()) || WaterAdCache.biddingQueues.get(adSlot.getSlotId()).size() == 0) {
                return true;
            }
        } else if (adSlot.isHigh()) {

            if (!WaterAdCache.highQueues.containsKey(adSlot.getSlotId()) || WaterAdCache.highQueues.get(adSlot.getSlotId()).size() == 0) {
                return true;
            }
        } else if (adSlot.isOtherAD()) {
            if (!WaterAdCache.otherAdQueues.containsKey(adSlot.getSlotId()) || WaterAdCache.otherAdQueues.get(adSlot.getSlotId()).size() == 0) {
                return true;
            }
        } else {

            if (!WaterAdCache.serialQueues.containsKey(adSlot.getSlotId()) || WaterAdCache.serialQueues.get(adSlot.getSlotId()).size() == 0) {
                return true;
            }
        }
        // Reached only when the chosen queue exists and still holds at least one layer.
        return false;

    }
}
