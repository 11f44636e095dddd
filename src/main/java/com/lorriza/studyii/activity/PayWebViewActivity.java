/*
 * Opens the web payment page for one bill in a WebView with JavaScript on, passing the student,
 * institute, message and amount from the intent as query parameters. The back key steps back
 * through the page history before it leaves the screen, and the screen closes itself once the page
 * navigates to the site's top.
 */
package com.lorriza.studyii.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.lorriza.studyii.R;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

// card payment of a bill sent as a Q&A message: the payment page of the web site does the payment
public class PayWebViewActivity extends Activity {

	public WebView wv = null;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.web_view);

		wv = (WebView) findViewById(R.id.webView);

		Intent intent = getIntent();
		String studentName = intent.getStringExtra("StudentName");
		// Missing ids default to -1 and a missing amount to 0; these values are sent as they are.
		int studentID = intent.getIntExtra("StudentID", -1);
		int instituteID = intent.getIntExtra("InstituteID", -1);
		int messageID = intent.getIntExtra("MessageID", -1);
		int amount = intent.getIntExtra("Amount", 0);

		String encodedName = studentName == null ? "" : studentName;
		try {
			// The name is URL-encoded as form data, so a space becomes + and non-ASCII letters
			// become %XX bytes of UTF-8. A missing name is sent empty.
			encodedName = URLEncoder.encode(encodedName, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			// UTF-8 is always supported
		}

		wv.getSettings().setJavaScriptEnabled(true);
		wv.setWebChromeClient(new WebChromeClient());
		wv.setWebViewClient(new WebViewClientClass());

		wv.loadUrl("http://dbserver2.studyhub.example/paysystem/parent/paysystem.php?student_id=" + studentID
				+ "&institute_id=" + instituteID + "&message_id=" + messageID + "&amount=" + amount
				+ "&student_name=" + encodedName + "&returnUrl=mobile");
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if ((keyCode == KeyEvent.KEYCODE_BACK) && wv.canGoBack()) {
			wv.goBack();
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}

	private class WebViewClientClass extends WebViewClient {

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url)
		{
			// the page goes back to the site's top when the payment is over
			if (url.endsWith("studyhub.example/"))
			{
				// Returning true keeps the WebView from loading the top page; finish closes the
				// screen instead.
				finish();
				return true;
			}

			// Any other link loads in this WebView.
			return false;
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			((ProgressBar) findViewById(R.id.loading)).setVisibility(View.GONE);
		}
	}
}
