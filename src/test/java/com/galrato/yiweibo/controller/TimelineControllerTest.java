/*
 * Drives FriendsTimelineController and GroupTimelineController against the server and counts every
 * answer through the listeners below. Each successful answer must start with the "hi" status
 * posted in setUp, and each error still goes through the base listener. awaitAnswers then checks
 * that exactly the expected number arrived, no more. The toast checks rely on ShadowToast counting
 * every toast shown during one test.
 */
package com.galrato.yiweibo.controller;

import com.galrato.yiweibo.R;
import com.galrato.yiweibo.TestSupport;
import com.galrato.yiweibo.datastructure.Tweet;
import com.weibo.sdk.android.Oauth2AccessToken;
import com.weibo.sdk.android.api.StatusesAPI;
import com.weibo.sdk.android.server.StandInServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import static com.galrato.yiweibo.TestSupport.call;
import static com.galrato.yiweibo.TestSupport.idleUntil;
import static org.junit.Assert.assertEquals;

/** The in-flight guard of the timeline controllers, and a server error on its way to the toast. */
@RunWith(RobolectricTestRunner.class)
public class TimelineControllerTest {

    /**
     * Raised by both listeners and read by awaitAnswers. It is atomic so that increments made from
     * whatever thread the callbacks run on are seen.
     */
    private final AtomicInteger mAnswers = new AtomicInteger();

    private Oauth2AccessToken mAlice;

    private long mGroup;

    @Before
    public void setUp() throws Exception {
        StandInServer.reset();
        mAlice = TestSupport.token("alice");
        // The id of a group made on the server; mGroup + 1000 is used later as an id with no group
        // behind it.
        mGroup = StandInServer.makeGroup("alice", "close", "alice");
        // One status, so every successful answer's first tweet is "hi", as the listeners assert.
        call(l -> new StatusesAPI(mAlice).update("hi", null, null, l));
    }

    @Test
    public void requestWaitsForTheOneInFlightAndForcedRequestDoesNot() throws Exception {
        FriendsTimelineController friends = new FriendsTimelineController(mAlice, new FriendsListener());
        friends.request(0, 0);
        // The first request is in flight, so this second one is dropped, while forceRequest goes
        // out anyway, giving 2 answers in all.
        friends.request(0, 0);
        friends.forceRequest(0, 0);
        awaitAnswers(2);
        // Once both answers are in, the guard is free again and a plain request is answered,
        // making 3.
        friends.request(0, 0);
        awaitAnswers(3);

        // Reset so that the group controller is counted from zero.
        mAnswers.set(0);
        GroupTimelineController group = new GroupTimelineController(mAlice, new GroupListener());
        group.request(mGroup, 0, 0);
        group.request(mGroup, 0, 0);
        group.forceRequest(mGroup, 0, 0);
        awaitAnswers(2);
        group.request(mGroup, 0, 0);
        awaitAnswers(3);
    }

    @Test
    public void serverErrorShowsToastAndFreesTheGuard() throws Exception {
        String message = RuntimeEnvironment.getApplication().getString(R.string.default_error_message);
        // The server rejects this token, so every friends request ends in onError.
        FriendsTimelineController friends = new FriendsTimelineController(new Oauth2AccessToken("stale", "3600"),
                new FriendsListener());
        friends.request(0, 0);
        awaitAnswers(1);
        assertEquals(1, ShadowToast.shownToastCount());
        assertEquals(message, ShadowToast.getTextOfLatestToast());
        // A failed request must also free the guard, or this second request would never be
        // answered.
        friends.request(0, 0);
        awaitAnswers(2);

        mAnswers.set(0);
        GroupTimelineController group = new GroupTimelineController(mAlice, new GroupListener());
        group.request(mGroup + 1000, 0, 0);
        awaitAnswers(1);
        // Three toasts have been shown so far: two from the friends requests and one from the
        // first group request.
        assertEquals(3, ShadowToast.shownToastCount());
        group.request(mGroup + 1000, 0, 0);
        awaitAnswers(2);
    }

    @Test
    public void unreadableAnswerIsReportedAndFreesTheGuard() throws Exception {
        String message = RuntimeEnvironment.getApplication().getString(R.string.network_error_message);
        // A profile field in a form the app doesn't read: the statuses' user can't be parsed.
        StandInServer.setProfile("alice", "verified", "yes");
        FriendsTimelineController friends = new FriendsTimelineController(mAlice, new FriendsListener());
        GroupTimelineController group = new GroupTimelineController(mAlice, new GroupListener());
        friends.request(0, 0);
        group.request(mGroup, 0, 0);
        awaitAnswers(2);
        // Parse failures are shown with the network error message, not the default one.
        assertEquals(message, ShadowToast.getTextOfLatestToast());
        // Putting the field back as a boolean lets both controllers parse again, so the second
        // round brings answers 3 and 4.
        StandInServer.setProfile("alice", "verified", false);
        friends.request(0, 0);
        group.request(mGroup, 0, 0);
        awaitAnswers(4);
    }

    /** Waits for that many answers, then a little longer to see that no more come. */
    private void awaitAnswers(int count) throws Exception {
        idleUntil(() -> mAnswers.get() >= count);
        // After the expected count arrives, the sleep gives any extra answer time to be posted,
        // and the second idleUntil, whose condition is already true, comes after the sleep so it
        // has its chance before the exact check.
        Thread.sleep(200);
        idleUntil(() -> true);
        assertEquals(count, mAnswers.get());
    }

    private class FriendsListener extends FriendsTimelineController.FriendsTimelineRequestListener {
        @Override
        public void onComplete(List<Tweet> tweets) {
            assertEquals("hi", tweets.get(0).mText);
            mAnswers.incrementAndGet();
        }

        @Override
        public void onError(int errorCode, String errMsg) {
            // Calls the base onError first so the controller's own error handling, which the toast
            // checks rely on, still runs; this listener only adds the counting.
            super.onError(errorCode, errMsg);
            mAnswers.incrementAndGet();
        }
    }

    private class GroupListener extends GroupTimelineController.GroupTimelineRequestListener {
        @Override
        public void onComplete(List<Tweet> tweets) {
            assertEquals("hi", tweets.get(0).mText);
            mAnswers.incrementAndGet();
        }

        @Override
        public void onError(int errorCode, String errMsg) {
            super.onError(errorCode, errMsg);
            mAnswers.incrementAndGet();
        }
    }
}
