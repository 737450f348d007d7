/*
 * Static helpers the tests share, all working in-process against StandInServer. token exchanges an
 * account's code for a token and records its uid, and uid reads that record, so token must run for
 * an account before uid does. signInApp builds on token and writes the results into
 * PreferenceStore. call turns the SDK's callback listener into a blocking call. idleUntil,
 * runSendService and stopReminderPolling pump the main looper or end background work, so tests can
 * wait for effects that come from other threads.
 */
package com.galrato.yiweibo;

import android.content.Intent;
import android.os.Looper;

import com.galrato.yiweibo.store.ContentToSendDataStore;
import com.galrato.yiweibo.store.PreferenceStore;
import com.galrato.yiweibo.util.Utils;
import com.weibo.sdk.android.Oauth2AccessToken;
import com.weibo.sdk.android.WeiboException;
import com.weibo.sdk.android.net.RequestListener;
import com.weibo.sdk.android.server.StandInServer;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Shared steps of the tests: accounts of the stand-in server, the app's sign-in, waiting. */
public final class TestSupport {

    private TestSupport() {
    }

    /** An account's token, through the sign-in code and the token exchange the app uses. */
    public static Oauth2AccessToken token(String account) throws Exception {
        // The exchange goes straight to StandInServer.handle with the code issued for the account,
        // and reads access_token, expires_in and uid from the JSON answer.
        Map<String, String> params = new HashMap<String, String>();
        params.put("code", StandInServer.codeFor(account));
        JSONObject answer = new JSONObject(StandInServer.handle("oauth2/access_token", params));
        Oauth2AccessToken token = new Oauth2AccessToken(answer.getString("access_token"),
                answer.getString("expires_in"));
        // Each call overwrites the uid recorded for the account.
        sUids.put(account, Long.parseLong(answer.getString("uid")));
        return token;
    }

    /**
     * Static and private, so recorded uids last for the whole JVM, and StandInServer.reset cannot
     * clear them.
     */
    private static final Map<String, Long> sUids = new HashMap<String, Long>();

    /** The uid of an account that token() has signed in. */
    public static long uid(String account) {
        // Unboxing a missing entry throws NullPointerException, so an account that never went
        // through token fails here.
        return sUids.get(account);
    }

    /**
     * Leaves the app signed in as that account, as MainActivity's sign-in does, with no list cached: an earlier
     * test's cache writes (Utils.serializeList, on threads of its own) that land in this app end and go.
     */
    public static Oauth2AccessToken signInApp(String account) throws Exception {
        // Waits up to ten seconds on each live thread whose class is nested in Utils, so that a
        // late cache write cannot bring a list back after the clear below.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getClass().getEnclosingClass() == Utils.class) {
                thread.join(10000);
            }
        }
        Utils.clearSerializedListCache();
        Oauth2AccessToken token = token(account);
        PreferenceStore.saveAccessToken(RuntimeEnvironment.getApplication(), token);
        PreferenceStore.saveUserId(RuntimeEnvironment.getApplication(), uid(account));
        PreferenceStore.saveUserName(RuntimeEnvironment.getApplication(), account);
        return token;
    }

    /** Runs one SDK call and returns its answer; an error answer fails the test. */
    public static String call(Consumer<RequestListener> request) throws Exception {
        // Capacity 1: exactly one answer is expected, and a second add would throw
        // IllegalStateException.
        final BlockingQueue<Object> answers = new ArrayBlockingQueue<Object>(1);
        request.accept(new RequestListener() {
            @Override
            public void onComplete(String response) {
                answers.add(response);
            }

            @Override
            public void onIOException(IOException e) {
                answers.add(e);
            }

            @Override
            public void onError(WeiboException e) {
                answers.add(e);
            }
        });
        // poll gives null after ten seconds without an answer; that fails the assertion just as an
        // exception answer does, and the message shows the exception.
        Object answer = answers.poll(10, TimeUnit.SECONDS);
        assertTrue("call failed: " + answer, answer instanceof String);
        return (String) answer;
    }

    /** Idles the main looper until the condition holds, for ten seconds at most. */
    public static void idleUntil(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        // Idles once before the first check, so work that was already posted counts even when the
        // condition holds straight away.
        shadowOf(Looper.getMainLooper()).idle();
        while (!condition.getAsBoolean()) {
            // Checked before sleeping, so a condition still false after ten seconds fails with
            // "timed out".
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Runs SendService with the intent the app started for it, until it has sent a draft. */
    public static void runSendService() throws InterruptedException {
        Intent service;
        do {
            // Skips started services until one whose component is SendService.
            service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        } while (service.getComponent() == null
                || !SendService.class.getName().equals(service.getComponent().getClassName()));
        // The draft count before the run; the wait ends once it has dropped by at least one.
        final int drafts = ContentToSendDataStore.getInstance().getItemsCount();
        Robolectric.buildService(SendService.class, service).create().startCommand(0, 1);
        idleUntil(() -> ContentToSendDataStore.getInstance().getItemsCount() < drafts);
    }

    /** Ends ReminderService's polling thread, which outlives the test that started it. */
    public static void stopReminderPolling() throws Exception {
        // The field is private and static (read with a null target), hence reflection.
        java.lang.reflect.Field field = ReminderService.class.getDeclaredField("mUpdateThread");
        field.setAccessible(true);
        Thread poller = (Thread) field.get(null);
        // Interrupts again every 100 ms of joining until the thread has ended; a null field ends
        // the loop at once.
        while (poller != null && poller.isAlive()) {
            poller.interrupt();
            poller.join(100);
        }
    }
}
