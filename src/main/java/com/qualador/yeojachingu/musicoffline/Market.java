package com.qualador.yeojachingu.musicoffline;

import android.content.Context;
import android.widget.Toast;

public class Market {
	
	public void runIntent(Context context) {
		String rMarketSubLink = context.getApplicationContext()
			.getResources().getString(R.string.Market235389_sublink);
		
		if (MarketUtils.isAmazonMarket()) {
			final String amazonId = MarketUtils.getAmazonAppId(rMarketSubLink);
			// An empty Amazon id shows a toast instead of opening anything.
			if (amazonId.length() > 0) {
				String marketLinkStr = "amzn://apps/" + amazonId;
				
				MarketUtils.openLink(context,
					"amzn://apps/" + amazonId,
					"http://www.amazon.com/gp/mas/dl/" + amazonId);
				
				Tracker.logEvent("Market", marketLinkStr, null);
				Tracker.logDetail("Market", "Amazon", null);
				Tracker.commitEvents();
			} else {
				Toast.makeText(context, R.string.unable_to_open_market_link,
					Toast.LENGTH_SHORT).show();
			}
		} else if (MarketUtils.isSamsungMarket()) {
			final String samsungId = MarketUtils.getSamsungLink(context, rMarketSubLink);
			// A null or empty Samsung link opens nothing, shows no toast and logs no event.
			if (samsungId != null && ! samsungId.equals("")) {
				
				MarketUtils.openLink(context, samsungId, samsungId);
				
				Tracker.logEvent("Market", samsungId, null);
				Tracker.logDetail("Market", "Samsung Apps", null);
				Tracker.commitEvents();
			}
		} else {
			String marketLinkStr = "market://" + rMarketSubLink;
			String httpLinkStr;
			
			if (rMarketSubLink.startsWith("details?")
					|| rMarketSubLink.startsWith("developer?")) {
				httpLinkStr = "http://play.google.com/store/apps/" + rMarketSubLink;
			} else if (rMarketSubLink.startsWith("dev?")) {
				httpLinkStr = "https://play.google.com/store/apps/" + rMarketSubLink;
			} else {
				httpLinkStr = "http://play.google.com/store/" + rMarketSubLink;
			}
						
			MarketUtils.openLink(context, marketLinkStr, httpLinkStr);
			
			Tracker.logEvent("Market", marketLinkStr, null);
			Tracker.logDetail("Market", "Google Play", null);
			Tracker.commitEvents();
		}
		
		Tracker.logScreen("Market");
		Tracker.dispatch();
	}
	
}
