/*
 * Builds a payment-info request URL from the package id, price and pid, and posts it. It returns
 * the response's status message when the server answers 200. The native payment start time is
 * recorded just before the request.
 */
package com.belrato.inappbilling.util;

import com.belrato.hd.gold.HttpResponse;
import com.belrato.hd.gold.QueryString;
import com.belrato.hd.gold.BelratoConfigs;
import com.belrato.hd.gold.Utils;
import com.belrato.hd.gold.gold;

import java.io.UnsupportedEncodingException;

public class ShareItHelper
{
	public static String getPaymentInfo(String packageId, String price, String pid)
	{
		String requestUrl = buildURL(packageId, price, pid);
		gold.callNativeTrackPaymentStartTime();
		HttpResponse response = Utils.postHTTP(requestUrl);

		// Any status other than 200 yields null, which the caller handles the same way as an empty
		// result.
		if (response.getStatusCode() != 200) {
			return null;
		} else {
			return response.getStatusMessage();
		}
	}

	private static String buildURL(String packageId,String price, String pid)
	{
		String url = BelratoConfigs.BINGO_PAYMENT_SERVER_ADDRESS + "/user/getPaymentInfo";
		QueryString queryString = new QueryString();
		try {
			queryString.add("pid", pid);
			queryString.add("package_id", packageId);
			queryString.add("price", price);
			url += "?" + queryString.getQuery();
		} catch (UnsupportedEncodingException e) {
			// If encoding fails, the base URL is returned with no query string at all.
			e.printStackTrace();
		}
		return url;
	}
}
