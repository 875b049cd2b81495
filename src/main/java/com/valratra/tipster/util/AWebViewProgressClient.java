package com.valratra.tipster.util;

import android.app.ProgressDialog;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class AWebViewProgressClient extends WebViewClient
{
	
	/** the progress dialog to dismiss once the page has loaded */
	private ProgressDialog fProgressDialog;

	/**
	 * aProgressDialog may be null, and then nothing is dismissed.
	 */
	public AWebViewProgressClient( ProgressDialog aProgressDialog )
	{
		fProgressDialog = aProgressDialog;
	}

	/** 
	 * @see android.webkit.WebViewClient#onPageFinished(android.webkit.WebView, java.lang.String)
	 */
	public void onPageFinished( WebView webView, String urlString )
	{
		// dismiss the progress dialog
		if( fProgressDialog != null )
		{
			fProgressDialog.dismiss();
		}
	}
	
}
