/*
 * Editor for replying to a comment, taking the tweet id, comment id and tweet content from the
 * intent. With the checkbox checked, sendAction stores a repost of the typed text plus the tweet
 * content and starts SendService with action type 1. Otherwise it stores a reply comment carrying
 * both ids and starts SendService with action type 3. Either way the screen finishes right away.
 */
package com.galrato.yiweibo;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.Toast;

import com.galrato.yiweibo.store.ContentToSendDataStore;
import com.galrato.yiweibo.util.MyTextUtils;

/**
 * This class is used to create a new comment to another comment and send it.
 */
public class CreateCommentToCommentActivity extends CreateSthActivity {
    private long mTweetId;
    private long mCommentId;
    private String mTweetContent;
    
    protected CheckBox mCreateCheckBox;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent beginThisActivity = getIntent();
        // Both ids default to -1 when their extras are absent.
        mTweetId = beginThisActivity.getLongExtra("com.galrato.yiweibo.CreateComment.TweetID", -1);
        mCommentId = beginThisActivity.getLongExtra("com.galrato.yiweibo.CreateComment.CommentId", -1);
        mTweetContent = beginThisActivity.getStringExtra("com.galrato.yiweibo.CreateComment.TweetContent");
        
        findViewById(R.id.take_photo_btn).setVisibility(View.GONE);
        findViewById(R.id.add_location_btn).setVisibility(View.GONE);
        mCreateCheckBox = (CheckBox)findViewById(R.id.create_checkbox);
        mCreateCheckBox.setVisibility(View.VISIBLE);
        mCreateCheckBox.setText(R.string.repost_in_the_meantime);
    }
    
    @Override
    public String getViewTitle() {
        return getString(R.string.create_new_comment_string);
    }

    /**
     * Send the comment.
     */
    @Override
    public void sendAction() {
        if (mCreateCheckBox.isChecked()) {
            Toast.makeText(getApplicationContext(), R.string.sending_string, Toast.LENGTH_SHORT).show();
            ContentToSendDataStore mContentToSendDataStoreInstance = ContentToSendDataStore.getInstance();
            // Typed text followed by the tweet content, trimmed by
            // MyTextUtils.trimTweetContentToRepost before storing.
            String content = mAutoCompleteTextView.getText().toString() + mTweetContent;
        	long rowId = mContentToSendDataStoreInstance.addRepost(
                    MyTextUtils.trimTweetContentToRepost(content), Long.toString(mTweetId), 
                    Boolean.toString(true));
            Intent i = new Intent(this, SendService.class);
            i.putExtra("action_type", 1);
            i.putExtra("_id", rowId);
            startService(i);
            finish();
        } else {
            Toast.makeText(getApplicationContext(), R.string.sending_string, Toast.LENGTH_SHORT).show();
            ContentToSendDataStore mContentToSendDataStoreInstance = ContentToSendDataStore.getInstance();
            // The reply carries the tweet id and the comment id, both as decimal strings.
            long rowId = mContentToSendDataStoreInstance.addReplyComment(
                    mAutoCompleteTextView.getText().toString(), Long.toString(mTweetId), Long.toString(mCommentId));
            Intent i = new Intent(this, SendService.class);
            i.putExtra("action_type", 3);
            i.putExtra("_id", rowId);
            startService(i);
            finish();
        }
    }
  
}
