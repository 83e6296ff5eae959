/*
 * Drives a ShareIt purchase. startShareItPayment fetches order data on the calling thread, then on
 * the UI thread turns it into merchant parameters and launches the pay SDK. The SDK answers
 * through SPCallBack, which, like the early failure paths, ends in onPurchaseFinished to send
 * stats and notify the native side. Shared state is static: the singleton made by init,
 * paymentBlockMsg, and gold.is_payment_in_progress. init must run first, since getInstance
 * otherwise returns null.
 */
package com.belrato.inappbilling.util;

import android.content.Context;
import android.os.Message;

import com.belrato.hd.gold.StatsController;
import com.belrato.hd.gold.gold;
import com.talnero.paysdk.base.config.SPBuildType;
import com.talnero.paysdk.base.config.SPConfigManager;
import com.talnero.paysdk.pay.entry.SPMerchantParam;
import com.talnero.paysdk.pay.entry.SPPayCallback;
import com.talnero.paysdk.pay.entry.SPPayService;

import java.lang.ref.WeakReference;

import org.json.JSONException;
import org.json.JSONObject;

public class ShareItPaymentService
{

	private static final int MSG_SHOW_RESULT = 3;
	/**
	 * Filled by createPurchaseData when the server blocks payment; a non-empty value makes the UI
	 * path show it in a dialog.
	 */
	private static String paymentBlockMsg = "";
	private static final String TAG = "ShareIT.Payment";
	private WeakReference<gold> activityRef;
	private static ShareItPaymentService shareItPaymentService;

	public static void init(WeakReference<gold> activityRef)
	{
		// Replaces any earlier instance; the activity is dereferenced right away, so the reference
		// must still hold a live activity.
		shareItPaymentService = new ShareItPaymentService();
		getInstance().activityRef = activityRef;
		SPPayService.init(getInstance().getActivity().getApplication());
	}

	public static ShareItPaymentService getInstance()
	{
		return shareItPaymentService;
	}

	public gold getActivity()
	{
		return activityRef != null ? activityRef.get() : null;
	}

	/**
	 * A paymentBlockMsg key stores the message, logs a payment_blocked stat and returns null.
	 * Otherwise the six order fields are read with get, so any missing key throws JSONException.
	 * An empty orderId or token also yields null.
	 */
	public SPMerchantParam createPurchaseData(String orderData, String pid) throws JSONException
	{
		SPMerchantParam.Builder paramBuilder = new SPMerchantParam.Builder();
		JSONObject jsonObject = new JSONObject(orderData);
		if (jsonObject.has("paymentBlockMsg")) {
			paymentBlockMsg = jsonObject.get("paymentBlockMsg").toString();
			if (getActivity() != null) {
				StatsController.sharedController().sendCounterStats(
						getActivity().getApplicationContext(),
						"purchase",
						1,
						"startPurchaseFlow",
						"initiate",
						"payment_blocked",
						"", gold.getSessionId());
			}
			return null;
		}
		String orderId = jsonObject.get("orderId").toString();
		String token = jsonObject.get("token").toString();
		String merchantId = jsonObject.get("merchantId").toString();
		String country = jsonObject.get("country").toString();
		String currency = jsonObject.get("currency").toString();
		String price = jsonObject.get("price").toString();
		if (orderId.isEmpty() || token.isEmpty()) {
			return null;
		}
		try {
			paramBuilder.setMerchantId(merchantId)
					.setOrderId(orderId)
					.setAmount(price)
					.setCurrency(currency)
					.setSubject("Test Payment")
					.setCustId(pid)
					.setToken(token)
					.setCountryCode(country)
					.setDescription("")
					.setMail("")
					.setMobileNo("")
					.setExtra("");
		} catch (Exception e) {
			// If a setter throws, its message goes into the extra field and a parameter object is
			// still built.
			e.printStackTrace();
			paramBuilder.setExtra(e.getMessage());
		}
		return paramBuilder.build();
	}

	public static void startShareItPayment(final String price, final String packageID, final String pid)
			throws JSONException
	{
		// Set before any check; only onPurchaseFinished and SPCallBack.onResult clear it.
		gold.is_payment_in_progress = true;
		final ShareItPaymentService instance = getInstance();
		if (instance != null && instance.getActivity() != null) {
			StatsController.sharedController().sendCounterStats(
					getInstance().getActivity().getApplicationContext(),
					"purchase",
					1,
					"startPurchaseFlow",
					"initiate",
					"",
					packageID,
					gold.getSessionId());
			// Blocking HTTP call on the caller's thread; only the work below is moved to the UI
			// thread.
			final String paymentInfo = ShareItHelper.getPaymentInfo(packageID, price, pid);
			if (paymentInfo != null && !paymentInfo.isEmpty()) {
				if (instance.getActivity() != null) {
					instance.getActivity().runOnUiThread(new Runnable()
					{
						@Override
						public void run()
						{
							SPMerchantParam param = null;
							try {
								param = instance.createPurchaseData(paymentInfo, pid);
							} catch (JSONException e) {
								e.printStackTrace();
							}
							if (param == null) {
								if (!paymentBlockMsg.isEmpty())
									gold.showNativeDialog(
											instance.getActivity().getApplicationContext().toString(),
											"Payment Stopped",
											paymentBlockMsg,
											"Okay",
											"");
								// Reports code 3000. That is not 10001, so onPurchaseFinished
								// takes the non-pending branch with an empty orderId.
								instance.onPurchaseFinished(
										null,
										"",
										packageID,
										3000);
								return;
							}
							SPCallBack callback = new SPCallBack(packageID, param);
							SPPayService spPayService = new SPPayService();
							SPConfigManager.setBuildType(SPBuildType.Prod);
							spPayService.startPayActivity(instance.getActivity(), param, callback);
						}
					});
				}
			} else {
				instance.onPurchaseFinished
						(null,
								"",
								packageID,
								3000);
			}
		}
	}

	/**
	 * Always clears the in-progress flag, then acts only if an activity is still held. Code 10001
	 * counts as pending: it logs purchase_pending and tells the native side the order is
	 * processing. Any other code logs purchase_complete and passes the package and order id to
	 * callNativeProcessPurchase. The order id is empty when params is null.
	 */
	public void onPurchaseFinished(SPMerchantParam params, String message, String packageId, int responseCode)
	{

		gold.is_payment_in_progress = false;
		String orderId = (params == null ? "" : params.getOrderId());
		ShareItPaymentService instance = getInstance();
		if (instance.getActivity() != null) {
			StatsController.sharedController().sendCounterStats(
					getInstance().getActivity().getApplicationContext(),
					"purchase",
					1,
					packageId,
					Integer.toString(responseCode),
					message,
					gold.getModel(),
					gold.getSessionId());
			if (responseCode != 10001) {
				StatsController.sharedController().sendCounterStats(
						getInstance().getActivity().getApplicationContext(),
						"purchase_complete",
						1,
						packageId,
						Integer.toString(responseCode),
						message,
						gold.getModel(),
						gold.getSessionId());
				gold.callNativeProcessPurchase(
						packageId,
						"",
						orderId);
			} else {
				StatsController.sharedController().sendCounterStats(
						getInstance().getActivity().getApplicationContext(),
						"purchase_pending",
						1,
						packageId,
						Integer.toString(responseCode),
						message,
						gold.getModel(),
						gold.getSessionId());
				gold.callNativeOrderProcessing(false,
						packageId,
						"Pending Order");
			}
		}
	}

	/**
	 * Keeps the package id and merchant parameters from launch, since the SDK result carries only
	 * code, order id, message and signature.
	 */
	private static class SPCallBack implements SPPayCallback
	{
		String packageID = "";
		SPMerchantParam merchantParam = null;

		public SPCallBack(String packageID, SPMerchantParam merchantParam)
		{
			this.packageID = packageID;
			this.merchantParam = merchantParam;
		}

		@Override
		public void onResult(int errorCode, String orderId, String message, String signature)
		{
			gold.is_payment_in_progress = false;
			try {
				JSONObject jsonObj = new JSONObject();
				jsonObj.put("code", errorCode);
				jsonObj.put("message", message);
				jsonObj.put("orderId", orderId);
				jsonObj.put("extra", signature);
				// Finishes with merchantParam's order id, not the orderId handed to onResult.
				getInstance().onPurchaseFinished(merchantParam, message, packageID, errorCode);
				Message msg = new Message();
				msg.what = MSG_SHOW_RESULT;
				msg.obj = jsonObj.toString();
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
}
