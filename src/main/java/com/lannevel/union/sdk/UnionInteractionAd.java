/*
 * Interaction-slot ad that also records whether it loaded as an interaction ad; among the loaders,
 * only TtLoader.loadInteraction sets that flag.
 */
package com.lannevel.union.sdk;

public class UnionInteractionAd extends UnionAd {

    /**
     * True when loaded as an interaction ad, false for a plain one.
     */
    private final boolean interaction;

    public UnionInteractionAd(String network, String unitId, boolean interaction) {
        super(network, unitId);
        this.interaction = interaction;
    }

    public boolean isInteraction() {
        return interaction;
    }

    public interface UnionInteractionAdListener extends UnionAdListener<UnionInteractionAd> {
    }
}
