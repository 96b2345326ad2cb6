/*
 * Hosts one WebView that shows the app's website inside a native shell built entirely in code: a
 * loading panel, an error panel, a thin progress bar and a bottom bar with two route tabs and a
 * menu button. onCreate builds the views, configures the WebView and its two clients, then
 * restores saved WebView state or loads START_URL. The client callbacks drive the shared flags
 * firstContentReady, pageLoadFailed and backRequestPending, which decide whether the loading
 * panel, the page or the error panel is shown and when the page fades in. Links on the two
 * internal hosts stay in the WebView and anything else goes to another app through
 * openExternalUri. A geolocation prompt is parked in a pending callback until the runtime
 * permission result arrives, and any parked prompt is answered with a denial when it is
 * superseded.
 */
package cn.obvotra.foundstar;

import android.Manifest;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.webkit.CookieManager;
import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;
import android.window.OnBackInvokedDispatcher;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.json.JSONObject;

public class MainActivity extends Activity {
    private static final String START_URL = "https://foundstar.example/";
    private static final String COMMUNITY_URL = "https://foundstar.example/community";
    /**
     * Passed to requestPermissions and matched again in onRequestPermissionsResult to pick out the
     * location result.
     */
    private static final int LOCATION_PERMISSION_REQUEST = 4101;

    private static final int NIGHT = Color.rgb(5, 15, 28);
    private static final int SURFACE = Color.rgb(8, 22, 33);
    private static final int INK = Color.rgb(241, 242, 234);
    private static final int MUTED = Color.rgb(135, 159, 174);
    private static final int GOLD = Color.rgb(235, 192, 130);
    private static final int MINT = Color.rgb(157, 215, 202);

    private WebView webView;
    private FrameLayout loadingPanel;
    private FrameLayout errorPanel;
    private LinearLayout bottomNavigation;
    private LoadingMark loadingMark;
    private ProgressTrack progressTrack;
    private NavItem exploreTab;
    private NavItem communityTab;
    /**
     * Set together with pendingOrigin and cleared together; at most one prompt is parked at a time
     * because each new prompt first denies the old one.
     */
    private GeolocationPermissions.Callback pendingGeolocationCallback;
    private String pendingOrigin;
    /**
     * Last internal URL seen by updateSelectedRoute; retry and "open in browser" load it, and it
     * starts at START_URL so a retry before any page loaded goes home.
     */
    private String lastInternalUrl = START_URL;
    /**
     * Read once in onCreate and then injected on every page event; it is empty when the asset
     * could not be read.
     */
    private String mobileThemeCss = "";
    /**
     * True once the loading panel has been dismissed for the current load sequence; it is reset
     * after a failure or retry so the panel shows again.
     */
    private boolean firstContentReady;
    /**
     * Set by showConnectionError and cleared in onPageStarted; while true, progress updates and
     * content reveal are suppressed.
     */
    private boolean pageLoadFailed;
    /**
     * Guards navigateBack so a second back gesture is ignored while the dialog-closing script is
     * still running.
     */
    private boolean backRequestPending;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        configureSystemBars();
        // Read before any WebView callback can fire, since every page event injects this CSS.
        mobileThemeCss = readMobileTheme();

        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(NIGHT);
        LinearLayout shell = new LinearLayout(this);
        shell.setOrientation(LinearLayout.VERTICAL);
        root.addView(shell, new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        // Takes all height left above the bottom bar; its children stack in add order, so the
        // progress bar added last draws above the page and both panels.
        FrameLayout contentHost = new FrameLayout(this);
        shell.addView(contentHost, new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));

        webView = new WebView(this);
        webView.setBackgroundColor(NIGHT);
        // Kept transparent until revealContent fades it in, so a blank page never shows under the
        // loading panel.
        webView.setAlpha(0f);
        webView.setOverScrollMode(WebView.OVER_SCROLL_NEVER);
        contentHost.addView(webView, new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        createLoadingPanel(contentHost);
        createErrorPanel(contentHost);

        progressTrack = new ProgressTrack();
        contentHost.addView(progressTrack, new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT, dp(2), Gravity.TOP));

        // Must run before applySystemBarInsets, whose listener toggles bottomNavigation, and it
        // needs the tabs to exist before updateSelectedRoute can mark one.
        createBottomNavigation(shell);
        setContentView(root);
        applySystemBarInsets(root);

        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setDatabaseEnabled(true);
        settings.setGeolocationEnabled(true);
        settings.setLoadWithOverviewMode(false);
        settings.setUseWideViewPort(true);
        settings.setMediaPlaybackRequiresUserGesture(true);
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(false);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            settings.setSafeBrowsingEnabled(true);
        }
        settings.setUserAgentString(settings.getUserAgentString() + " FoundStarAndroid/1.1.0");
        CookieManager.getInstance().setAcceptCookie(true);
        CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);

        webView.setWebChromeClient(new WebChromeClient() {
            @Override public void onProgressChanged(WebView view, int progress) {
                // Capped at 0.92 so the bar reaches full width only through complete(); for
                // example progress 100 gives 0.92, and setProgress drops any value not above the
                // current one.
                if (!pageLoadFailed) progressTrack.setProgress(Math.min(0.92f, progress / 100f));
            }

            @Override public void onGeolocationPermissionsShowPrompt(
                String origin, GeolocationPermissions.Callback callback) {
                // Denies any earlier parked prompt first, so only this callback can be stored.
                cancelPendingGeolocation();
                // Origins that are not https on an internal host are refused without asking; in
                // every branch retain is false, so the WebView does not remember the answer.
                if (!isTrustedHttpsUri(Uri.parse(origin))) {
                    callback.invoke(origin, false, false);
                } else if (hasLocationPermission()) {
                    callback.invoke(origin, true, false);
                } else {
                    pendingOrigin = origin;
                    pendingGeolocationCallback = callback;
                    // The answer to this prompt is given later in onRequestPermissionsResult.
                    requestPermissions(new String[] {
                        Manifest.permission.ACCESS_FINE_LOCATION,
                        Manifest.permission.ACCESS_COARSE_LOCATION
                    }, LOCATION_PERMISSION_REQUEST);
                }
            }

            @Override public void onGeolocationPermissionsHidePrompt() {
                cancelPendingGeolocation();
            }
        });

        webView.setWebViewClient(new WebViewClient() {
            @Override public boolean shouldOverrideUrlLoading(
                WebView view, WebResourceRequest request) {
                Uri uri = request.getUrl();
                if (isInternalUri(uri)) {
                    // Upgrade internal plain-http links to https
                    if ("http".equalsIgnoreCase(uri.getScheme())) {
                        view.loadUrl(uri.buildUpon().scheme("https").build().toString());
                        return true;
                    }
                    return false;
                }
                // External links are handed to another app only for the main frame; subframe
                // navigations are just blocked, and returning true in both cases keeps the WebView
                // from loading them.
                if (request.isForMainFrame()) {
                    cancelPendingGeolocation();
                    openExternalUri(uri);
                }
                return true;
            }

            // A new page makes any parked geolocation prompt and any pending back request stale,
            // so both are cleared first.
            @Override public void onPageStarted(WebView view, String url, Bitmap icon) {
                cancelPendingGeolocation();
                backRequestPending = false;
                if (isTrustedHttpsUri(Uri.parse(url))) updateSelectedRoute(url);
                // After a failure the WebView was made INVISIBLE; it is hidden again at alpha 0
                // and made visible so it can fade in, and firstContentReady is reset so the
                // loading panel returns.
                if (pageLoadFailed || view.getVisibility() != View.VISIBLE) {
                    firstContentReady = false;
                    view.animate().cancel();
                    view.setAlpha(0f);
                    view.setVisibility(View.VISIBLE);
                }
                pageLoadFailed = false;
                errorPanel.setVisibility(View.GONE);
                // The full-screen loading panel shows only until first content of a load sequence;
                // later in-site navigations show only the progress bar.
                if (!firstContentReady) {
                    loadingPanel.animate().cancel();
                    loadingPanel.setVisibility(View.VISIBLE);
                    loadingPanel.setAlpha(1f);
                    loadingMark.start();
                }
                // Resets the bar to its starting width and cancels any fade left from the previous
                // complete().
                progressTrack.begin();
            }

            @Override public void onPageCommitVisible(WebView view, String url) {
                // Injecting when the page first paints lets the native styles apply early; the
                // script reuses one style element by id, so repeated injections replace its text
                // rather than add styles.
                injectMobileTheme(url);
                if (!pageLoadFailed) revealContent();
            }

            @Override public void onPageFinished(WebView view, String url) {
                injectMobileTheme(url);
                // Runs here as well as in onPageStarted, so the tab follows the final URL after
                // redirects.
                updateSelectedRoute(url);
                if (!pageLoadFailed) {
                    revealContent();
                    progressTrack.complete();
                }
            }

            @Override public void doUpdateVisitedHistory(WebView view, String url, boolean reload) {
                // Also covers history changes that start no page load, keeping the tab selection
                // and injected styles in step.
                updateSelectedRoute(url);
                injectMobileTheme(url);
            }

            @Override public void onReceivedError(
                WebView view, WebResourceRequest request, WebResourceError error) {
                // Only a main-frame failure replaces the page with the error panel; failed
                // subresources are ignored.
                if (request.isForMainFrame()) {
                    showConnectionError();
                }
            }

            @Override public void onReceivedHttpError(
                WebView view, WebResourceRequest request, WebResourceResponse response) {
                // A main-frame response with status 400 or above is treated like a connection
                // failure.
                if (request.isForMainFrame() && response.getStatusCode() >= 400) {
                    showConnectionError();
                }
            }
        });
        // Downloads go through openExternalUri, so only its allowed schemes reach another app.
        webView.setDownloadListener((url, userAgent, disposition, mimeType, contentLength) ->
            openExternalUri(Uri.parse(url)));

        // On API 33 and later back arrives through this callback; older versions reach
        // navigateBack through onBackPressed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            getOnBackInvokedDispatcher().registerOnBackInvokedCallback(
                OnBackInvokedDispatcher.PRIORITY_DEFAULT, this::navigateBack);
        }
        // restoreState returns null when the bundle holds no WebView state, in which case the
        // start page is loaded fresh.
        if (savedInstanceState != null && webView.restoreState(savedInstanceState) != null) {
            updateSelectedRoute(webView.getUrl());
        } else {
            webView.loadUrl(START_URL);
        }
    }

    /**
     * Lets the window draw behind the status and navigation bars; applySystemBarInsets then pads
     * the content back inside them.
     */
    private void configureSystemBars() {
        getWindow().setStatusBarColor(NIGHT);
        getWindow().setNavigationBarColor(SURFACE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            getWindow().setNavigationBarDividerColor(SURFACE);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            getWindow().setDecorFitsSystemWindows(false);
        } else {
            getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        }
    }

    /**
     * Pads the root by the bar and cutout insets, using the larger of the navigation bar and
     * keyboard for the bottom so content sits above the keyboard, and hides the bottom bar while
     * the keyboard is up.
     */
    private void applySystemBarInsets(View root) {
        root.setOnApplyWindowInsetsListener((view, insets) -> {
            int left;
            int top;
            int right;
            int bottom;
            boolean keyboardVisible;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                Insets systemBars = insets.getInsets(WindowInsets.Type.systemBars()
                    | WindowInsets.Type.displayCutout());
                Insets keyboard = insets.getInsets(WindowInsets.Type.ime());
                left = systemBars.left;
                top = systemBars.top;
                right = systemBars.right;
                bottom = Math.max(systemBars.bottom, keyboard.bottom);
                keyboardVisible = insets.isVisible(WindowInsets.Type.ime());
            } else {
                left = insets.getSystemWindowInsetLeft();
                top = insets.getSystemWindowInsetTop();
                right = insets.getSystemWindowInsetRight();
                bottom = insets.getSystemWindowInsetBottom();
                // A large bottom inset is taken as the on-screen keyboard
                keyboardVisible = bottom > dp(120);
            }
            view.setPadding(left, top, right, bottom);
            bottomNavigation.setVisibility(keyboardVisible ? View.GONE : View.VISIBLE);
            // Insets are consumed here so child views do not apply the same padding a second time.
            return Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
                ? WindowInsets.CONSUMED
                : insets.consumeSystemWindowInsets();
        });
        // Forces a first inset pass so the padding is correct before any inset change occurs.
        root.requestApplyInsets();
    }

    /**
     * Builds a 1 dp divider over a 70 dp row holding two tabs of equal weight and a fixed 48 dp
     * menu button, then adds the whole bar below contentHost in the shell.
     */
    private void createBottomNavigation(LinearLayout shell) {
        LinearLayout navigation = new LinearLayout(this);
        navigation.setOrientation(LinearLayout.VERTICAL);
        navigation.setBackgroundColor(SURFACE);
        View divider = new View(this);
        divider.setBackgroundColor(Color.argb(22, 179, 207, 212));
        navigation.addView(divider, new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT, dp(1)));
        LinearLayout routes = new LinearLayout(this);
        routes.setGravity(Gravity.CENTER_VERTICAL);
        routes.setPadding(dp(18), dp(9), dp(12), dp(9));
        navigation.addView(routes, new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT, dp(70)));

        exploreTab = new NavItem(getString(R.string.navigation_explore), 0);
        communityTab = new NavItem(getString(R.string.navigation_community), 1);
        routes.addView(exploreTab, new LinearLayout.LayoutParams(
            0, LinearLayout.LayoutParams.MATCH_PARENT, 1f));
        LinearLayout.LayoutParams communityParams = new LinearLayout.LayoutParams(
            0, LinearLayout.LayoutParams.MATCH_PARENT, 1f);
        communityParams.setMargins(dp(8), 0, dp(12), 0);
        routes.addView(communityTab, communityParams);
        exploreTab.setOnClickListener(view -> navigateTo(START_URL));
        communityTab.setOnClickListener(view -> navigateTo(COMMUNITY_URL));

        // Type 2 draws three dots; this view keeps the default MUTED tint because it is never
        // passed to setActive.
        IconView moreButton = new IconView(2);
        moreButton.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
        moreButton.setContentDescription(getString(R.string.navigation_more));
        moreButton.setPadding(dp(12), dp(12), dp(12), dp(12));
        moreButton.setBackground(new RippleDrawable(
            android.content.res.ColorStateList.valueOf(Color.argb(34, 157, 215, 202)),
            roundedBackground(Color.TRANSPARENT, 18), null));
        moreButton.setOnClickListener(this::showPageMenu);
        moreButton.setFocusable(true);
        routes.addView(moreButton, new LinearLayout.LayoutParams(dp(48), dp(48)));
        bottomNavigation = navigation;
        shell.addView(bottomNavigation, new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        // START_URL has no community path, so this marks the explore tab active at startup.
        updateSelectedRoute(START_URL);
    }

    private void createLoadingPanel(FrameLayout parent) {
        loadingPanel = new FrameLayout(this);
        loadingPanel.setBackgroundColor(NIGHT);
        LinearLayout content = new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setGravity(Gravity.CENTER);
        loadingMark = new LoadingMark();
        // LoadingMark.onDraw sizes its circle from the width alone, so it is given a square box.
        content.addView(loadingMark, new LinearLayout.LayoutParams(dp(84), dp(84)));
        TextView title = text(getString(R.string.app_name), 23, INK);
        title.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        title.setLetterSpacing(0.12f);
        LinearLayout.LayoutParams titleLayout = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        titleLayout.topMargin = dp(22);
        content.addView(title, titleLayout);
        TextView subtitle = text(getString(R.string.connecting_sky), 12, MUTED);
        LinearLayout.LayoutParams subtitleLayout = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        subtitleLayout.topMargin = dp(11);
        content.addView(subtitle, subtitleLayout);
        loadingPanel.addView(content, new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT,
            Gravity.CENTER));
        parent.addView(loadingPanel, new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
    }

    private void createErrorPanel(FrameLayout parent) {
        errorPanel = new FrameLayout(this);
        errorPanel.setBackgroundColor(NIGHT);
        // Hidden until showConnectionError; onPageStarted hides it again.
        errorPanel.setVisibility(View.GONE);
        LinearLayout content = new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setGravity(Gravity.CENTER);
        content.setPadding(dp(30), dp(30), dp(30), dp(30));
        IconView mark = new IconView(0);
        content.addView(mark, new LinearLayout.LayoutParams(dp(52), dp(52)));
        TextView title = text(getString(R.string.connection_error_title), 22, INK);
        title.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        LinearLayout.LayoutParams titleLayout = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        titleLayout.topMargin = dp(26);
        content.addView(title, titleLayout);
        TextView body = text(getString(R.string.connection_error_body), 14, MUTED);
        body.setLineSpacing(dp(5), 1f);
        LinearLayout.LayoutParams bodyLayout = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        bodyLayout.topMargin = dp(12);
        content.addView(body, bodyLayout);
        Button retryButton = new Button(this);
        retryButton.setText(R.string.retry_connection);
        retryButton.setTextColor(NIGHT);
        retryButton.setTextSize(14);
        retryButton.setAllCaps(false);
        retryButton.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        retryButton.setBackground(new RippleDrawable(
            android.content.res.ColorStateList.valueOf(Color.argb(36, 0, 0, 0)),
            roundedBackground(MINT, 18), null));
        // Retry reloads lastInternalUrl instead of the WebView's current URL, which may be the
        // failed page.
        retryButton.setOnClickListener(view -> retryCurrentPage());
        LinearLayout.LayoutParams retryLayout = new LinearLayout.LayoutParams(dp(170), dp(50));
        retryLayout.topMargin = dp(28);
        content.addView(retryButton, retryLayout);
        errorPanel.addView(content, new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT,
            Gravity.CENTER));
        parent.addView(errorPanel, new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
    }

    /**
     * Item 1 refreshes, going through retryCurrentPage after a failure so the fade and panels
     * reset; item 2 opens the last internal page in another app.
     */
    private void showPageMenu(View anchor) {
        PopupMenu menu = new PopupMenu(this, anchor);
        menu.getMenu().add(0, 1, 0, R.string.refresh_page);
        menu.getMenu().add(0, 2, 1, R.string.open_in_browser);
        menu.setOnMenuItemClickListener(item -> {
            if (item.getItemId() == 1) {
                if (pageLoadFailed) retryCurrentPage();
                else webView.reload();
            } else {
                openExternalUri(Uri.parse(lastInternalUrl));
            }
            return true;
        });
        menu.show();
    }

    /**
     * Tapping the tab of the page already shown only scrolls to the top; any other tap marks the
     * new tab at once and loads the URL.
     */
    private void navigateTo(String url) {
        String currentUrl = webView.getUrl();
        // Tapping the tab of the page already shown scrolls it back to the top
        if (!pageLoadFailed && currentUrl != null && samePage(currentUrl, url)) {
            // The scroll is instant when the page has the reduced-motion class set by
            // injectMobileTheme or the system prefers reduced motion, and smooth otherwise.
            webView.evaluateJavascript("window.scrollTo({top:0,behavior:"
                + "(document.documentElement.classList.contains('foundstar-reduced-motion')||"
                + "window.matchMedia('(prefers-reduced-motion: reduce)').matches)"
                + "?'auto':'smooth'})", null);
            return;
        }
        webView.setVisibility(View.VISIBLE);
        // After a failure the next load should show the loading panel again, so the reveal flag is
        // reset.
        if (pageLoadFailed) firstContentReady = false;
        updateSelectedRoute(url);
        webView.loadUrl(url);
    }

    /**
     * True only when left is internal, has a path equal to right's path and has no query or
     * fragment; hosts are not compared, so the two internal hosts count as the same page.
     */
    private boolean samePage(String left, String right) {
        Uri leftUri = Uri.parse(left);
        Uri rightUri = Uri.parse(right);
        return isInternalUri(leftUri)
            && leftUri.getPath() != null
            && leftUri.getPath().equals(rightUri.getPath())
            && leftUri.getQuery() == null
            && leftUri.getFragment() == null;
    }

    private void updateSelectedRoute(String url) {
        // Ignores null and non-internal URLs, and calls made before the tabs exist.
        if (url == null || exploreTab == null || !isInternalUri(Uri.parse(url))) return;
        String path = Uri.parse(url).getPath();
        // For example /community and /community/42 select the community tab, while /communityx
        // selects explore.
        boolean community = path != null
            && (path.equals("/community") || path.startsWith("/community/"));
        exploreTab.setActive(!community);
        communityTab.setActive(community);
        // Only internal URLs reach this line, so lastInternalUrl never holds an outside address.
        lastInternalUrl = url;
    }

    /**
     * Copies the asset in 4 KB chunks and decodes it as UTF-8; an IOException yields an empty
     * string, which the injection script then sets as empty style text.
     */
    private String readMobileTheme() {
        try (InputStream input = getAssets().open("foundstar-mobile.css");
            ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[4096];
            int size;
            while ((size = input.read(buffer)) != -1) output.write(buffer, 0, size);
            return output.toString("UTF-8");
        } catch (IOException exception) {
            return "";
        }
    }

    /**
     * Runs only for https internal URLs; the script checks the page's own location again, since it
     * runs against whichever document is loaded at that moment.
     */
    private void injectMobileTheme(String url) {
        if (url == null || !isTrustedHttpsUri(Uri.parse(url))) return;
        // The Java boolean from animationsEnabled is concatenated as true or false into the toggle
        // call, and JSONObject.quote turns the CSS into a JavaScript string literal.
        String script = "(function(){if(location.protocol!=='https:'||"
            + "(location.port&&location.port!=='443')||"
            + "!['foundstar.example','www.foundstar.example'].includes(location.hostname))"
            + "return;"
            + "document.documentElement.classList.add('foundstar-native');"
            + "document.documentElement.classList.toggle("
            + "'foundstar-reduced-motion',"
            + !animationsEnabled() + ");"
            + "var style=document.getElementById('foundstar-native-theme');"
            + "if(!style){style=document.createElement('style');"
            + "style.id='foundstar-native-theme';"
            + "document.head.appendChild(style);}"
            + "style.textContent=" + JSONObject.quote(mobileThemeCss) + ";})()";
        webView.evaluateJavascript(script, null);
    }

    /**
     * Runs once per load sequence because of firstContentReady: the page fades in over 240 ms
     * while the loading panel fades out over 180 ms and then goes GONE, or both change at once
     * when animations are off.
     */
    private void revealContent() {
        if (firstContentReady) return;
        firstContentReady = true;
        loadingMark.stop();
        if (animationsEnabled()) {
            webView.animate().alpha(1f).setDuration(240).start();
            loadingPanel.animate().alpha(0f).setDuration(180).withEndAction(() ->
                loadingPanel.setVisibility(View.GONE)).start();
        } else {
            webView.setAlpha(1f);
            loadingPanel.setVisibility(View.GONE);
        }
    }

    /**
     * The WebView is made INVISIBLE rather than GONE, and onPageStarted checks for exactly that
     * state to restart the fade-in on the next load.
     */
    private void showConnectionError() {
        pageLoadFailed = true;
        loadingMark.stop();
        loadingPanel.animate().cancel();
        loadingPanel.setVisibility(View.GONE);
        webView.setVisibility(View.INVISIBLE);
        errorPanel.setVisibility(View.VISIBLE);
        progressTrack.complete();
    }

    /**
     * onPageStarted then clears pageLoadFailed, hides the error panel and shows the loading panel
     * for this load.
     */
    private void retryCurrentPage() {
        firstContentReady = false;
        webView.animate().cancel();
        webView.setAlpha(0f);
        webView.setVisibility(View.VISIBLE);
        webView.loadUrl(lastInternalUrl);
    }

    /**
     * Either location permission is enough to grant the page's request.
     */
    private boolean hasLocationPermission() {
        return checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
            == PackageManager.PERMISSION_GRANTED
            || checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION)
            == PackageManager.PERMISSION_GRANTED;
    }

    private boolean isInternalUri(Uri uri) {
        String scheme = uri.getScheme();
        String host = uri.getHost();
        boolean webScheme = "https".equalsIgnoreCase(scheme)
            || "http".equalsIgnoreCase(scheme);
        boolean defaultPort = (uri.getPort() == -1 || uri.getPort() == (
            "https".equalsIgnoreCase(scheme) ? 443 : 80));
        return webScheme && defaultPort && uri.getUserInfo() == null
            && ("foundstar.example".equalsIgnoreCase(host)
            || "www.foundstar.example".equalsIgnoreCase(host));
    }

    private boolean isTrustedHttpsUri(Uri uri) {
        return "https".equalsIgnoreCase(uri.getScheme()) && isInternalUri(uri);
    }

    /**
     * Schemes outside the short allowed list are dropped silently; an allowed URI with no app to
     * handle it shows a toast instead of crashing.
     */
    private void openExternalUri(Uri uri) {
        String scheme = uri.getScheme();
        if (scheme == null || !(scheme.equalsIgnoreCase("https")
            || scheme.equalsIgnoreCase("http")
            || scheme.equalsIgnoreCase("mailto")
            || scheme.equalsIgnoreCase("tel")
            || scheme.equalsIgnoreCase("geo"))) {
            return;
        }
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, uri));
        } catch (ActivityNotFoundException exception) {
            Toast.makeText(this, R.string.no_app_for_link, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * On an internal https page the topmost open dialog is closed first; after a failure or on any
     * other page, back goes straight to history.
     */
    private void navigateBack() {
        String sourceUrl = webView.getUrl();
        if (pageLoadFailed || sourceUrl == null
            || !isTrustedHttpsUri(Uri.parse(sourceUrl))) {
            navigateBackHistory();
            return;
        }
        if (backRequestPending) return;
        backRequestPending = true;
        // Close the topmost open dialog of the page first; only go back if none was open
        String script = "(function(){if(location.protocol!=='https:'||"
            + "(location.port&&location.port!=='443')||"
            + "!['foundstar.example','www.foundstar.example'].includes(location.hostname))"
            + "return false;"
            + "var dialogs=document.querySelectorAll('dialog[open]');"
            + "var dialog=dialogs[dialogs.length-1];"
            + "if(!dialog)return false;dialog.close();return true;})()";
        // The script result comes back as the JSON text true or false; the callback does nothing
        // if the activity is finishing or the URL changed meanwhile, so a late result cannot move
        // a different page back.
        webView.evaluateJavascript(script, result -> {
            backRequestPending = false;
            if (isFinishing() || isDestroyed() || !sourceUrl.equals(webView.getUrl())) return;
            if (!"true".equals(result)) navigateBackHistory();
        });
    }

    /**
     * With no history, back from the community tab returns to explore and only back from explore
     * closes the activity; the WebView is made visible first because a failure may have hidden it.
     */
    private void navigateBackHistory() {
        if (webView.canGoBack()) {
            webView.setVisibility(View.VISIBLE);
            webView.goBack();
        } else if (communityTab.isSelected()) {
            navigateTo(START_URL);
        } else {
            finish();
        }
    }

    /**
     * Clears both fields before invoking, so a call made during the invoke finds nothing left to
     * answer twice.
     */
    private void cancelPendingGeolocation() {
        GeolocationPermissions.Callback callback = pendingGeolocationCallback;
        String origin = pendingOrigin;
        pendingGeolocationCallback = null;
        pendingOrigin = null;
        if (callback != null) callback.invoke(origin, false, false);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grants) {
        super.onRequestPermissionsResult(requestCode, permissions, grants);
        if (requestCode != LOCATION_PERMISSION_REQUEST || pendingGeolocationCallback == null) return;
        // Rechecks the permissions instead of reading grants, so either permission granted counts,
        // including one granted earlier.
        boolean allowed = hasLocationPermission();
        pendingGeolocationCallback.invoke(pendingOrigin, allowed, false);
        pendingGeolocationCallback = null;
        pendingOrigin = null;
        // A denial with no rationale to show usually means the system will no longer ask, so the
        // user is pointed to settings.
        if (!allowed && !shouldShowRequestPermissionRationale(
            Manifest.permission.ACCESS_FINE_LOCATION)) {
            Toast.makeText(this, R.string.location_permission_settings, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // The bundle written here is read back by restoreState in onCreate.
        webView.saveState(outState);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (webView != null) {
            webView.onResume();
            // Re-injection updates the reduced-motion class in case the animation setting changed
            // while the activity was paused.
            injectMobileTheme(webView.getUrl());
        }
        // The loading animation restarts only while the first content is still pending and no
        // error is shown.
        if (loadingMark != null && !firstContentReady && !pageLoadFailed) loadingMark.start();
    }

    @Override
    protected void onPause() {
        // Writes cookies to storage before the activity may be stopped.
        CookieManager.getInstance().flush();
        if (webView != null) webView.onPause();
        if (loadingMark != null) loadingMark.stop();
        super.onPause();
    }

    @Override
    public void onBackPressed() {
        navigateBack();
    }

    @Override
    protected void onDestroy() {
        // Any parked geolocation prompt is denied so its callback is not left unanswered.
        cancelPendingGeolocation();
        if (loadingMark != null) loadingMark.stop();
        if (progressTrack != null) progressTrack.dispose();
        if (webView != null) {
            webView.stopLoading();
            webView.setWebChromeClient(null);
            webView.setWebViewClient(null);
            ((ViewGroup) webView.getParent()).removeView(webView);
            webView.destroy();
        }
        super.onDestroy();
    }

    /**
     * API 26 and later ask ValueAnimator directly; older versions read the global animator
     * duration scale, where 0 means animations are off.
     */
    private boolean animationsEnabled() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            return ValueAnimator.areAnimatorsEnabled();
        }
        return Settings.Global.getFloat(getContentResolver(),
            Settings.Global.ANIMATOR_DURATION_SCALE, 1f) != 0f;
    }

    private TextView text(String value, int size, int color) {
        TextView view = new TextView(this);
        view.setText(value);
        view.setTextSize(size);
        view.setTextColor(color);
        view.setGravity(Gravity.CENTER);
        return view;
    }

    private GradientDrawable roundedBackground(int color, int radius) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(dp(radius));
        return drawable;
    }

    /**
     * Converts dp to whole pixels; for example dp(2) at density 2.625 gives round(5.25) = 5.
     */
    private int dp(float value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    /**
     * Draws a MINT bar whose width is progress times the view width, with progress as a fraction
     * from 0 to 1; begin, setProgress and complete are called from the WebView callbacks in that
     * order.
     */
    private class ProgressTrack extends View {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private float progress;
        private ValueAnimator animator;

        ProgressTrack() {
            super(MainActivity.this);
            setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        }

        /**
         * Starts at 0.04 so a sliver is visible at once, and restores alpha 1 after the fade left
         * by the previous complete().
         */
        void begin() {
            dispose();
            setAlpha(1f);
            progress = 0.04f;
            invalidate();
        }

        void setProgress(float value) {
            // Progress only moves forward; each rise animates from the current value over 180 ms,
            // or jumps when animations are off.
            if (value <= progress) return;
            if (animator != null) animator.cancel();
            if (!animationsEnabled()) {
                progress = value;
                invalidate();
                return;
            }
            animator = ValueAnimator.ofFloat(progress, value);
            animator.setDuration(180);
            animator.setInterpolator(new DecelerateInterpolator());
            animator.addUpdateListener(updated -> {
                progress = (float) updated.getAnimatedValue();
                invalidate();
            });
            animator.start();
        }

        /**
         * Fills the bar, then fades it out after a 180 ms delay so the full width is seen; both
         * times are 0 without animations.
         */
        void complete() {
            setProgress(1f);
            animate().alpha(0f).setStartDelay(animationsEnabled() ? 180 : 0).setDuration(
                animationsEnabled() ? 180 : 0).start();
        }

        void dispose() {
            animate().cancel();
            if (animator != null) animator.cancel();
            animator = null;
        }

        @Override protected void onDraw(Canvas canvas) {
            paint.setColor(MINT);
            canvas.drawRect(0, 0, getWidth() * progress, getHeight(), paint);
        }
    }

    /**
     * Draws a faint ring, a 48 degree MINT arc that circles it every 2400 ms while started, and a
     * gold four-pointed star in the middle.
     */
    private class LoadingMark extends View {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Path path = new Path();
        private float angle = -90f;
        private ValueAnimator orbit;

        LoadingMark() {
            super(MainActivity.this);
            setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        }

        void start() {
            // Cancels any running orbit first so repeated starts never stack animators; with
            // animations off the arc simply stays at its last angle.
            stop();
            if (!animationsEnabled()) return;
            // -90 degrees is the top of the circle, so each cycle is one full clockwise turn
            // starting from the top.
            orbit = ValueAnimator.ofFloat(-90f, 270f);
            orbit.setDuration(2400);
            orbit.setRepeatCount(ValueAnimator.INFINITE);
            orbit.setInterpolator(new LinearInterpolator());
            orbit.addUpdateListener(updated -> {
                angle = (float) updated.getAnimatedValue();
                invalidate();
            });
            orbit.start();
        }

        void stop() {
            if (orbit != null) orbit.cancel();
            orbit = null;
        }

        @Override protected void onDraw(Canvas canvas) {
            float center = getWidth() / 2f;
            // Uses the width for both axes, so the view is expected to be square; the 6 dp inset
            // keeps the stroke inside its bounds.
            float radius = center - dp(6);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(dp(1));
            paint.setColor(Color.argb(36, 157, 215, 202));
            canvas.drawCircle(center, center, radius, paint);
            paint.setColor(MINT);
            canvas.drawArc(center - radius, center - radius, center + radius, center + radius,
                angle, 48f, false, paint);
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(GOLD);
            path.reset();
            // The star alternates between long arm tips at 17 dp and inner corners at 4 dp on the
            // diagonals, giving four points.
            float longArm = dp(17);
            float shortArm = dp(4);
            path.moveTo(center, center - longArm);
            path.lineTo(center + shortArm, center - shortArm);
            path.lineTo(center + longArm, center);
            path.lineTo(center + shortArm, center + shortArm);
            path.lineTo(center, center + longArm);
            path.lineTo(center - shortArm, center + shortArm);
            path.lineTo(center - longArm, center);
            path.lineTo(center - shortArm, center - shortArm);
            path.close();
            canvas.drawPath(path, paint);
        }
    }

    /**
     * A tab of an icon and a label whose colours and background fill follow setActive; its
     * selected state is what navigateBackHistory reads.
     */
    private class NavItem extends LinearLayout {
        private final IconView icon;
        private final TextView label;

        NavItem(String text, int type) {
            super(MainActivity.this);
            setOrientation(HORIZONTAL);
            setGravity(Gravity.CENTER);
            setFocusable(true);
            setContentDescription(text);
            icon = new IconView(type);
            addView(icon, new LayoutParams(dp(21), dp(21)));
            label = text(text, 13, MUTED);
            label.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
            LayoutParams layout = new LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            layout.leftMargin = dp(9);
            addView(label, layout);
            setBackground(new RippleDrawable(
                android.content.res.ColorStateList.valueOf(Color.argb(28, 157, 215, 202)),
                roundedBackground(Color.TRANSPARENT, 18), null));
        }

        void setActive(boolean value) {
            setSelected(value);
            label.setTextColor(value ? GOLD : MUTED);
            icon.tint = value ? GOLD : MUTED;
            icon.invalidate();
            // Layer 0 of the ripple is the rounded GradientDrawable passed in the constructor, so
            // its colour can be changed in place.
            GradientDrawable fill = (GradientDrawable) ((RippleDrawable) getBackground())
                .getDrawable(0);
            fill.setColor(value ? Color.argb(18, 235, 192, 130) : Color.TRANSPARENT);
        }
    }

    /**
     * Draws one of three line icons in a 24 unit box scaled to the smaller padded side and
     * centred: 0 a circle with a diamond, 1 a speech bubble with two lines, anything else three
     * filled dots.
     */
    private class IconView extends View {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Path path = new Path();
        private final int type;
        /**
         * Set by NavItem.setActive; views never passed to it keep MUTED.
         */
        int tint = MUTED;

        IconView(int type) {
            super(MainActivity.this);
            this.type = type;
            setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        }

        @Override protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            float size = Math.min(getWidth() - getPaddingLeft() - getPaddingRight(),
                getHeight() - getPaddingTop() - getPaddingBottom());
            canvas.save();
            canvas.translate((getWidth() - size) / 2f, (getHeight() - size) / 2f);
            canvas.scale(size / 24f, size / 24f);
            paint.setColor(tint);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(1.55f);
            paint.setStrokeCap(Paint.Cap.ROUND);
            paint.setStrokeJoin(Paint.Join.ROUND);
            if (type == 0) {
                canvas.drawCircle(12, 12, 9, paint);
                path.reset();
                path.moveTo(15.8f, 8.2f);
                path.lineTo(13.5f, 13.5f);
                path.lineTo(8.2f, 15.8f);
                path.lineTo(10.5f, 10.5f);
                path.close();
                canvas.drawPath(path, paint);
            } else if (type == 1) {
                path.reset();
                path.moveTo(8, 19);
                path.lineTo(3.8f, 21);
                path.lineTo(4.8f, 16);
                path.cubicTo(0.5f, 8, 7, 2, 13.6f, 3.1f);
                path.cubicTo(22, 3.5f, 23.5f, 14, 17, 18);
                path.cubicTo(14.5f, 19.6f, 11, 19.6f, 8, 19);
                canvas.drawPath(path, paint);
                canvas.drawLine(8, 9, 16, 9, paint);
                canvas.drawLine(8, 13, 13, 13, paint);
            } else {
                paint.setStyle(Paint.Style.FILL);
                canvas.drawCircle(5, 12, 1.6f, paint);
                canvas.drawCircle(12, 12, 1.6f, paint);
                canvas.drawCircle(19, 12, 1.6f, paint);
            }
            canvas.restore();
        }
    }
}
