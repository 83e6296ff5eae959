/*
 * Holds SDK configuration in static state: a build type that defaults to Prod, and a lazily filled
 * map from host type to a test/prod pair of base URLs. getBaseHost resolves a host type to the URL
 * for the given or current build type. setBuildType and setEnableLog both set the Logger level, so
 * whichever is called last decides it.
 */
package com.talnero.paysdk.base.config;

import android.util.Log;

import com.talnero.common.appertizers.Logger;

import java.util.HashMap;
import java.util.Map;

public class SPConfigManager {
    private static final String TAG = "SPConfigManager";
    /**
     * Keyed by SPHostType.name() and filled once by initHostMap.
     */
    private static Map<String,BaseHostInfo> hostMap = new HashMap<>();
    private static SPBuildType buildType = SPBuildType.Prod;
    public static void setEnableLog(boolean enable) {
        // Uses the same two levels that setBuildType picks for Test (2) and Prod (5).
        Logger.setCurrentLevel(enable ? 2 : 5);
    }


    /**
     * Fills the map only while it is empty, so repeated calls keep the existing entries.
     */
    public  static void initHostMap(){
        if (hostMap.size() == 0){
            hostMap.put(SPHostType.GateWay.name(),new BaseHostInfo("https://gateway-uat.vendor.example/aggregate-pay-gate/","https://gateway.vendor.example/aggregate-pay-gate/"));
            hostMap.put(SPHostType.CashierUrl.name(),new BaseHostInfo("https://cashier-uat.vendor.example/index.html#/","https://cashier.vendor.example/index.html#/"));
        }
    }

    /**
     * Resolves against the current static buildType.
     */
    public static String getBaseHost(SPHostType hostType){
        return getBaseHost(hostType,buildType);
    }

    public static String getBaseHost(SPHostType hostType,SPBuildType buildType){
        // Returns an empty string when the build type is null or the host type has no entry. For
        // example, (CashierUrl, Test) returns the first URL of the CashierUrl pair.
        String host = "";
        if (buildType == null){
            Log.e(TAG, "The buildType is null. You must set the value of SPBuildType .");
            return host;
        }
        // Makes sure the map is filled, so callers need not call initHostMap first.
        initHostMap();
        switch (buildType)
        {
            case Test:
                if (hostMap.containsKey(hostType.name())){
                    host = hostMap.get(hostType.name()).testHost;
                }
                break;
            case Prod:
                if (hostMap.containsKey(hostType.name())){
                    host = hostMap.get(hostType.name()).prodHost;
                }
                break;
        }
        return host;
    }


    /**
     * Also resets the log level, overriding any earlier setEnableLog call.
     */
    public static void setBuildType(SPBuildType buildType) {
        SPConfigManager.buildType = buildType;
        if(isProd()) {
            Logger.setCurrentLevel(5);
        } else {
            Logger.setCurrentLevel(2);
        }
    }

    public static boolean isProd() {
        // A null build type counts as not Prod, so setBuildType(null) selects level 2.
        return buildType != null && buildType.equals(SPBuildType.Prod);
    }

    public static SPBuildType getBuildType() {
        return buildType;
    }

    /**
     * The four-argument constructor stores only testHost and prodHost.
     */
    private static class BaseHostInfo{
        public BaseHostInfo(String testKey, String prodKey, String testHost, String prodHost) {
            this.testHost = testHost;
            this.prodHost = prodHost;
        }

        public BaseHostInfo(String testHost, String prodHost) {
            this.testHost = testHost;
            this.prodHost = prodHost;
        }

        public String testHost;
        public String prodHost;
    }


}
