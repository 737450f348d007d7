/*
 * Adds a hit test to the platform link handling: on touch down or up over a ClickableSpan in a
 * TweetTextView, it sets that view's link-hit flag. Every event is then handed to
 * LinkMovementMethod unchanged. One shared instance serves all views, since it keeps no state of
 * its own.
 */
package com.galrato.yiweibo.view;

import android.text.Layout;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.text.method.MovementMethod;
import android.text.style.ClickableSpan;
import android.view.MotionEvent;
import android.widget.TextView;

/**
 * LinkMovementMethod that tells a TweetTextView when a touch lands on a link, so the TextView
 * consumes only those touches and list rows stay clickable elsewhere.
 */
public class MyLinkMovementMethod extends LinkMovementMethod {

    private static MyLinkMovementMethod sInstance;

    public static MovementMethod getInstance() {
        if (sInstance == null) {
            sInstance = new MyLinkMovementMethod();
        }
        return sInstance;
    }

    @Override
    public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event) {
        int action = event.getAction();
        if ((action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_DOWN)
                && widget instanceof TweetTextView) {
            // Same hit test as LinkMovementMethod, which then clicks or selects the link.
            int x = (int) event.getX() - widget.getTotalPaddingLeft() + widget.getScrollX();
            int y = (int) event.getY() - widget.getTotalPaddingTop() + widget.getScrollY();
            Layout layout = widget.getLayout();
            // Maps the touch to a character offset: the line from y, then the offset on that line
            // nearest x, with padding and scroll already removed.
            int offset = layout.getOffsetForHorizontal(layout.getLineForVertical(y), x);
            // The flag is only ever set to true here; a touch away from any link leaves it as it
            // was.
            if (buffer.getSpans(offset, offset, ClickableSpan.class).length != 0) {
                ((TweetTextView) widget).setLinkHit(true);
            }
        }
        return super.onTouchEvent(widget, buffer, event);
    }
}
