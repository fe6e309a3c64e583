/*
 * Opens the store page named by its own string resource, choosing the Amazon, alternate-market or
 * Google Play link form.
 */
package com.mivorio.dev137436.app344417;

import android.content.Context;
import android.widget.Toast;

public class Market27425 {
	public void runIntent(Context context) {
		String sublink = context.getApplicationContext().getResources().getString(R.string.Market27425_sublink);

		if (MarketUtils.isAmazonMarket()) {
			// App is running on Amazon
			String appId = MarketUtils.getAmazonAppId(sublink);

			// With no Amazon app id, only a toast is shown and no link opens.
			if (appId.length() > 0) {
				String appUrl = "amzn://apps/" + appId;
				String marketUrl = "http://www.amazon.com/gp/mas/dl/" + appId;
				MarketUtils.openMarketLink(context, appUrl, marketUrl);
			} else {
				Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
			}
		} else if (MarketUtils.isAlternateMarket()) {
			// App is running on an alternate market
			String marketLink = MarketUtils.getAlternateMarketLink(context, sublink);

			// The alternate link serves as both the app URL and the web URL; null or empty opens
			// nothing.
			if (marketLink != null && !marketLink.equals("")) {
				String appUrl = marketLink;
				String marketUrl = marketLink;
				MarketUtils.openMarketLink(context, appUrl, marketUrl);
			}
		} else {
			// App is running on Google Play
			String appUrl = "market://" + sublink;
			String marketUrl = "http://play.google.com/store/";
			if (sublink.startsWith("details?") || sublink.startsWith("developer?")) {
				marketUrl += "apps/" + sublink;
			} else if (sublink.startsWith("dev?")) {
				marketUrl = "https://play.google.com/store/apps/" + sublink;
			} else {
				marketUrl += sublink;
			}
			MarketUtils.openMarketLink(context, appUrl, marketUrl);
		}
	}
}
