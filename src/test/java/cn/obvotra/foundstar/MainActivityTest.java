/*
 * Robolectric tests that drive MainActivity through its lifecycle with an ActivityController and
 * push page, error, link, download and geolocation events straight into the WebViewClient and
 * WebChromeClient taken from the shadow WebView. Each test then checks views, loaded URLs,
 * evaluated scripts, started intents and toasts. The @Before hook calls start, which launches the
 * activity and finds the WebView and its two overlay panels by child position, so every test
 * begins just after the start page load. Helpers build fake requests and responses, open the
 * overflow menu and deliver permission results the way the system would.
 */
package cn.obvotra.foundstar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Insets;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.PopupMenu;

import java.io.ByteArrayInputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Start page the activity is expected to load on launch, so every test begins here.
     */
    private static final String HOME = "https://foundstar.example/";
    private static final String COMMUNITY = "https://foundstar.example/community";

    /**
     * Kept so tests can pause, stop, destroy and save state on the same activity instance.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private WebView webView;
    private ShadowWebView shadowWebView;
    private WebViewClient client;
    private WebChromeClient chrome;
    private View loadingPanel;
    private View errorPanel;

    @Before
    public void launch() {
        // A null bundle means a fresh launch with no saved state.
        start(null);
    }

    private void start(Bundle saved) {
        controller = Robolectric.buildActivity(MainActivity.class);
        // setup() runs the whole launch sequence through resume; setup(saved) also hands the
        // bundle to onCreate and onRestoreInstanceState.
        controller = saved == null ? controller.setup() : controller.setup(saved);
        activity = controller.get();
        // The layout is assumed to nest a content host first inside the root's first child,
        // holding the WebView, the loading panel and the error panel in that order; reordering
        // them in the activity breaks these casts and lookups.
        ViewGroup contentHost = (ViewGroup) ((ViewGroup) root().getChildAt(0)).getChildAt(0);
        webView = (WebView) contentHost.getChildAt(0);
        loadingPanel = contentHost.getChildAt(1);
        errorPanel = contentHost.getChildAt(2);
        shadowWebView = shadowOf(webView);
        // Read after setup, so these are the clients the activity installed; a recreated activity
        // has new ones, which is why start must run again after a restart.
        client = shadowWebView.getWebViewClient();
        chrome = shadowWebView.getWebChromeClient();
    }

    private ViewGroup root() {
        // The activity's own root view, one level inside the platform content frame; the inset
        // test reads its padding.
        return (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    private View find(String text, int flag) {
        ArrayList<View> found = new ArrayList<>();
        root().findViewsWithText(found, text, flag);
        // Demands exactly one match, with the text as the failure message, so a missing or
        // duplicated label fails with its name.
        assertEquals(text, 1, found.size());
        return found.get(0);
    }

    private View tab(String name) {
        return find(name, View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
    }

    private void idle() {
        // Advances the main looper clock by one second, which runs delayed tasks and animations
        // posted by the activity, such as the step that hides the loading panel.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /**
     * Minimal fake request: only the URL and the main-frame flag vary, and it always reports a
     * user gesture and a GET.
     */
    private static WebResourceRequest request(String url, boolean mainFrame) {
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return mainFrame; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return true; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() {
                return Collections.emptyMap();
            }
        };
    }

    /**
     * Empty body with a non-empty reason phrase, which the platform constructor requires; only the
     * status code matters to the client.
     */
    private static WebResourceResponse status(int code) {
        return new WebResourceResponse("text/html", "UTF-8", code, "Status", null,
            new ByteArrayInputStream(new byte[0]));
    }

    /** Runs a link through the client and returns the intent it started, or null. */
    private Intent follow(String url, boolean mainFrame) {
        // Asserts the client took the link itself instead of letting the WebView load it.
        // getNextStartedActivity removes the intent it returns, so each call consumes at most one,
        // and null means nothing was started.
        assertTrue(url, client.shouldOverrideUrlLoading(webView, request(url, mainFrame)));
        return shadowOf(activity).getNextStartedActivity();
    }

    private void failToLoad(String url) {
        // Starting the page first ties the main-frame error to the page being loaded; the error
        // object is null because only the request is used.
        client.onPageStarted(webView, url, null);
        client.onReceivedError(webView, request(url, true), null);
    }

    private void chooseMenuItem(int id) {
        // Robolectric does not show the popup, so the test clicks the More button, takes the
        // latest popup from the shadow and calls its listener directly with the item looked up by
        // id.
        find("More", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION).performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(id));
    }

    /** Delivers the system's answer to the activity's permission request, as Android does. */
    private void answerPermissionRequest(int grant) {
        // Mirrors the system dialog's reply: the names and results arrays are parallel, one entry
        // each for coarse location.
        Intent result = new Intent()
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES,
                new String[] {Manifest.permission.ACCESS_COARSE_LOCATION})
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[] {grant});
        // The permission request appears as a started activity for result; receiving the result
        // against that intent sends it back to the activity with the matching request code.
        shadowOf(activity).receiveResult(
            shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_OK, result);
    }

    /**
     * Records every allow value in the order the activity answers, so a test can tell answered
     * prompts from pending ones by the list size.
     */
    private static final class Prompt {
        final List<Boolean> answers = new ArrayList<>();

        void ask(WebChromeClient chrome, String origin) {
            // The callback also checks that the origin is echoed back and that the activity never
            // asks the WebView to retain the decision.
            chrome.onGeolocationPermissionsShowPrompt(origin, (granted, allow, retain) -> {
                assertEquals(origin, granted);
                assertFalse(retain);
                answers.add(allow);
            });
        }
    }

    @Test
    public void launchBuildsTheShellAndLoadsTheStartPage() {
        // The theme is read from the application info, so it must be declared for the application
        // rather than only the activity.
        assertEquals(R.style.Theme_FoundStar, activity.getApplicationInfo().theme);
        assertEquals(View.VISIBLE, loadingPanel.getVisibility());
        find("FoundStar", View.FIND_VIEWS_WITH_TEXT);
        find(activity.getString(R.string.connecting_sky), View.FIND_VIEWS_WITH_TEXT);
        assertEquals(View.GONE, errorPanel.getVisibility());
        find("More", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        // The activity appends its own token to the WebView's default user agent rather than
        // replacing it.
        assertTrue(webView.getSettings().getUserAgentString().endsWith(" FoundStarAndroid/1.1.0"));
        assertEquals(HOME, shadowWebView.getLastLoadedUrl());
        assertTrue(tab("Explore").isSelected());
        assertFalse(tab("Community").isSelected());
    }

    @Test
    public void pageLoadRevealsThePageAndTheTabFollowsTheUrl() {
        client.onPageStarted(webView, HOME, null);
        // Progress and commit-visible together let the reveal begin; idle then lets the delayed
        // hide and the alpha fade finish.
        chrome.onProgressChanged(webView, 60);
        client.onPageCommitVisible(webView, HOME);
        idle();
        assertEquals(View.GONE, loadingPanel.getVisibility());
        assertEquals(1f, webView.getAlpha(), 0f);
        // A path below the community page still selects the Community tab.
        client.onPageFinished(webView, COMMUNITY + "/42");
        assertTrue(tab("Community").isSelected());
        // A look-alike path on the www host selects Explore, so the match is on the whole path
        // segment, not a string prefix.
        client.doUpdateVisitedHistory(webView, "https://www.foundstar.example/communityx", false);
        assertTrue(tab("Explore").isSelected());
        client.doUpdateVisitedHistory(webView, COMMUNITY, false);
        assertTrue(tab("Community").isSelected());
    }

    @Test
    public void nativeThemeIsInjectedOnInternalHttpsPagesOnly() {
        // The www host over https counts as internal and gets the native theme script.
        client.onPageFinished(webView, "https://www.foundstar.example/stars");
        String script = shadowWebView.getLastEvaluatedJavascript();
        assertTrue(script, script.contains("html.foundstar-native"));
        assertTrue(script, script.contains("'foundstar-reduced-motion',false)"));
        client.onPageFinished(webView, "https://elsewhere.example/");
        client.onPageCommitVisible(webView, "http://foundstar.example/");
        // The outside host and the plain http page evaluate nothing, so the last script is still
        // the same object.
        assertSame(script, shadowWebView.getLastEvaluatedJavascript());
        // A zero animator duration scale is read as reduced motion, and a history update also
        // injects the script, now carrying true.
        ValueAnimator.setDurationScale(0f);
        client.doUpdateVisitedHistory(webView, HOME, false);
        assertTrue(shadowWebView.getLastEvaluatedJavascript()
            .contains("'foundstar-reduced-motion',true)"));
    }

    @Test
    public void connectionFailureShowsTheErrorPanelAndTryAgainReloads() {
        client.onPageStarted(webView, COMMUNITY, null);
        // A subresource failure leaves the page shown.
        client.onReceivedError(webView, request("https://cdn.example/a.js", false), null);
        assertEquals(View.GONE, errorPanel.getVisibility());
        client.onReceivedError(webView, request(COMMUNITY, true), null);
        assertEquals(View.VISIBLE, errorPanel.getVisibility());
        // INVISIBLE rather than GONE keeps the WebView's place in the layout behind the error
        // panel.
        assertEquals(View.INVISIBLE, webView.getVisibility());
        // Try again reloads the URL that failed, not whatever the WebView holds.
        find("Try again", View.FIND_VIEWS_WITH_TEXT).performClick();
        assertEquals(COMMUNITY, shadowWebView.getLastLoadedUrl());
        // The next page start resets all three views to the loading state.
        client.onPageStarted(webView, COMMUNITY, null);
        assertEquals(View.VISIBLE, loadingPanel.getVisibility());
        assertEquals(View.GONE, errorPanel.getVisibility());
        assertEquals(View.VISIBLE, webView.getVisibility());
    }

    @Test
    public void httpStatusFromFourHundredOnFailsTheMainFrameOnly() {
        // Statuses below 400 are ignored, and a 404 on a subresource does not fail the page.
        client.onReceivedHttpError(webView, request(HOME, true), status(204));
        client.onReceivedHttpError(webView, request("https://foundstar.example/x.png", false),
            status(404));
        assertEquals(View.GONE, errorPanel.getVisibility());
        client.onReceivedHttpError(webView, request(HOME, true), status(400));
        assertEquals(View.VISIBLE, errorPanel.getVisibility());
    }

    @Test
    public void linksStayInsideOrGoToAnotherApp() {
        // Returning false lets the WebView load an internal https link itself.
        assertFalse(client.shouldOverrideUrlLoading(webView, request(COMMUNITY, true)));
        // An internal http link is intercepted and reloaded over https, with no app started.
        assertNull(follow("http://foundstar.example/community?page=2", true));
        assertEquals("https://foundstar.example/community?page=2",
            shadowWebView.getLastLoadedUrl());
        Intent view = follow("https://maps.example/sky", true);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://maps.example/sky", view.getDataString());
        // External links from subframes are blocked quietly: overridden, but no intent.
        assertNull(follow("https://ads.example/frame", false));
        // Downloads go to another app as a view intent for the file URL.
        shadowWebView.getDownloadListener().onDownloadStart(
            "https://files.example/star.pdf", "agent", "attachment", "application/pdf", 10);
        assertEquals("https://files.example/star.pdf",
            shadowOf(activity).getNextStartedActivity().getDataString());
        // From here startActivity fails when no app resolves the intent; the activity catches that
        // and shows a toast instead of crashing.
        shadowOf(activity.getApplication()).checkActivities(true);
        assertNull(follow("mailto:sky@foundstar.example", true));
        assertEquals(activity.getString(R.string.no_app_for_link),
            ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void onlyTheTwoHostsOnTheDefaultPortWithoutUserInfoAreInternal() {
        // Scheme and host compare case-insensitively, and an explicit 443 counts as the default
        // port.
        assertFalse(client.shouldOverrideUrlLoading(webView,
            request("HTTPS://WWW.FOUNDSTAR.EXAMPLE:443/a", true)));
        // A non-default port, user info, a suffix look-alike host and a subdomain are all treated
        // as outside links.
        for (String outside : new String[] {"https://foundstar.example:8443/",
            "https://user@foundstar.example/", "https://foundstar.example.evil.example/",
            "https://sub.foundstar.example/"}) {
            assertEquals(outside, follow(outside, true).getDataString());
        }
    }

    @Test
    public void onlyAllowedSchemesReachAnotherApp() {
        for (String allowed : new String[] {"http://example.org/", "mailto:a@example.org",
            "tel:123", "geo:0,0"}) {
            assertEquals(allowed, follow(allowed, true).getDataString());
        }
        // Refused schemes are still overridden, since follow asserts true, but nothing is started.
        for (String refused : new String[] {"javascript:alert(1)", "intent://x#Intent;end",
            "file:///sdcard/a"}) {
            assertNull(refused, follow(refused, true));
        }
    }

    @Test
    public void tabsLoadTheirPagesAndScrollTheShownPageToTop() {
        tab("Community").performClick();
        assertEquals(COMMUNITY, shadowWebView.getLastLoadedUrl());
        assertTrue(tab("Community").isSelected());
        // Clicking the tab already selected scrolls the page to the top by script instead of
        // reloading it.
        tab("Community").performClick();
        assertTrue(shadowWebView.getLastEvaluatedJavascript().startsWith("window.scrollTo"));
        tab("Explore").performClick();
        assertEquals(HOME, shadowWebView.getLastLoadedUrl());
        assertTrue(tab("Explore").isSelected());
    }

    @Test
    public void moreMenuRefreshesRetriesAndOpensInBrowser() {
        chooseMenuItem(1);
        assertEquals(1, shadowWebView.getReloadInvocations());
        // After a failure the menu acts on the failed URL: Open in browser shows COMMUNITY though
        // the WebView last loaded another page.
        failToLoad(COMMUNITY);
        webView.loadUrl("https://foundstar.example/other");
        chooseMenuItem(2);
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(COMMUNITY, view.getDataString());
        // Refresh after a failure loads the failed URL again instead of calling reload, so the
        // reload count stays at one.
        chooseMenuItem(1);
        assertEquals(1, shadowWebView.getReloadInvocations());
        assertEquals(COMMUNITY, shadowWebView.getLastLoadedUrl());
    }

    @Test
    public void backClosesADialogThenGoesBackThenLeaves() {
        shadowWebView.pushEntryToHistory(HOME);
        shadowWebView.pushEntryToHistory(COMMUNITY);
        // Back first asks the page by script whether a dialog is open; an answer of true means the
        // page closed it and history is left alone.
        activity.onBackPressed();
        assertTrue(shadowWebView.getLastEvaluatedJavascript().contains("dialog[open]"));
        shadowWebView.getLastEvaluatedJavascriptCallback().onReceiveValue("true");
        assertEquals(0, shadowWebView.getGoBackInvocations());
        activity.onBackPressed();
        // false lets back fall through to WebView history.
        shadowWebView.getLastEvaluatedJavascriptCallback().onReceiveValue("false");
        assertEquals(1, shadowWebView.getGoBackInvocations());
        assertEquals(HOME, webView.getUrl());

        // With no history left, back from the Community tab loads the start page rather than
        // leaving, and only a further back from there finishes the activity.
        tab("Community").performClick();
        activity.onBackPressed();
        shadowWebView.getLastEvaluatedJavascriptCallback().onReceiveValue("false");
        assertEquals(HOME, shadowWebView.getLastLoadedUrl());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        shadowWebView.getLastEvaluatedJavascriptCallback().onReceiveValue("false");
        assertTrue(activity.isFinishing());
    }

    @Test
    public void backAfterAFailureGoesStraightToHistory() {
        shadowWebView.pushEntryToHistory(HOME);
        shadowWebView.pushEntryToHistory(COMMUNITY);
        // After a failure the dialog check is skipped: back goes to history at once and the
        // WebView is shown again.
        failToLoad(COMMUNITY);
        String before = shadowWebView.getLastEvaluatedJavascript();
        activity.onBackPressed();
        assertEquals(1, shadowWebView.getGoBackInvocations());
        assertSame(before, shadowWebView.getLastEvaluatedJavascript());
        assertEquals(View.VISIBLE, webView.getVisibility());
    }

    @Test
    public void geolocationAsksForThePermissionAndAnswersOnTheResult() {
        Prompt prompt = new Prompt();
        prompt.ask(chrome, "https://foundstar.example");
        // The first prompt waits for the permission result before answering.
        assertTrue(prompt.answers.isEmpty());
        shadowOf(activity).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        answerPermissionRequest(PackageManager.PERMISSION_GRANTED);
        assertEquals(List.of(true), prompt.answers);
        // Once the permission is held, a prompt from the www origin is answered at once.
        prompt.ask(chrome, "https://www.foundstar.example");
        assertEquals(List.of(true, true), prompt.answers);
    }

    @Test
    public void geolocationDeniesOutsideOriginsRefusalsAndStalePrompts() {
        Prompt prompt = new Prompt();
        // Plain http and outside origins are denied at once without asking the system for the
        // permission.
        prompt.ask(chrome, "http://foundstar.example");
        prompt.ask(chrome, "https://maps.example");
        assertEquals(List.of(false, false), prompt.answers);
        assertNull(shadowOf(activity).getLastRequestedPermission());

        prompt.ask(chrome, "https://foundstar.example");
        // A refusal denies the prompt and points the user to the settings by toast.
        answerPermissionRequest(PackageManager.PERMISSION_DENIED);
        assertEquals(List.of(false, false, false), prompt.answers);
        assertEquals(activity.getString(R.string.location_permission_settings),
            ShadowToast.getTextOfLatestToast());

        prompt.ask(chrome, "https://foundstar.example");
        // Hiding the prompt denies it right away, so the later result finds nothing to answer.
        chrome.onGeolocationPermissionsHidePrompt();
        assertEquals(4, prompt.answers.size());
        answerPermissionRequest(PackageManager.PERMISSION_DENIED);
        // A second request while one is open is answered at once with no result, as on Android.
        prompt.ask(chrome, "https://foundstar.example");
        prompt.ask(chrome, "https://foundstar.example");
        assertEquals(6, prompt.answers.size());
        // This result finds no prompt waiting and adds nothing, so the next ask is still pending
        // when the activity is destroyed.
        answerPermissionRequest(PackageManager.PERMISSION_DENIED);
        prompt.ask(chrome, "https://foundstar.example");
        controller.pause().stop().destroy();
        // Destroying the activity denies the prompt that was still waiting, bringing the total to
        // seven.
        assertEquals(Collections.nCopies(7, false), prompt.answers);
    }

    @Test
    public void savedWebViewStateIsRestoredOnRecreation() {
        shadowWebView.pushEntryToHistory(HOME);
        shadowWebView.pushEntryToHistory(COMMUNITY);
        Bundle saved = new Bundle();
        // Saving state writes the WebView history into the bundle before the activity is torn
        // down.
        controller.pause().stop().saveInstanceState(saved).destroy();
        start(saved);
        // The restored URL also drives the tab selection.
        assertEquals(COMMUNITY, webView.getUrl());
        assertTrue(tab("Community").isSelected());
    }

    @Test
    public void insetsPadTheRootAndTheKeyboardHidesTheBottomBar() {
        // The bottom bar is the second child of the root's first child.
        View bottomBar = ((ViewGroup) root().getChildAt(0)).getChildAt(1);
        WindowInsets.Builder insets = new WindowInsets.Builder()
            .setInsets(WindowInsets.Type.statusBars(), Insets.of(0, 40, 0, 0))
            .setInsets(WindowInsets.Type.navigationBars(), Insets.of(0, 0, 0, 30));
        // Status and navigation bar insets become the root's top and bottom padding.
        root().dispatchApplyWindowInsets(insets.build());
        assertEquals(40, root().getPaddingTop());
        assertEquals(30, root().getPaddingBottom());
        assertEquals(View.VISIBLE, bottomBar.getVisibility());
        // With the keyboard shown its height replaces the navigation bar inset at the bottom, and
        // the bottom bar is hidden.
        root().dispatchApplyWindowInsets(insets
            .setInsets(WindowInsets.Type.ime(), Insets.of(0, 0, 0, 700))
            .setVisible(WindowInsets.Type.ime(), true).build());
        assertEquals(700, root().getPaddingBottom());
        assertEquals(View.GONE, bottomBar.getVisibility());
    }

    @Test
    public void pauseResumeAndDestroyFollowTheActivity() {
        controller.pause();
        assertTrue(shadowWebView.wasOnPauseCalled());
        // An unrelated script is evaluated so the next check proves resume injects the theme
        // again.
        webView.evaluateJavascript("other()", null);
        controller.resume();
        assertTrue(shadowWebView.getLastEvaluatedJavascript().contains("foundstar-native-theme"));
        controller.pause().stop().destroy();
        assertTrue(shadowWebView.wasDestroyCalled());
        // Destroy also removes the WebView from its parent.
        assertNull(webView.getParent());
    }
}
