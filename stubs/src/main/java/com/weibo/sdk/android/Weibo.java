/*
 * Stand-in for the Sina Weibo Android SDK's Weibo entry point. The real one signs in through the
 * service's web page; this plain stand-in asks for an account name in a dialog and gets a one-time
 * code for it from the in-memory server (StandInServer). Own code written from the app's calls.
 */
package com.weibo.sdk.android;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.EditText;

import com.weibo.sdk.android.server.StandInServer;

public class Weibo {
    private static final Weibo sInstance = new Weibo();

    /**
     * appKey and redirectUrl are ignored here and the one shared instance always comes back, while
     * the SDK keeps both for its sign-in request.
     */
    public static Weibo getInstance(String appKey, String redirectUrl) {
        return sInstance;
    }

    /** Shows the dialog; call it on the main thread. The listener hears exactly one callback. */
    public void authorize(Context context, final WeiboAuthListener listener) {
        final EditText name = new EditText(context);
        name.setSingleLine();
        name.setHint("Account name");
        new AlertDialog.Builder(context)
                .setTitle("Sign in to Weibo")
                .setView(name)
                .setPositiveButton("Sign in", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String account = name.getText().toString().trim();
                        if (account.length() == 0) {
                            listener.onError(new WeiboDialogError("No account name given"));
                            return;
                        }
                        Bundle values = new Bundle();
                        values.putString("code", StandInServer.codeFor(account));
                        listener.onComplete(values);
                    }
                })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        listener.onCancel();
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        listener.onCancel();
                    }
                })
                .show();
    }
}
