package com.lannevel.adx.sdk;

/**
 * Stand-in for the ADX SDK's entry point, which can't be had: one instance holding the manager.
 */
public final class AdTool {

    private static final AdTool adTool = new AdTool();

    private final AdxManager adxManager = new AdxManager();

    private AdTool() {
    }

    public static AdTool getAdTool() {
        return adTool;
    }

    public AdxManager getAdxManager() {
        return adxManager;
    }
}
