/*
 * Shows one server page in a WebView with JavaScript and zoom enabled and file access turned off.
 * The intent gives `InfoType`, `URL` and an optional `ForceBack` flag. A type of -1 loads the URL
 * as given; other types append it to the server base address. `WebViewClientClass` decides per
 * link whether to close the screen, stay in the WebView or hand the link to an external viewer,
 * and the back key walks the WebView history unless `bDirectBack` is set.
 */
package com.lorriza.studyii.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.lorriza.studyii.R;

public class InfoView extends Activity{

	public WebView wv = null;
	/**
	 * When true, the back key leaves the activity instead of going back in the WebView history.
	 */
	public boolean bDirectBack = false;
	
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.web_view);
		
		wv = (WebView) findViewById(R.id.webView);

		Intent intent = getIntent();
		int infoType = intent.getIntExtra("InfoType", 0);
		String url = intent.getStringExtra("URL");
		
		//特例，上一頁直接退回activity
		if(url.contains("paymentmanage")) bDirectBack = true;
		boolean bForceBack = intent.getBooleanExtra("ForceBack", false);
		if(bForceBack) bDirectBack = true;
		
		final InfoView myInfoView = this;
		
		wv.setWebChromeClient(new WebChromeClient(){

			@Override
			public boolean onJsAlert(WebView view, String url, String message, final JsResult result)
			{
				// JavaScript alerts appear as a non-cancelable dialog, and the page stays paused
				// until OK calls `result.confirm()`.
				new AlertDialogBuilder(myInfoView).setTitle("Info")
				.setMessage(message)
				.setPositiveButton(getResources().getString(android.R.string.ok), new DialogInterface.OnClickListener(){
					
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						result.confirm();
					};
				})
				.setCancelable(false)
				.show();
				
				// Returning true tells the WebView that the alert was handled here, so it shows no
				// dialog of its own.
				return true;
			}
		});
		
		WebSettings webSettings = wv.getSettings();
		webSettings.setAllowFileAccessFromFileURLs(false);
		webSettings.setAllowUniversalAccessFromFileURLs(false);
		webSettings.setAllowFileAccess(false);
		webSettings.setSupportZoom(true);
		webSettings.setBuiltInZoomControls(true);
		webSettings.setUseWideViewPort(true);
		webSettings.setJavaScriptEnabled(true);

		if ( infoType == -1 )
		{
			wv.loadUrl(url);
		}
		else
		{
			wv.loadUrl( "http://dbserver2.studyhub.example/" + url );
		}
        
        
        // Set after `loadUrl`, so links followed from the page are routed through the checks
        // below.
        wv.setWebViewClient( new WebViewClientClass() );

	}
	
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back goes through the WebView history until it is empty, then falls through to the
		// default action of closing the activity.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && wv.canGoBack() && !bDirectBack) {       
			wv.goBack();      
			return true;    
		}    
		
		return super.onKeyDown(keyCode, event);
	}
	
	private class WebViewClientClass extends WebViewClient {
		
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) 
		{
			
			// Checked first, so a link to the site root closes the screen before the broader host
			// check below could load it.
			if(url.endsWith("studyhub.example/"))
			{
				finish();
					
			}
			else if ( url.contains("yearly_receipt_doc.php") )
			{
				// Receipt documents are handed to an external viewer through a VIEW intent instead
				// of being rendered here.
				Intent intent = new Intent( "android.intent.action.VIEW", Uri.parse(url) );
				startActivity( intent );
			}
			else if(url.contains("studyhub"))
			{
				// Links containing the site host fragment are loaded in this same WebView, and
				// false is returned.
				view.loadUrl( url );
				
				return false;
			}
			else
			{
				
				// Any other link is opened outside the app.
				Intent intent = new Intent( "android.intent.action.VIEW", Uri.parse(url) );
				startActivity( intent );
			
			}
			
			// True marks the link as handled, so the WebView does not load it itself.
			return true;
		}
		
		@Override
		public void onPageFinished(WebView view, String url){
			super.onPageFinished(view, url);
			((ProgressBar)findViewById(R.id.loading)).setVisibility(View.GONE);
		}
	}
}
