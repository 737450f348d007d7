/*
 * Stand-in for the Sina Weibo Android SDK's WeiboAPI base class. Instead of calling the service over
 * HTTP it hands each operation to the in-memory StandInServer on a background thread. Own code
 * written from the app's calls.
 */
package com.weibo.sdk.android.api;

import android.util.Log;

import com.weibo.sdk.android.Oauth2AccessToken;
import com.weibo.sdk.android.WeiboException;
import com.weibo.sdk.android.net.RequestListener;
import com.weibo.sdk.android.server.StandInServer;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public abstract class WeiboAPI {
    /**
     * These enums hold only the constants the app passes, while the SDK's enums have more of them.
     */
    public enum FRIEND_TYPE { ATTENTIONS }

    public enum RANGE { ALL }

    public enum AUTHOR_FILTER { ALL }

    public enum SRC_FILTER { ALL }

    public enum TYPE_FILTER { ALL }

    public enum FEATURE { ALL, PICTURE }

    /** One worker, so calls are served in the order they are made. */
    private static final ExecutorService sWorker = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread t = new Thread(r, "weibo-stand-in");
            t.setDaemon(true);
            return t;
        }
    });

    private final Oauth2AccessToken mAccessToken;

    protected WeiboAPI(Oauth2AccessToken accessToken) {
        mAccessToken = accessToken;
    }

    /**
     * Hands one operation to the stand-in server on a background thread and delivers exactly one
     * of listener.onComplete(json) / onError(new WeiboException(errorJson)) / onIOException(e) on
     * that thread, never inside this call. Adds "access_token" when a token was given.
     */
    protected void request(final String operation, Map<String, String> params, final RequestListener listener) {
        final Map<String, String> sent = new HashMap<String, String>();
        if (params != null) {
            sent.putAll(params);
        }
        if (mAccessToken != null) {
            sent.put("access_token", mAccessToken.getToken());
        }
        sWorker.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    String answer;
                    try {
                        answer = StandInServer.handle(operation, sent);
                    } catch (WeiboException e) {
                        listener.onError(e);
                        return;
                    } catch (IOException e) {
                        listener.onIOException(e);
                        return;
                    }
                    listener.onComplete(answer);
                } catch (Throwable t) {
                    // A listener that throws must not stop the worker.
                    Log.e(WeiboAPI.class.getSimpleName(), operation + ": " + t, t);
                }
            }
        });
    }

    /** Builds request parameters from keys and values, leaving out null values. */
    static Map<String, String> params(Object... keysAndValues) {
        Map<String, String> params = new HashMap<String, String>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            if (keysAndValues[i + 1] != null) {
                params.put((String) keysAndValues[i], String.valueOf(keysAndValues[i + 1]));
            }
        }
        return params;
    }
}
