/*
 * Full-screen activity that shows one web page in a WebView on a white layout. The URL comes from
 * the intent extra named by OPEN_URL. JavaScript, DOM storage and script-opened windows are
 * enabled, and an object is exposed to page scripts under the name "android".
 */
package com.zaltaro.sdk;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.LinearLayout;

public class OtherView extends Activity {

	private WebView pageWebView;
	private LinearLayout linearLayout;
	

	@Override
	protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		linearLayout = new LinearLayout(this);		
		pageWebView = new WebView(this);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT,LayoutParams.FILL_PARENT);
		pageWebView.setLayoutParams(lp);
		linearLayout.addView(pageWebView);	
		linearLayout.setBackgroundColor(Color.WHITE);
		setContentView(linearLayout);

		initWebView();

		Intent reqIntent = getIntent();
		// If the caller set no extra, urlStr is null and is passed to loadUrl as it is.
		String urlStr = reqIntent.getStringExtra(OPEN_URL);

		pageWebView.loadUrl(urlStr);
	}

	private void initWebView() {
		pageWebView.setBackgroundColor(0); //将WebView的背景设置成透明
		WebSettings settings = pageWebView.getSettings();
		settings.setJavaScriptEnabled(true);
		settings.setDomStorageEnabled(true);
		settings.setJavaScriptCanOpenWindowsAutomatically(true);
		settings.setAppCacheEnabled(false);
		// Page scripts reach this object as window.android and can call only its
		// @JavascriptInterface methods; test has an empty body.
		pageWebView.addJavascriptInterface(new WebViewJavaScriptInterface(), "android");
	}

	class WebViewJavaScriptInterface {
		@JavascriptInterface
		public void test(){

		}
	}

	/**
	 * Key under which the starting intent must carry the page URL.
	 */
	public static String OPEN_URL = "open_url";

}
