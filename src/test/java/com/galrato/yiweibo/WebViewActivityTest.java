/*
 * Follows a link in a posted status from MainActivity's home list into WebViewActivity, then
 * drives that activity under Robolectric. The intent that MainActivity starts on the link click is
 * captured and used to build the web activity. That activity's WebView, progress bar and title-bar
 * buttons are then worked through Robolectric's shadows.
 */
package com.galrato.yiweibo;

import android.content.Intent;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.weibo.sdk.android.Oauth2AccessToken;
import com.weibo.sdk.android.api.StatusesAPI;
import com.weibo.sdk.android.server.StandInServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import static com.galrato.yiweibo.TestSupport.call;
import static com.galrato.yiweibo.TestSupport.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WebViewActivityTest {

    @Test
    public void aLinkInTheHomeListOpensThePageWithBrowserAndBack() throws Exception {
        StandInServer.reset();
        Oauth2AccessToken alice = TestSupport.signInApp("alice");
        String url = "http://t.cn/Rab12Cd";
        // Posts a status whose text holds the link, so the home list gets a row that contains it.
        call(l -> new StatusesAPI(alice).update("read " + url + " now", null, null, l));
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView list = (ListView) main.findViewById(R.id.main_listview);
        idleUntil(() -> list.getAdapter().getCount() > 1);
        TextView content = (TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.weibo_content);
        Spanned text = (Spanned) content.getText();
        int at = text.toString().indexOf(url);
        // Finds the ClickableSpan that covers the link's characters and clicks it, as a tap on the
        // link would.
        text.getSpans(at, at + url.length(), ClickableSpan.class)[0].onClick(content);
        Intent opened = shadowOf(main).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), opened.getComponent().getClassName());

        // The activity is built from the captured intent, so the URL reaches it exactly as the
        // list sent it.
        ActivityController<WebViewActivity> controller = Robolectric.buildActivity(WebViewActivity.class, opened).setup();
        WebViewActivity activity = controller.get();
        WebView web = (WebView) activity.findViewById(R.id.webview_id);
        ProgressBar bar = (ProgressBar) activity.findViewById(R.id.webview_loading_progressbar_id);
        assertEquals(url, shadowOf(web).getLastLoadedUrl());
        // The bar runs from 0 to 100, so the 60 that the chrome client reports shows as a progress
        // of 60.
        assertEquals(100, bar.getMax());
        // The page engine reports progress, then the finished page, which drops the bar.
        shadowOf(web).getWebChromeClient().onProgressChanged(web, 60);
        assertEquals(60, bar.getProgress());
        shadowOf(web).getWebViewClient().onPageFinished(web, url);
        // Once the page finishes, the bar is taken out of the view tree rather than just hidden,
        // so the lookup gives null.
        assertNull(activity.findViewById(R.id.webview_loading_progressbar_id));
        // A link of another scheme in the page goes to its handler.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "mailto:bob@example.com"));
        assertEquals("mailto:bob@example.com", shadowOf(activity).getNextStartedActivity().getDataString());
        // Returning true kept the WebView from loading the other link, so the last URL it loaded
        // is still the page's.
        assertEquals(url, shadowOf(web).getLastLoadedUrl());

        activity.findViewById(R.id.right_button).performClick();
        Intent browser = shadowOf(activity).getNextStartedActivity();
        // The right button hands the page's URL to another app through ACTION_VIEW.
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(url, browser.getDataString());
        activity.findViewById(R.id.left_button).performClick();
        assertTrue(activity.isFinishing());
        // Runs the rest of the lifecycle so that the activity's teardown code runs too.
        controller.pause().stop().destroy();
    }
}
