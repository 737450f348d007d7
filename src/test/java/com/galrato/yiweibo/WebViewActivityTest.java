package com.galrato.yiweibo;

import android.content.Intent;
import android.webkit.WebView;
import android.widget.ProgressBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WebViewActivityTest {

    @Test
    public void pageLoadsWithProgressAndBackCloses() {
        String url = "http://t.cn/abc";
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WebViewActivity.class)
                .putExtra(WebViewActivity.URL_TO_OPEN, url);
        ActivityController<WebViewActivity> controller = Robolectric.buildActivity(WebViewActivity.class, intent).setup();
        WebViewActivity activity = controller.get();
        WebView web = (WebView) activity.findViewById(R.id.webview_id);
        ProgressBar bar = (ProgressBar) activity.findViewById(R.id.webview_loading_progressbar_id);
        assertEquals(url, shadowOf(web).getLastLoadedUrl());
        assertEquals(100, bar.getMax());
        // The page engine reports progress, then the finished page, which drops the bar.
        shadowOf(web).getWebChromeClient().onProgressChanged(web, 60);
        assertEquals(60, bar.getProgress());
        shadowOf(web).getWebViewClient().onPageFinished(web, url);
        assertNull(activity.findViewById(R.id.webview_loading_progressbar_id));

        activity.findViewById(R.id.left_button).performClick();
        assertTrue(activity.isFinishing());
        controller.pause().stop().destroy();
    }
}
