/*
 * Gets suggestions for @-mentions that match a query from the search API. The JSON reply, an array
 * of objects, is parsed into AtUserSuggestionResult items that keep only nickname and uid. The
 * list goes to the caller's listener, by default on the UI thread through YiweiboApp's handler, or
 * directly on the network thread when the three-argument constructor passes false. Server and
 * network errors go through CommonRequestListener. A reply that fails to parse is wrapped and
 * reported as a network error.
 */
package com.galrato.yiweibo.controller;

import android.util.Log;

import com.galrato.yiweibo.YiweiboApp;
import com.galrato.yiweibo.datastructure.AtUserSuggestionResult;
import com.galrato.yiweibo.util.JsonReader;
import com.weibo.sdk.android.Oauth2AccessToken;
import com.weibo.sdk.android.api.SearchAPI;
import com.weibo.sdk.android.api.WeiboAPI;
import com.weibo.sdk.android.net.RequestListener;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

public class AtUsersSuggestionsController {

    private final SearchAPI mInstance;
    private final RequestListener mListener;
    /**
     * The three-argument constructor sets this after delegating, so the value is fixed before any
     * request can be made.
     */
    private boolean mCallbackInUIThread = true;
    private final AtUserSuggestionsRequestListener mAtUserSuggestionsRequestListener;

    public static abstract class AtUserSuggestionsRequestListener extends ControllerBaseRequestListener {
        public abstract void onComplete(List<AtUserSuggestionResult> result);
    }

    public AtUsersSuggestionsController(Oauth2AccessToken token, final AtUserSuggestionsRequestListener atUserSuggestionsRequestListener) {
        mInstance = new SearchAPI(token);
        mAtUserSuggestionsRequestListener = atUserSuggestionsRequestListener;
        mListener = new CommonRequestListener(mAtUserSuggestionsRequestListener) {
            @Override
            public void onComplete(final String response) {
                final JsonReader jr = new JsonReader(new StringReader(response));
                // The list is final so that the posted Runnable can capture it.
                final List<AtUserSuggestionResult> atUserSuggestions = new ArrayList<AtUserSuggestionResult>();
                try {
                    jr.beginArray();
                    while(jr.hasNext()){
                        jr.beginObject();
                        final AtUserSuggestionResult aur = new AtUserSuggestionResult();
                        // Unknown keys are skipped. An object that lacks a field keeps that
                        // field's default value: null for nickname, 0 for uid.
                        while(jr.hasNext()){
                            final String tag = jr.nextName();
                            if("nickname".equals(tag)){
                                aur.mNickname = jr.nextString();
                            }else if("uid".equals(tag)){
                                aur.mUid = jr.nextLong();
                            }else{
                                jr.skipValue();
                            }
                        }
                        atUserSuggestions.add(aur);
                        jr.endObject();
                    }
                    jr.endArray();
                    // Posting onto the UI handler lets listeners touch views. The direct call runs
                    // on whatever thread delivered the response.
                    if(mCallbackInUIThread){
                        YiweiboApp.getUIHandler().post(new Runnable() {
                            @Override
                            public void run() {
                                mAtUserSuggestionsRequestListener.onComplete(atUserSuggestions);
                            }
                        });
                    } else {
                        mAtUserSuggestionsRequestListener.onComplete(atUserSuggestions);
                    }
                } catch (Exception e) {
                    Log.e(AtUsersSuggestionsController.class.getSimpleName(), e.getMessage(), e);
                    // A reply that can't be read is reported as an I/O error.
                    onIOException(new IOException(e));
                } finally{
                    // The reader is closed whether parsing succeeded or failed. A failure to close
                    // is only logged.
                    try {
                        jr.close();
                    } catch (IOException e) {
                        Log.e(AtUsersSuggestionsController.class.getSimpleName(), e.getMessage(), e);
                    }
                }
            }
        };
    }

    public AtUsersSuggestionsController(Oauth2AccessToken token, final AtUserSuggestionsRequestListener atUserSuggestionsRequestListener, boolean callbackInUIThread) {
        this(token, atUserSuggestionsRequestListener);
        mCallbackInUIThread = callbackInUIThread;
    }

    public void request(String q) {
        // The SDK is asked for at most 20 results, with friend type ATTENTIONS and range ALL.
        mInstance.atUsers(q, 20, WeiboAPI.FRIEND_TYPE.ATTENTIONS, WeiboAPI.RANGE.ALL, mListener);
    }
}
