// Stand-in for the pay SDK's stats parameter builder (SPPayService's EventParamsBuilder too).
package com.talnero.paysdk.base.stats;

import java.util.HashMap;
import java.util.Map;

public class StatsParamBuilder {
    private final Map<String, String> params = new HashMap<>();

    public StatsParamBuilder setDuration(long duration) {
        params.put("duration", String.valueOf(duration));
        return this;
    }

    public Map<String, String> build() {
        return params;
    }
}
