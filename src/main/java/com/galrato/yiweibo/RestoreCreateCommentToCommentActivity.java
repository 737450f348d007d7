/*
 * Reopens the reply-to-comment editor from a saved draft, taking the tweet id, the comment id and
 * the text from the intent. Sending queues the item and starts SendService with its row id. A
 * checked box sends it as a repost with comment (type 1), otherwise it goes as a reply to the
 * comment (type 3).
 */
package com.galrato.yiweibo;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Toast;

import com.galrato.yiweibo.store.ContentToSendDataStore;
import com.galrato.yiweibo.util.MyTextUtils;

public class RestoreCreateCommentToCommentActivity extends CreateCommentToCommentActivity {
  //从Intent中获取相应参数时使用的key
	public static final String COMMENTID = "commentId";
	public static final String TWEETID = "tweetId";
	public static final String CONTENT = "content";
	
	//被评论评论的id
	private long mCommentId;
	//被评论微博的id
	private long mTweetId;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Intent intent = getIntent();
		
		String content = intent.getStringExtra(CONTENT);
		// Both ids default to -1 when the intent lacks them.
		mTweetId = intent.getLongExtra(TWEETID, -1);
		mCommentId = intent.getLongExtra(COMMENTID, -1);
		if (!TextUtils.isEmpty(content)){
			mAutoCompleteTextView.setText(content);
		}
	}
	
	@Override
	public void sendAction() {
        //如果选中的话，以带评论的转发发送
        if(mCreateCheckBox.isChecked()){
            Toast.makeText(getApplicationContext(), R.string.sending_string, Toast.LENGTH_SHORT).show();
            
            ContentToSendDataStore store = ContentToSendDataStore.getInstance();
            // The repost keeps only the tweet id, the comment id is not used on this path, and the
            // leave-comment flag is fixed to true.
            long id = store.addRepost(MyTextUtils.trimTweetContentToRepost(mAutoCompleteTextView.getText().toString()), Long.toString(mTweetId), Boolean.toString(true));
            
            Intent intent = new Intent(this, SendService.class);
            intent.putExtra("action_type", 1);
            intent.putExtra("_id", id);
          
            startService(intent);         
            // The editor closes at once, and the result arrives later through SendService's
            // broadcast.
            finish();
        }else {
            Toast.makeText(getApplicationContext(), R.string.sending_string, Toast.LENGTH_SHORT).show();
            
            ContentToSendDataStore store = ContentToSendDataStore.getInstance();
            // Both ids are stored so SendService can reply to the right comment under the right
            // tweet.
            long id = store.addReplyComment(mAutoCompleteTextView.getText().toString(), Long.toString(mTweetId), Long.toString(mCommentId));
            
            Intent intent = new Intent(this, SendService.class);
            intent.putExtra("action_type", 3);
            intent.putExtra("_id", id);
            
            startService(intent);       
            finish();
        }
	}
}
