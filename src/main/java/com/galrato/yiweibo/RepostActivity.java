/*
 * Shows the reposts of one tweet, passed in the launching intent under "tweet", as a paged list.
 * onCreate builds a listener and a controller, then calls request() for the first page. Each later
 * request() passes the id of the last listed item so the next page follows on. The listener turns
 * each Repost into a Tweet and appends it to the inherited list. mInRequest keeps at most one
 * request in flight until a reply or an error clears it.
 */
package com.galrato.yiweibo;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.View;

import com.galrato.yiweibo.controller.ShowRepostsController;
import com.galrato.yiweibo.datastructure.Repost;
import com.galrato.yiweibo.datastructure.Tweet;
import com.galrato.yiweibo.store.PreferenceStore;

import java.util.List;

/**
 * @ClassName: RepostActivity
 * @Description: 用来显示转发的Activity
 */
public class RepostActivity extends AbstractTweetListActivity {

	//记录当前微博
    private Tweet mTweet;
    
    //微博转发Controller
    private ShowRepostsController mController;
    
    //是否已经发送请求并且没有反馈
    private boolean mInRequest;
    
    @SuppressLint("NewApi") 
	@Override
    public void onCreate(Bundle savedInstanceBundle) {
        super.onCreate(savedInstanceBundle);
        setTitle(R.string.repost_activity_title);
        // Read before the controller is built because request() needs mTweet.mId.
        mTweet = (Tweet) getIntent().getSerializableExtra("tweet");

        ShowRepostsController.ShowRepostsRequestListener requestListener = new ShowRepostsController.ShowRepostsRequestListener() {
            @Override
            public void onError(int errorCode, String error) {
                super.onError(errorCode, error);               
                // Clearing the flag lets a later request() run again, and the list is marked
                // finished so no more pages are asked for.
                mInRequest = false;
                mLoadingFinished = true;
            }

			@Override
			public void onComplete(List<Repost> reposts, int number) {
				if ((reposts != null) && (reposts.size() != 0)) {
		            boolean flag = false;
		            for (Repost rp : reposts) {
		                // Skips a repost whose id equals the last listed item, since the next page
		                // request passes that id and can return it again.
		                if ((mTweetList.size() != 0)
		                        && (rp.mId == mTweetList.get(mTweetList.size() - 1).mId))
		                    continue;
		                Tweet ts = new Tweet();
		                ts.mRetweetedStatus = rp.mRetweet;
		                ts.mCreatedAt = rp.mCreatedAt;
		                ts.mId = rp.mId;
		                ts.mText = rp.mText;
		                ts.mSource = rp.mSource;
		                ts.mRepostsCount = rp.mRepostsCount;
                        ts.mCommentsCount = rp.mCommentsCount;
                        ts.mUser = rp.mUser;
		                mTweetList.add(ts);
		                flag = true;
		            }
		            // If nothing new was added, the end has been reached, so loading stops and the
		            // footer is removed. For example, the list ends at id 500 and the reply holds
		            // only id 500.
		            if (!flag) {
		                mLoadingFinished = true;
		                mListView.removeFooterView(mListViewFooterView);
		            }
		            mPage += 1;
		            mTweetsAdapter.notifyDataSetChanged();
		            mInRequest = false;
		        }else {
		            mLoadingFinished = true;
		            // The empty view is set only when nothing was ever loaded, so reaching the end
		            // after some pages keeps the list as it is.
		            if (mTweetList.size() == 0) {
		                mListView.setEmptyView(View.inflate(RepostActivity.this,
		                        R.layout.listview_empty_view, null));
		            }
		            mListView.removeFooterView(mListViewFooterView);
		            mInRequest = false;
		        }
			}
        };
        
        mController = new ShowRepostsController(PreferenceStore.readAccessToken(this), requestListener);
        request();
    }

	@Override
	protected void request() {
		// A call is ignored while a reply is pending, so scrolling cannot start a second page
		// request.
		if(!mInRequest){
    		mInRequest = true;
    		// The first page passes 0 as the last id, and later pages pass the id of the last
    		// listed item.
    		if(mTweetList == null || mTweetList.size() == 0){
    			mController.request(mTweet.mId, 0, 0);
    		}else{
    			mController.request(mTweet.mId, 0, mTweetList.get(mTweetList.size() - 1).mId);
    		}
    	}
	}
}
