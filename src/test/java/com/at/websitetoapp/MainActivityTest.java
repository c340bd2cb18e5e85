package com.at.websitetoapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.webkit.WebView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest
{
    private void jFuncSetNetwork(int jIntType, boolean jFlagConnected)
    {
        ConnectivityManager jObjManager = (ConnectivityManager)RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo jInfoNetworkInfo = ShadowNetworkInfo.newInstance(jFlagConnected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED, jIntType, 0, true, jFlagConnected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);

        shadowOf(jObjManager).setActiveNetworkInfo(jInfoNetworkInfo);
    }

    @Test
    public void jFuncStartOnlineLoadsWebsite()
    {
        jFuncSetNetwork(ConnectivityManager.TYPE_WIFI, true);

        MainActivity jObjActivity = Robolectric.buildActivity(MainActivity.class).setup().get();
        WebView jWebView = jObjActivity.findViewById(R.id.webView);

        assertEquals("https://www.webapp.example", shadowOf(jWebView).getLastLoadedUrl());
        assertTrue(jWebView.getSettings().getJavaScriptEnabled());
        assertTrue(((SwipeRefreshLayout)jObjActivity.findViewById(R.id.swipeRefreshLayout)).isRefreshing());
        assertEquals(View.GONE, jObjActivity.findViewById(R.id.relativeLayout).getVisibility());
        assertTrue(jObjActivity.getSupportActionBar() != null);
    }
}
