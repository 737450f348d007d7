/*
 * A FrameLayout that wires up its inflated children: a back button, an open-externally button, a
 * WebView and a progress bar. onFinishInflate must run before setUrl or onDestroy, because it
 * fetches those children by id and sets up the WebView with its two clients. The chrome client
 * feeds load progress to the bar, and the view client removes the bar once a page finishes. The
 * view client also cancels pages with SSL errors and routes non-http urls.
 */
package com.galrato.yiweibo.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.net.http.SslError;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.galrato.yiweibo.R;

public class YiweiboWebView extends FrameLayout{
	private View mLeftBtn;
	private View mRightBtn;
	private WebView mWebView;
	private ProgressBar mProgressBar;
	
	public YiweiboWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	@SuppressLint("SetJavaScriptEnabled")
	@Override
	protected void onFinishInflate(){
		super.onFinishInflate();
		mLeftBtn = this.findViewById(R.id.left_button);
		mRightBtn = this.findViewById(R.id.right_button);
		mWebView = (WebView)this.findViewById(R.id.webview_id);
		mProgressBar = (ProgressBar)this.findViewById(R.id.webview_loading_progressbar_id);
		// The button goes back through history; at the first page it stops and destroys the
		// WebView and finishes the host, so the context must be an Activity.
		mLeftBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(mWebView.canGoBack()){
					mWebView.goBack();
				}else{
					mWebView.stopLoading();
					mWebView.destroy();
					((Activity)getContext()).finish();
				}
			}
		});
		mRightBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Hands the current url to whatever app handles ACTION_VIEW.
				getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(mWebView.getUrl())));
			}
		});
		// 100 matches the 0 to 100 range of onProgressChanged, and 1 makes the bar show before the
		// first report.
		mProgressBar.setMax(100);
		mProgressBar.setProgress(1);
		mWebView.setWebViewClient(mWebViewClient);
		mWebView.setWebChromeClient(mWebChromeClient);
		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.getSettings().setPluginState(WebSettings.PluginState.ON);
		mWebView.getSettings().setDomStorageEnabled(true);
		mWebView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		mWebView.setPersistentDrawingCache(ViewGroup.PERSISTENT_NO_CACHE);
	}

	public void setUrl(String url){
		mWebView.loadUrl(url);
	}
	
	public void onDestroy(){
		 ((ViewGroup) mWebView.getParent()).removeView(mWebView) ; 
		 mWebView.destroy() ; 
		
	}
	
	private WebChromeClient mWebChromeClient = new WebChromeClient(){
		public void onProgressChanged(WebView view, int newProgress){
			super.onProgressChanged(view, newProgress);
			mProgressBar.setProgress(newProgress);
		}
	};
	
	private WebViewClient mWebViewClient = new WebViewClient(){
		public void onReceivedSslError (WebView view, SslErrorHandler handler, SslError error){
			handler.cancel();
		}
		public void onPageFinished(WebView view, String url){
			super.onPageFinished(view, url);
			mProgressBar.setVisibility(View.GONE);
			// The bar is taken out of the layout, so it shows only for the first page load.
			removeView(mProgressBar);
		}
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			 boolean ret = false;
			 // Urls of another scheme, such as mailto: or tel:, go to their handler, and urls
			 // without a scheme are loaded as http
			 if(!url.startsWith("http") && Uri.parse(url).getScheme() != null){
				 getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
				 ret = true;
			 } else if(!url.startsWith("http")){
				 view.loadUrl("http://"+url);
				 ret = true;
			 }
			 // False lets the WebView load http and https urls itself.
			 return ret;
	    }
	};
}
