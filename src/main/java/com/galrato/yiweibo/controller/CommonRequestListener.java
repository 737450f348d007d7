/*
 * Base for the controllers' SDK listeners. It turns SDK error callbacks into
 * ControllerBaseRequestListener.onError and always posts them onto the UI thread through
 * YiweiboApp's handler. Subclasses supply onComplete(String).
 */
package com.galrato.yiweibo.controller;

import com.galrato.yiweibo.R;
import com.galrato.yiweibo.YiweiboApp;
import com.galrato.yiweibo.util.ControllerUtils;
import com.galrato.yiweibo.util.Utils;
import com.weibo.sdk.android.WeiboException;
import com.weibo.sdk.android.net.RequestListener;

import java.io.IOException;

abstract class CommonRequestListener implements RequestListener {

    private final ControllerBaseRequestListener mRequestListener;

    public CommonRequestListener(ControllerBaseRequestListener requestListener) {
        mRequestListener = requestListener;
    }

    @Override
    public void onError(final WeiboException exception) {
        YiweiboApp.getUIHandler().post(new Runnable() {
            @Override
            public void run() {
                // For server errors, the code is parsed from the exception message and the
                // user-facing text is derived from that code.
                int finalErrorCode = ControllerUtils.parseErrorCode(exception.getMessage());
                mRequestListener.onError(finalErrorCode, Utils.convertErrorCodeToMessage(finalErrorCode));
            }
        });
    }

    @Override
    public void onIOException(IOException exception) {
        YiweiboApp.getUIHandler().post(new Runnable() {
            @Override
            public void run() {
                // Every I/O failure, whatever its cause, reports the fixed IO_ERROR_CODE together
                // with the localized network error string.
                mRequestListener.onError(ControllerBaseRequestListener.IO_ERROR_CODE, YiweiboApp.getAppContext().getString(R.string.network_error_message));
            }
        });
    }
}
