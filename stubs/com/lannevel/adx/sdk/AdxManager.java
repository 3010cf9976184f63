package com.lannevel.adx.sdk;

import com.lannevel.adx.sdk.entity.AdSetting;

/**
 * Stand-in for the ADX SDK's manager, which can't be had: answers from the ad setting that the
 * caller hands it.
 */
public final class AdxManager {

    private volatile AdSetting adSetting;

    public AdSetting getAdSetting() {
        return adSetting;
    }

    public void setAdSetting(AdSetting adSetting) {
        this.adSetting = adSetting;
    }

    public boolean wfIsBf(String slotId) {
        AdSetting.Data.As.Wf wf = waterfall(slotId);
        return wf != null && wf.getBf() == 1;
    }

    public int getWfReqCount(String slotId) {
        AdSetting.Data.As.Wf wf = waterfall(slotId);
        return wf == null ? 0 : wf.getRc();
    }

    /**
     * The unit of the slot's first layer on that network.
     */
    public String getAdUnitId(String slotId, String network) {
        AdSetting.Data.As.Wf.So so = layer(slotId, network);
        return so == null ? null : so.getSi();
    }

    public int getSlotType(String slotId, String network) {
        AdSetting.Data.As.Wf.So so = layer(slotId, network);
        return so == null ? 0 : so.getSt();
    }

    private AdSetting.Data.As.Wf waterfall(String slotId) {
        for (AdSetting.Data.As as : adSetting.getData().getAs()) {
            if (as.getId().equals(slotId)) {
                return as.getWf();
            }
        }
        return null;
    }

    private AdSetting.Data.As.Wf.So layer(String slotId, String network) {
        AdSetting.Data.As.Wf wf = waterfall(slotId);
        if (wf != null) {
            for (AdSetting.Data.As.Wf.So so : wf.getSo()) {
                if (so.getId().equals(network)) {
                    return so;
                }
            }
        }
        return null;
    }
}
