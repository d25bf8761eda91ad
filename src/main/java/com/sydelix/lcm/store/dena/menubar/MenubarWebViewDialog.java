/*
 * Shows a web page from a menubar entry inside a sized dialog with back, forward, refresh and
 * close controls. getInstance keeps one dialog and replaces it when asked for a different
 * Activity. Callers set the URL and then call show, which builds a fresh WebView and loads the
 * URL, adding an Authorization header when an access token is available. show and dismiss bracket
 * the dialog's lifetime with MenubarController.onPause and onResume. The window is sized from the
 * display minus margin dimensions, at creation and again when onConfigurationChanged reports a
 * width change.
 */
package com.sydelix.lcm.store.dena.menubar;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.webkit.DownloadListener;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.sydelix.lcm.socialprovider.cellphone.SPResource;
import com.sydelix.lcm.store.dena.auth.dena.http.VolleyManager;

import java.util.HashMap;
import java.util.Map;

/**
 *  MenubarWebViewDialog is a singleton,you can't create new MenubarWebViewDialog instance by yourself.
 *
 */

public class MenubarWebViewDialog extends Dialog {
	private static MenubarWebViewDialog mInstance;
	private static final String TAG =MenubarWebViewDialog.class.getSimpleName();
	private String url;
	private String extra;
	private WebView mWebView;
	private LinearLayout layout;
	private ImageView previewImageView;
	private ImageView nextImageView;
	private ImageView refeshImageView;
	private ImageView closeImageView;
	private MultiColorProgressBar progressBar;
	private Activity activity;
	private ProgressBar refreshBar;
	private int width;
	private int height;
	private SPResource resource;
	private Map<String, String> header;

	public static MenubarWebViewDialog getInstance(Activity activity) {
		// Comparing the stored activity means a dialog built for an earlier Activity is discarded
		// and rebuilt for the new one; url and extra set on the old instance do not carry over.
		if (mInstance == null || mInstance.activity != activity) {
			mInstance = new MenubarWebViewDialog(activity, SPResource.getInstance(activity).getStyle("dena_store_menubar_webview_dialog_style"));
		}
		return mInstance;
	}

	

	private MenubarWebViewDialog(Activity context) {
		super(context);
		this.activity = context;
	}

	private MenubarWebViewDialog(Activity context, int theme) {
		super(context, theme);
		this.activity = context;
	}

	public String getExtra() {
		return extra;
	}

	public void setExtra(String extra) {
		this.extra = extra;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		resource = SPResource.getInstance(activity);
		WindowManager wm = activity.getWindowManager();
		// The display size is cached so doConfigurationChanged can detect a later width change.
		width = wm.getDefaultDisplay().getWidth();
		height = wm.getDefaultDisplay().getHeight();
		setCanceledOnTouchOutside(false);
		MLog.i(TAG, "width:" + width);
		MLog.i(TAG, "height:" + height);
		layout = (LinearLayout) resource.getLayoutForView("dena_store_menubar_webview_layout");
		setContentView(layout);
		WindowManager.LayoutParams lp = getWindow().getAttributes();
		// The window takes the display size minus the margin dimensions; for example a 1080 px
		// wide display with a 60 px left-right margin gives a 1020 px wide dialog.
		lp.width = width - resource.getDimensionPixelSize("dena_store_menubar_webview_left_right_margin");
		lp.height = height - resource.getDimensionPixelSize("dena_store_menubar_webview_top_bottom_margin");
		getWindow().setAttributes(lp);
		initView();
		initListener();
	}


	@Override
	public void show() {
		// super.show runs onCreate on the first display, so layout exists only after this call,
		// and the WebView must be built after it.
		super.show();
		MenubarController.onPause(activity);
		if (layout != null) {
			initWebView();
		}
		// An empty or null URL only shows a toast, and nothing is loaded.
		if (TextUtils.isEmpty(url)) {
			Toast.makeText(activity, "url is null", Toast.LENGTH_SHORT).show();
		} else {
			MLog.i(TAG, "URL: " + url+ "  ,open with bundleId and token!");
			// The header map is refreshed on every show so the current token is sent.
			setHeader();
			mWebView.loadUrl(url, header);
		}
	}

	public void initView() {
		previewImageView = (ImageView) findViewById(resource.getId("dena_store_menubar_webview_preview"));
		nextImageView = (ImageView) findViewById(resource.getId("dena_store_menubar_webview_next"));
		refeshImageView = (ImageView) findViewById(resource.getId("dena_store_menubar_webview_refresh"));
		closeImageView = (ImageView) findViewById(resource.getId("dena_store_menubar_webview_close"));
		progressBar = (MultiColorProgressBar) findViewById(resource.getId("dena_store_menubar_progress_bar"));
		refreshBar = (ProgressBar) findViewById(resource.getId("dena_store_menubar_webview_progress_bar"));
		previewImageView.setEnabled(false);
		nextImageView.setEnabled(false);
	}

	private void initWebView() {
		// Each show replaces the WebView with a new one, so history, back/forward state and page
		// content do not survive between showings.
		if (mWebView != null && mWebView.getParent() != null) {
			layout.removeView(mWebView);
		}
		mWebView = new WebView(activity);
		layout.addView(mWebView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
		WebSettings settings = mWebView.getSettings();
		settings.setJavaScriptEnabled(true);
		settings.setSupportMultipleWindows(false);
		settings.setAllowFileAccess(true);
		settings.setSavePassword(false);
		settings.setDomStorageEnabled(true);
		settings.setDefaultTextEncodingName("UTF-8");
		mWebView.setDownloadListener(new DownloadListener() {
			@Override
			public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
				MLog.i(TAG, "download start");
				MLog.i(TAG, "download url:" + url);
				MLog.i(TAG, "download agent:" + userAgent);
				MLog.i(TAG, "download mimetype:" + mimetype);
				MLog.i(TAG, "download contentDisposition:" + contentDisposition);
				MLog.i(TAG, "download contentLength:" + contentLength);
				Uri uri = Uri.parse(url);
				// Downloads are not handled in the dialog; the URL is passed to whichever app
				// handles ACTION_VIEW for it.
				Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				activity.startActivity(intent);
			}
		});
		mWebView.setWebChromeClient(new WebChromeClient() {
			public void onProgressChanged(WebView view, int newProgress) {
				MLog.i(TAG, "progress:" + newProgress);
				progressBar.setProgress(newProgress);
			}
		});
		mWebView.setWebViewClient(new WebViewClient() {

			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				MLog.i(TAG, "shouldOverrideUrlLoading: " + url);
				progressBar.setVisibility(View.VISIBLE);
				// Only http and https links load in this WebView; because every URL returns true,
				// other schemes are neither loaded here nor handed to the system.
				if (url.startsWith("http://") || url.startsWith("https://")) {
					view.loadUrl(url);
				}
				return true;
			}


			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
				MLog.i(TAG, "onPageStarted:" + url);
			}


			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				MLog.i(TAG, "onPageFinished:" + url);
				// Swaps the refresh spinner back to the refresh icon, and enables back and forward
				// only when the WebView has history in that direction.
				refeshImageView.setVisibility(View.VISIBLE);
				refreshBar.setVisibility(View.GONE);
				previewImageView.setEnabled(mWebView == null ? false : mWebView.canGoBack());
				nextImageView.setEnabled(mWebView == null ? false:mWebView.canGoForward());
			}


			public void onLoadResource(WebView view, String url) {
				MLog.i(TAG, "onLoadResource:" + url);
				super.onLoadResource(view, url);
			}


			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				MLog.i(TAG, "onReceivedError   errorCode:" + errorCode);
				MLog.i(TAG, "onReceivedError   description:" + description);
				MLog.i(TAG, "onReceivedError   failingUrl:" + failingUrl);
				super.onReceivedError(view, errorCode, description, failingUrl);
				// A failed load also ends the refresh spinner so the refresh button is usable
				// again.
				refeshImageView.setVisibility(View.VISIBLE);
				refreshBar.setVisibility(View.GONE);
			}
		});

	}

	private void initListener() {
		previewImageView.setOnClickListener(new android.view.View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (mWebView != null) {
					mWebView.goBack();
				}
			}
		});
		
		nextImageView.setOnClickListener(new android.view.View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (mWebView != null) {
					mWebView.goForward();
				}
			}
		});

		refeshImageView.setOnClickListener(new android.view.View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (mWebView != null) {
					mWebView.reload();
					// The spinner replaces the icon until onPageFinished or onReceivedError
					// restores it.
					refreshBar.setVisibility(View.VISIBLE);
					refeshImageView.setVisibility(View.GONE);
				}
			}
		});
		
		closeImageView.setOnClickListener(new android.view.View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
	}


	@Override
	public void dismiss() {
		super.dismiss();
		// The WebView is detached and dropped on dismiss; show builds a new one next time.
		if (mWebView != null && mWebView.getParent() == layout) {
			layout.removeView(mWebView);
		}
		mWebView = null;
		// Pairs with the onPause call in show.
		MenubarController.onResume(activity);
	}

	public static boolean isShow() {
		// Returns false until an instance exists.
		return mInstance == null ? false : mInstance.isShowing();
	}

	/**
	 * call this function in Activity.onConfigurationChanged, if the width changed , it will reset
	 */
	public static void onConfigurationChanged(Activity activity, Configuration newConfig){
		MLog.i(TAG, "onConfigurationChanged");
		if (mInstance != null) {
			mInstance.doConfigurationChanged(activity);
			MLog.i(TAG, "orientation:" + newConfig.orientation);
		}
	}

	private void doConfigurationChanged(Activity activity){
		WindowManager wm = activity.getWindowManager();
		// Only a width change resizes the window, for example rotating a 1080x1920 display to
		// 1920x1080; a change in height alone is ignored.
		if (width != wm.getDefaultDisplay().getWidth()) {
			MLog.i(TAG, "config changed");
			width = wm.getDefaultDisplay().getWidth();
			height = wm.getDefaultDisplay().getHeight();
			setCanceledOnTouchOutside(false);
			MLog.i(TAG, "width:" + width);
			MLog.i(TAG, "height:" + height);
			WindowManager.LayoutParams lp = getWindow().getAttributes();
			lp.width = width - resource.getDimensionPixelSize("dena_store_menubar_webview_left_right_margin");
			lp.height = height - resource.getDimensionPixelSize("dena_store_menubar_webview_top_bottom_margin");
			getWindow().setAttributes(lp);
		}
	}

	private void setHeader() {
		MLog.i(TAG, "setHeader");
		String accessToken = VolleyManager.getInstance(getContext())
				.getAccessToken();
		MLog.i(TAG, "accessToken present:" + !TextUtils.isEmpty(accessToken));
		if (header == null) {
			header = new HashMap<String, String>();
		}

		// The map is reused across shows, so an Authorization entry from an earlier show is
		// removed when no token is present now. With a token T, the header becomes "Bearer T".
		if (!TextUtils.isEmpty(accessToken)) {
			header.put("Authorization", "Bearer " + accessToken);
		} else {
			header.remove("Authorization");
		}
	}

}
