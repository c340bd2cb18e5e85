/*
 * Robolectric tests drive MainActivity through a simulated network, web engine and permission
 * flow, and check what it does with its WebView, refresh spinner, no-connection panel, downloads
 * and back key. Each test first sets the active network on the application's ConnectivityManager
 * shadow, then builds the activity through setup, then caches the activity and views in the shared
 * fields. Callbacks the activity registered on the WebView are fetched from its shadow and called
 * directly, so the network state at the moment of each call decides which branch runs. Dexter's
 * static instance is cleared after every test so permission flows don't carry over.
 */
package com.at.websitetoapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.DownloadManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.ProgressBar;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.karumi.dexter.Dexter;
import com.karumi.dexter.DexterActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest
{
    /**
     * A page below the start address, used as the tapped link, the second history entry and the
     * base of the download URL.
     */
    private static final String jStrPage = "https://www.webapp.example/page";

    /**
     * Kept so a test can recreate the activity; the fields below then have to be read again
     * because recreation yields a new activity and new views.
     */
    private ActivityController<MainActivity> jObjController;
    private MainActivity jObjActivity;
    private WebView jWebView;
    private SwipeRefreshLayout jSwipeRefreshLayout;

    // jIntType < 0 is no network at all.
    private void jFuncSetNetwork(int jIntType, boolean jFlagConnected)
    {
        // Detailed and coarse states are set to agree, with subtype 0 and availability true; the
        // null case makes getActiveNetworkInfo report no network at all.
        NetworkInfo jInfoNetworkInfo = jIntType < 0 ? null : ShadowNetworkInfo.newInstance(jFlagConnected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED, jIntType, 0, true, jFlagConnected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);

        // The ConnectivityManager is taken from the application, so a change here is seen by the
        // activity's next connectivity check without relaunching it.
        shadowOf((ConnectivityManager)RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(jInfoNetworkInfo);
    }

    private void jFuncLaunch(boolean jFlagOnline)
    {
        // Online means a connected Wi-Fi network and offline means none; this must run before
        // buildActivity because the activity decides during setup whether to load the site or show
        // the panel.
        jFuncSetNetwork(jFlagOnline ? ConnectivityManager.TYPE_WIFI : -1, jFlagOnline);
        jObjController = Robolectric.buildActivity(MainActivity.class).setup();
        jFuncFindViews();
    }

    private void jFuncFindViews()
    {
        // Must be called again after recreate, otherwise the fields keep pointing at the destroyed
        // activity's views.
        jObjActivity = jObjController.get();
        jWebView = jObjActivity.findViewById(R.id.webView);
        jSwipeRefreshLayout = jObjActivity.findViewById(R.id.swipeRefreshLayout);
    }

    // The page history that the web engine records as the start page and a tapped link load.
    private void jFuncLaunchWithHistory()
    {
        jFuncLaunch(true);
        // Two entries leave one step of back history, so the first back press has a page to return
        // to.
        shadowOf(jWebView).pushEntryToHistory("https://www.webapp.example");
        shadowOf(jWebView).pushEntryToHistory(jStrPage);
    }

    private int jFuncPanelVisibility()
    {
        return jObjActivity.findViewById(R.id.relativeLayout).getVisibility();
    }

    @After
    public void jFuncResetDexter()
    {
        // Dexter keeps a static instance across tests in the same JVM; clearing it means the next
        // test's permission request starts fresh.
        ReflectionHelpers.setStaticField(Dexter.class, "instance", null);
    }

    @Test
    public void jFuncStartOnlineLoadsWebsite()
    {
        jFuncLaunch(true);

        assertEquals("https://www.webapp.example", shadowOf(jWebView).getLastLoadedUrl());
        assertTrue(jWebView.getSettings().getJavaScriptEnabled());
        assertTrue(jSwipeRefreshLayout.isRefreshing());
        assertEquals(View.VISIBLE, jWebView.getVisibility());
        assertEquals(View.GONE, jFuncPanelVisibility());
        assertTrue(jObjActivity.getSupportActionBar().isShowing());
    }

    @Test
    public void jFuncStartOfflineShowsPanel()
    {
        jFuncLaunch(false);

        assertNull(shadowOf(jWebView).getLastLoadedUrl());
        assertEquals(View.GONE, jWebView.getVisibility());
        assertEquals(View.VISIBLE, jFuncPanelVisibility());
        // isShown is true only if the button and every ancestor are visible, so this also proves
        // the panel itself is displayed.
        assertTrue(jObjActivity.findViewById(R.id.buttonNoConnection).isShown());
    }

    @Test
    public void jFuncOnlineOnlyOnConnectedWifiOrMobile()
    {
        jFuncLaunch(true);

        // Connected mobile passes, disconnected Wi-Fi fails and connected ethernet fails, so only
        // a connected Wi-Fi or mobile network counts as online.
        jFuncSetNetwork(ConnectivityManager.TYPE_MOBILE, true);
        assertTrue(jObjActivity.jFuncIsInternetConnectionAvailable());
        jFuncSetNetwork(ConnectivityManager.TYPE_WIFI, false);
        assertFalse(jObjActivity.jFuncIsInternetConnectionAvailable());
        jFuncSetNetwork(ConnectivityManager.TYPE_ETHERNET, true);
        assertFalse(jObjActivity.jFuncIsInternetConnectionAvailable());
    }

    @Test
    public void jFuncRetryButtonReloadsOnlyOnline()
    {
        jFuncLaunch(false);
        View jBtnRetry = jObjActivity.findViewById(R.id.buttonNoConnection);

        // While offline the click neither reloads nor hides the panel.
        jBtnRetry.performClick();
        assertEquals(0, shadowOf(jWebView).getReloadInvocations());
        assertEquals(View.VISIBLE, jFuncPanelVisibility());

        jFuncSetNetwork(ConnectivityManager.TYPE_WIFI, true);
        jBtnRetry.performClick();
        // The offline launch loaded nothing, so this URL can only come from the click, which loads
        // the start address anew.
        assertEquals("https://www.webapp.example", shadowOf(jWebView).getLastLoadedUrl());
        assertTrue(jSwipeRefreshLayout.isRefreshing());
        assertEquals(View.GONE, jFuncPanelVisibility());
    }

    @Test
    public void jFuncPullToRefresh()
    {
        jFuncLaunch(true);
        // The listener is private inside SwipeRefreshLayout and is read by reflection because the
        // swipe gesture itself is not simulated.
        SwipeRefreshLayout.OnRefreshListener jObjListener = ReflectionHelpers.getField(jSwipeRefreshLayout, "mListener");
        ProgressBar jProgressBar = jObjActivity.findViewById(R.id.progressBar);

        jObjListener.onRefresh();
        assertEquals(1, shadowOf(jWebView).getReloadInvocations());

        jFuncSetNetwork(-1, false);
        // Progress is set to 30 first so the check that it reads 100 proves the offline refresh
        // forces the bar to full while the reload count stays at 1.
        jProgressBar.setProgress(30);
        jObjListener.onRefresh();
        assertEquals(1, shadowOf(jWebView).getReloadInvocations());
        assertEquals(100, jProgressBar.getProgress());
        assertFalse(jSwipeRefreshLayout.isRefreshing());
    }

    @Test
    public void jFuncProgressStopsSpinnerAtHundred()
    {
        jFuncLaunch(true);
        ProgressBar jProgressBar = jObjActivity.findViewById(R.id.progressBar);
        // Hidden first so the next assertion proves that a progress update makes the bar visible
        // again.
        jProgressBar.setVisibility(View.INVISIBLE);

        shadowOf(jWebView).getWebChromeClient().onProgressChanged(jWebView, 50);
        assertEquals(View.VISIBLE, jProgressBar.getVisibility());
        assertEquals(50, jProgressBar.getProgress());
        assertTrue(jSwipeRefreshLayout.isRefreshing());

        // At 100 the load counts as finished and the spinner stops.
        shadowOf(jWebView).getWebChromeClient().onProgressChanged(jWebView, 100);
        assertFalse(jSwipeRefreshLayout.isRefreshing());
    }

    @Test
    public void jFuncLinkStaysInWebView()
    {
        jFuncLaunch(true);
        // Stopped first so the following assertion proves the link load restarts the spinner.
        jSwipeRefreshLayout.setRefreshing(false);

        // Returning true keeps the link inside this WebView instead of handing it to another app;
        // online, the activity loads the URL itself.
        assertTrue(shadowOf(jWebView).getWebViewClient().shouldOverrideUrlLoading(jWebView, jStrPage));
        assertEquals(jStrPage, shadowOf(jWebView).getLastLoadedUrl());
        assertTrue(jSwipeRefreshLayout.isRefreshing());

        jFuncSetNetwork(-1, false);
        // Offline the call still returns true, but the suffixed URL is never loaded, so the last
        // loaded URL stays jStrPage and the panel appears.
        assertTrue(shadowOf(jWebView).getWebViewClient().shouldOverrideUrlLoading(jWebView, jStrPage + "2"));
        assertEquals(jStrPage, shadowOf(jWebView).getLastLoadedUrl());
        assertEquals(View.VISIBLE, jFuncPanelVisibility());
    }

    @Test
    public void jFuncPullToRefreshOnlyAtTop()
    {
        jFuncLaunch(true);

        jWebView.setScrollY(40);
        // dispatchOnScrollChanged is hidden API, so reflection fires the scroll listeners; at a
        // scroll offset of 40 swipe-to-refresh is disabled, and back at 0 it is enabled again.
        ReflectionHelpers.callInstanceMethod(jWebView.getViewTreeObserver(), "dispatchOnScrollChanged");
        assertFalse(jSwipeRefreshLayout.isEnabled());

        jWebView.setScrollY(0);
        ReflectionHelpers.callInstanceMethod(jWebView.getViewTreeObserver(), "dispatchOnScrollChanged");
        assertTrue(jSwipeRefreshLayout.isEnabled());
    }

    // Starts a download from the page and lets Dexter run its permission activity with the given answer.
    private DownloadManager jFuncDownload(boolean jFlagGranted)
    {
        jFuncLaunch(true);
        if( jFlagGranted )
        {
            // Without this grant the permission stays denied in the shadow application, so Dexter
            // has to ask.
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        // The activity copies this cookie into the download request; the cookie for the page path
        // also applies to the download URL below it.
        CookieManager.getInstance().setCookie(jStrPage, "session=7");

        shadowOf(jWebView).getDownloadListener().onDownloadStart(jStrPage + "/get?id=7", "Agent/1", "attachment; filename=report.pdf", "application/pdf", 10);
        // Dexter starts its own activity to check permissions; the captured intent is used to
        // build and run it, since Robolectric never launches it by itself.
        DexterActivity jObjDexter = Robolectric.buildActivity(DexterActivity.class, shadowOf(jObjActivity).getNextStartedActivity()).setup().get();
        ShadowActivity.PermissionsRequest jObjRequest = shadowOf(jObjDexter).getLastRequestedPermission();
        // A request exists only when the permission was not already granted, and it is always
        // answered with a denial.
        if( jObjRequest != null )
        {
            jObjDexter.onRequestPermissionsResult(jObjRequest.requestCode, jObjRequest.requestedPermissions, new int[]{ PackageManager.PERMISSION_DENIED });
        }
        // Runs the callbacks Dexter posted to the main thread, so the activity has queued or
        // skipped the download before the assertions.
        shadowOf(Looper.getMainLooper()).idle();

        return (DownloadManager)jObjActivity.getSystemService(Context.DOWNLOAD_SERVICE);
    }

    @Test
    public void jFuncDownloadGrantedQueuesRequest()
    {
        DownloadManager jObjManager = jFuncDownload(true);

        assertEquals(1, shadowOf(jObjManager).getRequestCount());
        DownloadManager.Request jObjRequest = shadowOf(jObjManager).getRequest(0);
        assertEquals(jStrPage + "/get?id=7", shadowOf(jObjRequest).getUri().toString());
        assertEquals("application/pdf", shadowOf(jObjRequest).getMimeType());
        // The cookie header comes from CookieManager and the User-Agent from the second argument
        // of onDownloadStart, in that order.
        assertEquals("[Pair{cookie session=7}, Pair{User-Agent Agent/1}]", shadowOf(jObjRequest).getRequestHeaders().toString());
        // The file name is parsed from the content disposition "attachment; filename=report.pdf"
        // and used as both title and file name under Download.
        assertEquals("report.pdf", shadowOf(jObjRequest).getTitle());
        assertTrue(shadowOf(jObjRequest).getDestination().toString().endsWith("/Download/report.pdf"));
        assertEquals(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED, shadowOf(jObjRequest).getNotificationVisibility());
        assertEquals("Downloading File...", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void jFuncDownloadDeniedDoesNothing()
    {
        DownloadManager jObjManager = jFuncDownload(false);

        assertEquals(0, shadowOf(jObjManager).getRequestCount());
        assertNull(ShadowToast.getLatestToast());
    }

    @Test
    public void jFuncDownloadOfBlobIsDropped()
    {
        jFuncLaunch(true);

        shadowOf(jWebView).getDownloadListener().onDownloadStart("blob:" + jStrPage, "Agent/1", "", "application/pdf", 10);
        // A blob URL is dropped before any permission activity is started.
        assertNull(shadowOf(jObjActivity).getNextStartedActivity());
    }

    @Test
    public void jFuncBackWalksHistoryThenExitsOnDoublePress() throws InterruptedException
    {
        jFuncLaunchWithHistory();

        // With history left, the first press steps the WebView back and shows no toast.
        jObjActivity.onBackPressed();
        assertEquals(1, shadowOf(jWebView).getGoBackInvocations());
        assertNull(ShadowToast.getLatestToast());

        jObjActivity.onBackPressed();
        // With no history left, the press shows the exit hint instead of finishing.
        assertEquals("Press back again to exit", ShadowToast.getTextOfLatestToast());
        // The activity reads the wall clock, which Robolectric leaves running.
        Thread.sleep(2001);
        // After 2001 ms the 2000 ms window has lapsed, so this press only shows the hint again
        // (two toasts in all) and the activity stays open.
        jObjActivity.onBackPressed();
        assertEquals(2, ShadowToast.shownToastCount());
        assertFalse(jObjActivity.isFinishing());

        // This press falls within the new window, so the activity finishes.
        jObjActivity.onBackPressed();
        assertTrue(jObjActivity.isFinishing());
    }

    @Test
    public void jFuncRecreationRestoresHistory()
    {
        jFuncLaunchWithHistory();

        jObjController.recreate();
        jFuncFindViews();

        // After recreation the WebView still reports the link page and can go back, so its history
        // survives recreation.
        assertEquals(jStrPage, shadowOf(jWebView).getLastLoadedUrl());
        assertTrue(jWebView.canGoBack());
    }
}
