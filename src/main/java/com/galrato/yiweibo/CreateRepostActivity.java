/*
 * Repost editor that prefills the text field from the intent and shows a checkbox for commenting
 * at the same time. The send button is enabled from the start, and an empty text is replaced by
 * the default_repost_content string when sending. sendAction stores the repost and starts
 * SendService with action type 1.
 */
package com.galrato.yiweibo;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.Toast;

import com.galrato.yiweibo.store.ContentToSendDataStore;

/**
 * This class is used to create a new repost and then send it.
 */
public class CreateRepostActivity extends CreateSthActivity {
    protected long mTweetId;
    protected CheckBox mCreateCheckBox;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent beginThisActivity = getIntent();
        // -1 when the extra is absent.
        mTweetId = beginThisActivity.getLongExtra("com.galrato.yiweibo.CreateRepost.TweetID", -1);
        
        String tweetContent = beginThisActivity.getStringExtra("com.galrato.yiweibo.CreateRepost.TweetContent");

        findViewById(R.id.take_photo_btn).setVisibility(View.GONE);
        findViewById(R.id.add_location_btn).setVisibility(View.GONE);
        mCreateCheckBox = (CheckBox)findViewById(R.id.create_checkbox);
        mCreateCheckBox.setVisibility(View.VISIBLE);
        mCreateCheckBox.setText(R.string.comment_in_the_meantime);
        // Prefills only a non-empty value; a null or "" extra leaves the field as
        // CreateSthActivity set it.
        if (!TextUtils.isEmpty(tweetContent)) {
        	mAutoCompleteTextView.setText(tweetContent);
        }
        // Enabled unconditionally because an empty text is replaced by the default content at send
        // time.
        mSendBtn.setEnabled(true);
    }
    
    @Override
    public String getViewTitle() {
        return getString(R.string.create_new_repost_string);
    }

    /**
     * Send the repost.
     */
    @Override
    public void sendAction() {
        Toast.makeText(getApplicationContext(), R.string.sending_string, Toast.LENGTH_SHORT).show();
        ContentToSendDataStore mContentToSendDataStoreInstance = ContentToSendDataStore.getInstance();
        String content = getResources().getString(R.string.default_repost_content);
        // A null or empty field keeps the default repost text.
        if (mAutoCompleteTextView.getText() != null && !TextUtils.isEmpty(mAutoCompleteTextView.getText())) {
            content = mAutoCompleteTextView.getText().toString();
        }
        long rowId = mContentToSendDataStoreInstance.addRepost(
                content, Long.toString(mTweetId), 
                Boolean.toString(mCreateCheckBox.isChecked()));
        Intent i = new Intent(this, SendService.class);
        i.putExtra("action_type", 1);
        i.putExtra("_id", rowId);
        startService(i);
        finish();
    }
  
}
