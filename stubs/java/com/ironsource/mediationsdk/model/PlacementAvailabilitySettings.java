// Stand-in for the ironSource mediation SDK's placement settings: how many videos a placement may show.
package com.ironsource.mediationsdk.model;

public class PlacementAvailabilitySettings {
    private final int cappingValue;

    public PlacementAvailabilitySettings(int cappingValue) {
        this.cappingValue = cappingValue;
    }

    public int getCappingValue() {
        return cappingValue;
    }
}
