package guru.sekumpul.lengkap.sekumpul.guru;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

/** Intents that hand links to other apps and to this app's screens, and the store this build is for. */
final class IntentHelper {
    /** The store this build is published in: "play", "amazon" or "custom" (R.string.custom_store_url). */
    static final String STORE = "play";

    private IntentHelper() {
    }

    static boolean isAmazonStore() {
        return "amazon".equals(STORE);
    }

    static boolean isCustomStore() {
        return "custom".equals(STORE);
    }

    /** An intent for an sms or smsto link: compose a message to its number. */
    static Intent createIntent(Uri uri, String scheme) {
        return new Intent(Intent.ACTION_SENDTO, uri);
    }

    /**
     * Opens the screen an andromo://ScreenClass/page link names, handing it the page; false when
     * no such screen exists.
     */
    static boolean openAppLink(Context context, Uri uri) {
        Intent intent = new Intent().setClassName(context, context.getPackageName() + "." + uri.getHost());
        if (uri.getPath() != null && uri.getPath().length() > 0)
            intent.putExtra("guru.sekumpul.lengkap.sekumpul.guru.NAVIGATION_PAGE", uri.getPath());
        try {
            context.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException e) {
            return false;
        }
    }

    /** Opens the URL in the app that views it; ActivityNotFoundException when none does. */
    static void openUrl(Context context, String url) {
        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    /** Opens url, or fallbackUrl when no app opens url; a toast when neither opens. */
    static void openUrlWithFallback(Context context, String url, String fallbackUrl) {
        try {
            openUrl(context, url);
        } catch (ActivityNotFoundException e) {
            try {
                openUrl(context, fallbackUrl);
            } catch (ActivityNotFoundException e2) {
                Toast.makeText(context, R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /** The id parameter of a store link such as "details?id=com.example.app", or "". */
    static String extractPackageName(String storeLink) {
        String id = Uri.parse("market://" + storeLink).getQueryParameter("id");
        return id == null ? "" : id;
    }

    /** The custom store's address for the link's app: R.string.custom_store_url and the package, or "" when none is set. */
    static String getCustomStoreUrl(Context context, String storeLink) {
        String storeUrl = context.getString(R.string.custom_store_url);
        return storeUrl.length() == 0 ? "" : storeUrl + extractPackageName(storeLink);
    }
}
