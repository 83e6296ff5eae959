/*
 * Handles Firebase Cloud Messaging callbacks. onNewToken saves the new token with the app's
 * version code in shared preferences, records a debug stat, queues a network-bound WorkManager job
 * to upload the token, and passes the token to CleverTap. onMessageReceived copies the message
 * data into Intent extras. CleverTap payloads are rendered by CleverTap; other payloads are
 * counted and handed to NotificationScheduler, and empty payloads only record a drop. Stats are
 * flushed to disk after every message.
 */
package com.belrato.hd.gold;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

import androidx.work.Constraints;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.clevertap.android.sdk.CleverTapAPI;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

public class FirebaseMessaging extends FirebaseMessagingService {

	private static final String TAG = FirebaseMessaging.class.getSimpleName();
	public static final String PROPERTY_REG_ID = "registration_id";
	private static final String PROPERTY_APP_VERSION = "appVersion";
	

	@Override
	public void onNewToken(String registrationId)
	{
		try {
			// The token and the versionCode it arrived under are saved together; apply writes them
			// asynchronously.
			final SharedPreferences prefs = getGCMPreferences(getApplicationContext());
			int appVersion = getAppVersion(getApplicationContext());
			Log.i("PlayServices", "Saving regId on app version " + appVersion);
			SharedPreferences.Editor editor = prefs.edit();
			editor.putString(PROPERTY_REG_ID, registrationId);
			editor.putInt(PROPERTY_APP_VERSION, appVersion);
			editor.apply();

			// The stat label tells apart a null token, an empty token and a real one.
			if(registrationId == null){
				StatsController.sharedController().sendCounterStats(getApplicationContext(), "debug", 1, "fcm", "register", "null", "", "");
			}
			else if(registrationId.isEmpty()) {
				StatsController.sharedController().sendCounterStats(getApplicationContext(), "debug", 1, "fcm", "register", "empty", "", "");
			}
			else {
				StatsController.sharedController().sendCounterStats(getApplicationContext(), "debug", 1, "fcm", "register", "success", "", "");
			}

			Log.i("PlayServices", "Device Registered, registrtion Id=" + registrationId);

			// The upload job waits until the device has a network connection; the tag
			// "uploadNewFCMTokenWork" identifies it in WorkManager.
			Constraints constraints = new Constraints.Builder()
					.setRequiredNetworkType(NetworkType.CONNECTED)
					.build();
			OneTimeWorkRequest workRequest = new OneTimeWorkRequest.Builder(BgUploadDeviceTokenWorker.class)
					.setConstraints(constraints)
					.addTag("uploadNewFCMTokenWork")
					.build();
			try {
				WorkManager.getInstance().enqueue(workRequest);
				Log.d(TAG, "enqued");
			} catch (Exception e) {
				FirebaseCrashlytics.getInstance().recordException(e);
				StatsController.sharedController().sendCounterStats(getApplicationContext(), "debug", 1, "bguploaddevicetokentrycatch", "onNewToken", "android", "", "");
			}



		} catch (Exception e) {
			Log.i(TAG, "Error :" + e.getMessage());
		}

		// Runs outside the try block, so CleverTap gets the token even if storing it, sending
		// stats or scheduling threw.
		CleverTapAPI.getDefaultInstance(getApplicationContext()).pushFcmRegistrationId(registrationId,true);

	}

	@Override
	public void onMessageReceived(RemoteMessage remoteMessage)
	{
		boolean isEmpty = remoteMessage.getData().size() <= 0;

		if(!isEmpty)
		{
			Map<String, String> messageMap = remoteMessage.getData();
			Intent new_intent = new Intent();
			for (Map.Entry<String, String> entry : messageMap.entrySet()) {
				new_intent.putExtra(entry.getKey(), entry.getValue());
			}

			// The copied extras let CleverTap decide whether the payload is its own.
			if(CleverTapAPI.getNotificationInfo(new_intent.getExtras()).fromCleverTap){
				CleverTapAPI.createNotification(getApplicationContext(),new_intent.getExtras());
			}else {
				String ptStat = "";
				Bundle extras = new_intent.getExtras();
				// The receive stat is labelled with the phylum_tracking value, or
				// "nophylumTracking" when that key is absent.
				if(extras.containsKey("phylum_tracking"))
					ptStat = extras.getString("phylum_tracking");
				else
					ptStat = "nophylumTracking";
				StatsController.sharedController().sendCounterStats(getApplicationContext(), "push_notif_client", 1, "clientReceive", ptStat, "", "", "");
				scheduleJob(this, new_intent);
			}
		}
		else
		{
			StatsController.sharedController().sendCounterStats(getApplicationContext(), "push_notif_client", 1,"clientDrop", "emptyData", "", "", "");

		}

		StatsController.sharedController().flushStatsToDiskAsync(this, null);
	}

	/**
	 * Uses the service's own preferences file named after the gold class's simple name; the
	 * context argument is not read.
	 */
	private SharedPreferences getGCMPreferences(Context context)
	{
		return getSharedPreferences(gold.class.getSimpleName(),
				Context.MODE_PRIVATE);
	}

	/**
	 * A missing package is rethrown as a RuntimeException, which the outer catch in onNewToken
	 * absorbs.
	 */
	private static int getAppVersion(Context context)
	{
		try
		{
			PackageInfo packageInfo = context.getPackageManager()
					.getPackageInfo(context.getPackageName(), 0);
			return packageInfo.versionCode;
		} catch (PackageManager.NameNotFoundException e)
		{
			throw new RuntimeException("Could not get package name: " + e);
		}
	}

	public void scheduleJob(Context ctx, Intent intent) {

		NotificationScheduler.enqueueWork(ctx, intent);

	}
}
