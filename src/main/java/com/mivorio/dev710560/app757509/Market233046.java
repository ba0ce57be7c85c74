/*
 * Opens the store page named by the Market233046_sublink string resource, choosing Amazon, an
 * alternate store or Google Play according to MarketLinks checks.
 */
package com.mivorio.dev710560.app757509;

import android.content.Context;
import android.widget.Toast;

public class Market233046 {
    public void runIntent(Context context) {
        String link = context.getApplicationContext().getResources().getString(R.string.Market233046_sublink);
        if (MarketLinks.isAmazon()) {
            String id = MarketLinks.extractId(link);
            // An empty extracted id means no Amazon link can be built, so the user sees a toast
            // instead.
            if (id.length() > 0) {
                MarketLinks.openLink(context, "amzn://apps/" + id, "http://www.amazon.com/gp/mas/dl/" + id);
            }
            else {
                Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
            }
        }
        else if (MarketLinks.isAlternateStore()) {
            String resolvedLink = MarketLinks.resolveLink(context, link);
            // A null or empty resolved link does nothing and shows no message.
            if ((resolvedLink != null) && !resolvedLink.equals("")) {
                MarketLinks.openLink(context, resolvedLink, resolvedLink);
            }
        }
        else {
            MarketLinks.openLink(context, "market://" + link,
                    link.startsWith("details?") || link.startsWith("developer?")
                            ? "http://play.google.com/store/apps/" + link
                            : link.startsWith("dev?")
                                    ? "https://play.google.com/store/apps/" + link
                                    : "http://play.google.com/store/" + link);
        }
    }
}
