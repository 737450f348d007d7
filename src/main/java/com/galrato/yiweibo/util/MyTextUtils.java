/*
 * Turns raw tweet text into a styled Spannable and counts characters for the repost length limit.
 * parseTweetContent runs four scanners over the same unchanged string, and each adds spans at
 * offsets into the shared Spannable. Because the text is never altered, offsets from every pass
 * stay aligned. The clickable spans start TopicActivity, WebViewActivity or the people-detail
 * screen through the given Activity. The two counting helpers treat any char above 0x7f as full
 * width.
 */
package com.galrato.yiweibo.util;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.ImageSpan;
import android.view.View;
import android.widget.TextView;

import com.galrato.yiweibo.R;
import com.galrato.yiweibo.TopicActivity;
import com.galrato.yiweibo.WebViewActivity;
import com.galrato.yiweibo.view.NonUnderlineClickableSpan;

public class MyTextUtils {

    /**
     * Order: mentions, short links, emotion images, then topics. Later passes only add spans and
     * never shift text, so overlapping matches end up with stacked spans.
     */
    public static final Spannable parseTweetContent(String tweetContent, Activity activity) {
        Spannable ret = new SpannableString(tweetContent);
        processAtSpannable(tweetContent, ret, activity);
        processHttpLinkSpannable(tweetContent, ret, activity);
        processEmotionSpannable(tweetContent, ret, activity);
        processTopicSpannable(tweetContent, ret, activity);
        return ret;
    }

    /**
     * Character.isDigit also accepts non-ASCII digits, so those extend a link too. Letters are
     * ASCII only.
     */
    private static boolean isAlphaNumeric(char c) {
        return Character.isDigit(c) || (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z');
    }

    private static final void processHttpLinkSpannable(String tweetContent, Spannable ret, final Activity activity) {
        final String urlPrefix = "http://t.cn/";
        int httpLinkPosition = tweetContent.indexOf(urlPrefix);
        while (httpLinkPosition != -1) {
            int endPosition = tweetContent.length();
            for (int i = httpLinkPosition + urlPrefix.length(); i < tweetContent.length(); i++) {
                if (!isAlphaNumeric(tweetContent.charAt(i))) {
                    endPosition = i;
                    break;
                }
            }

            final String urlString = tweetContent.substring(httpLinkPosition, endPosition);
            ret.setSpan(new NonUnderlineClickableSpan() {

                @Override
                public void onClick(View arg0) {
                    activity.startActivity(new Intent(activity, WebViewActivity.class).putExtra(WebViewActivity.URL_TO_OPEN, urlString));
                }
            }, httpLinkPosition, endPosition, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            ret.setSpan(new ForegroundColorSpan(activity.getResources().getColor(R.color.tweet_clickable_content_color)),
                    httpLinkPosition, endPosition, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            // A link that runs to the end of the text leaves nothing more to search.
            if (endPosition >= tweetContent.length()) {
                return;
            }
            // Searches the rest of the text and shifts the result back to full-text offsets. A
            // miss gives -1 + endPosition, which is below endPosition and ends the loop.
            httpLinkPosition = tweetContent.substring(endPosition).indexOf(urlPrefix) + endPosition;
            if (httpLinkPosition < endPosition) {
                return;
            }
        }
    }

    private static final void processTopicSpannable(String tweetContent, Spannable ret, final Activity activity) {
        // Pairs '#' marks. The first '#' opens a topic and the next non-adjacent '#' closes it,
        // styling both marks. In "#abc#" the span is 0..5 with keyword "abc".
        int lastTopicPrefixPosition = -1;
        for (int i = 0; i < tweetContent.length(); i++) {
            if (tweetContent.charAt(i) == '#') {
                if (lastTopicPrefixPosition == -1) {
                    lastTopicPrefixPosition = i;
                } else if (i > lastTopicPrefixPosition + 1) {
                    final String topicKeyword = tweetContent.substring(lastTopicPrefixPosition + 1, i);
                    ret.setSpan(new NonUnderlineClickableSpan() {
                        @Override
                        public void onClick(View arg0) {
                            Intent intent = new Intent(activity, TopicActivity.class);
                            intent.putExtra("q", topicKeyword);
                            activity.startActivity(intent);
                        }
                    }, lastTopicPrefixPosition, i + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    ret.setSpan(new ForegroundColorSpan(activity.getResources().getColor(
                            R.color.tweet_clickable_content_color)), lastTopicPrefixPosition, i + 1,
                            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    lastTopicPrefixPosition = -1;
                }
            }
        }
    }

    private static final void processEmotionSpannable(String tweetContent, Spannable ret, final Activity activity) {
        int lastLeftSqurePostion = -1;
        for (int i = 0; i < tweetContent.length(); i++) {
            if (tweetContent.charAt(i) == '[') {
                // Each '[' moves the start forward, so "[a[smile]" looks up "smile".
                lastLeftSqurePostion = i;
            } else if (tweetContent.charAt(i) == ']') {
                // 是表情，将表情设置为ImageSpan显示。
                if (lastLeftSqurePostion != -1) {
                    String emotionString = tweetContent.substring(lastLeftSqurePostion + 1, i);
                    // Names with no known drawable get no span, and their bracketed text stays as
                    // plain text.
                    Drawable drawable = EmotionUtils.getSmallDrawable(emotionString);
                    if (drawable != null) {
                        ret.setSpan(new ImageSpan(drawable, ImageSpan.ALIGN_BASELINE), lastLeftSqurePostion, i + 1,
                                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
                    // Reset even on a miss, so a later ']' without its own '[' is ignored.
                    lastLeftSqurePostion = -1;
                }
            }
        }
    }

    private static final void processAtSpannable(String tweetContent, Spannable ret, final Activity activity) {
        final String atChar = "@";
        int startSearchIndex = 0;
        while ((startSearchIndex = tweetContent.indexOf(atChar, startSearchIndex)) != -1) {
            int endIndex, beginIndex;
            beginIndex = startSearchIndex;
            startSearchIndex += atChar.length();
            // Extends the name over legal chars. A bare "@" followed by a space or punctuation
            // yields no span.
            while (startSearchIndex < tweetContent.length()
                    && isLegalCharForAtUserName(tweetContent.charAt(startSearchIndex))) {
                startSearchIndex++;
            }
            endIndex = startSearchIndex;
            if (beginIndex + 1 < endIndex) {
                ret.setSpan(new NonUnderlineClickableSpan() {
                    @Override
                    public void onClick(View widget) {
                        // Opens the profile by name, not id, and only when the clicked widget is a
                        // TextView.
                        if (widget instanceof TextView) {
                            IntentUtils.gotoPeopleDetailActivity(activity,
                                    tweetContent.substring(beginIndex + 1, endIndex));
                        }
                    }
                }, beginIndex, endIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                ret.setSpan(new ForegroundColorSpan(activity.getResources().getColor(
                        R.color.tweet_clickable_content_color)), beginIndex, endIndex,
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
    }

    /**
     * 判断字符是否是合法的@UserName的Char。
     * <p/>
     * 用于判断一个@出现是不是合法的@XX出现。终止字符包括英文标点，换行，全角冒号，空格等
     */
    private static final boolean isLegalCharForAtUserName(char tchar) {
        return isChineseCharacter(tchar) || tchar == '-' || tchar == '_' || (tchar >= '0' && tchar <= '9')
                || (tchar >= 'a' && tchar <= 'z') || (tchar >= 'A' && tchar <= 'Z');

    }

    /**
     * 判断一个字符是否是汉字
     */
    private static final boolean isChineseCharacter(char tchar) {
        // Only these four CJK ideograph blocks count. Full-width punctuation such as the
        // full-width colon is outside them and ends a name.
        Character.UnicodeBlock ub = Character.UnicodeBlock.of(tchar);
        return Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS == ub
                || Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS_EXTENSION_A == ub
                || Character.UnicodeBlock.CJK_COMPATIBILITY_IDEOGRAPHS == ub
                || Character.UnicodeBlock.CJK_COMPATIBILITY_IDEOGRAPHS_SUPPLEMENT == ub;
    }

    /**
     * 计算文字内容中中文全角字符的个数
     *
     * @param tweetContent
     * @return
     */
    public static final int calculateFullCharacter(String tweetContent) {
        int ret = 0;
        char[] cs = tweetContent.toCharArray();
        for (char c : cs) {
            // Counts every char above 0x7f, not only Chinese ones. A surrogate pair counts as two.
            if (c > 0x7f) {
                ret++;
            }
        }
        return ret;
    }

    /**
     * 转发每条微博限制140个字符，中文算一个，英文算半个
     *
     * @param tweetContent
     * @return
     */
    public static final String trimTweetContentToRepost(String tweetContent) {
        int asciiCharacterCount = 0;
        int fullCharacterCount = 0;
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < tweetContent.length(); i++) {
            if (tweetContent.charAt(i) > 0x7f) {
                fullCharacterCount++;
            } else {
                asciiCharacterCount++;
            }
            // 假如刚好一个英文字符一个中文字符，那么asciiCharacterCount的值为1，这个英文字符只需要算半个，实际上算一个字符即可。
            if (asciiCharacterCount / 2 + fullCharacterCount + asciiCharacterCount % 2 > 140) {
                break;
            } else {
                sb.append(tweetContent.charAt(i));
            }
        }
        return sb.toString();
    }
}
