package com.qualador.yeojachingu.musicoffline;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

/**
 * Tells which app store the device uses and opens links to it.
 */
public final class MarketUtils {
	private static final String DETAILS_PREFIX = "details?id=";

	private MarketUtils() {}

	public static boolean isAmazonMarket() {
		return "Amazon".equalsIgnoreCase(Build.MANUFACTURER);
	}

	public static boolean isSamsungMarket() {
		return "samsung".equalsIgnoreCase(Build.MANUFACTURER);
	}

	/**
	 * The package id of a "details?id=" sublink, or "" when there is none.
	 */
	public static String getAmazonAppId(String sublink) {
		if (sublink != null && sublink.startsWith(DETAILS_PREFIX)) {
			return sublink.substring(DETAILS_PREFIX.length());
		}
		return "";
	}

	/**
	 * The Samsung store's link to the package id of the sublink, or null when there is none.
	 */
	public static String getSamsungLink(Context context, String sublink) {
		String appId = getAmazonAppId(sublink);
		return (appId.length() > 0 ? "samsungapps://ProductDetail/" + appId : null);
	}

	/**
	 * Views marketLink, or httpLink when no app can open marketLink.
	 */
	public static void openLink(Context context, String marketLink, String httpLink) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(marketLink));
		if (!(context instanceof Activity)) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		try {
			context.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			intent.setData(Uri.parse(httpLink));
			context.startActivity(intent);
		}
	}
}
