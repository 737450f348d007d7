/*
 * Reopens the comment editor with a saved draft, taking the target tweet id and the text from the
 * intent. Sending stores the item in the send queue and hands its row id to SendService, which
 * posts it in the background.
 */
package com.galrato.yiweibo;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Toast;

import com.galrato.yiweibo.store.ContentToSendDataStore;
import com.galrato.yiweibo.util.MyTextUtils;

public class RestoreCreateCommentActivity extends CreateCommentActivity {
  //从Intent中获取相应参数时使用的key
	public static final String TWEETID = "tweetId";
	public static final String CONTENT = "content";
	
	//被评论微博的id
	private long mTweetId;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Intent intent = getIntent();
		// -1 stands for no tweet id given in the intent.
		mTweetId = intent.getLongExtra(TWEETID, -1);
		String content = intent.getStringExtra(CONTENT);
		// Only a non-empty draft replaces the editor text.
		if (!TextUtils.isEmpty(content)){
			mAutoCompleteTextView.setText(content);
		}
	}
	
	@Override
	protected void sendAction(){
        // When checked, the text is queued as a repost with the leave-comment flag, which is
        // always "true" here, and SendService gets type 1. Otherwise the text is queued as a plain
        // comment with type 2.
        if(mCreateCheckBox.isChecked()){
            Toast.makeText(getApplicationContext(), R.string.sending_string, Toast.LENGTH_SHORT).show();
            
            ContentToSendDataStore store = ContentToSendDataStore.getInstance();
            // The text is trimmed for a repost before it is stored, and the returned row id lets
            // SendService send only this item.
            long id = store.addRepost(MyTextUtils.trimTweetContentToRepost(mAutoCompleteTextView.getText().toString()), Long.toString(mTweetId), Boolean.toString(mCreateCheckBox.isChecked()));
            
            Intent intent = new Intent(this, SendService.class);
            intent.putExtra("action_type", 1);
            intent.putExtra("_id", id);
            
            startService(intent);
            finish();
        }else {
            Toast.makeText(getApplicationContext(), R.string.sending_string, Toast.LENGTH_SHORT).show();
            
            ContentToSendDataStore store = ContentToSendDataStore.getInstance();
            long id = store.addComment(mAutoCompleteTextView.getText().toString(), Long.toString(mTweetId));
            
            Intent intent = new Intent(this, SendService.class);
            intent.putExtra("action_type", 2);
            intent.putExtra("_id", id);
            
            startService(intent);       
            finish();
        }
	}
}
