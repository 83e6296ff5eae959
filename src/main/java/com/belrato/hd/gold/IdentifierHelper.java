/*
 * Builds one string of device identifiers and an emulator flag, then adds the advertising ID on a
 * background thread and passes the result to gold.updateIdentifiers. Entries take the form
 * name:value; and are appended only when the value is non-null and non-empty.
 */
package com.belrato.hd.gold;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import androidx.core.app.ActivityCompat;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import github.nisrulz.easydeviceinfo.base.EasyConfigMod;
import github.nisrulz.easydeviceinfo.base.EasyDeviceMod;
import github.nisrulz.easydeviceinfo.base.EasyIdMod;
import github.nisrulz.easydeviceinfo.base.EasyNetworkMod;
import github.nisrulz.easydeviceinfo.base.EasySimMod;

import java.io.IOException;

public class IdentifierHelper {

    /**
     * Separates an entry's name from its value, and in the wifissid entry also the SSID from the
     * BSSID.
     */
    private static final String ID_VAL_SEP = ":";
    private static final String ID_SEP = ";";

    private static String getGSFID(Context context){
        return new EasyIdMod(context).getGSFID();
    }

    /**
     * Returns an empty string unless READ_PHONE_STATE is granted and the API level is below 29; an
     * empty result is left out of the tracked string.
     */
    private static String getIMEI(Context context){
        EasyDeviceMod device = new EasyDeviceMod(context);
        String imei = "";
        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED && Build.VERSION.SDK_INT < 29) {
            imei = device.getIMEI();
        }
        return imei;
    }

    /**
     * Same gating as getIMEI, so on API 29 and above no imsi entry is produced.
     */
    private static String getIMSI(Context context){
        EasySimMod sim = new EasySimMod(context);
        String imsi = "";
        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED && Build.VERSION.SDK_INT < 29) {
            imsi = sim.getIMSI();
        }
        return imsi;
    }

    private static String getWifiSSID(Context context){
        return new EasyNetworkMod(context).getWifiSSID();
    }

    private static String getWifiBSSID(Context context){
        return new EasyNetworkMod(context).getWifiBSSID();
    }

    /**
     * True if the library reports an emulator or any one of the Build property checks matches.
     */
    private static boolean isRunningEmulator(Context context){
        return new EasyConfigMod(context).isRunningOnEmulator()
                || Build.FINGERPRINT.startsWith("generic")
                || Build.FINGERPRINT.startsWith("unknown")
                || Build.MODEL.contains("google_sdk")
                || Build.MODEL.contains("Emulator")
                || Build.MODEL.contains("Android SDK built for x86")
                || Build.MANUFACTURER.contains("Genymotion")
                || (Build.BRAND.startsWith("generic") && Build.DEVICE.startsWith("generic"))
                || "google_sdk".equals(Build.PRODUCT);
    }


    /**
     * Collects the synchronous identifiers on the calling thread, then finishes on a new thread.
     * Example: a GSF ID of abc on an emulator gives gsfID:abc;emulator:true; and, with an ad ID of
     * xyz, the final string gsfID:abc;emulator:true;adID:xyz;.
     */
    public static void trackIdentifiers(Context context){
        String ids = "";
        String result = getGSFID(context);
        if(result != null && !result.isEmpty()){
            ids += "gsfID" + ID_VAL_SEP + result + ID_SEP;
        }

        result = getIMEI(context);
        if(result != null && !result.isEmpty()){
            ids += "imei" + ID_VAL_SEP + result + ID_SEP;
        }

        result = getIMSI(context);
        if(result != null && !result.isEmpty()){
            ids += "imsi" + ID_VAL_SEP + result + ID_SEP;
        }

        String ssid = getWifiSSID(context);
        String bssid = getWifiBSSID(context);
        // Only the SSID is checked; a null BSSID is concatenated as the text null.
        if(ssid != null && !ssid.isEmpty()){
            ids += "wifissid" + ID_VAL_SEP + ssid + ID_VAL_SEP + bssid + ID_SEP;
        }

        if(isRunningEmulator(context)){
            ids +=  "emulator" + ID_VAL_SEP + "true" + ID_SEP;
        }

        // Copied to a final local so the runnable can capture it.
        final String baseResult = ids;

        // getAdvertisingIdInfo blocks and may not be called on the main thread, so the lookup runs
        // on its own thread, and gold.updateIdentifiers is then called from that thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                String result = "";
                AdvertisingIdClient.Info adInfo = null;
                // Any of the three caught exceptions leaves adInfo null, so the base string is
                // sent without an adID entry.
                try {
                    adInfo = AdvertisingIdClient.getAdvertisingIdInfo(context);
                } catch (IOException e) {
                    Log.d("IdentifierHelper", "Google Play Services Not Available Exception", e);
                } catch (GooglePlayServicesNotAvailableException e) {
                    Log.d("IdentifierHelper", "Google Play Services Not Available Exception", e);
                } catch (GooglePlayServicesRepairableException e) {
                    Log.d("IdentifierHelper", "Google Play Services Repairable Exception", e);
                }

                if (adInfo != null) {
                    result = adInfo.getId();
                }

                if(result != null && !result.isEmpty()){
                    result = baseResult + "adID" + ID_VAL_SEP + result + ID_SEP;
                } else {
                    result = baseResult;
                }
                gold.updateIdentifiers(result);
            }
        }).start();

    }



}
