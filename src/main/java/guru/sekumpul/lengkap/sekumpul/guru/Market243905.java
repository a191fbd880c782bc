package guru.sekumpul.lengkap.sekumpul.guru;

import android.content.Context;
import android.widget.Toast;

/** Opens a market link in the matching app store. */
public class Market243905 {
	public void runIntent(final Context context) {
		// get link to the Market from the resource string
		final String navPage = context.getApplicationContext().getResources().getString(R.string.Market243905_sublink);
		
		if (IntentHelper.isAmazonStore())
			// open the Amazon Appstore, falling back to its website
		{
			final String packageName = IntentHelper.extractPackageName(navPage);
			// An empty package name shows a toast instead of opening anything.
			if (packageName.length() > 0)
				IntentHelper.openUrlWithFallback(context, "amzn://apps/" + packageName, "http://www.amazon.com/gp/mas/dl/" + packageName);
			else
				Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
		} else if (IntentHelper.isCustomStore()) {
			final String appUrl = IntentHelper.getCustomStoreUrl(context, navPage);
			// A null or empty custom URL does nothing and shows no toast. The same URL serves as
			// target and fallback.
			if (appUrl != null && !appUrl.equals(""))
				IntentHelper.openUrlWithFallback(context, appUrl, appUrl);
		} else // try to open the Play Store app directly
			IntentHelper.openUrlWithFallback(
					context,
					"market://" + navPage,
					navPage.startsWith("details?") || navPage.startsWith("developer?") ?
							"http://play.google.com/store/apps/" + navPage
								:
								(navPage.startsWith("dev?") ?
										"https://play.google.com/store/apps/" + navPage
											:
											"http://play.google.com/store/" + navPage));
	}
}
