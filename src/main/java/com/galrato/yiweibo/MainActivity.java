/*
 * Shows the signed-in user's Weibo timeline in a list, with a group spinner in the action bar and
 * a floating refresh button. onCreate checks the stored access token. If the token is not valid,
 * signIn runs OAuth, and getAccessToken saves the new token before building the list adapter. If
 * it is valid, the adapter is built at once. HomeTimelineAdapter starts from a cached page and
 * picks the friends timeline or a group timeline from the spinner's selected group (id -1 means
 * friends). It merges each returned batch in processReceivedTweetList, and binding the last rows
 * asks for older pages. mGroupList, the spinner position and mCurrentScrollState are shared by the
 * listeners and both adapters.
 */
package com.galrato.yiweibo;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.view.ActionMode;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.galrato.yiweibo.controller.ControllerBaseRequestListener;
import com.galrato.yiweibo.controller.DestroyTweetController;
import com.galrato.yiweibo.controller.FriendsTimelineController;
import com.galrato.yiweibo.controller.GetAccessTokenController;
import com.galrato.yiweibo.controller.GetGroupsController;
import com.galrato.yiweibo.controller.GroupTimelineController;
import com.galrato.yiweibo.controller.UsersShowController;
import com.galrato.yiweibo.datastructure.Group;
import com.galrato.yiweibo.datastructure.Tweet;
import com.galrato.yiweibo.datastructure.User;
import com.galrato.yiweibo.store.PreferenceStore;
import com.galrato.yiweibo.util.ImageLoader;
import com.galrato.yiweibo.util.IntentUtils;
import com.galrato.yiweibo.util.Utils;
import com.galrato.yiweibo.util.ViewUtils;
import com.galrato.yiweibo.view.AvatarView;
import com.galrato.yiweibo.view.TweetBaseLayout;
import com.umeng.analytics.MobclickAgent;
import com.umeng.update.UmengUpdateAgent;
import com.umeng.update.UmengUpdateListener;
import com.umeng.update.UpdateResponse;
import com.weibo.sdk.android.Oauth2AccessToken;
import com.weibo.sdk.android.Weibo;
import com.weibo.sdk.android.WeiboAuthListener;
import com.weibo.sdk.android.WeiboDialogError;
import com.weibo.sdk.android.WeiboException;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import uk.co.senab.actionbarpulltorefresh.extras.actionbarsherlock.PullToRefreshAttacher;
import uk.co.senab.actionbarpulltorefresh.library.PullToRefreshLayout;

/**
 * Activity hosting the home timeline; mViewAnimator, mSlidingView, mActionBar, mSlidingContentView
 * and pushView are inherited from BaseActivity.
 */
public class MainActivity extends BaseActivity {

    /**
     * Boolean intent extra read in onNewIntent; true makes refreshPage start the OAuth sign-in
     * again.
     */
    public static final String REAUTHENTICATION = "reauthentication";

    /**
     * Name under which getUserGroups saves the group list with Utils.serializeList.
     */
    public static final String USER_GROUPS = "user_group";

    /**
     * Cache name for the first timeline page; the adapter constructor reads it and
     * processReceivedTweetList writes it.
     */
    public static final String HOME_TIMELINE_FILE_NAME = "home_timeline";

    /**
     * Redirect URL used both for the authorize dialog and for the code-for-token exchange; OAuth2
     * needs the two to match.
     */
    public static final String CALLBACK_URL = "https://api.weibo.com/oauth2/default.html";

    /**
     * Stays null until a valid token exists, so every refresh path checks it first; replaced when
     * a fresh sign-in completes.
     */
    private HomeTimelineAdapter mHomeTimelineAdapter = null;

    private ListView mListView;

    /**
     * Drives the pull-down indicator; it is stopped after each merged batch and in both request
     * listeners' onError.
     */
    private PullToRefreshAttacher mPullToRefreshAttacher;

    /**
     * Last state reported by the list's scroll listener; while it is not idle, avatar loads do not
     * redraw, and the switch back to idle triggers one redraw.
     */
    private int mCurrentScrollState = AbsListView.OnScrollListener.SCROLL_STATE_IDLE;

    /**
     * Floating button; onResume places it, a click swaps in an animated clock, and
     * processReceivedTweetList puts the refresh icon back.
     */
    private ImageView mRefreshView;

    /**
     * Non-null only while the contextual bar is open; the long-click handler will not start a
     * second one, and onDestroyActionMode resets it.
     */
    private ActionMode mActionMode;

    /**
     * Tweet last long-pressed; the action mode callback reads it for comment, repost and share.
     */
    private Tweet mSelectedTweetForAction;

    /**
     * Its selected position picks the group, and so the timeline source, for every request either
     * adapter makes.
     */
    private Spinner mGroupSpinner;

    /**
     * Spinner position last acted on; onItemSelected compares against it, so selecting the same
     * position again does not reload.
     */
    private int mPreSelectedNavigationItem;

    /**
     * Index 0 is kept as the "all" entry when groups arrive; an entry with id -1 selects the
     * friends timeline instead of a group timeline.
     */
    private List<Group> mGroupList = new ArrayList<Group>();

    private BaseAdapter mSpinnerAdapter;

    /**
     * Only one of the two footers is meant to be attached, so code removes both before adding one;
     * removing a footer that is not attached does nothing.
     */
    private View mLoadingFooterView;

    private View mEmptyFooterView;

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Defaults to false, so a plain relaunch only pops pushed views without signing in again.
        refreshPage(intent.getBooleanExtra(REAUTHENTICATION, false));
    }

    /**
     * Pops every view stacked above the animator's first child without animation. Example: with 3
     * children it removes 2 views starting at index 1. When asked, it then signs in again.
     */
    public void refreshPage(boolean reauthentication) {
        if (mViewAnimator != null && mViewAnimator.getChildCount() > 1) {
            // Animations are cleared first so the pop happens at once rather than animating each
            // removed view.
            mViewAnimator.setInAnimation(null);
            mViewAnimator.setOutAnimation(null);
            mViewAnimator.removeViews(1, mViewAnimator.getChildCount() - 1);
        }

        if (reauthentication) {
            signIn();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getSupportMenuInflater();
        inflater.inflate(R.menu.main_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;

        switch (item.getItemId()) {
            case android.R.id.home:
                mSlidingView.toggle();
                break;
            case R.id.action_create:
                startActivity(new Intent(this, CreateSthActivity.class));
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }

        return result;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Rebinds visible rows so counts and relative times are drawn fresh after coming back to
        // the activity.
        if (mHomeTimelineAdapter != null) {
            mHomeTimelineAdapter.notifyDataSetChanged();
        }

        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        // Re-read on every resume because the hand preference can change while another screen is
        // open; the four margins are equal, so gravity is the only difference.
        if (YiweiboApp.useLeftHand()) {
            params.gravity = Gravity.LEFT | Gravity.BOTTOM;
        } else {
            params.gravity = Gravity.RIGHT | Gravity.BOTTOM;
        }

        int padding = getResources().getDimensionPixelSize(R.dimen.padding);
        params.rightMargin = padding;
        params.leftMargin = padding;
        params.topMargin = padding;
        params.bottomMargin = padding;
        mRefreshView.setLayoutParams(params);

        // Close the sliding menu, if it is opened before
        if (getSlidingMenu().isMenuShowing()) {
            getSlidingMenu().toggle(false);
        }
    }

    @SuppressLint("NewApi")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Turns on Umeng error reporting for this context.
        MobclickAgent.onError(this);

        UmengUpdateAgent.update(this);
        // Update results are not shown as the library's own popup; the listener below shows a
        // toast pointing to settings.
        UmengUpdateAgent.setUpdateAutoPopup(false);
        UmengUpdateAgent.setUpdateOnlyWifi(false);
        UmengUpdateAgent.setUpdateListener(new UmengUpdateListener() {
            @Override
            public void onUpdateReturned(int updateStatus, UpdateResponse updateInfo) {
                switch (updateStatus) {
                    case 0: // An update is available
                        Toast.makeText(MainActivity.this, R.string.goto_settings_to_upgrade, Toast.LENGTH_SHORT).show();
                        break;
                    default:
                        break;
                }
            }
        });

        // Reuses the app-wide group list when it has entries; otherwise a single "all" entry with
        // id -1 makes every request go to the friends timeline.
        if (YiweiboApp.sUserGroup != null && YiweiboApp.sUserGroup.size() > 0) {
            mGroupList = YiweiboApp.sUserGroup;
        } else {
            Group group = new Group();
            group.mName = getResources().getString(R.string.all_string);
            group.mId = -1;
            mGroupList.add(group);
        }
        mSpinnerAdapter = new GroupAdapter();

        mActionBar.setDisplayShowTitleEnabled(false);
        mActionBar.setDisplayShowCustomEnabled(true);

        View customTitle = View.inflate(this, R.layout.main_activity_actionbar_middle_spinner, null);
        customTitle.findViewById(R.id.custom_drawer_id).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mSlidingView.toggle();
            }
        });

        mGroupSpinner = (Spinner) customTitle.findViewById(R.id.group_spinner);
        mGroupSpinner.setAdapter(mSpinnerAdapter);
        mGroupSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                // Only a real change of group reloads: both footers are swapped for the loading
                // one, shown tweets are dropped and the newest page is requested.
                if (mPreSelectedNavigationItem != position) {
                    if (mHomeTimelineAdapter != null) {
                        mListView.removeFooterView(mEmptyFooterView);
                        mListView.removeFooterView(mLoadingFooterView);
                        mListView.addFooterView(mLoadingFooterView);

                        // Clearing first matters: with an empty list the next batch is treated as
                        // a first page and cached, instead of being merged with the old group's
                        // tweets.
                        if (mHomeTimelineAdapter.mTweets != null) {
                            mHomeTimelineAdapter.mTweets.clear();
                            mHomeTimelineAdapter.notifyDataSetChanged();
                        }
                        // The spinner already reports the new position here, so the request goes
                        // to the newly chosen source.
                        mHomeTimelineAdapter.tryRefreshingTweets();
                    }

                    mPreSelectedNavigationItem = position;
                    // Stored on YiweiboApp so the choice is shared beyond this activity; the next
                    // line persists it.
                    YiweiboApp.sSelectedGroupId = mGroupList.get(position).mId;

                    // Write back to Shared Preference
                    new Thread() {
                        // The preference write runs off the UI thread because commit writes
                        // synchronously.
                        @Override
                        public void run() {
                            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(MainActivity.this);
                            SharedPreferences.Editor editor = sharedPref.edit();
                            editor.putLong("selected_group_id", mGroupList.get(position).mId);
                            editor.commit();
                        }
                    }.start();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });
        mActionBar.setCustomView(customTitle);

        // Restores the saved group by id. mPreSelectedNavigationItem is set before setSelection so
        // the resulting onItemSelected sees no change and does not reload. With no match the
        // spinner stays at 0.
        if (YiweiboApp.sUserGroup != null) {
            for (int i = 0; i < YiweiboApp.sUserGroup.size(); i++) {
                if (YiweiboApp.sUserGroup.get(i).mId == YiweiboApp.sSelectedGroupId) {
                    mPreSelectedNavigationItem = i;
                    mGroupSpinner.setSelection(i);
                    break;
                }
            }
         }

        // Raises the calling UI thread to urgent-display priority for smoother list drawing.
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_DISPLAY);

        View listviewHolder = View.inflate(getBaseContext(), R.layout.activity_main, null);
        // The inflated timeline layout is handed to the base class's view stack.
        pushView(listviewHolder);

        mRefreshView = (ImageView) listviewHolder.findViewById(R.id.kobe_btn);
        // A manual refresh jumps to the top, requests the newest page, and shows both the pull
        // indicator and the clock animation until processReceivedTweetList resets them.
        mRefreshView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mHomeTimelineAdapter != null) {
                    mListView.setSelection(0);
                    mHomeTimelineAdapter.tryRefreshingTweets();

                    mPullToRefreshAttacher.setRefreshing(true);

                    mRefreshView.setImageResource(R.drawable.ico_loading_clock);
                    // The cast relies on the clock resource being an AnimationDrawable;
                    // processReceivedTweetList checks the type before stopping it.
                    AnimationDrawable frameAnimation = (AnimationDrawable) mRefreshView.getDrawable();
                    frameAnimation.start();
                }
            }
        });

        mPullToRefreshAttacher = PullToRefreshAttacher.get(this);
        PullToRefreshLayout layout = (PullToRefreshLayout) listviewHolder.findViewById(R.id.ptr_layout);
        // A pull gesture asks for the newest page; nothing happens until the adapter exists after
        // sign-in.
        layout.setPullToRefreshAttacher(mPullToRefreshAttacher, new PullToRefreshAttacher.OnRefreshListener() {
            @Override
            public void onRefreshStarted(View view) {
                if (mHomeTimelineAdapter != null) {
                    mHomeTimelineAdapter.tryRefreshingTweets();
                }
            }
        });

        mLoadingFooterView = View.inflate(this, R.layout.loading_progress, null);
        mEmptyFooterView = View.inflate(this, R.layout.listview_empty_view, null);
        mListView = (ListView) listviewHolder.findViewById(R.id.main_listview);

        // Software layers are only available, and only set, from API 11.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            mListView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }

        // Show the loading indicator at the end of the list
        mListView.addFooterView(mLoadingFooterView);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
            mListView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        }
        // Row recycling is left plain: no scrolling cache, fast scroller or dividers; row layouts
        // provide their own spacing.
        mListView.setScrollingCacheEnabled(false);
        mListView.setFastScrollEnabled(false);
        mListView.setDivider(null);
        mListView.setDividerHeight(0);
        // A transparent cache colour hint stops the list from drawing a solid background while
        // scrolling.
        mListView.setCacheColorHint(0);

        mListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int scrollState) {
                // Any scroll start closes the contextual bar, since the tweet it acts on may move
                // off screen.
                if (scrollState != AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                    if (mActionMode != null) {
                        mActionMode.finish(); // Close ActionMode
                    }
                }

                // Redraws once, on the change back to idle, so avatars that loaded during the
                // scroll now appear.
                if (mCurrentScrollState != AbsListView.OnScrollListener.SCROLL_STATE_IDLE
                        && scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE
                        && mHomeTimelineAdapter != null) {
                    mHomeTimelineAdapter.notifyDataSetChanged();
                }

                mCurrentScrollState = scrollState;
            }

            @Override
            public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            }
        });

        // Chooses between sign-in and direct loading. Without a valid session, an empty adapter
        // keeps the list blank apart from the loading footer until getAccessToken installs the
        // real adapter.
        Oauth2AccessToken accessToken = PreferenceStore.readAccessToken(getBaseContext());
        if (!accessToken.isSessionValid()) {
            signIn();

            // Count 0 means getView is never called, so its null return is never used.
            mListView.setAdapter(new BaseAdapter() {
                @Override
                public int getCount() {
                    return 0;
                }

                @Override
                public Object getItem(int i) {
                    return null;
                }

                @Override
                public long getItemId(int i) {
                    return 0;
                }

                @Override
                public View getView(int i, View view, ViewGroup viewGroup) {
                    return null;
                }
            });
        } else {
            mHomeTimelineAdapter = new HomeTimelineAdapter();
            mListView.setAdapter(mHomeTimelineAdapter);

            // Groups are refreshed and the reminder service started; the user's name and avatar
            // are fetched only after a fresh sign-in.
            getUserGroups();
            startService(new Intent(this, ReminderService.class));
        }

        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        // The listener is kept in a final field because SharedPreferences holds its change
        // listeners weakly.
        sharedPref.registerOnSharedPreferenceChangeListener(mSharedPreferenceChangeListener);

    }

    /**
     * Contextual bar for a long-pressed tweet; each action opens its screen and closes the bar.
     */
    private final ActionMode.Callback mWeiboActionModeCallback = new ActionMode.Callback() {
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            MenuInflater inflater = mode.getMenuInflater();
            inflater.inflate(R.menu.weibo_context_menu, menu);
            return true;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Clearing the field lets the next long-press open a new bar.
            mActionMode = null;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // false tells the framework the menu was not changed.
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            boolean result = true;
            switch (item.getItemId()) {
                case R.id.action_comment: {
                    Intent intent = new Intent(MainActivity.this, CreateCommentActivity.class);
                    // For a tweet that is itself a repost, the text is prefilled as a quote chain.
                    // Example: user "alice" with text "hi" gives "//@alice:hi".
                    intent.putExtra("com.galrato.yiweibo.CreateComment.TweetID", mSelectedTweetForAction.mId);
                    if (mSelectedTweetForAction.mRetweetedStatus != null) {
                        intent.putExtra("com.galrato.yiweibo.CreateComment.TweetContent", "//@"
                                + mSelectedTweetForAction.mUser.mScreenName + ":" + mSelectedTweetForAction.mText);
                    }

                    startActivity(intent);
                    mode.finish();
                    break;
                }
                case R.id.action_repost: {
                    Intent intent = new Intent(MainActivity.this, CreateRepostActivity.class);
                    intent.putExtra("com.galrato.yiweibo.CreateRepost.TweetID", mSelectedTweetForAction.mId);
                    if (mSelectedTweetForAction.mRetweetedStatus != null) {
                        intent.putExtra("com.galrato.yiweibo.CreateRepost.TweetContent", "//@"
                                + mSelectedTweetForAction.mUser.mScreenName + ":" + mSelectedTweetForAction.mText);
                    }

                    startActivity(intent);
                    mode.finish();
                    break;
                }
                case R.id.action_share: {
                    // Shares only the tweet's plain text through the system chooser.
                    Intent intent = new Intent(Intent.ACTION_SEND);
                    intent.setType("text/plain");

                    intent.putExtra(Intent.EXTRA_TEXT, mSelectedTweetForAction.mText);

                    String title = getString(R.string.share_string);
                    startActivity(Intent.createChooser(intent, title));
                    mode.finish();
                    break;
                }
                default:
                    // Unknown items report false so they are not treated as handled.
                    result = false;
                    break;
            }
            return result;
        }
    };

    private final SharedPreferences.OnSharedPreferenceChangeListener mSharedPreferenceChangeListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            // Only the hand preference is handled; the static flag is refreshed first so rebuilt
            // rows read the new value.
            if (key.equals("left_hand_behavior")) {
                YiweiboApp.refreshUseLeftHand(sharedPreferences);

                // force a layout change
                if (mHomeTimelineAdapter != null) {
                    // Setting null and then the same adapter drops recycled row views, so every
                    // row is inflated and laid out again with the new side.
                    mListView.setAdapter(null);
                    mListView.setAdapter(mHomeTimelineAdapter);
                }
            }
        }
    };

    /**
     * Opens the SDK's authorize dialog with the app key. Any error or a cancel finishes the
     * activity, so the timeline is never shown unsigned. A success passes the returned code on to
     * getAccessToken.
     */
    private void signIn() {
        Weibo weibo = Weibo.getInstance(getBaseContext().getResources().getString(R.string.app_key), CALLBACK_URL);
        weibo.authorize(this, new WeiboAuthListener() {
            @Override
            public void onWeiboException(WeiboException arg0) {
                // Shows the SDK's message when the network is up, and the generic no-network
                // message otherwise.
                if (Utils.isNetworkAvailable()) {
                    Toast.makeText(MainActivity.this, arg0.getMessage(), Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(MainActivity.this, R.string.network_not_available_msg, Toast.LENGTH_LONG).show();
                }
                finish();
            }

            @Override
            public void onError(WeiboDialogError e) {
                if (Utils.isNetworkAvailable()) {
                    Toast.makeText(MainActivity.this, e.getMessage(), Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(MainActivity.this, R.string.network_not_available_msg, Toast.LENGTH_LONG).show();
                }
                finish();
            }

            @Override
            public void onComplete(Bundle values) {
                // Authorization-code flow: the code from the redirect is exchanged for a token in
                // a separate request.
                String code = values.getString("code");
                getAccessToken(code);
            }

            @Override
            public void onCancel() {
                finish();
            }
        });
    }

    /**
     * Exchanges the code for a token. The token and user id are saved before the adapter is built,
     * because the adapter's controllers and getLoginUserInfo read them from PreferenceStore.
     */
    private void getAccessToken(String code) {
        GetAccessTokenController.GetAccessTokenRequestListener listener = new GetAccessTokenController.GetAccessTokenRequestListener() {
            @Override
            public void onComplete(String accessToken, String expiresIn, String userId) {
                Oauth2AccessToken token = new Oauth2AccessToken(accessToken, expiresIn);
                PreferenceStore.saveAccessToken(getBaseContext(), token);
                // Long.parseLong throws NumberFormatException if the returned id is not a decimal
                // number.
                PreferenceStore.saveUserId(getBaseContext(), Long.parseLong(userId));

                // Replaces the empty placeholder adapter set in onCreate.
                mHomeTimelineAdapter = new HomeTimelineAdapter();
                mListView.setAdapter(mHomeTimelineAdapter);

                getUserGroups();
                getLoginUserInfo();

                startService(new Intent(MainActivity.this, ReminderService.class));
            }
        };
        GetAccessTokenController tokenController = new GetAccessTokenController(listener);
        tokenController.request(code, CALLBACK_URL);
    }

    // Fetch the login user's name and avatar
    public void getLoginUserInfo() {
        // Saves the name and large avatar URL, updates the sliding menu's name, and stores the
        // avatar locally once it loads.
        UsersShowController.UsersShowRequestListener listener = new UsersShowController.UsersShowRequestListener() {
            @Override
            public void onComplete(User user) {
                PreferenceStore.saveUserName(MainActivity.this, user.mName);
                PreferenceStore.saveUserImageUrl(MainActivity.this, user.mAvatarLarge);

                mSlidingContentView.updateUserName(user.mName);

                if (!TextUtils.isEmpty(user.mAvatarLarge)) {
                    ImageLoader.getInstance().loadMiddleImage(user.mAvatarLarge,
                            new ImageLoader.ImageLoaderListener() {
                                @Override
                                public void onImageLoadSuccessfully(final Bitmap bitmap, String urlString, Object tag) {
                                    if (bitmap != null) {
                                        // Compressing and writing the bitmap happen on a worker
                                        // thread.
                                        new Thread(){
                                            @Override
                                            public void run() {
                                                FileOutputStream fos = null;
                                                try {
                                                    // MODE_PRIVATE replaces any earlier "userImage"
                                                    // file; it is written as JPEG at quality 90.
                                                    fos = openFileOutput("userImage",Context.MODE_PRIVATE);
                                                    bitmap.compress(Bitmap.CompressFormat.JPEG, 90, fos);
                                                    fos.flush();
                                                    // Runs after flush so the sliding menu reads a
                                                    // complete file.
                                                    mSlidingContentView.updateUserImage();
                                                } catch(Exception e){
                                                    // Any failure deletes the file so a half-written
                                                    // image is not read later.
                                                    MainActivity.this.deleteFile("userImage");
                                                } finally{
                                                    if (fos != null){
                                                        try {
                                                            fos.close();
                                                        } catch (IOException e) {
                                                            e.printStackTrace();
                                                        }
                                                    }
                                                }
                                            }
                                        }.start();
                                    }
                                }

                                @Override
                                public void onImageLoadFailed(String urlString) {
                                }
                            });
                }
            }
        };

        // Works only after both the token and the user id are saved.
        UsersShowController usersShowController = new UsersShowController(PreferenceStore.readAccessToken(this),
                listener);
        usersShowController.request(PreferenceStore.readUserId(this));
    }

    private void getUserGroups() {
        // Keeps the first entry as "all" and replaces the rest with the fetched groups. Example:
        // [All, A, B] with fetched [C] becomes [All, C]. When onCreate adopted
        // YiweiboApp.sUserGroup, this edits that shared list in place.
        GetGroupsController.GetGroupsRequestListener listener = new GetGroupsController.GetGroupsRequestListener() {
            @Override
            public void onComplete(List<Group> groups) {
                // remove(0) needs a non-empty list, which onCreate ensures.
                Group allGroup = mGroupList.remove(0);
                mGroupList.clear();
                mGroupList.add(allGroup);
                for (Group group : groups) {
                    mGroupList.add(group);
                }
                // The list is persisted under USER_GROUPS before the spinner is redrawn.
                Utils.serializeList(mGroupList, USER_GROUPS);

                mSpinnerAdapter.notifyDataSetChanged();
            }
        };
        GetGroupsController controller = new GetGroupsController(PreferenceStore.readAccessToken(this), listener);
        controller.request();
    }

    private void serializeHomeTimeline(List<Tweet> tweets) {
        Utils.serializeList(tweets, HOME_TIMELINE_FILE_NAME);
    }

    private List<Tweet> deserializeHomeTimeline() {
        // A missing cache comes back as an empty list, so callers can call size() on it.
        List<Tweet> tweets = Utils.deserializeList(HOME_TIMELINE_FILE_NAME);
        if (tweets == null) {
            return new ArrayList<Tweet>();
        } else {
            return tweets;
        }
    }

    /**
     * Spinner adapter over mGroupList. The listener works by position, so getItem and getItemId
     * return placeholder values.
     */
    private class GroupAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return mGroupList.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = View.inflate(MainActivity.this, R.layout.group_spinner_navigation_item, null);
            }

            // The closed spinner always shows the selected group's name, whatever position it is
            // asked to draw.
            convertView.setPadding(0, 0, getResources().getDimensionPixelSize(R.dimen.padding), 0);
            ((TextView) convertView).setText(mGroupList.get(mGroupSpinner.getSelectedItemPosition()).mName);
            ((TextView) convertView).setTextSize(TypedValue.COMPLEX_UNIT_PX,
                    getResources().getDimension(R.dimen.title_bar_font_size));

            return convertView;
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            // Drop-down rows each show their own group name, with wider padding than the closed
            // view.
            if (convertView == null) {
                convertView = View.inflate(MainActivity.this, R.layout.group_spinner_navigation_item, null);
            }

            convertView.setPadding(getResources().getDimensionPixelSize(R.dimen.one_and_small_padding),
                    getResources().getDimensionPixelSize(R.dimen.padding),
                    getResources().getDimensionPixelSize(R.dimen.double_padding),
                    getResources().getDimensionPixelSize(R.dimen.padding));

            ((TextView) convertView).setText(mGroupList.get(position).mName);
            return convertView;
        }
    }

    /**
     * Holds the shown tweets and two controllers; the selected group's id picks the friends
     * controller (-1) or the group controller. Both controllers report to
     * processReceivedTweetList.
     */
    private class HomeTimelineAdapter extends BaseAdapter {

        /**
         * Older pages are appended at the end; a newer first page replaces the whole list.
         */
        private List<Tweet> mTweets = new ArrayList<Tweet>();

        private final FriendsTimelineController mController;

        private final GroupTimelineController mGroupController;

        /**
         * Starts from the cached first page. Controllers are built with the token stored at this
         * moment. The network is asked at once only when the cache is empty.
         */
        public HomeTimelineAdapter() {
            mTweets = deserializeHomeTimeline();

            mController = new FriendsTimelineController(PreferenceStore.readAccessToken(getBaseContext()),
                    mRequestListener);
            mGroupController = new GroupTimelineController(PreferenceStore.readAccessToken(getBaseContext()),
                    mGroupTimelineRequestListener);

            if (mTweets.size() == 0) {
                if(mGroupList.get(mGroupSpinner.getSelectedItemPosition()).mId == -1) {
                    // Both arguments are 0, unlike the older-page request in getView, which passes
                    // the last shown id as the second.
                    mController.forceRequest(0, 0);
                } else {
                    mGroupController.forceRequest(mGroupList.get(mGroupSpinner.getSelectedItemPosition()).mId, 0, 0);
                }
            }
        }

        /**
         * Always forces a newest-page request from the selected source; the merge replaces the
         * list when the batch starts above the last shown id.
         */
        public void tryRefreshingTweets() {
            if(mGroupList.get(mGroupSpinner.getSelectedItemPosition()).mId == -1) {
                mController.forceRequest(0, 0);
            } else {
                mGroupController.forceRequest(mGroupList.get(mGroupSpinner.getSelectedItemPosition()).mId, 0, 0);
            }
        }

        private void processReceivedTweetList(List<Tweet> tweets) {
            // An empty or null batch, or one holding only the last status already shown (max_id
            // is inclusive), brings nothing: without this, binding the last rows again would ask
            // for the same older page forever. It shows the empty footer only when nothing is
            // loaded yet. The pull indicator and the clock icon are reset in both cases.
            if (tweets == null || tweets.size() == 0 || (tweets.size() == 1 && mTweets.size() > 0
                    && tweets.get(0).mId == mTweets.get(mTweets.size() - 1).mId)) {
                if (mTweets.size() == 0) {
                    mListView.removeFooterView(mEmptyFooterView);
                    mListView.removeFooterView(mLoadingFooterView);

                    mListView.addFooterView(mEmptyFooterView);
                }
                // Stop refresh
                mPullToRefreshAttacher.setRefreshComplete();

                // The type check is needed because a pull-started refresh leaves the plain refresh
                // icon, which is not an animation.
                if (mRefreshView.getDrawable() instanceof AnimationDrawable) {
                    AnimationDrawable frameAnimation = (AnimationDrawable) mRefreshView.getDrawable();
                    frameAnimation.stop();
                }

                mRefreshView.setImageResource(R.drawable.ico_refresh);
                return;
            }

            // An empty list, or a batch whose first id is at or below the last shown id, means an
            // older page to append. Otherwise it is a fresh page that replaces everything.
            // Example: shown [90, 80, 70] with batch [70, 60, 50] gives [90, 80, 70, 60, 50]; a
            // batch of [100, 95, 90] instead replaces the list with those three.
            if (mTweets.size() == 0 || tweets.get(0).mId <= mTweets.get(mTweets.size() - 1).mId) {
                if (mTweets.size() == 0) {
                    // Only a page loaded into an empty list is cached; appended older pages are
                    // not.
                    serializeHomeTimeline(tweets);
                }

                for (Tweet tweet : tweets) {
                    // Recomputed each pass; Long.MIN_VALUE for an empty list makes sure the first
                    // tweet is added. Only the current last tweet is compared, so only an adjacent
                    // overlap is dropped.
                    long lastTweetId =
                            (mTweets.size() == 0) ? Long.MIN_VALUE
                                    : mTweets.get(mTweets.size() - 1).mId;

                    if (lastTweetId != tweet.mId) {
                        mTweets.add(tweet);
                    }
                }
            } else {
                mTweets.clear();
                serializeHomeTimeline(tweets);

                for (int index = 0; index < tweets.size(); index++) {
                    mTweets.add(tweets.get(index));
                }
            }

            // Stop refresh
            mPullToRefreshAttacher.setRefreshComplete();

            if (mRefreshView.getDrawable() instanceof AnimationDrawable) {
                AnimationDrawable frameAnimation = (AnimationDrawable) mRefreshView.getDrawable();
                frameAnimation.stop();
            }

            mRefreshView.setImageResource(R.drawable.ico_refresh);
            // Redraws after the indicator and icon are reset.
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return mTweets.size();
        }

        @Override
        public Object getItem(int position) {
            return mTweets.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Row ids are the positions themselves.
            return position;
        }

        @Override
        public boolean hasStableIds() {
            return true;
        }

        /**
         * Used for avatars and for images passed to TweetBaseLayout. It redraws only when the list
         * is idle; loads during scrolling wait for the scroll listener's idle redraw.
         */
        private ImageLoader.ImageLoaderListener mUserThumbnailLoaderListener =
                new ImageLoader.ImageLoaderListener() {
                    @Override
                    public void onImageLoadSuccessfully(Bitmap bitmap, String urlString, Object tag) {
                        if (mCurrentScrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                            notifyDataSetChanged();
                        }
                    }

                    @Override
                    public void onImageLoadFailed(String urlString) {
                    }
                };

        /**
         * This listener serves the group controller. Both listeners stop the
         * pull indicator on error after the base handling.
         */
        private GroupTimelineController.GroupTimelineRequestListener mGroupTimelineRequestListener =
                new GroupTimelineController.GroupTimelineRequestListener() {
                    @Override
                    public void onComplete(List<Tweet> tweets) {
                        processReceivedTweetList(tweets);
                    }

                    @Override
                    public void onError(int errCode, String errMsg) {
                        super.onError(errCode, errMsg);
                        mPullToRefreshAttacher.setRefreshComplete();
                    }
                };

        /**
         * Listener for the friends timeline, used while the selected group id is -1.
         */
        private FriendsTimelineController.FriendsTimelineRequestListener mRequestListener =
                new FriendsTimelineController.FriendsTimelineRequestListener() {
                    @Override
                    public void onComplete(List<Tweet> tweets) {
                        processReceivedTweetList(tweets);
                    }

                    @Override
                    public void onError(int errCode, String errMsg) {
                        super.onError(errCode, errMsg);
                        mPullToRefreshAttacher.setRefreshComplete();
                    }
                };

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Views are looked up once per inflated row and kept in the row's tag for recycled
            // rows.
            if (convertView == null) {

                convertView = View.inflate(MainActivity.this, R.layout.main_listview_itemview_alt_new_design_2, null);
                ViewHolder viewHolder = new ViewHolder();

                viewHolder.mMainImageView = (AvatarView)convertView.findViewById(R.id.user_image_id);
                viewHolder.mUsernameTextView = (TextView)convertView.findViewById(R.id.user_name_id);
                viewHolder.mRepostTextView = (TextView)convertView.findViewById(R.id.tweet_repost_id);
                viewHolder.mCommentTextView = (TextView)convertView.findViewById(R.id.tweet_comment_id);
                viewHolder.mDeleteTweetView = (TextView) convertView.findViewById(R.id.delete_tweet_id);
                viewHolder.mTweetBaseView = (TweetBaseLayout)convertView.findViewById(R.id.tweet_base_layout_id);
                viewHolder.mFromView = (TextView)convertView.findViewById(R.id.from_text_id);
                viewHolder.mTimeView = (TextView) convertView.findViewById(R.id.time_text_id);
                viewHolder.mUsernameBar = convertView.findViewById(R.id.user_title_bar_in_main_listview_item);

                viewHolder.mWeiboContentTextView =
                        (TextView) viewHolder.mTweetBaseView.findViewById(R.id.weibo_content);
                viewHolder.mWeiboContentImageView = (ImageView) viewHolder.mTweetBaseView.findViewById(
                        R.id.weibo_image_content);
                viewHolder.mWeiboContentGridView = (GridView) viewHolder.mTweetBaseView.findViewById(
                        R.id.tweet_images_grid_view);

                viewHolder.mRefWeiboView = viewHolder.mTweetBaseView.findViewById(
                        R.id.reference_weibo_block);
                viewHolder.mRefWeiboContentTextView =
                        (TextView) viewHolder.mTweetBaseView.findViewById(
                                R.id.reference_weibo_content);
                viewHolder.mRefWeiboContentImageView =
                        (ImageView) viewHolder.mTweetBaseView.findViewById(
                                R.id.reference_weibo_image_content);
                viewHolder.mRefWeiboContentGridView = (GridView) viewHolder.mTweetBaseView.findViewById(
                        R.id.ref_tweet_images_grid_view);

                viewHolder.mTweetContainer = convertView.findViewById(R.id.tweet_container);

                convertView.setTag(viewHolder);
            }

            // In order to fetch older data
            if (position + 3 >= mTweets.size()) {
                // Binding any of the last three rows asks for the page ending at the last shown
                // id. Example: with 20 tweets, positions 17, 18 and 19 each trigger it. The list
                // is non-empty here because getView only runs when the count is positive.
                if(mGroupList.get(mGroupSpinner.getSelectedItemPosition()).mId == -1) {
                    mController.request(0, mTweets.get(mTweets.size() - 1).mId);
                } else {
                    mGroupController.request(mGroupList.get(
                            mGroupSpinner.getSelectedItemPosition()).mId, 0, mTweets.get(mTweets.size() - 1).mId);
                }
            }

            final Tweet tweet = mTweets.get(position);
            final ViewHolder viewHolder = (ViewHolder) convertView.getTag();

            // Listeners are reassigned on every bind because recycled rows must act on their
            // current tweet.
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    IntentUtils.gotoTweetActivity(MainActivity.this, tweet);
                }
            });

            convertView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    // The tweet is recorded even while a bar is already open, so an open bar acts
                    // on the most recently long-pressed tweet; false is then returned.
                    mSelectedTweetForAction = tweet;
                    boolean result = false;
                    if (mActionMode != null) {
                        return result;
                    } else {
                        mActionMode = startActionMode(mWeiboActionModeCallback);
                        result = true;
                    }

                    return result;
                }
            });

            viewHolder.mMainImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Tapping the avatar opens the author's profile.
                    IntentUtils.gotoPeopleDetailActivity(MainActivity.this, tweet.mUser.mId);
                }
            });
            ViewUtils.setRemarkOrScreenName(viewHolder.mUsernameTextView, tweet.mUser);
            ViewUtils.updateTextViewIconForUser(tweet.mUser, viewHolder.mUsernameTextView);

            viewHolder.mRepostTextView.setText(" " + tweet.mRepostsCount);
            // Same prefill rule as the contextual bar's repost action.
            viewHolder.mRepostTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(MainActivity.this, CreateRepostActivity.class);
                    intent.putExtra("com.galrato.yiweibo.CreateRepost.TweetID", tweet.mId);
                    if (tweet.mRetweetedStatus != null) {
                        intent.putExtra("com.galrato.yiweibo.CreateRepost.TweetContent", "//@"
                                + tweet.mUser.mScreenName + ":" + tweet.mText);
                    }
                    startActivity(intent);
                }
            });

            viewHolder.mCommentTextView.setText(" " + tweet.mCommentsCount);
            // Same prefill rule as the contextual bar's comment action.
            viewHolder.mCommentTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(MainActivity.this, CreateCommentActivity.class);
                    intent.putExtra("com.galrato.yiweibo.CreateComment.TweetID", tweet.mId);
                    if (tweet.mRetweetedStatus != null) {
                        intent.putExtra("com.galrato.yiweibo.CreateComment.TweetContent", "//@"
                                + tweet.mUser.mScreenName + ":" + tweet.mText);
                    }
                    startActivity(intent);
                }
            });

            // When no bitmap comes back, a placeholder is shown; the listener's later redraw
            // rebinds the row.
            Bitmap image = ImageLoader.getInstance().loadThumbnail(tweet.mUser.mProfileImageUrl,
                    mUserThumbnailLoaderListener);
            if (image != null) {
                // Fades in only while idle and only over the placeholder, so avatars already shown
                // are not animated again on each redraw.
                if (mCurrentScrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE && viewHolder.mMainImageView.isUsingBackupResource()) {
                    viewHolder.mMainImageView.setImageBitmapWithAnimation(image);
                } else {
                    viewHolder.mMainImageView.setImageBitmap(image);
                }
            } else {
                viewHolder.mMainImageView.setImageResource(R.drawable.male);
            }

            // See if it belongs to the login user
            if (tweet.mUser.mId == PreferenceStore.readUserId(MainActivity.this)) {
                viewHolder.mDeleteTweetView.setVisibility(View.VISIBLE);
                // The row view is captured so the shrink animation runs on the deleted tweet's
                // row.
                final View itemView = convertView;
                viewHolder.mDeleteTweetView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Only the confirm button acts; any other button just closes the
                                // dialog.
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE: {
                                        ControllerBaseRequestListener listener =
                                                new ControllerBaseRequestListener() {
                                                    @Override
                                                    public void onComplete() {
                                                        // After the server confirms deletion, the row
                                                        // shrinks and is removed from the list only when the
                                                        // animation ends.
                                                        Animation animation = AnimationUtils
                                                                .loadAnimation(MainActivity.this,
                                                                        R.anim.shrink_to_middle);
                                                        animation.setAnimationListener(new Animation.AnimationListener() {
                                                            @Override
                                                            public void onAnimationEnd(Animation animation) {
                                                                mTweets.remove(tweet);
                                                                notifyDataSetChanged();
                                                            }

                                                            @Override
                                                            public void onAnimationRepeat(Animation animation) {
                                                            }

                                                            @Override
                                                            public void onAnimationStart(Animation animation) {
                                                            }
                                                        });
                                                        itemView.startAnimation(animation);
                                                    }
                                                };

                                        DestroyTweetController destroyController = new DestroyTweetController(
                                                PreferenceStore.readAccessToken(MainActivity.this),
                                                listener);
                                        destroyController.destroyTweet(tweet.mId);
                                        break;
                                    }
                                }
                            }
                        };
                        // Nothing is sent until the user confirms.
                        ViewUtils.showConfirmDialog(MainActivity.this,
                                R.string.delete_weibo_confirm_string, listener);
                    }
                });
            } else {
                viewHolder.mDeleteTweetView.setVisibility(View.GONE);
            }

            // Fills text, images and the referenced tweet through the holder's inherited content
            // fields.
            viewHolder.mTweetBaseView.setTweet(tweet, mUserThumbnailLoaderListener, viewHolder);

            viewHolder.mTimeView.setText(Utils.generateTimeText(tweet.mCreatedAt, MainActivity.this));
            // The source field holds HTML; fromHtml followed by toString keeps only its text.
            viewHolder.mFromView.setText(Html.fromHtml(getResources().getString(R.string.from_message) +
                    tweet.mSource).toString());

            return convertView;
        }
    }

    /**
     * Per-row cache of views; the content and referenced-tweet fields set in getView are inherited
     * from the base holder, and the holder is passed to TweetBaseLayout.setTweet.
     */
    public static class ViewHolder extends ViewUtils.TweetBaseLayoutViewHolder {
        public AvatarView mMainImageView;

        public TextView mUsernameTextView;

        public TextView mRepostTextView;

        public TextView mCommentTextView;

        public TweetBaseLayout mTweetBaseView;

        public TextView mFromView;

        public TextView mTimeView;

        public View mTweetContainer;

        public View mUsernameBar;

        /**
         * Shown only on rows of the signed-in user's own tweets.
         */
        public TextView mDeleteTweetView;
    }

}
