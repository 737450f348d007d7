/*
 * request(type) calls RemindAPI.setCount. mListener scans the response object for a boolean
 * "result", skipping other keys, and posts it to the UI handler. Parse failures are reported
 * through onIOException. Calls are not gated, so each one sends its own request.
 */
package com.galrato.yiweibo.controller;

import android.util.Log;

import com.galrato.yiweibo.YiweiboApp;
import com.galrato.yiweibo.util.JsonReader;
import com.weibo.sdk.android.Oauth2AccessToken;
import com.weibo.sdk.android.net.RequestListener;

import java.io.IOException;
import java.io.StringReader;

/**
 * Resets one unread counter on the server and reports the "result" flag of the response.
 */
public class ResetReminderController {

    private final RemindAPI mInstance;
    private final RequestListener mListener;
    private final ResetReminderListener mResetReminderListener;

    public ResetReminderController(Oauth2AccessToken token, final ResetReminderListener listener) {
        mInstance = new RemindAPI(token);
        mResetReminderListener = listener;
        mListener = new CommonRequestListener(mResetReminderListener) {

            @Override
            public void onComplete(String response) {
                JsonReader reader = new JsonReader(new StringReader(response));
                try {
                    // Defaults to false, so a response without "result" reports false.
                    boolean result = false;
                    reader.beginObject();
                    while (reader.hasNext()) {
                        // Worked example: {"result":true} gives onComplete(true), while
                        // {"other":1} gives onComplete(false).
                        if ("result".equals(reader.nextName())) {
                            result = reader.nextBoolean();
                        } else {
                            reader.skipValue();
                        }
                    }
                    reader.endObject();
                    // Copied into a final local so the posted Runnable can capture it.
                    final boolean finalResult = result;
                    YiweiboApp.getUIHandler().post(new Runnable() {

                        @Override
                        public void run() {
                            mResetReminderListener.onComplete(finalResult);
                        }
                    });
                } catch (IOException e) {
                    Log.e(ResetReminderController.class.getSimpleName(), e.getMessage(), e);
                    // A malformed response is reported as an I/O error, not as false.
                    onIOException(e);
                } finally {
                    try {
                        // Closes on both paths. A close error is only logged.
                        reader.close();
                    } catch (IOException e) {
                        Log.e(ResetReminderController.class.getSimpleName(), e.getMessage(), e);
                    }
                }
            }
        };
    }

    public void request(RemindAPI.ReminderSetCountType type) {
        mInstance.setCount(type, mListener);
    }

    public static abstract class ResetReminderListener extends ControllerBaseRequestListener {
        public abstract void onComplete(boolean result);
    }
}
