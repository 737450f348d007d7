/*
 * Parses server-style JSON with the app's JsonReader into Tweet, User and Comment objects. The
 * test JSON is written with single quotes, and reader turns every apostrophe into a double quote,
 * so no value in it may contain an apostrophe.
 */
package com.galrato.yiweibo.datastructure;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.galrato.yiweibo.util.JsonReader;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class ParseTest {

    private static JsonReader reader(String singleQuoted) {
        return new JsonReader(new StringReader(singleQuoted.replace('\'', '"')));
    }

    @Test
    public void statusesResponseGivesTweets() throws Exception {
        // 9007199254740993 is 2^53 + 1, which a double cannot hold exactly, so the exact long
        // values asserted below show that ids and mids are not read through a double.
        JsonReader r = reader("{'statuses':[{'created_at':'Tue May 14 10:00:00 +0800 2013',"
                + "'id':9007199254740993,'mid':'9007199254740993','text':'hi','favorited':true,"
                + "'geo':null,'pic_urls':[{'thumbnail_pic':'t/a.jpg'},{'thumbnail_pic':'t/b.jpg'}],"
                + "'visible':{'type':0,'list':[1,2]},'user':{'id':7,'screen_name':'ann'},"
                + "'retweeted_status':{'id':1,'text':'orig','user':{'id':8},'retweeted_status':null},"
                + "'reposts_count':2},{'id':5,'user':{'id':7}}],'total_number':2}");
        List<Tweet> tweets = new ArrayList<Tweet>();
        r.beginObject();
        while (r.hasNext()) {
            // Only statuses is read; other top-level fields such as total_number are skipped
            // whole.
            if ("statuses".equals(r.nextName())) {
                r.beginArray();
                while (r.hasNext()) {
                    tweets.add(Tweet.parseTweet(r));
                }
                r.endArray();
            } else {
                r.skipValue();
            }
        }
        r.endObject();
        r.close();

        assertEquals(2, tweets.size());
        Tweet t = tweets.get(0);
        assertEquals(9007199254740993L, t.mId);
        assertEquals(9007199254740993L, t.mMid);
        assertEquals("Tue May 14 10:00:00 +0800 2013", t.mCreatedAt);
        assertTrue(t.mFavorited);
        assertNull(t.mGeo);
        // pic_urls, an array of objects, is flattened into the thumbnail strings in their order.
        assertEquals(Arrays.asList("t/a.jpg", "t/b.jpg"), t.mPicUrls);
        assertEquals("ann", t.mUser.mScreenName);
        assertEquals("orig", t.mRetweetedStatus.mText);
        assertEquals(8, t.mRetweetedStatus.mUser.mId);
        assertNull(t.mRetweetedStatus.mRetweetedStatus);
        assertEquals(2, t.mRepostsCount);
        // A status with only an id and a user still parses, with every other field left at its
        // default.
        assertEquals(5, tweets.get(1).mId);
    }

    @Test
    public void userReadsQuotedCodesAndStatus() throws Exception {
        // Province and city arrive as quoted strings and must come out as the ints 11 and 5. The
        // unknown extra array holds a null that must be skipped, and verified_type is negative.
        User u = User.parseUser(reader("{'id':1404376560,'screen_name':'ann','province':'11',"
                + "'city':'5','favourites_count':4,'following':true,'extra':[{'a':null}],"
                + "'status':{'id':2,'text':'last'},'verified_type':-1}"));
        assertEquals(1404376560L, u.mId);
        assertEquals(11, u.mProvince);
        assertEquals(5, u.mCity);
        assertEquals(4, u.mFavoritesCount);
        assertTrue(u.mFollowing);
        assertEquals("last", u.mStatus.mText);
        assertEquals(-1, u.mVerifiedType);
    }

    @Test
    public void commentReadsUserStatusAndReply() throws Exception {
        Comment c = Comment.parseComment(reader("{'id':3600000000000124,'text':'c',"
                + "'mid':'3600000000000124','source':null,'user':{'id':7,'screen_name':'ann'},"
                + "'status':{'id':5,'user':{'id':8}},'reply_comment':{'id':9,'user':null}}"));
        assertEquals(3600000000000124L, c.mId);
        // The mid arrives quoted and is kept as that string, while the id is read as a long.
        assertEquals("3600000000000124", c.mMid);
        assertNull(c.mSource);
        assertEquals("ann", c.mUser.mScreenName);
        assertEquals(8, c.mTweet.mUser.mId);
        assertEquals(9, c.mReplyComment.mId);
        // A null user inside reply_comment gives a reply whose mUser is null.
        assertNull(c.mReplyComment.mUser);
    }
}
