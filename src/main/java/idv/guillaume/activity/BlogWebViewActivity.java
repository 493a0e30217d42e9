/*
 * Shows a fixed blog page on a screen locked to portrait. onCreate inflates the web view layout,
 * turns on JavaScript in its settings and loads busAlarmUrl. Any exception during this setup is
 * printed, and the screen is left as far as it got.
 */
package idv.guillaume.activity;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.webkit.WebSettings;
import android.webkit.WebView;

import idv.guillaume.R;

public class BlogWebViewActivity extends Activity {
	public WebView mWebView;
	public static String busAlarmUrl = "http://author-blog.example/2011/09/android-app.html";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		try {
			super.onCreate(savedInstanceState);
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			setContentView(R.layout.webview);

			mWebView = (WebView) findViewById(R.id.webview);
			WebSettings webSettings = mWebView.getSettings();
			webSettings.setJavaScriptEnabled(true);
			mWebView.loadUrl(busAlarmUrl);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
