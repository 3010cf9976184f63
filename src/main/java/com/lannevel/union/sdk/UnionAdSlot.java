/*
 * Mutable set of a slot's request and layer settings, passed by reference between the caller and
 * the waterfall loaders, so a field a loader sets is what the caller reads afterwards.
 */
package com.lannevel.union.sdk;

/**
 * A request for ads of one slot. The waterfall loaders copy each layer onto it before loading.
 */
public class UnionAdSlot {

    /**
     * Key into every WaterAdCache map; loaders given the same slot id share its queues and cached
     * ads.
     */
    private String slotId;
    private int req_count;
    /**
     * When above zero and otherAD is off, the reward tests expect layers to come from the retry
     * queue.
     */
    private int rty_cn;
    /**
     * Together with high and otherAD, picks which WaterAdCache queue the loaders take from; see
     * the precedence tests.
     */
    private boolean bidding;
    private boolean high;
    private boolean otherAD;
    private int adCount;
    /**
     * The loaded layer's pos as text, e.g. "2" for the second layer.
     */
    private String wf_sort;
    private String wf_switch;
    /**
     * The loaded layer's vt; the test settings give 1000 per place, so 2000 for the second layer.
     */
    private long valid_time;
    private String cpm;
    private String placementId;
    /**
     * Overwritten only by an adx or ctest layer whose rpm is neither "0" nor empty; otherwise it
     * keeps its value.
     */
    private String rpm;
    private String unitId;
    /**
     * The app id of the loaded layer's network; ctest takes adx's app id and pdd takes ssp's.
     */
    private String appId;
    /**
     * In the interaction fallback to tt, 1 loads an interaction ad and 0 a plain one.
     */
    private int slotType;

    public String getSlotId() {
        return slotId;
    }

    public void setSlotId(String slotId) {
        this.slotId = slotId;
    }

    public int getReq_count() {
        return req_count;
    }

    public void setReq_count(int req_count) {
        this.req_count = req_count;
    }

    public int getRty_cn() {
        return rty_cn;
    }

    public void setRty_cn(int rty_cn) {
        this.rty_cn = rty_cn;
    }

    public boolean isBidding() {
        return bidding;
    }

    public void setBidding(boolean bidding) {
        this.bidding = bidding;
    }

    public boolean isHigh() {
        return high;
    }

    public void setHigh(boolean high) {
        this.high = high;
    }

    public boolean isOtherAD() {
        return otherAD;
    }

    public void setOtherAD(boolean otherAD) {
        this.otherAD = otherAD;
    }

    public int getAdCount() {
        return adCount;
    }

    public void setAdCount(int adCount) {
        this.adCount = adCount;
    }

    public String getWf_sort() {
        return wf_sort;
    }

    public void setWf_sort(String wf_sort) {
        this.wf_sort = wf_sort;
    }

    public String getWf_switch() {
        return wf_switch;
    }

    public void setWf_switch(String wf_switch) {
        this.wf_switch = wf_switch;
    }

    public long getValid_time() {
        return valid_time;
    }

    public void setValid_time(long valid_time) {
        this.valid_time = valid_time;
    }

    public String getCpm() {
        return cpm;
    }

    public void setCpm(String cpm) {
        this.cpm = cpm;
    }

    public String getPlacementId() {
        return placementId;
    }

    public void setPlacementId(String placementId) {
        this.placementId = placementId;
    }

    public String getRpm() {
        return rpm;
    }

    public void setRpm(String rpm) {
        this.rpm = rpm;
    }

    public String getUnitId() {
        return unitId;
    }

    public void setUnitId(String unitId) {
        this.unitId = unitId;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public int getSlotType() {
        return slotType;
    }

    public void setSlotType(int slotType) {
        this.slotType = slotType;
    }
}
