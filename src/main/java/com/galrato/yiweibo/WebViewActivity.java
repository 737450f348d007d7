/*
 * Opens the URL from the URL_TO_OPEN extra in a YiweiboWebView that fills the whole activity.
 * onDestroy is forwarded to the web view before the activity's own teardown.
 */
package com.galrato.yiweibo;

import android.os.Bundle;
import android.view.View;

import com.galrato.yiweibo.view.YiweiboWebView;

public class WebViewActivity extends BaseActivity {

    public static final String URL_TO_OPEN = "url_to_open";
    private YiweiboWebView mWebView;

    @Override
    public void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);
        String url = getIntent().getStringExtra(URL_TO_OPEN);
        mWebView = (YiweiboWebView) View.inflate(this, R.layout.yiweibo_webview, null);
        mWebView.setUrl(url);
        setContentView(mWebView);
    }

    @Override
    protected void onDestroy() {
        // The web view is torn down first, while the activity is still alive.
        mWebView.onDestroy();
        super.onDestroy();
    }

}
