/*
 * Shows HTML content in a WebView and decides, for each link the page follows, whether the WebView
 * loads it or it goes to another app through an intent (dialer, SMS, mail, maps, market, YouTube,
 * app links, or any non-local URL when externalUrlMode is on). UrlWebViewClient does that routing
 * and keeps lastUrl so an about:blank navigation can replay the previous link.
 * LocationChromeClient answers page geolocation prompts, and may first ask for runtime location
 * permission. It parks the WebView callback in pendingGeoCallback and pendingGeoOrigin, which
 * onRequestPermissionsResult answers under request code 1. Page start and finish toggle
 * pageLoading and the refresh menu animation, while onPause and onResume forward to the WebView
 * and stop or start cookie syncing.
 */
package guru.sekumpul.lengkap.sekumpul.guru;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/** Activity that displays HTML content in a WebView, handing telephone, e-mail, market, map, and video URLs to other apps. */
public class Html85218 extends AndromoActivity {
	
	/**
	 * Chrome client that handles storage quota and geolocation requests coming from page scripts.
	 */
	private final class LocationChromeClient extends WebChromeClient {
		@Override
		public final void onExceededDatabaseQuota(final String url, final String databaseIdentifier, final long currentQuota, final long estimatedSize,
				final long totalQuota, final WebStorage.QuotaUpdater updater) {
			// Grants twice the size the page asked for; an estimate of 5 MB raises the quota to 10
			// MB.
			updater.updateQuota(estimatedSize * 2);
		}

		@Override
		public final void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
			// Allows location only when geolocationEnabled is set and both fine and coarse
			// permissions are already granted. The final false argument tells the WebView not to
			// remember the decision, so each prompt is asked again.
			if (geolocationEnabled)
				if (ContextCompat.checkSelfPermission(Html85218.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
						ContextCompat.checkSelfPermission(Html85218.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)
					callback.invoke(origin, true, false);
				else { // location permissions aren't granted yet
					// save pending callback so it can be invoked once the permission request is answered
					pendingGeoCallback = callback;
					// These two fields are read later by the dialog listeners or by
					// onRequestPermissionsResult, which answer the WebView once the user decides.
					pendingGeoOrigin = origin;

					// show an explanation first if the system suggests one
					if (ActivityCompat.shouldShowRequestPermissionRationale(Html85218.this, Manifest.permission.ACCESS_FINE_LOCATION) ||
							ActivityCompat.shouldShowRequestPermissionRationale(Html85218.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
						final String message = getString(R.string.location_permission_request);
						// Shared by both dialog buttons; which tells them apart.
						final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(final DialogInterface dialog, final int which) {
								// Any other button leaves the pending callback unanswered.
								switch (which) {
								case DialogInterface.BUTTON_POSITIVE:
									// Request code 1 must match the case in
									// onRequestPermissionsResult, or the pending callback is never
									// answered.
									ActivityCompat.requestPermissions(Html85218.this, locationPermissions, 1);
									break;
								case DialogInterface.BUTTON_NEGATIVE:
									// Declining the explanation denies the page without asking the
									// system.
									pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
									break;
								default:
									break;
								}
							}
						};

						// on cancel, invoke callback with denied permission
						final DialogInterface.OnCancelListener onCancel = new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(final DialogInterface dialog) {
								// Dismissing the dialog by back or outside touch is treated like
								// the negative button.
								pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
							}
						};

						// The same listener serves OK and Cancel, and the cancel listener covers
						// dismissal without a button.
						final AlertDialog.Builder alertDialogBuilder =
								new AlertDialog.Builder(Html85218.this).setMessage(message).setPositiveButton(android.R.string.ok, listener)
										.setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(onCancel);
						alertDialogBuilder.create().show();
					} else
						ActivityCompat.requestPermissions(Html85218.this, locationPermissions, 1);
				}
			else
				callback.invoke(origin, false, false);
		}
	}
	
	/**
	 * WebView client that routes each navigation to the WebView or to another app, and drives the
	 * loading indicator.
	 */
	private final class UrlWebViewClient extends WebViewClient {
		/**
		 * Last URL this client handled or let load; read when about:blank arrives, to repeat or
		 * reload it.
		 */
		String lastUrl = "";

		/**
		 * Records the URI before trying, so a later about:blank can repeat it. Returns true only
		 * if startActivity did not throw; any exception shows a toast instead.
		 */
		private boolean openExternalUri(final Uri uri, final String scheme) {
			boolean retval = false;
			lastUrl = uri.toString();
			try {
				final Intent intent = IntentHelper.createIntent(uri, scheme);
				startActivity(intent);
				retval = true;
			} catch (final Exception e) {
				Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
			}
			return retval;
		}

		/**
		 * Like openExternalUri but with an explicit action. A resource id of 0 suppresses the
		 * failure toast.
		 */
		private boolean startActivityForAction(final String action, final Uri uri, final int intentNotAvailableRstId) {
			boolean retval = false;
			lastUrl = uri.toString();
			try {
				final Intent intent = new Intent(action, uri);
				startActivity(intent);
				retval = true;
			} catch (final Exception e) {
				if (intentNotAvailableRstId != 0)
					Toast.makeText(getApplicationContext(), intentNotAvailableRstId, Toast.LENGTH_SHORT).show();
			}
			return retval;
		}

		@Override
		public final void onLoadResource(final WebView view, final String url) {
		}

		@Override
		public final void onPageFinished(final WebView view, final String url) {
			// Ends the refresh animation that onPageStarted began via startRefreshAnimation.
			pageLoading = false;

			if (refreshItem != null)
				MenuItemCompat.collapseActionView(refreshItem);

			// Flushes cookies set by the finished page to persistent storage.
			CookieSyncManager.getInstance().sync();
		}

		@Override
		public final void onPageStarted(final WebView view, final String url, final Bitmap favicon) {
			// Kept so that onCreateOptionsMenu can start the animation if the menu is built after
			// loading began.
			pageLoading = true;
			startRefreshAnimation();
		}

		@Override
		public final void onReceivedError(final WebView view, final int errorCode, final String description, final String failingUrl) {
		}

		@Override
		public final WebResourceResponse shouldInterceptRequest(final WebView view, final String url) {
			return super.shouldInterceptRequest(view, url); // Let the superclass attempt to handle this
		}

		/**
		 * Returns true when the URL was dealt with here and the WebView must not load it, false to
		 * let the WebView load it. Checks run in order: app links first, then each special scheme,
		 * then external mode, then the asset and about:blank cases, then the default. SMS links go
		 * through this chain only when externalUrlMode is off; otherwise they reach the
		 * external-mode branch.
		 */
		private boolean handleUrlOverride(final WebView view, final Uri uri) {
			boolean retval = true;

			final String scheme = uri.getScheme();
			final String urlString = uri.toString();
			if (UriUtils.isAppLink(uri)) {
				if (!IntentHelper.openAppLink(Html85218.this, uri))
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.getDisplayString(uri)), Toast.LENGTH_SHORT).show();
				lastUrl = uri.toString();
			} else if ("tel".equals(scheme))
				startActivityForAction(
						Intent.ACTION_DIAL,
						UriIntentBuilder.buildUri(UriUtils.toDialUri(uri), 5432),
						R.string.dialer_not_available);
			else if (!externalUrlMode && ("sms".equals(scheme) || "smsto".equals(scheme)))
				openExternalUri(
						UriIntentBuilder.buildUri(uri, 5432),
						scheme);
			else if ("mailto".equals(scheme))
				startActivityForAction(
						Intent.ACTION_VIEW,
						UriIntentBuilder.buildUri(uri, 5418),
						R.string.no_email_clients_configured);
			else if ("geo".equals(scheme))
				startActivityForAction(
						Intent.ACTION_VIEW,
						UriIntentBuilder.buildUri(uri, 5418),
						R.string.no_app_found_to_open_map_location);
			else if ("market".equals(scheme))
				startActivityForAction(
						Intent.ACTION_VIEW,
						UriIntentBuilder.buildUri(uri, 5432),
						R.string.no_app_found_to_open_market_link);
			else if ("vnd.youtube".equals(scheme))
				startActivityForAction(
						Intent.ACTION_VIEW,
						UriIntentBuilder.buildUri(uri, 5383),
						R.string.no_app_found_to_open_url);
			else if (externalUrlMode) {
				// In external mode, non-local URLs leave the app and local ones still load in the
				// WebView.
				Uri internalOrExternalUri = null;
				String internalOrExternalUriString = null;
				try {
					// A non-local URL is converted and opened outside, leaving retval true so the
					// WebView stays on the current page.
					if (!UriUtils.isLocalUri(uri)) {
						internalOrExternalUri = UriIntentBuilder.toExternalUri(uri);
						internalOrExternalUriString = internalOrExternalUri.toString();
						try {
							IntentHelper.openUrl(view.getContext(), internalOrExternalUriString);
						} catch (final ActivityNotFoundException e) {
							Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
						}
						lastUrl = internalOrExternalUriString;
					} else { // going to a local URL from the app
						retval = false;
						lastUrl = urlString;
					}
				} catch (final Exception e) {
					// the URL could not be opened
					if (UriUtils.isLocalUri(uri)) {
						// Picks the URL shown in the toast: the original for local URLs, the
						// converted one if conversion succeeded before the failure, otherwise the
						// original.
						Toast.makeText(getApplicationContext(),
								getString(R.string.failed_to_open_url, UriUtils.formatForDisplay(UriUtils.getDisplayString(uri))), Toast.LENGTH_SHORT).show();
						lastUrl = urlString;
					} else if (internalOrExternalUri != null) {
						Toast.makeText(getApplicationContext(),
								getString(R.string.failed_to_open_url, UriUtils.getDisplayString(internalOrExternalUri)), Toast.LENGTH_SHORT).show();
						lastUrl = internalOrExternalUriString;
					} else {
						Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.getDisplayString(uri)), Toast.LENGTH_SHORT).show();
						lastUrl = urlString;
					}
				}
			} else if ("file:///android_asset/webkit/".equals(urlString))
				retval = false;
			else if ("about:blank".equalsIgnoreCase(urlString)) {
				// if the last loaded URL uses one of the handled schemes, handle it again instead of about:blank;
				// otherwise reload the last URL
				final Uri lastUri = Uri.parse(lastUrl);
				String lastUriScheme;
				// Matches the schemes handled above plus andromo. retval stays true, so the blank
				// page itself never loads; for example, if lastUrl was tel:123, the dialer opens
				// again.
				boolean isAndromoUri =
						lastUri != null &&
						(("andromo".equals(lastUriScheme = lastUri.getScheme())) ||
								("tel".equals(lastUriScheme)) ||
								("mailto".equals(lastUriScheme)) ||
								("geo".equals(lastUriScheme)) ||
								("market".equals(lastUriScheme)) ||
								("vnd.youtube".equals(lastUriScheme)) ||
								("sms".equals(lastUriScheme)) ||
								("smsto".equals(lastUriScheme)));
				if (isAndromoUri) {
					// Recursive re-dispatch of the previous link; its own return value is ignored.
					handleUrlOverride(view, lastUri);
				} else {
					view.loadUrl(lastUrl);
				}
			} else {
				// Plain URLs load in the WebView and become the new lastUrl.
				retval = false;
				lastUrl = urlString;
			}
			return retval;
		}
		
		/**
		 * Request-based callback used on API 24 and later; it shares the routing with the string
		 * variant.
		 */
		@Override
		@TargetApi(Build.VERSION_CODES.N)
		public final boolean shouldOverrideUrlLoading(final WebView view, final WebResourceRequest request) {
			return handleUrlOverride(view, request.getUrl());
		}

		/**
		 * String-based callback used on older platforms.
		 */
		@Override
		public final boolean shouldOverrideUrlLoading(final WebView view, final String urlString) {
			boolean retval;
			if (urlString != null && !urlString.equals("")) {
				final Uri uri = Uri.parse(urlString);
				retval = handleUrlOverride(view, uri);
			} else {
				// Null or empty URLs are blocked from loading but still stored as lastUrl.
				retval = true;
				lastUrl = urlString;
			}
			return retval;
		}
	}

	/**
	 * Both permissions are requested together, and onRequestPermissionsResult allows the page only
	 * if every one is granted.
	 */
	private static String[] locationPermissions = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};

	// checks whether the parent activity can be reached
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	WebView webView;
	MenuItem refreshItem; // convenience reference to the Options Menu item
	/**
	 * String resource id of the app's name. -1 means not resolved yet; onCreate fills it in once.
	 */
	int appNameId = -1;
	
	private int state = -1;
	/**
	 * When true, every non-local link opens outside the app instead of in the WebView.
	 */
	private boolean externalUrlMode = false;
	private boolean pageLoading = false;
	/**
	 * Gates both the WebView geolocation setting in onCreate and the prompt handling in
	 * LocationChromeClient.
	 */
	private boolean geolocationEnabled = false;
	/**
	 * Drives the zoom controls, zoom support, overview mode and wide viewport together in
	 * onCreate.
	 */
	private boolean zoomEnabled = true;
	
	/**
	 * Set while a geolocation prompt waits for the permission answer; cleared after
	 * onRequestPermissionsResult invokes it.
	 */
	private GeolocationPermissions.Callback pendingGeoCallback = null;
	private String pendingGeoOrigin = null;
	
	/**
	 * Looks up a public no-argument WebView method by name and calls it. Lookup or call failures
	 * are swallowed, so the call does nothing where the method is unavailable.
	 */
	private void invokeWebViewMethod(final String methodName) {
		if (webView != null)
			try {
				Method method = WebView.class.getMethod(methodName);
				method.invoke(webView);
			} catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
				// ignore exception since we can get here for old versions of Android
			}
	}

	/**
	 * Expands the refresh item's action view as a loading indicator; does nothing before the
	 * options menu exists.
	 */
	protected final void startRefreshAnimation() {
		if (refreshItem != null)
			MenuItemCompat.expandActionView(refreshItem);
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Html85218_activity_title);
	}
	
	@Override
	protected String getActivityTypeForAnalytics() {
		return "HTML Archive";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}
	
	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}
	
	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}
	
	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Resolved only once per instance, while it still holds the -1 sentinel.
		if (appNameId == -1)
			appNameId = AppNameResolver.resolve(this);

		setToolbarTitle(R.string.Html85218_activity_title);
		
		// Must run before CookieSyncManager.getInstance is used in onResume, onPause and
		// onPageFinished.
		CookieSyncManager.createInstance(this);

		webView = (WebView) findViewById(R.id.webView1);
		webView.setWebChromeClient(new LocationChromeClient());
		if (geolocationEnabled)
			webView.getSettings().setGeolocationEnabled(true);
		webView.setWebViewClient(new UrlWebViewClient());
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setLightTouchEnabled(true);
		webView.getSettings().setDatabaseEnabled(true);
		// Database path built from the package name, e.g. package a.b gives
		// /data/data/a.b/databases/.
		webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
		webView.getSettings().setDomStorageEnabled(true);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			// block plain-HTTP content inside secure pages
			webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
			CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
		}
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO)
			webView.getSettings().setPluginState(android.webkit.WebSettings.PluginState.ON);
		webView.getSettings().setBuiltInZoomControls(zoomEnabled);
		webView.getSettings().setDisplayZoomControls(false);
		webView.getSettings().setSupportZoom(zoomEnabled);
		webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
		webView.getSettings().setUseWideViewPort(zoomEnabled);
		
		// hand downloadable content to another app
		webView.setDownloadListener(new DownloadListener() {
			@Override
			public final void onDownloadStart(final String url, final String userAgent, final String contentDisposition, final String mimetype, final long contentLength) {
				final Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setDataAndType(Uri.parse(url), mimetype);
				try {
					startActivity(intent);
				} catch (final ActivityNotFoundException e) {
					IntentHelper.openUrl(webView.getContext(), url);
				}
			}
		});		

		String navPage = "";
		final Intent intent = getIntent();
		if (intent != null)
			navPage = intent.getStringExtra("guru.sekumpul.lengkap.sekumpul.guru.NAVIGATION_PAGE");

		if (navPage != null && !navPage.equals("")) {
			final String htmlPage = "file:///android_asset/Html85218" + navPage;
			webView.loadUrl(htmlPage);
		} else if (savedInstanceState != null)
			webView.restoreState(savedInstanceState);
		else
			webView.loadUrl(getString(R.string.Html85218_webview_content));

		findViewById(R.id.contentAdLayout);
		final int containerId = ResourceIds.Ads.container;
		AdManager.initialize();
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		final MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.webview_options_menu, menu);

		// Kept for the page-load callbacks, which expand and collapse this item.
		refreshItem = menu.findItem(R.id.refresh);
		if (pageLoading) // menu created after the actual page loading has started
			startRefreshAnimation();

		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	public boolean onKeyDown(final int keyCode, final KeyEvent event) {
		boolean retval = false;
		// Back walks the WebView history first and only then falls to the default behaviour.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
		    webView.goBack();
		    retval = true;
		}
		else
			retval = super.onKeyDown(keyCode, event);
		return retval;
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		boolean retval = true;
		switch (item.getItemId()) {
		case R.id.refresh:
			// Reload triggers onPageStarted, which restarts the refresh animation.
			if (webView != null)
				webView.reload();
			retval = true;
			break;
		default:
			retval = super.onOptionsItemSelected(item);
			break;
		}
	
		return retval;
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		
		invokeWebViewMethod("onPause");
		CookieSyncManager.getInstance().stopSync();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case 1:
				// When no callback is pending, control falls through to the default case and the
				// result goes to the superclass.
				if (pendingGeoCallback != null && pendingGeoOrigin != null) { // the permission result is for the pending webView request
					// allow only if every requested permission was granted
					boolean allowed = true;
					// An empty grantResults array, as for an interrupted request, counts as a
					// denial.
					if (grantResults.length > 0) {
						for (int result : grantResults)
							if (result != PackageManager.PERMISSION_GRANTED) {
								allowed = false;
								break;
							}
					} else
						allowed = false;
					pendingGeoCallback.invoke(pendingGeoOrigin, allowed, false);
					// Cleared so a later result with code 1 is not matched to an answered prompt.
					pendingGeoCallback = null;
					pendingGeoOrigin = null;
					break;
				}
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		invokeWebViewMethod("onResume");
		CookieSyncManager.getInstance().startSync();
	}

	@Override
	public void onSaveInstanceState(final Bundle outState) {
		super.onSaveInstanceState(outState);
		// Pairs with restoreState in onCreate, which is used only when no navigation page extra is
		// given.
		webView.saveState(outState);
	}
	
	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}
	
	@Override
	protected void setContentView() {
		setContentView(R.layout.webview_main);
	}
}
