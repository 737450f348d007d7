/*
 * Comment editor built on CreateSthActivity that hides the photo and location buttons and shows a
 * checkbox for reposting at the same time. sendAction stores the text in ContentToSendDataStore,
 * starts SendService with the stored row id and an action type, then finishes.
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
 * This class is used to create a new comment and send it.
 */
public class CreateCommentActivity extends CreateSthActivity {
    private long mTweetId;
    protected CheckBox mCreateCheckBox;
    
    private String mExtraContent;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent beginThisActivity = getIntent();
        // -1 when the extra is absent.
        mTweetId = beginThisActivity.getLongExtra("com.galrato.yiweibo.CreateComment.TweetID", -1);
        // May be null; sendAction then appends an empty string.
        mExtraContent = beginThisActivity.getStringExtra("com.galrato.yiweibo.CreateComment.TweetContent");
        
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
    protected void sendAction() {
        // When checked, the text goes out as a repost (action_type 1) with the leave-comment flag
        // "true", since the checkbox is known to be checked here. Otherwise it goes out as a plain
        // comment (action_type 2).
        if (mCreateCheckBox.isChecked()) {
            Toast.makeText(getApplicationContext(), R.string.sending_string, Toast.LENGTH_SHORT).show();
            ContentToSendDataStore mContentToSendDataStoreInstance = ContentToSendDataStore.getInstance();
            // Typed text followed by the original tweet content, trimmed by
            // MyTextUtils.trimTweetContentToRepost before storing.
            String sendText = mAutoCompleteTextView.getText().toString()
                    + (mExtraContent == null ? "" : mExtraContent);
        	long rowId = mContentToSendDataStoreInstance.addRepost(
                    MyTextUtils.trimTweetContentToRepost(sendText), 
                    Long.toString(mTweetId), 
                    Boolean.toString(mCreateCheckBox.isChecked()));
            Intent i = new Intent(this, SendService.class);
            // In these editors, 1 is a repost, 2 a comment and 3 a reply comment; SendService gets
            // the stored row through "_id".
            i.putExtra("action_type", 1);
            i.putExtra("_id", rowId);
            startService(i);
            // Finishes right after starting the service; the send itself works from the stored
            // row, not from this screen.
            finish();
        } else {
            Toast.makeText(getApplicationContext(), R.string.sending_string, Toast.LENGTH_SHORT).show();
            ContentToSendDataStore mContentToSendDataStoreInstance = ContentToSendDataStore.getInstance();
            long rowId = mContentToSendDataStoreInstance.addComment(
                    mAutoCompleteTextView.getText().toString(), Long.toString(mTweetId));
            Intent i = new Intent(this, SendService.class);
            i.putExtra("action_type", 2);
            i.putExtra("_id", rowId);
            startService(i);
            finish();
        }
    }
  
}
