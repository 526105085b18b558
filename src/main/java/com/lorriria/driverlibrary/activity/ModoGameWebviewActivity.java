/*
 * open() puts the address in the intent under EXTRA_URL. onCreate builds a WebView as the whole
 * content, turns on JavaScript and loads that address.
 */
package com.lorriria.driverlibrary.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * A web page inside the app; back goes back through the page's history, then closes.
 */
public class ModoGameWebviewActivity extends Activity {

    private static final String EXTRA_URL = "url";

    private WebView mWebView;

    public static void open(Activity activity, String url) {
        Intent intent = new Intent(activity, ModoGameWebviewActivity.class);
        intent.putExtra(EXTRA_URL, url);
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The WebView is built in code rather than from a layout, and kept in a field so
        // onBackPressed can read its history.
        mWebView = new WebView(this);
        mWebView.getSettings().setJavaScriptEnabled(true);
        // A plain WebViewClient keeps links loading in this WebView instead of handing them to a
        // browser app.
        mWebView.setWebViewClient(new WebViewClient());
        setContentView(mWebView);
        mWebView.loadUrl(getIntent().getStringExtra(EXTRA_URL));
    }

    @Override
    public void onBackPressed() {
        if (mWebView.canGoBack()) {
            mWebView.goBack();
        } else {
            super.onBackPressed();
        }
    }
}
