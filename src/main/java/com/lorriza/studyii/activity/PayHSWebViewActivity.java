package com.lorriza.studyii.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.lorriza.studyii.R;

// payment of a bill through the link the payment service gave for it (the message's paylink)
public class PayHSWebViewActivity extends Activity {

	public WebView wv = null;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.web_view);

		wv = (WebView) findViewById(R.id.webView);

		String paylink = getIntent().getStringExtra("paylink");

		// whatever happened on the page, QnaListActivity reloads its list on RESULT_OK:
		// the server's answer then tells whether the bill is paid
		setResult(RESULT_OK);

		wv.getSettings().setJavaScriptEnabled(true);
		wv.setWebChromeClient(new WebChromeClient());
		wv.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				((ProgressBar) findViewById(R.id.loading)).setVisibility(View.GONE);
			}
		});

		wv.loadUrl(paylink);
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if ((keyCode == KeyEvent.KEYCODE_BACK) && wv.canGoBack()) {
			wv.goBack();
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}
}
