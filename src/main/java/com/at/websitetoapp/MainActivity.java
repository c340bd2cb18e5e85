/*
 * Wraps one website in a full-screen WebView with pull-to-refresh, a no-connection screen and file
 * downloads. onCreate wires the clients and listeners, then jFuncIsInternetConnectionAvailable
 * decides whether to show the page or the offline layout. That check runs again before every load,
 * reload and link follow, and each call also switches which of the two views is visible. Progress
 * callbacks stop the refresh spinner at 100 percent, and a scroll listener allows pull-to-refresh
 * only at the top of the page. Downloads go to the system DownloadManager after a storage
 * permission check, and the WebView state is saved and restored when the activity is recreated.
 */
package com.at.websitetoapp;

import android.Manifest;
import android.app.DownloadManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.view.ViewTreeObserver;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.URLUtil;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.karumi.dexter.Dexter;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionDeniedResponse;
import com.karumi.dexter.listener.PermissionGrantedResponse;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.single.PermissionListener;

public class MainActivity extends AppCompatActivity
{
    /**
     * Loaded on a fresh start, and again whenever the WebView has no current page.
     */
    private String jStrWebsiteUrl = "https://www.webapp.example";

    private WebView                 jWebView;
    private Toast                   jToastBackToExit;
    private ProgressBar             jProgressBar;
    private RelativeLayout          jRelativeLayout;
    private Button                  jBtnNoInternetConnection;
    private SwipeRefreshLayout      jSwipeRefreshLayout;

    /**
     * Time of the last back press that showed the exit toast. Because it starts at 0, the first
     * press always shows the toast and never exits.
     */
    private long jLngBackPressedTime        = 0;
    /**
     * Overwritten on every connectivity check, so only the latest result is kept.
     */
    private boolean jFlagInternetConnected  = false;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        jWebView = findViewById(R.id.webView);
        jProgressBar = findViewById(R.id.progressBar);
        jSwipeRefreshLayout = findViewById(R.id.swipeRefreshLayout);
        jRelativeLayout = findViewById(R.id.relativeLayout);
        jBtnNoInternetConnection = findViewById(R.id.buttonNoConnection);

        jWebView.getSettings().setJavaScriptEnabled(true);

        jFuncInitWebView();
        jFuncInitRefreshListener();

        // When offline, nothing is loaded here. The check has already shown the offline layout,
        // and the button or a swipe must load the page later.
        if( jFuncIsInternetConnectionAvailable() )
        {
            if( savedInstanceState != null )
            {
                // Restores the history saved in onSaveInstanceState instead of fetching the page
                // again.
                jWebView.restoreState(savedInstanceState);
            }
            else
            {
                jSwipeRefreshLayout.setRefreshing(true);
                jFuncInitWebUrl();
            }
        }

        jBtnNoInternetConnection.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // A tap while still offline does nothing except keep the offline layout shown.
                if( jFuncIsInternetConnectionAvailable() )
                {
                    jSwipeRefreshLayout.setRefreshing(true);
                    jFuncReloadWebUrl();
                }
            }
        });
    }

    public void jFuncInitRefreshListener()
    {
        jSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener()
        {
            @Override
            public void onRefresh()
            {
                if( jFuncIsInternetConnectionAvailable() )
                {
                    jFuncReloadWebUrl();
                }
                else
                {
                    // No load starts here, so no progress callback would arrive to stop the
                    // spinner. It is stopped by hand and the bar is marked full.
                    jProgressBar.setProgress(100);
                    jSwipeRefreshLayout.setRefreshing(false);
                }
            }
        });
    }

    public void jFuncInitWebUrl()
    {
        jWebView.loadUrl(jStrWebsiteUrl);
    }

    public void jFuncReloadWebUrl()
    {
        // After an offline start nothing was loaded, so there is no page to reload yet.
        if( jWebView.getUrl() == null )
        {
            jFuncInitWebUrl();
        }
        else
        {
            jWebView.reload();
        }
    }

    public void jFuncInitWebView()
    {
        jWebView.setWebViewClient(new WebViewClient()
        {
            @Override
            public void onPageFinished(WebView view, String url)
            {
                super.onPageFinished(view, url);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url)
            {
                // The link is followed only when online. When offline, the tap is swallowed and
                // the offline layout appears.
                if( jFuncIsInternetConnectionAvailable() )
                {
                    jSwipeRefreshLayout.setRefreshing(true);
                    view.loadUrl(url);
                }

                // Always returning true stops the WebView from navigating on its own, so every
                // link goes through the check above.
                return true;
            }
        });

        jWebView.setWebChromeClient(new WebChromeClient()
        {
            @Override
            public void onProgressChanged(WebView view, int newProgress)
            {
                jProgressBar.setVisibility(View.VISIBLE);
                jProgressBar.setProgress(newProgress);

                // Only a finished load clears the spinner started by a swipe, the button or a
                // link.
                if( newProgress == 100 )
                {
                    jSwipeRefreshLayout.setRefreshing(false);
                }

                super.onProgressChanged(view, newProgress);
            }
        });

        jWebView.getViewTreeObserver().addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener()
        {
            @Override
            public void onScrollChanged()
            {
                // Pull-to-refresh is enabled only when the page is scrolled to the top. Otherwise
                // a downward drag would refresh the page instead of scrolling it up.
                if( jWebView.getScrollY() == 0 )
                {
                    jSwipeRefreshLayout.setEnabled(true);
                }
                else
                {
                    jSwipeRefreshLayout.setEnabled(false);
                }
            }
        });

        jWebView.setDownloadListener(new DownloadListener()
        {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength)
            {
                // DownloadManager takes only HTTP and HTTPS, so blob and data URLs are dropped.
                if( !URLUtil.isNetworkUrl(url) )
                {
                    return;
                }

                // Storage permission is checked through Dexter before each download, and the
                // request is queued only from the granted callback.
                Dexter.withActivity(MainActivity.this).withPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE).withListener(new PermissionListener()
                {
                    @Override
                    public void onPermissionGranted(PermissionGrantedResponse permissionGrantedResponse)
                    {
                        DownloadManager.Request    jObjRequest    = new DownloadManager.Request(Uri.parse(url));

                        jObjRequest.setMimeType(mimetype);
                        // Passes the WebView's cookies and user agent, so the download is made
                        // within the page's session rather than anonymously.
                        jObjRequest.addRequestHeader("cookie", CookieManager.getInstance().getCookie(url));
                        jObjRequest.addRequestHeader("User-Agent", userAgent);
                        jObjRequest.setDescription("Downloading File...");
                        jObjRequest.setTitle(URLUtil.guessFileName(url, contentDisposition, mimetype));
                        jObjRequest.allowScanningByMediaScanner();
                        jObjRequest.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                        // The same guessed name serves as the title and as the file name in the
                        // public Downloads folder. For example, a URL ending in report.pdf with no
                        // content disposition gives report.pdf.
                        jObjRequest.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, URLUtil.guessFileName(url, contentDisposition, mimetype));
                        DownloadManager            jObjManager    = (DownloadManager)getSystemService(DOWNLOAD_SERVICE);
                        jObjManager.enqueue(jObjRequest);

                        Toast.makeText(MainActivity.this, "Downloading File...", Toast.LENGTH_SHORT).show();
                    }

                    // A denial drops the download with no message to the user.
                    @Override
                    public void onPermissionDenied(PermissionDeniedResponse permissionDeniedResponse)
                    {

                    }

                    @Override
                    public void onPermissionRationaleShouldBeShown(PermissionRequest permissionRequest, PermissionToken permissionToken)
                    {
                        // Lets the system permission dialog appear again without first showing an
                        // explanation.
                        permissionToken.continuePermissionRequest();
                    }
                }).check();
            }
        });
    }

    @Override
    public void onBackPressed()
    {
        // Back first walks the WebView history and only counts toward exiting once there is
        // nothing left to go back to.
        if( jWebView.canGoBack() )
        {
            jWebView.goBack();
        }
        else
        {
            // Example: a press at 10000 ms followed by another at 11500 ms gives 12000 > 11500, so
            // the activity closes. A second press at 12500 ms instead shows the toast again and
            // restarts the window.
            if( jLngBackPressedTime + 2000 > System.currentTimeMillis() )
            {
                // The toast is never null here, because reaching this branch requires an earlier
                // press that created it.
                jToastBackToExit.cancel();
                super.onBackPressed();
            }
            else
            {
                jToastBackToExit = Toast.makeText(getBaseContext(), "Press back again to exit", Toast.LENGTH_SHORT);

                jToastBackToExit.show();
                jLngBackPressedTime = System.currentTimeMillis();
            }
        }
    }

    /**
     * Reports whether the active network is a connected Wi-Fi or mobile network; any other type
     * counts as offline. It also swaps the WebView and the offline layout, so every caller updates
     * the screen as a side effect.
     */
    public boolean jFuncIsInternetConnectionAvailable()
    {
        jFlagInternetConnected = false;

        NetworkInfo jInfoNetworkInfo = ((ConnectivityManager)getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();

        if( jInfoNetworkInfo != null )
        {
            if( jInfoNetworkInfo.getType() == ConnectivityManager.TYPE_WIFI )
            {
                if( jInfoNetworkInfo.isConnected() )
                {
                    jFlagInternetConnected = true;
                }
            }
            else if( jInfoNetworkInfo.getType() == ConnectivityManager.TYPE_MOBILE )
            {
                if( jInfoNetworkInfo.isConnected() )
                {
                    jFlagInternetConnected = true;
                }
            }
        }

        if( jFlagInternetConnected )
        {
            jWebView.setVisibility(View.VISIBLE);
            jRelativeLayout.setVisibility(View.GONE);
        }
        else
        {
            jWebView.setVisibility(View.GONE);
            jRelativeLayout.setVisibility(View.VISIBLE);
        }

        return jFlagInternetConnected;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // Saves the back/forward history for restoreState in onCreate, which uses it only if the
        // device is online when the activity is recreated.
        jWebView.saveState(outState);
    }
}
