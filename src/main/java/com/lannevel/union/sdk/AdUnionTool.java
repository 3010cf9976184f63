/*
 * Holds one shared instance that reads, from the ad setting of AdTool's ADX manager, the app id
 * set for a given network name.
 */
package com.lannevel.union.sdk;

import com.lannevel.adx.sdk.AdTool;

public final class AdUnionTool {

    private static final AdUnionTool adTool = new AdUnionTool();

    private AdUnionTool() {
    }

    public static AdUnionTool getAdTool() {
        return adTool;
    }

    /**
     * The app id that the ad setting gives the network.
     */
    public String getAppId(String network) {
        return AdTool.getAdTool().getAdxManager().getAdSetting().getData().getApp().get(network);
    }
}
