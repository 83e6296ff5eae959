// Stand-in for the ironSource mediation SDK's placement: its name, reward per video and capping.
package com.ironsource.mediationsdk.model;

/**
 * Unlike the SDK's placement, this one has no reward name or placement id.
 */
public class Placement {
    private final String placementName;
    private final int rewardAmount;
    private final PlacementAvailabilitySettings placementAvailabilitySettings;

    public Placement(String placementName, int rewardAmount, PlacementAvailabilitySettings placementAvailabilitySettings) {
        this.placementName = placementName;
        this.rewardAmount = rewardAmount;
        this.placementAvailabilitySettings = placementAvailabilitySettings;
    }

    public String getPlacementName() {
        return placementName;
    }

    public int getRewardAmount() {
        return rewardAmount;
    }

    public PlacementAvailabilitySettings getPlacementAvailabilitySettings() {
        return placementAvailabilitySettings;
    }
}
