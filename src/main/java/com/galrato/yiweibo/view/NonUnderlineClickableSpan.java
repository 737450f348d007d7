/*
 * Subclasses supply onClick. Only the underline is turned off, so the paint keeps the text's own
 * colour.
 */
package com.galrato.yiweibo.view;

import android.text.TextPaint;
import android.text.style.ClickableSpan;

/**
 * A clickable span drawn like the text around it: no underline and no link colour (callers add
 * their own ForegroundColorSpan).
 */
public abstract class NonUnderlineClickableSpan extends ClickableSpan {

    @Override
    public void updateDrawState(TextPaint ds) {
        ds.setUnderlineText(false);
    }
}
