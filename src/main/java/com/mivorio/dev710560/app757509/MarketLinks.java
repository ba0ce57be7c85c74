package com.mivorio.dev710560.app757509;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

/**
 * Store links: which store this build is published in, and opening a store page.
 */
final class MarketLinks {
	/** The store this build is published in: "google", "amazon" or another store's name. */
	static final String STORE = "google";

	static boolean isAmazon() {
		return "amazon".equals(STORE);
	}

	static boolean isAlternateStore() {
		return !isAmazon() && !"google".equals(STORE);
	}

	/** The package id of a sublink such as "details?id=com.example&hl=en", or "" when it has none. */
	static String extractId(String link) {
		int start = link.indexOf("id=");
		if (start < 0) {
			return "";
		}
		int end = link.indexOf('&', start);
		return link.substring(start + 3, end < 0 ? link.length() : end);
	}

	/** The market link when an installed store opens it, otherwise null. */
	static String resolveLink(Context context, String link) {
		String uri = "market://" + link;
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
		return intent.resolveActivity(context.getPackageManager()) != null ? uri : null;
	}

	/** Opens uri, or fallbackUrl when nothing opens uri; a toast tells when neither opens. */
	static void openLink(Context context, String uri, String fallbackUrl) {
		try {
			context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(uri)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
		}
		catch (ActivityNotFoundException e) {
			try {
				context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(fallbackUrl)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
			}
			catch (ActivityNotFoundException e2) {
				Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
			}
		}
	}
}
