/*
 * Tests the Html85218 screen: its page loaded from the app's assets, how its WebViewClient turns
 * links into intents, refresh and back key handling, and the geolocation prompt through runtime
 * permissions. Each test method gets a fresh JUnit instance, so the field initializers build and
 * set up a new activity for each one. follow both asserts that the client takes over a link and
 * pops the activity it started.
 */
package guru.sekumpul.lengkap.sekumpul.guru;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.webkit.GeolocationPermissions;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class Html85218Test {
    /**
     * setup() runs the activity through create, start and resume before the WebView is looked up.
     */
    private final Html85218 screen = Robolectric.buildActivity(Html85218.class).setup().get();
    private final WebView web = screen.findViewById(R.id.webView1);

    /** Follows a link as the page would, and returns the intent it started, or null. */
    private Intent follow(String url) {
        // The client is read back from the WebView's shadow, so the same instance the page would
        // use is tested.
        WebViewClient client = shadowOf(web).getWebViewClient();
        assertTrue(url, client.shouldOverrideUrlLoading(web, url));
        // Null means the click started nothing, as when no app resolves and a toast is shown
        // instead.
        return shadowOf(screen).getNextStartedActivity();
    }

    @Test
    public void loadsItsPageFromTheAppsAssets() throws Exception {
        assertEquals("About", screen.getActionBar().getTitle());
        assertEquals("file:///android_asset/Html85218/index.html", shadowOf(web).getLastLoadedUrl());
        // Opening the asset throws IOException if the loaded page is not among the app's assets.
        screen.getAssets().open("Html85218/index.html").close();
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, web.getSettings().getMixedContentMode());
    }

    @Test
    public void linksStartTheMatchingAppOrToastWhenNoneAnswers() {
        // Phone links open the dialer with the number unchanged.
        Intent dial = follow("tel:555-0100");
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:555-0100", dial.getDataString());
        // Mail, map and store links are all handed on as ACTION_VIEW with the URL as data.
        for (String url : new String[] {"mailto:a@example.com", "geo:1.5,2.5", "market://details?id=x"}) {
            Intent view = follow(url);
            assertEquals(Intent.ACTION_VIEW, view.getAction());
            assertEquals(url, view.getDataString());
        }
        // Web links are not taken over: false keeps them in the WebView.
        assertFalse(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "https://example.com/"));

        // With checkActivities(true), starting an activity that nothing resolves throws instead of
        // being recorded, so the geo link starts nothing and the screen shows its toast.
        shadowOf(screen.getApplication()).checkActivities(true);
        assertNull(follow("geo:1.5,2.5"));
        assertEquals("No app found to show this place", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void refreshReloadsAndBackWalksThePageHistory() {
        // The refresh menu item reloads the WebView once.
        assertTrue(shadowOf(screen).clickMenuItem(R.id.refresh));
        assertEquals(1, shadowOf(web).getReloadInvocations());
        shadowOf(web).setCanGoBack(true);
        // With history to go back to, the back key is consumed by going back in the WebView, and
        // the activity keeps running.
        assertTrue(screen.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertEquals(1, shadowOf(web).getGoBackInvocations());
        assertFalse(screen.isFinishing());
    }

    @Test
    public void locationPromptIsAnsweredAfterThePermissionResult() throws Exception {
        List<String> answers = new ArrayList<>();
        // Records each answer as "origin allow" so the order of answers can be compared as one
        // string.
        GeolocationPermissions.Callback callback = (origin, allow, retain) -> answers.add(origin + " " + allow);
        // As shipped, geolocation is off: the page is refused without asking.
        shadowOf(web).getWebChromeClient().onGeolocationPermissionsShowPrompt("https://a", callback);
        assertEquals("[https://a false]", answers.toString());

        // Sets the private flag through reflection to reach the permission path.
        java.lang.reflect.Field enabled = Html85218.class.getDeclaredField("geolocationEnabled");
        enabled.setAccessible(true);
        enabled.setBoolean(screen, true);
        shadowOf(web).getWebChromeClient().onGeolocationPermissionsShowPrompt("https://b", callback);
        // The page's prompt is held until the permission result for request code 1 arrives.
        assertEquals(1, shadowOf(screen).getLastRequestedPermission().requestCode);
        int granted = PackageManager.PERMISSION_GRANTED;
        // Both results granted, with the permission names left null; the held prompt for origin b
        // is then allowed.
        screen.onRequestPermissionsResult(1, new String[2], new int[] {granted, granted});
        assertEquals("[https://a false, https://b true]", answers.toString());

        // When the system suggests an explanation, a dialog asks first; Cancel refuses.
        shadowOf(screen.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION, true);
        shadowOf(web).getWebChromeClient().onGeolocationPermissionsShowPrompt("https://c", callback);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(screen.getString(R.string.location_permission_request), shadowOf(dialog).getMessage());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // The button's click is delivered through the main looper, so the refusal runs only after
        // idling.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[https://a false, https://b true, https://c false]", answers.toString());
    }
}
