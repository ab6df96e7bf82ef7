package com.privabex;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

/**
 * The simulator's profit and loss: pandl.html draws the portfolio value of each saved day, which
 * it reads from android.getpandl().
 */
public class ProfitlossActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_web);

		WebView webView = (WebView) findViewById(R.id.webview);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.addJavascriptInterface(new WebAppInterface(this), "android");
		webView.loadUrl("file:///android_asset/pandl.html");
	}
}
