/*
 * Loads the app's JSON configuration into static fields that the rest of the program reads.
 * initConfigs parses three files in turn: base, store and app. It takes each file first from the
 * app's files directory and otherwise from the bundled assets, and keeps the parsed objects in
 * BASE_CONFIG, STORE_CONFIG and APP_CONFIG. The base file is also unpacked into typed server,
 * stats and ad-retry fields, most of which get a built-in default when their key is missing.
 * updateDynamicBaseConfigVar can later re-read the base file to refresh only the ad-retry maps and
 * the two retry flags.
 */
package com.belrato.hd.gold;

import android.content.Context;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class is used to handle all the sever related configurations
 *
 */
public class BelratoConfigs {

    public static String TAG = "BelratoConfigs";
    /**
     * Filled by setBaseConfigVariables; the state address is required, while the payment and stats
     * addresses try a secure key before a plain one.
     */
    public static String BINGO_STATE_SERVER_ADDRESS;
    public static String BINGO_PAYMENT_SERVER_ADDRESS;
    public static String BINGO_STATS_SERVER_ADDRESS;
    /**
     * The stats tuning values are read from the base file and fall back to fixed defaults when
     * their key is missing or is not an int.
     */
    public static int STATS_BATCH_SIZE;
    public static String FALLBACK_STAT_SERVER_ADDRESS;
    public static int STATS_DISPATCH_TIMEOUT;
    public static int MAX_STATS_QUEUE_SIZE;
    public static int MAX_STATS_FILE_SIZE;
    public static int STATS_FILE_BATCH_SIZE;
    public static int STATS_HANDLER_TIMEOUT;
    public static int ADMOB_CACHE_QUANTITY_FOR_INTERSTITIAL;
    public static int ADMOB_CACHE_QUANTITY_FOR_REWARDED_COMMON;
    public static int ADMOB_CACHE_QUANTITY_FOR_REWARDED_MERGED;
    public static boolean REWARDED_RETRY_ON_FAIL_TO_SHOW;
    public static boolean INTERSTITIAL_RETRY_ON_FAIL_TO_SHOW;
    /**
     * Keyed by ad type: rewarded, interstitial and una. In this class entries are only replaced by
     * put, so a refresh updates the same map objects.
     */
    public static Map<String, int[]> AD_RETRY_FOR_ERROR_CODE = new HashMap<>();  // error codes on which ad retry should be done
    public static Map<String, Integer> AD_RETRY_LIMIT = new HashMap<>(); // max limit of number of retry to show on failure.
    public static Map<String, Integer> DELAY_BETWEEN_AD_LOAD = new HashMap<>();  // delay between two consecutive ad loading in milliseconds

    /**
     * Each parsed document stays null until its init step reads and parses the file, and a failed
     * later step leaves the earlier ones set.
     */
    public static JSONObject BASE_CONFIG;
    public static JSONObject STORE_CONFIG;
    public static JSONObject APP_CONFIG;

    /**
     * Set only after all three files load, so a failed initConfigs call leaves it false and the
     * next call retries every step from the base file.
     */
    public static boolean configInitCompleted = false;

    /**
     * Method is called to initialise configs.
     *
     * @param context The context of the application needed to access resource files
     */
    public static boolean initConfigs(Context context) {
        // Once init is complete, later calls skip all file reading and return true without
        // refreshing anything.
        if (configInitCompleted) {
            return true;
        }

        // Steps run in order and stop at the first failure; the store and app files only need to
        // parse as JSON, while the base file must also supply its required keys.
        if (!initBaseConfig(context)) {
            return false;
        }
        if (!initStoreConfig(context)) {
            return false;
        }
        if (!initAppConfig(context)) {
            return false;
        }

        configInitCompleted = true;
        return true;
    }

    /**
     * Re-reads baseConfig.json without checking configInitCompleted and updates only the ad-retry
     * maps and retry flags; BASE_CONFIG and the server addresses keep their values. A missing or
     * unparsable file leaves everything unchanged.
     */
    public static void updateDynamicBaseConfigVar(Context context) {
        JSONObject baseConfig = getJSONObjectForConfig(context, "baseConfig.json");
        if (baseConfig != null) {
            setDynamicBaseConfigVariables(baseConfig);
        }
    }

    private static boolean initBaseConfig(Context context) {
        BASE_CONFIG = getJSONObjectForConfig(context, "baseConfig.json");
        if (BASE_CONFIG == null) {
            return false;
        }
        return setBaseConfigVariables();
    }

    private static boolean initStoreConfig(Context context) {
        STORE_CONFIG = getJSONObjectForConfig(context, "storeConfig.json");
        return STORE_CONFIG != null;
    }

    private static boolean initAppConfig(Context context) {
        APP_CONFIG = getJSONObjectForConfig(context, "app-config-a.json");
        return APP_CONFIG != null;
    }

    /**
     * Returns null both when neither source yields text and when the text is not a valid JSON
     * object, so callers treat both cases as failure.
     */
    private static JSONObject getJSONObjectForConfig(Context context, String configName) {
        String configContent = readConfig(context, configName);
        if (configContent.isEmpty()) {
            return null;
        }
        JSONObject config = null;
        try {
            config = new JSONObject(configContent);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return config;
    }

    /**
     * A downloaded copy takes priority over the bundled asset; an existing but empty downloaded
     * file reads as empty text and so also falls back to the asset.
     */
    private static String readConfig(Context context, String configName) {
        String configContent = readDownloadedConfig(context, configName);
        if (configContent.isEmpty()) {
            configContent = readResourceConfig(context, configName);
        }
        return configContent;
    }

    private static String readDownloadedConfig(Context context, String configName) {
        String configContent = "";
        try {
            // Looks in the app's private files directory for a file saved under the same name as
            // the asset.
            File file = new File(context.getFilesDir(), configName);
            if (file.exists()) {
                FileReader fileReader = new FileReader(file);
                BufferedReader bufferedReader = new BufferedReader(fileReader);
                StringBuilder stringBuilder = new StringBuilder();
                String line = bufferedReader.readLine();
                while (line != null) {
                    // Line breaks are restored because readLine strips them, so any file with at
                    // least one line yields non-empty text.
                    stringBuilder.append(line).append("\n");
                    line = bufferedReader.readLine();
                }
                bufferedReader.close();
                configContent = stringBuilder.toString();
            } else {
                Log.i(TAG, "config file not there in file dir: " + configName);
            }
        } catch (Exception e) {
            Log.i(TAG, "exception in getting downloaded config file: " + configName);
            e.printStackTrace();
        }
        return configContent;
    }

    private static String readResourceConfig(Context context, String configName) {
        String configContent = "";
        try {
            // Reads the whole asset in one read sized by available(), then decodes it as UTF-8; an
            // IOException, such as a missing asset, yields empty text.
            InputStream  inputStream= context.getResources().getAssets().open(configName);
            int size = inputStream.available();
            byte[] buffer = new byte[size];
            inputStream.read(buffer);
            inputStream.close();
            configContent = new String(buffer,"UTF-8");
        } catch (IOException e) {
            Log.i(TAG, "exception in getting resources config file: " + configName);
            e.printStackTrace();
        }
        return configContent;
    }

    private static boolean setBaseConfigVariables() {
        try {
            // This line has no inner catch, so a missing state_server_address jumps to the outer
            // catch and fails the whole base step.
            BINGO_STATE_SERVER_ADDRESS = BASE_CONFIG.getString("state_server_address");

            // The secure key is read first; if it is absent the plain key is read. If that is also
            // absent, the exception reaches the outer catch and the method returns false, leaving
            // any fields already assigned above in place.
            try{
                BINGO_PAYMENT_SERVER_ADDRESS = BASE_CONFIG.getString("secure_payment_server_address");
            } catch (JSONException e) {
                e.printStackTrace();
                BINGO_PAYMENT_SERVER_ADDRESS = BASE_CONFIG.getString("payment_server_address");
            }

            try{
                BINGO_STATS_SERVER_ADDRESS = BASE_CONFIG.getString("secure_stats_server_address");
            } catch (JSONException e) {
                e.printStackTrace();
                BINGO_STATS_SERVER_ADDRESS = BASE_CONFIG.getString("stats_server_address");
            }

            // Unlike the two addresses above, the fallback stats address has a built-in default,
            // so a missing key here never fails initialisation.
            try{
                FALLBACK_STAT_SERVER_ADDRESS = BASE_CONFIG.getString("secure_fallback_stats_server_address");
            }catch(JSONException e){
                e.printStackTrace();
                FALLBACK_STAT_SERVER_ADDRESS = "https://fallback-stats.example";
            }

            // Each numeric setting is read on its own, so one missing key only replaces that value
            // with its default. For example, with no stats_batch_Size key STATS_BATCH_SIZE becomes
            // 10 while the other keys still load.
            try{
                STATS_BATCH_SIZE = BASE_CONFIG.getInt("stats_batch_Size");
            } catch(JSONException e){
                e.printStackTrace();
                STATS_BATCH_SIZE = 10;
            }

            try{
                STATS_DISPATCH_TIMEOUT = BASE_CONFIG.getInt("stats_dispatch_timeout");
            } catch (JSONException e){
                e.printStackTrace();
                STATS_DISPATCH_TIMEOUT = 30000;
            }

            try{
                MAX_STATS_QUEUE_SIZE = BASE_CONFIG.getInt("max_stats_queue_size");
            } catch(JSONException e){
                e.printStackTrace();
                MAX_STATS_QUEUE_SIZE = 25;
            }

            try{
                MAX_STATS_FILE_SIZE = BASE_CONFIG.getInt("max_stats_file_size");
            } catch(JSONException e){
                e.printStackTrace();
                MAX_STATS_FILE_SIZE = 20000;
            }

            try {
                STATS_FILE_BATCH_SIZE = BASE_CONFIG.getInt("stats_batch_file_size");
            } catch (JSONException e){
                e.printStackTrace();
                STATS_FILE_BATCH_SIZE = 150;
            }

            try {
                STATS_HANDLER_TIMEOUT = BASE_CONFIG.getInt("stats_handler_timeout");
            } catch (JSONException e){
                e.printStackTrace();
                STATS_HANDLER_TIMEOUT = 40000;
            }

            try {
                ADMOB_CACHE_QUANTITY_FOR_REWARDED_COMMON = BASE_CONFIG.getInt("admob_cache_quantity");
            } catch (JSONException e){
                e.printStackTrace();
                ADMOB_CACHE_QUANTITY_FOR_REWARDED_COMMON = 1;
            }

            try {
                ADMOB_CACHE_QUANTITY_FOR_REWARDED_MERGED = BASE_CONFIG.getInt("admob_cache_quantity_for_rewarded_merged");
            } catch (JSONException e){
                e.printStackTrace();
                ADMOB_CACHE_QUANTITY_FOR_REWARDED_MERGED = 1;
            }

            try {
                ADMOB_CACHE_QUANTITY_FOR_INTERSTITIAL = BASE_CONFIG.getInt("admob_cache_quantity_for_interstitial");
            } catch (JSONException e){
                e.printStackTrace();
                ADMOB_CACHE_QUANTITY_FOR_INTERSTITIAL = 1;
            }
            Log.i(TAG, "ADMOB_CACHE_QUANTITY_FOR_REWARDED_COMMON: " + ADMOB_CACHE_QUANTITY_FOR_REWARDED_COMMON);
            Log.i(TAG, "ADMOB_CACHE_QUANTITY_FOR_REWARDED_MERGED: " + ADMOB_CACHE_QUANTITY_FOR_REWARDED_MERGED);
            Log.i(TAG, "ADMOB_CACHE_QUANTITY_FOR_INTERSTITIAL: " + ADMOB_CACHE_QUANTITY_FOR_INTERSTITIAL);

            // Ad-retry settings come from the same parsed object here, while
            // updateDynamicBaseConfigVar later gets them from a fresh read of the file.
            setDynamicBaseConfigVariables(BASE_CONFIG);

        } catch (JSONException e) {
            // Reached only when a required address key is missing, since every other key has its
            // own catch.
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Fills the three per-ad-type maps and the two retry flags from baseConfig. Each map group is
     * all-or-nothing: any missing piece replaces the whole group with defaults.
     */
    private static void setDynamicBaseConfigVariables(JSONObject baseConfig){
        final String[] adTypes = {"rewarded", "interstitial", "una"};
        try {
            // Example: {"rewarded":[1,3],"interstitial":[2]} stores [1,3] and [2], then
            // getJSONArray("una") throws and the catch sets all three types to {0, 2, 3},
            // overwriting the values just stored.
            JSONObject adRetryErrorCodes = baseConfig.getJSONObject("ad_retry_for_error_code");
            for (String adType : adTypes) {
                JSONArray adType_errorCodesIds = adRetryErrorCodes.getJSONArray(adType);
                int[] tmp = new int[adType_errorCodesIds.length()];
                for (int i = 0; i < adType_errorCodesIds.length(); i++) {
                    // optInt turns a non-numeric entry into 0 instead of failing the group.
                    tmp[i] = adType_errorCodesIds.optInt(i);
                }
                AD_RETRY_FOR_ERROR_CODE.put(adType, tmp);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            for (String adType : adTypes) {
                AD_RETRY_FOR_ERROR_CODE.put(adType, new int[]{0, 2, 3});
            }
        }

        try {
            JSONObject adRetryErrorLimit = baseConfig.getJSONObject("ad_retry_limit");
            for (String adType : adTypes) {
                // A missing or non-int limit for any one type resets all three limits to 2.
                AD_RETRY_LIMIT.put(adType, adRetryErrorLimit.getInt(adType));
            }
        } catch (JSONException e) {
            e.printStackTrace();
            for (String adType : adTypes) {
                AD_RETRY_LIMIT.put(adType, 2);
            }
        }

        try {
            JSONObject delayBetAdLoad = baseConfig.getJSONObject("delay_between_ad_load");
            for (String adType : adTypes) {
                DELAY_BETWEEN_AD_LOAD.put(adType, delayBetAdLoad.getInt(adType));
            }
        } catch (JSONException e) {
            e.printStackTrace();
            // The delay defaults differ by type and are in milliseconds, as the field comment
            // states.
            DELAY_BETWEEN_AD_LOAD.put("rewarded", 3000);
            DELAY_BETWEEN_AD_LOAD.put("interstitial", 2000);
            DELAY_BETWEEN_AD_LOAD.put("una", 2500);
        }

        for (String adType : adTypes) {
            StringBuilder sb = new StringBuilder("[");
            // Each path above puts every ad type, so requireNonNull cannot fail here; the logged
            // list keeps a trailing comma, e.g. [0, 2, 3, ].
            for (int i : Objects.requireNonNull(AD_RETRY_FOR_ERROR_CODE.get(adType))) {
                sb.append(i).append(", ");
            }
            sb.append("]");
            Log.i(TAG, adType + ": " + "AD_RETRY_FOR_ERROR_CODE: " + sb);
            Log.i(TAG, adType + ": " + "AD_RETRY_LIMIT: " + AD_RETRY_LIMIT.get(adType));
            Log.i(TAG, adType + ": " + "DELAY_BETWEEN_AD_LOAD: " + DELAY_BETWEEN_AD_LOAD.get(adType));
        }

        try {
            // Both flags default to true, so retry on show failure stays on unless the file sets
            // it to false.
            INTERSTITIAL_RETRY_ON_FAIL_TO_SHOW = baseConfig.getBoolean("interstitial_retry_on_fail_to_show");
        } catch (JSONException e) {
            e.printStackTrace();
            INTERSTITIAL_RETRY_ON_FAIL_TO_SHOW = true;
        }
        Log.i(TAG, "INTERSTITIAL_RETRY_ON_FAIL_TO_SHOW: " + INTERSTITIAL_RETRY_ON_FAIL_TO_SHOW);

        try {
            REWARDED_RETRY_ON_FAIL_TO_SHOW = baseConfig.getBoolean("rewarded_retry_on_fail_to_show");
        } catch (JSONException e) {
            e.printStackTrace();
            REWARDED_RETRY_ON_FAIL_TO_SHOW = true;
        }
        Log.i(TAG, "REWARDED_RETRY_ON_FAIL_TO_SHOW: " + REWARDED_RETRY_ON_FAIL_TO_SHOW);
    }
}
