/*
 * Holds constants shared across the app: notification channel IDs, names and descriptions,
 * analytics event and parameter names, package IDs, background job IDs, a day length in seconds,
 * two status codes, and ad-mediation mode codes and config keys. Nothing here has behavior. The
 * nested classes have private constructors, so they act only as namespaces. Other code reads the
 * values directly; for example, DownloadService takes its job ID from DOWNLOAD_SERVICE_JOB_ID.
 */
package com.belrato.hd.gold;

public class Constants {

    /**
     * Channels come in three ID, name and description triples: default, important and low
     * priority.
     */
    public static final String DEFAULT_NOTF_CHANNEL_ID = "DefaultChannelID";
    public static final String DEFAULT_NOTF_CHANNEL_NAME = "Game Updates";
    public static final String DEFAULT_NOTF_CHANNEL_DESC = "Exciting updates in the game";
    public static final String IMPORTANT_NOTF_CHANNEL_ID = "ImportantChannelID";
    public static final String IMPORTANT_NOTF_CHANNEL_NAME = "Important Game Updates";
    public static final String IMPORTANT_NOTF_CHANNEL_DESC = "Important updates in the game";
    public static final String LOW_PRIORITY_NOTF_CHANNEL_ID = "LowPriorityChannelId";
    public static final String LOW_PRIORITY_NOTF_CHANNEL_NAME = "Daily Updates";
    public static final String LOW_PRIORITY_NOTF_CHANNEL_DESC = "Daily Game Updates";

    public static final String INITIATED_CHECKOUT_CLEVERTAP = "Checkout Initiated";


    public static final String CHECKOUT_COMPLETED_CLEVERTAP = "Checkout Completed";


    public static final String CLEVERTAP_ACTION_QUERY_PARAM = "action";

    public  static final String CLEVERTAP_PN_HOST = "clevertap";



    public static final String BELRATO_PACKAGE_ID = "com.belrato.hd.gold";

    public static final String RUMMY_PACKAGE_ID = "com.belrato.hd.gold.rummy";

    public static final String FIREBASE_CURRENCY_PARAM = "currency";

    public static final String FIREBASE_PRODUCT_ID_PARAM = "product_id";

    public static final String FIREBASE_EVENT_NAME = "firebaseEventName";

    public static final String FB_EVENT_PARAM_LOSS = "Loss";

    public static final String FB_EVENT_PARAM_WON = "Won";
    public static final String FB_EVENT_PARAM_MODE = "Mode";



    public static final String FB_EVENT_GAME_COMPLETE = "fb_mobile_game_complete";
    public static final String FB_EVENT_GAME_WON = "fb_mobile_game_won";


    /**
     * Job IDs must stay distinct across services.
     */
    public static final int DOWNLOAD_SERVICE_JOB_ID = 1911111;
    public static final int NOTIFICATION_SCHEDULER_JOB_ID = 9111;
    public static final int LOCAL_NOTIFICATION_SERVICE_JOB_ID = 111311911;


    public static final int BG_UPLOAD_SERVICE_JOB_ID = 191191;

    /**
     * 24 × 60 × 60 = 86400, the number of seconds in one day.
     */
    public static final int DAY_SECONDS = 86400;


    public static final int FRAUD_RESPONSE_CODE =420;


    public static final int IO_EXCEPTION_STATUSCODE = 1;


    /**
     * Integer codes for the ad mediation mode, from 0 for NONE to 4 for HYBRID. RewardedAd repeats
     * the same five codes in its own namespace.
     */
    public static class AdMediation {

        private AdMediation() {}

        public static final int NONE = 0;

        public static final int CONTROL = 1;

        public static final int IRONSOURCE = 2;

        public static final int ADMOB = 3;

        public static final int HYBRID = 4;

        public static class RewardedAd {

            private RewardedAd() {}

            public static final int NONE = 0;

            public static final int CONTROL = 1;

            public static final int IRONSOURCE = 2;

            public static final int ADMOB = 3;

            public static final int HYBRID = 4;

        }

    }

    /**
     * Short keys for ad formats. The two rewarded variants are built from REWARDED_ADS, giving
     * "REW:Normal" and "REW:Merged", so changing the base key changes both.
     */
    public static class AdMediationConfigKeys {

        private AdMediationConfigKeys() {}

        public static final String BANNER_ADS = "BNR";

        public static final String INTERSTITIAL_ADS = "INTS";

        public static final String REWARDED_ADS = "REW";

        public static final String REWARDED_ADS_NORMAL = REWARDED_ADS + ":Normal";

        public static final String REWARDED_ADS_MERGED = REWARDED_ADS + ":Merged";

    }

    /**
     * String names of native ad placements; the private constructor keeps this class a pure
     * namespace.
     */
    public static class UnifiedNativeAdConstants {

        public static final String EXIT_SCREEN = "exitScreen";

        public static final String POKER_ONFOLD = "pokerOnFold";

        public static final String MISS_SCREEN = "missScreen";

        private UnifiedNativeAdConstants() {

        }

    }
}
