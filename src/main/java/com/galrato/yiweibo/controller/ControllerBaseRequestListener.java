/*
 * Default callbacks for controllers: onError shows the message as a short toast and onComplete
 * does nothing. Subclasses override whichever they need.
 */
package com.galrato.yiweibo.controller;

import android.widget.Toast;

import com.galrato.yiweibo.YiweiboApp;

public class ControllerBaseRequestListener {
    /**
     * Code 1 marks I/O failures reported by CommonRequestListener.
     */
    public static final int IO_ERROR_CODE = 1;

    public void onError(int errorCode, String errMsg) {
        Toast.makeText(YiweiboApp.getAppContext(), errMsg, Toast.LENGTH_SHORT).show();
    }

    public void onComplete() {
    }
}
