/*
 * Shows a web page inside this activity, for the url passed in the intent. onCreate inflates the
 * layout by resource name, wires up the title, back button and progress bar, and configures the
 * WebView. It then loads the page with an Authorization bearer header built from the access token
 * held by VolleyManager. From then on the WebView callbacks keep the progress bar and title in
 * step with the page, hand downloads to another app through an ACTION_VIEW intent, and route http
 * and https links back into the same view.
 */
package com.sydelix.lcm.customerserviceprovider.views;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.DownloadListener;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.sydelix.lcm.customerserviceprovider.CSLog;
import com.sydelix.lcm.customerserviceprovider.net.VolleyManager;
import com.sydelix.lcm.customerserviceprovider.utils.Res;

import java.util.HashMap;
import java.util.Map;

public class LcmWebViewActivity extends Activity {
    private final static String TAG = LcmWebViewActivity.class.getSimpleName();

    /**
     * Assigned in initView; initWebView and the load in onCreate both dereference it, so initView
     * must run first.
     */
    private WebView mWebView;
    private MultiColorProgressBar mProgressBar;
    private TextView mTitleView;

    /**
     * Builds the headers for the first page load only. A token abc gives the single entry
     * Authorization: Bearer abc, while a null or empty token gives an empty map, so the page loads
     * with no authorization.
     */
    private Map<String, String> getHeader() {
        CSLog.i(TAG, "getHeader");
        String token = VolleyManager.getInstance(this).getAccessToken();
        // Logs only whether a token exists, never its value.
        CSLog.i(TAG, "accessToken:" + (TextUtils.isEmpty(token) ? "empty" : "present"));
        Map<String, String> headers = new HashMap<>();
        if(!TextUtils.isEmpty(token)) {
            headers.put("Authorization", "Bearer " + token);
        }
        return headers;
    }
    
    /**
     * Views are found by name through Res rather than generated ids, so the layout must hold
     * custom_tv_title, custom_progress_bar, custom_web_view and custom_iv_back. findViewById
     * returns null for any that is missing.
     */
    private void initView() {
        mTitleView = (TextView) findViewById(Res.getId(this,"custom_tv_title"));
        mProgressBar = (MultiColorProgressBar) findViewById(Res.getId(this, "custom_progress_bar"));
        mWebView = (WebView) findViewById(Res.getId(this, "custom_web_view"));
        findViewById(Res.getId(this, "custom_iv_back")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Activity.onBackPressed is not overridden here, so the back icon closes the
                // activity instead of stepping back through WebView history.
                if (mWebView != null) {
                    LcmWebViewActivity.this.onBackPressed();
                }
            }
        });

        initWebView();
    }

    /**
     * Settings and clients are applied here, before onCreate issues the first loadUrl, so they
     * govern that load.
     */
    private void initWebView() {
        WebSettings setting = mWebView.getSettings();
        setting.setJavaScriptEnabled(true);
        // With multiple windows unsupported, requests to open a new window load in this same
        // WebView.
        setting.setSupportMultipleWindows(false);
        setting.setAllowFileAccess(true);
        setting.setSavePassword(false);
        setting.setDomStorageEnabled(true);
        setting.setDefaultTextEncodingName("UTF-8");

        // Downloads are not fetched in-app. The URL goes to whichever activity handles ACTION_VIEW
        // for it, and startActivity throws ActivityNotFoundException when none does.
        mWebView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                CSLog.i(TAG, "download start");
                CSLog.i(TAG, "download url:" + url);

                CSLog.i(TAG, "download agent:" + userAgent);
                CSLog.i(TAG, "download mimetype:" + mimetype);
                CSLog.i(TAG, "download contentDisposition:" + contentDisposition);
                CSLog.i(TAG, "download contentLength:" + contentLength);

                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                startActivity(intent);
            }
        });
        mWebView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                CSLog.i(TAG, "progress:" + newProgress);
                // WebView reports 0 to 100, which matches the bar's default max of 100.
                mProgressBar.setProgress(newProgress);
            }

        });

        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onLoadResource(WebView view, String url) {
                CSLog.i(TAG, "onLoadResource:" + url);
                super.onLoadResource(view, url);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                CSLog.i(TAG, "onPageFinished:" + url);
                // When the page has no title, the title from the intent extra stays shown.
                String title = view.getTitle();
                if (mTitleView != null && title != null && !title.isEmpty()) {
                    mTitleView.setText(title);
                }
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                CSLog.i(TAG, "onPageStarted:" + url);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                CSLog.i(TAG, "onReceivedError   errorCode:" + errorCode);
                CSLog.i(TAG, "onReceivedError   description:" + description);
                CSLog.i(TAG, "onReceivedError   failingUrl:" + failingUrl);
                super.onReceivedError(view, errorCode, description, failingUrl);
            }
            
            // Returning true for every URL stops the WebView from following any link by itself.
            // http and https URLs are reloaded here by hand, and other schemes are dropped. These
            // reloads call loadUrl without getHeader, so only the first page carries the
            // Authorization header.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                CSLog.i(TAG, "shouldOverrideUrlLoading: " + url);
                // Makes the bar visible on each navigation; nothing in this file hides it again.
                mProgressBar.setVisibility(View.VISIBLE);
                if (url.startsWith("http://") || url.startsWith("https://")) {
                    view.loadUrl(url);
                }
                return true;
            }

        });

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(Res.getLayout(this, "lcm_web_view"));
        initView();

        // The intent extras title and url are both optional; without url the WebView stays blank.
        Intent intent = getIntent();
        String title = intent.getStringExtra("title");
        if (title != null) {
            mTitleView.setText(title);
        }
        String url = intent.getStringExtra("url");
        if (url != null) {
            CSLog.i(TAG, "URL: "+ url+"  ,open with bundleId and token!");
            mWebView.loadUrl(url, getHeader());
        }
    }

}
