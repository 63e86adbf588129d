/*
 * Full-screen browser activity that loads the URL passed in the "link" extra. onCreate binds the
 * views and configures the WebView. A WebViewClient keeps http and https navigation inside the
 * view and hands other schemes to outside apps. A WebChromeClient drives the progress bar, the
 * title and the refresh spinner, and pull-to-refresh reloads the page. The title bar shows the raw
 * link first, then the current URL or the page title as loading goes on.
 */
package com.dorbevia.manager.tools;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.dorbevia.manager.G;
import com.dorbevia.manager.R;

public class MyWebView extends Activity {
    WebView webView;
    SwipeRefreshLayout swipeRefresh;
    ProgressBar progressBar;
    TextView titleView;
    String link;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.web_view);
        titleView = findViewById(R.id.txtWeb);
        swipeRefresh = findViewById(R.id.swipe);
        progressBar = findViewById(R.id.progressBar);
        webView = findViewById(R.id.webView);
        int color = getResources().getColor(R.color.colorPrimary);
        // Passing the same color three times makes the refresh spinner a single solid color.
        swipeRefresh.setColorSchemeColors(color,color,color);
        titleView.clearFocus();
        webView.requestFocus();
        findViewById(R.id.txtBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        try {
            // getStringExtra returns null when the extra is absent rather than throwing, so link
            // can be null from here on.
            link = getIntent().getStringExtra("link");
            titleView.setText(link);
            Log.i("MyWebView", "link = " + link);
        } catch (Exception e){}

        // The spinner is shown from the start and is stopped only by onProgressChanged when it
        // reports 100.
        if (swipeRefresh != null) swipeRefresh.setRefreshing(true);

        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // Appending "" turns a missing title into the text "null" rather than passing null
                // to setText.
                String title = webView.getTitle();
                titleView.setText(title + "");
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
                // Load errors are only logged. The WebView's default error handling still runs
                // through the super call.
                Log.i("MyWebView", "link = " + error);
            }
            @Override
            public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError error) {
                AlertDialog alertDialog = new AlertDialog.Builder(MyWebView.this).create();
                String message = "SSL Certificate error.";
                // Only the four listed primary errors get a specific message. Any other keeps the
                // generic text, and every message gets the question below appended.
                switch (error.getPrimaryError()) {
                    case SslError.SSL_NOTYETVALID:
                        message = "The certificate is not yet valid.";
                        break;
                    case SslError.SSL_EXPIRED:
                        message = "The certificate has expired.";
                        break;
                    case SslError.SSL_IDMISMATCH:
                        message = "The certificate Hostname mismatch.";
                        break;
                    case SslError.SSL_UNTRUSTED:
                        message = "The certificate authority is not trusted.";
                        break;
                }
                message += " Do you want to continue anyway?";

                alertDialog.setTitle("SSL Certificate Error");
                alertDialog.setMessage(message);
                alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        handler.cancel();
                    }
                });
                alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        handler.cancel();
                    }
                });
                alertDialog.show();
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning false lets the WebView load http and https URLs itself. The prefix
                // check is case-sensitive, so "HTTP:" takes the intent path below.
                if (url.startsWith("http:") || url.startsWith("https:")) {
                    return false;
                }
                try {
                    // Other schemes, such as mailto: or tel:, go to the system as ACTION_VIEW. If
                    // no app can handle the intent, startActivity throws and a toast is shown
                    // instead. Returning true keeps the WebView from trying to load the URL.
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    startActivity(intent);
                } catch (Exception e){
                    G.showToast("مرورگر مناسب یافت نشد.");
                }
                return true;
            }

        });
        webView.loadUrl(link);


        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int progress) {
                // Progress runs from 0 to 100 and maps straight onto the progress bar.
                progressBar.setProgress(progress);
                String url = webView.getUrl();
                // The length check skips null and one-character URLs. Each progress step writes
                // the current URL, so a late step can replace the page title set in
                // onPageFinished.
                if (url != null && url.length() > 1) titleView.setText(url);
                // This also ends the spinner for reloads started by pull-to-refresh, since those
                // report progress through the same callback.
                if (progress == 100) swipeRefresh.setRefreshing(false);
            }
        });

        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                webView.reload();
                // reload is asynchronous, so getUrl still returns the current page's URL here. The
                // appended "" shows "null" when no page has loaded.
                String url = webView.getUrl();
                titleView.setText(url + "");
            }
        });

        // Fonts are applied after every view in the layout exists, so the whole decor view tree is
        // covered.
        G.applyFonts((ViewGroup) getWindow().getDecorView());
    }
    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }
}
