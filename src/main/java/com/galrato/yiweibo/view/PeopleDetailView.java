/*
 * Shows a user's profile as a FrameLayout whose ListView carries a profile header and one of three
 * paged lists: the user's tweets, the accounts they follow, and their followers. A caller either
 * hands over a loaded User through setUser, or passes an id or screen name to setUserId or
 * setUserName, which look the user up after a 300 ms delay and then call setUser. setUser fills
 * the header, wires the list, footer and scroll listeners, and opens the tweets tab, or the
 * followers tab when setFromNewFollowerIntent ran first. Each tab's adapter is built when its tab
 * is first shown and keeps its data. Its constructor requests the first page, and each reply
 * appends rows and switches the shared footer between a spinner, a load-more label and removal.
 * All of these read mCurrentUser and the header views, so setUser must run before any tab click,
 * footer tap or follow action.
 */
package com.galrato.yiweibo.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.Build;
import android.text.Html;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.galrato.yiweibo.BaseActivity;
import com.galrato.yiweibo.PeopleWaterfallImageActivity;
import com.galrato.yiweibo.R;
import com.galrato.yiweibo.controller.ControllerBaseRequestListener;
import com.galrato.yiweibo.controller.CreateFriendshipController;
import com.galrato.yiweibo.controller.DestroyFriendshipController;
import com.galrato.yiweibo.controller.FetchFollowerController;
import com.galrato.yiweibo.controller.FetchFollowingController;
import com.galrato.yiweibo.controller.RemindAPI;
import com.galrato.yiweibo.controller.ResetReminderController;
import com.galrato.yiweibo.controller.UserTimelineController;
import com.galrato.yiweibo.controller.UsersShowController;
import com.galrato.yiweibo.datastructure.Tweet;
import com.galrato.yiweibo.datastructure.User;
import com.galrato.yiweibo.store.PreferenceStore;
import com.galrato.yiweibo.util.ImageLoader;
import com.galrato.yiweibo.util.ImageUtils;
import com.galrato.yiweibo.util.IntentUtils;
import com.galrato.yiweibo.util.Utils;
import com.galrato.yiweibo.util.ViewUtils;
import com.weibo.sdk.android.Oauth2AccessToken;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * One view instance serves one profile: setUser inflates a new header and adds it and the footer
 * to the list, and the adapters keep the first user's id for every later request.
 */
public class PeopleDetailView extends FrameLayout {

    /**
     * Stays null until setUser runs. The follow callbacks change its mFollowing flag in place, so
     * the next click on the follow button picks the opposite request.
     */
    private User mCurrentUser;

    private View mListViewHeader;
    private ImageView mFollowActionBtn;
    private ProgressBar mFollowActionInProgress;
    private ListView mListView;
    private View mFooterView;
    private View mTabSlider;
    /**
     * Mirrors the list's last reported scroll state. Image-load callbacks only refresh the list
     * while it is idle, and the scroll listener refreshes it when a scroll settles.
     */
    private int mCurrentScrollState = AbsListView.OnScrollListener.SCROLL_STATE_IDLE;
    private View mTweetButton;
    private View mFollowingButton;
    private View mFollowerButton;

    /**
     * The adapter attached to the list. A footer tap calls its nextPage. Item clicks treat its
     * rows as tweets when it is mTweetsAdapter and as users otherwise.
     */
    private PagerAdapter mCurrentAdapter;

    /**
     * Each tab adapter is created lazily by setUser or by its tab's click listener and then kept.
     * Returning to a tab reattaches the same adapter with its pages already loaded, and sends no
     * new first-page request.
     */
    private PagerAdapter mTweetsAdapter;
    private PagerAdapter mFollowingAdapter;
    private PagerAdapter mFollowersAdapter;

    /**
     * Set in onDetachedFromWindow and never cleared. The user-lookup callbacks return early once
     * it is true, so a late reply cannot touch a view that has left the window.
     */
    private boolean mIsDetachedFromWindow = false;
    /**
     * @see #setFromNewFollowerIntent()
     */
    private boolean mFromNewFollowerIntent = false;

    /**
     * True from the start to the end of the slider animation. The three tab listeners ignore
     * clicks during that time, so two slides never overlap.
     */
    private boolean mTabSliderInAnimation = false;

    /* 0:tweets, 1:following, 2:follower */
    private int mSelectedTabIndex = -1;
    /**
     * The tab selected before the latest tab click, used as the slider's start offset. setUser
     * sets mSelectedTabIndex to 0 or 2, so by the first tab click this value is a real tab index.
     */
    private int mPreSelectedTabIndex = -1;

    public PeopleDetailView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Returns -1 until setUser has stored a user.
     */
    public long getCurrentUserId() {
        return mCurrentUser == null ? -1 : mCurrentUser.mId;
    }

    /**
     * After {@link #setFromNewFollowerIntent()} is called, the PeopleDetailView will
     * always startup on the follower page.
     */
    public void setFromNewFollowerIntent() {
        // Only effective when called before setUser, which reads the flag to choose the starting
        // tab. FollowersAdapter reads it too, resetting the new-follower count on every page it
        // loads.
        mFromNewFollowerIntent = true;
    }

    /**
     * The progress bar is a direct descendant of this view, not of the list header, so it can be
     * shown before any header exists.
     */
    private void showLoadingDialog() {
        findViewById(R.id.progress_bar).setVisibility(View.VISIBLE);
    }

    private void hideLoadingDialog() {
        findViewById(R.id.progress_bar).setVisibility(View.GONE);
    }

    /**
     * Unfollows the shown user. The click handler has already swapped the button for a spinner,
     * and both callbacks restore the button through updateFollowActionBtn.
     */
    private void removeFollowing() {
        ControllerBaseRequestListener listener = new ControllerBaseRequestListener() {
            @Override
            public void onComplete() {
                // The flag changes only on success, so a failed request leaves the next click
                // issuing the same unfollow again.
                mCurrentUser.mFollowing = false;
                updateFollowActionBtn();

                Toast.makeText(getContext(), R.string.remove_follow_successful, Toast.LENGTH_SHORT)
                        .show();
            }

            @Override
            public void onError(int errorCode, String errMsg) {
                super.onError(errorCode, errMsg);
                // The state is unchanged; the button comes back in place of the spinner.
                updateFollowActionBtn();
            }
        };
        // Each call builds a new controller with the stored access token and identifies the target
        // by both its id and its screen name.
        DestroyFriendshipController controller = new DestroyFriendshipController(
                PreferenceStore.readAccessToken(getContext()), listener);

        controller.destroyFriendship(mCurrentUser.mId, mCurrentUser.mScreenName);
    }

    private void addFollowing() {
        ControllerBaseRequestListener listener = new ControllerBaseRequestListener() {
            @Override
            public void onComplete() {
                mCurrentUser.mFollowing = true;
                updateFollowActionBtn();

                Toast.makeText(getContext(), R.string.add_follow_successful, Toast.LENGTH_SHORT)
                        .show();

            }

            @Override
            public void onError(int errorCode, String errMsg) {
                super.onError(errorCode, errMsg);
                // After a failure mFollowing is unchanged, so the button is redrawn in its earlier
                // state.
                updateFollowActionBtn();
            }
        };
        CreateFriendshipController controller = new CreateFriendshipController(
                PreferenceStore.readAccessToken(getContext()), listener);

        controller.createFriendship(mCurrentUser.mId, mCurrentUser.mScreenName);
    }

    /**
     * Puts the button back in place of the spinner and chooses its image from two flags. mFollowMe
     * is only consulted when the user is followed, which separates mutual following from one-way
     * following.
     */
    private void updateFollowActionBtn() {
        mFollowActionBtn.setVisibility(View.VISIBLE);
        mFollowActionInProgress.setVisibility(View.GONE);

        if (!mCurrentUser.mFollowing) {
            mFollowActionBtn.setImageResource(R.drawable.img_not_following);

        } else if (mCurrentUser.mFollowMe) {
            mFollowActionBtn.setImageResource(R.drawable.img_bifollowing);

        } else {
            mFollowActionBtn.setImageResource(R.drawable.img_following);

        }
    }

    /**
     * The position is already an adapter index, because the item listener subtracts the header
     * count. Tweet rows open the tweet. The following and follower tabs both hold User items, so
     * one branch opens that person's own detail page by id.
     */
    private void processListViewItemClicked(View view, int position) {
        if (mCurrentAdapter == mTweetsAdapter) {
            IntentUtils.gotoTweetActivity(getContext(), (Tweet) mTweetsAdapter.getItem(position));

        } else {
            User user = (User) mCurrentAdapter.getItem(position);
            IntentUtils.gotoPeopleDetailActivity(getContext(), user.mId);
        }
    }

    /**
     * Also stores the follow button and its spinner in fields, which updateFollowActionBtn, the
     * follow callbacks and onDetachedFromWindow rely on. It must therefore run before any of them.
     */
    private void updateUserHeadBlock() {
        TextView username = (TextView) mListViewHeader.findViewById(R.id.user_name_id);
        AvatarView userImage = (AvatarView) mListViewHeader.findViewById(R.id.user_image_id);
        TextView locationView = (TextView) mListViewHeader.findViewById(R.id.user_location_id);
        TextView genderView = (TextView) mListViewHeader.findViewById(R.id.user_gender_id);

        mFollowActionBtn = (ImageView) mListViewHeader.findViewById(R.id.follow_action_button);
        mFollowActionInProgress = (ProgressBar) mListViewHeader
                .findViewById(R.id.follow_action_loading_id);

        // The large avatar URL is loaded into the avatar's inner image view, with the male
        // drawable passed as the third argument.
        ImageUtils.updateBigAvatarImageView(mCurrentUser.mAvatarLarge,
                userImage.getAvatarImageView(), getResources().getDrawable(R.drawable.male));

        userImage.setBorderColor(getContext().getResources().getColor(
                R.color.people_detail_view_user_image_border));

        username.setText(mCurrentUser.mScreenName);
        ViewUtils.updateTextViewIconForUser(mCurrentUser, username);

        locationView.setText(mCurrentUser.mLocation);
        // Only the codes "f" and "m" produce a label. Any other value, including null, hides the
        // gender view, since "f".equals(null) is false.
        if ("f".equals(mCurrentUser.mGender)) {
            genderView.setText(R.string.female_string);

        } else if ("m".equals(mCurrentUser.mGender)) {
            genderView.setText(R.string.male_string);

        } else {
            genderView.setVisibility(View.GONE);
        }

        // The follow control appears only when the profile is not the signed-in user's, compared
        // against the id in PreferenceStore. On the user's own profile, the button's parent
        // container is hidden instead, so no click listener is installed.
        if (mCurrentUser.mId != PreferenceStore.readUserId(getContext())) {
            updateFollowActionBtn();
            mFollowActionBtn.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    // The button is hidden and a spinner shown until the request completes.
                    // onComplete and onError restore the button through updateFollowActionBtn.
                    mFollowActionBtn.setVisibility(View.INVISIBLE);
                    mFollowActionInProgress.setVisibility(View.VISIBLE);

                    // The choice follows the locally known state, which only a successful request
                    // updates.
                    if (mCurrentUser.mFollowing) {
                        removeFollowing();

                    } else {
                        addFollowing();
                    }
                }
            });
        } else {
            ((View) mFollowActionBtn.getParent()).setVisibility(View.GONE);
        }
    }

    /**
     * TextUtils.isEmpty treats null and "" alike. An empty verification reason or description
     * hides its own sub-block, and when both are empty the whole info block is hidden.
     */
    private void updateUserInfoBlock() {
        View userInfo = mListViewHeader.findViewById(R.id.user_info_block);
        View userVeri = mListViewHeader.findViewById(R.id.user_verification_block);
        View userDesc = mListViewHeader.findViewById(R.id.user_introduction_block);
        TextView userVeriText = (TextView) userVeri
                .findViewById(R.id.user_verification_text);
        TextView userDescText = (TextView) userDesc
                .findViewById(R.id.user_description_text);

        if (!TextUtils.isEmpty(mCurrentUser.mVerifiedReason)) {
            userVeriText.setText(mCurrentUser.mVerifiedReason);

        } else {
            userVeri.setVisibility(View.GONE);
        }
        if (!TextUtils.isEmpty(mCurrentUser.mDescription)) {
            userDescText.setText(mCurrentUser.mDescription);
        } else {
            userDesc.setVisibility(View.GONE);
        }

        // Checked after the two branches above, so the outer block disappears only when neither
        // sub-block has text.
        if (TextUtils.isEmpty(mCurrentUser.mVerifiedReason)
                && TextUtils.isEmpty(mCurrentUser.mDescription)) {
            userInfo.setVisibility(View.GONE);
        }
    }

    /**
     * The back button doubles as the title, showing the screen name. Tapping it finishes the
     * hosting activity, so the Context must be an Activity.
     */
    private void updateHeaderTopBlock() {
        ((TextView) mListViewHeader.findViewById(R.id.back_button)).setText(mCurrentUser.mScreenName);
        mListViewHeader.findViewById(R.id.back_button).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                ((Activity) getContext()).finish();
            }
        });

        mListViewHeader.findViewById(R.id.gallery_button).setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent imageGridIntent = new Intent(getContext(),PeopleWaterfallImageActivity.class);
                // The id is put as a long extra under "uid", so the receiving activity must read
                // it with the same key and type.
                imageGridIntent.putExtra("uid", mCurrentUser.mId);
                getContext().startActivity(imageGridIntent);
            }
        });
    }

    /**
     * Stores the three tab buttons in fields and attaches their listeners. setUser highlights one
     * of these buttons right after this method returns.
     */
    private void updateHeaderTabBlock() {
        mTweetButton = mListViewHeader.findViewById(R.id.tweet_button);
        mFollowingButton = mListViewHeader.findViewById(R.id.following_button);
        mFollowerButton = mListViewHeader.findViewById(R.id.follower_button);

        mTweetButton.setOnClickListener(mTweetButtonClickListener);
        mFollowingButton.setOnClickListener(mFollowingButtonClickListener);
        mFollowerButton.setOnClickListener(mFollowerButtonClickListener);

        TextView tweetCountView = (TextView) mListViewHeader.findViewById(R.id.tweet_count_id);
        TextView followingCountView = (TextView) mListViewHeader.findViewById(R.id.following_count_id);
        TextView followerCountView = (TextView) mListViewHeader.findViewById(R.id.follower_count_id);

        // The number font is loaded from the app's assets on every call. setUser calls this once
        // per header.
        Typeface numberTypeface = Typeface.createFromAsset(getContext().getAssets(),
                "fonts/arial.ttf");
        tweetCountView.setTypeface(numberTypeface);
        followingCountView.setTypeface(numberTypeface);
        followerCountView.setTypeface(numberTypeface);

        // Tweet and following counts are always shown exactly. Only the follower count is
        // abbreviated below.
        tweetCountView.setText(Integer.toString(mCurrentUser.mStatusesCount));
        followingCountView.setText(Integer.toString(mCurrentUser.mFriendsCount));

        // Counts under 10000 are printed as is. Larger counts use integer division, which
        // truncates. Under the zh_CN locale, 123456 gives 12 with the wan suffix. In other
        // locales, 123456 gives 123 with the thousand suffix, and 2500000 gives 2 with the million
        // suffix.
        if (mCurrentUser.mFollowersCount < 10000) {
            followerCountView.setText(Integer.toString(mCurrentUser.mFollowersCount));

        } else if (Locale.getDefault().toString().equals(Locale.CHINA.toString())) {
            // Locale.CHINA.toString() is "zh_CN", so this branch needs the exact language and
            // country pair. Other Chinese locales fall through to the thousand and million forms.
            followerCountView.setText(getResources().getString(R.string.wan_postfix,
                    (mCurrentUser.mFollowersCount / 10000)));

        } else if (mCurrentUser.mFollowersCount < 1000000) {
            followerCountView.setText(getResources().getString(
                    R.string.thousand_postfix, mCurrentUser.mFollowersCount / 1000));

        } else {
            followerCountView.setText(getResources().getString(R.string.million_postfix,
                    mCurrentUser.mFollowersCount / 1000000));
        }
    }

    /**
     * SuppressLint covers setLayerType, which exists only from Honeycomb and is guarded by the SDK
     * check below. setUser hides the spinner, stores the user, and sets the activity title to the
     * screen name, so the Context must be an Activity.
     */
    @SuppressLint("NewApi")
    public void setUser(User user) {
        hideLoadingDialog();

        mCurrentUser = user;

        ((Activity) getContext()).setTitle(user.mScreenName);

        // The header is a new inflation on each call and becomes the list's first row. Its
        // sub-views are found through mListViewHeader rather than through this view.
        mListViewHeader = View.inflate(getContext(), R.layout.people_detail_page_header_alt, null);
        mListView = (ListView) findViewById(R.id.people_detail_page_listview_id);
        mTabSlider = mListViewHeader.findViewById(R.id.people_detail_view_tab_slider);

        // setLayerType exists only from API level 11, so older devices skip the software layer.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            mListView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
        mListView.setScrollingCacheEnabled(false);
        // The header and footer are added before any adapter is set, which ListView requires on
        // older platform versions. setAdapter calls made later by tab switches keep both.
        mListView.addHeaderView(mListViewHeader);
        mListView.setDividerHeight(0);
        mListView.setDivider(null);
        mListView.setCacheColorHint(0);

        mFooterView = View.inflate(getContext(), R.layout.load_more_listview_footer, null);
        // The footer is the only trigger for paging. Nothing in onScroll loads more rows.
        mFooterView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Taps are ignored when no adapter is set, or when the load-more label is
                    // hidden because a page is already loading. This allows one outstanding page
                    // request at a time.
                    if (mListView.getAdapter() == null
                            || mFooterView.findViewById(R.id.load_more_id_in_footer).getVisibility() != View.VISIBLE) {
                        return;
                    }

                    showLoadingInFooter();
                    // The spinner shows until the adapter's reply callback switches the footer to
                    // load-more or removes it.
                    mCurrentAdapter.nextPage();
                }
            });
        mListView.addFooterView(mFooterView);

        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Positions count the header view, so taps on it, and on the footer while it is not
                // clickable, are dropped and the rest are shifted back to adapter indexes.
                if (position < mListView.getHeaderViewsCount()
                        || position - mListView.getHeaderViewsCount() >= mCurrentAdapter.getCount()) {
                    return;
                }

                // With one header and five rows, position 1 maps to index 0. Position 6, the
                // footer, gives 6 - 1 = 5, which is not below the count of 5, so the check above
                // drops it.
                processListViewItemClicked(view, position - mListView.getHeaderViewsCount());
            }
        });
        mListView.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // The refresh runs only on the change from a moving state to idle. It draws the
                // images that finished loading while TweetsAdapter was holding back its own
                // refreshes.
                if (mCurrentScrollState != SCROLL_STATE_IDLE && scrollState == SCROLL_STATE_IDLE) {
                    mCurrentAdapter.notifyDataSetChanged();
                }

                mCurrentScrollState = scrollState;
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                    int totalItemCount) {
            }
        });

        // Order matters: updateUserHeadBlock sets the follow button fields, and
        // updateHeaderTabBlock sets the tab button fields that the tab setup just below uses.
        updateHeaderTopBlock();
        updateUserHeadBlock();
        updateUserInfoBlock();
        updateHeaderTabBlock();

        // By default the tweets tab opens. After setFromNewFollowerIntent, the followers tab opens
        // instead. Either adapter, if new, sends its first request from its constructor.
        if (!mFromNewFollowerIntent) {
            if (mTweetsAdapter == null) {
                mTweetsAdapter = new TweetsAdapter();
            }
            mListView.setAdapter(mTweetsAdapter);
            mCurrentAdapter = mTweetsAdapter;
            mSelectedTabIndex = 0;

            // The spinner is shown here because, for a new adapter, the first page has not arrived
            // yet. The reply callback then decides between load-more and removing the footer.
            showLoadingInFooter();
            mTweetButton.setBackgroundResource(R.drawable.people_detail_tab_p);

        } else {
            if (mFollowersAdapter == null) {
                mFollowersAdapter = new FollowersAdapter();
            }
            mListView.setAdapter(mFollowersAdapter);
            mCurrentAdapter = mFollowersAdapter;
            mSelectedTabIndex = 2;

            showLoadingInFooter();
            mFollowerButton.setBackgroundResource(R.drawable.people_detail_tab_p);
        }
    }

    /**
     * Slides a bar the width of one tab from the old tab to the new one. When the slide ends, the
     * bar is hidden and the chosen tab's pressed background is shown.
     */
    private void startTabSliderAnimation() {
        ViewGroup.LayoutParams lp = mTabSlider.getLayoutParams();
        // All tabs are assumed to be as wide as the tweet button, because the offsets below are
        // whole multiples of the bar's own width.
        lp.width = mTweetButton.getWidth();
        mTabSlider.setLayoutParams(lp);

        mTabSlider.setVisibility(View.VISIBLE);


        // RELATIVE_TO_SELF multiplies each index by the bar's width. Moving from tab 0 to tab 2
        // slides the bar two tab widths to the right, and selecting the current tab again animates
        // from and to the same spot.
        TranslateAnimation animation = new TranslateAnimation(Animation.RELATIVE_TO_SELF,
                mPreSelectedTabIndex * 1.0f, Animation.RELATIVE_TO_SELF, mSelectedTabIndex * 1.0f,
                Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0);

        animation.setDuration(200);
        animation.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
                mTabSliderInAnimation = true;
            }

            @Override
            public void onAnimationRepeat(Animation aniamtion) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {

                // The click handler already set all three tabs to the normal background, so the
                // selected tab regains the pressed background only once the slide ends.
                if (mSelectedTabIndex == 0) {
                    mTweetButton.setBackgroundResource(R.drawable.people_detail_tab_p);

                } else if (mSelectedTabIndex == 1) {
                    mFollowingButton.setBackgroundResource(R.drawable.people_detail_tab_p);

                } else {
                    mFollowerButton.setBackgroundResource(R.drawable.people_detail_tab_p);
                }

                // Hiding the bar and clearing the flag lets the next tab click through.
                mTabSlider.setVisibility(GONE);
                mTabSliderInAnimation = false;
            }
        });
        mTabSlider.startAnimation(animation);
    }

    /**
     * Looks the user up by numeric id. The loading spinner stays visible until the reply arrives,
     * and setUser builds the page from it.
     */
    public void setUserId(final long userId) {
        showLoadingDialog();
        UsersShowController.UsersShowRequestListener mUsersShowRequestListener = new UsersShowController.UsersShowRequestListener() {
            @Override
            public void onComplete(User user) {
                // As for a lookup by name, a reply after the view left the window is dropped.
                if (mIsDetachedFromWindow) {
                    return;
                }

                // setUser runs on the listener's call. The gallery button is then made visible, so
                // it stays hidden until a lookup has succeeded.
                PeopleDetailView.this.setUser(user);
                findViewById(R.id.gallery_button).setVisibility(View.VISIBLE);
                hideLoadingDialog();
            }
            @Override
            public void onError(int errorCode, String errorMsg) {
                super.onError(errorCode, errorMsg);
                if (mIsDetachedFromWindow) {
                    return;
                }
                // On a failed lookup there is no user to show, so the page is popped, or the activity
                // finished when the page is its only view.
                hideLoadingDialog();
                ((BaseActivity) getContext()).popView(true);
            }
        };
        // The controller is built now with the stored token. The delayed runnable only triggers
        // the request.
        final UsersShowController usersShowController = new UsersShowController(
                PreferenceStore.readAccessToken(getContext()), mUsersShowRequestListener);
        // Issue the request after a short delay.
        postDelayed(new Runnable() {
            @Override
            public void run() {
                // The runnable is posted to this view's handler, so the request starts on the UI
                // thread 300 ms after setUserId returns.
                usersShowController.request(userId);
            }
        }, 300);
    }

    /**
     * Works like setUserId but looks the user up by screen name. Success and failure are handled
     * the same way, including the popView(true) call on a failed lookup.
     */
    public void setUserName(final String username) {
        showLoadingDialog();
        UsersShowController.UsersShowRequestListener mUsersShowRequestListener = new UsersShowController.UsersShowRequestListener() {
            @Override
            public void onComplete(User user) {
                if (mIsDetachedFromWindow) {
                    return;
                }

                PeopleDetailView.this.setUser(user);
                findViewById(R.id.gallery_button).setVisibility(View.VISIBLE);
                hideLoadingDialog();
            }
            @Override
            public void onError(int errorCode, String errorMsg) {
                super.onError(errorCode, errorMsg);

                if (mIsDetachedFromWindow) {
                    return;
                }
                hideLoadingDialog();
                ((BaseActivity) getContext()).popView(true);
            }
        };
        final UsersShowController usersShowController = new UsersShowController(
                PreferenceStore.readAccessToken(getContext()), mUsersShowRequestListener);

        // Issue the request after a short delay.
        postDelayed(new Runnable() {
            @Override
            public void run() {
                usersShowController.request(username);
            }
        }, 300);
    }

    /**
     * Re-adds the footer if hideFooterView removed it. It then shows the load-more label, which
     * the footer click handler checks before requesting a page, and makes the footer clickable.
     */
    private void showLoadMoreInFooter() {
        if (mListView.getFooterViewsCount() == 0) {
            mListView.addFooterView(mFooterView);
        }
        mFooterView.findViewById(R.id.load_more_id_in_footer).setVisibility(View.VISIBLE);
        mFooterView.findViewById(R.id.loading_id_in_footer).setVisibility(View.GONE);
        mFooterView.setClickable(true);
    }

    /**
     * Used when a reply shows there is nothing more to load. Both show methods add the footer back
     * when the list has none.
     */
    private void hideFooterView() {
        mListView.removeFooterView(mFooterView);
    }

    /**
     * Hiding the load-more label is what makes footer taps return early while a page is in flight.
     */
    private void showLoadingInFooter() {
        if (mListView.getFooterViewsCount() == 0) {
            mListView.addFooterView(mFooterView);
        }
        mFooterView.findViewById(R.id.load_more_id_in_footer).setVisibility(View.GONE);
        mFooterView.findViewById(R.id.loading_id_in_footer).setVisibility(View.VISIBLE);
        mFooterView.setClickable(false);
    }

    /**
     * Marks the view as detached and hides both spinners. Only the user-lookup callbacks check the
     * flag; the follow and page callbacks still run.
     */
    @Override
    protected void onDetachedFromWindow() {
        hideLoadingDialog();
        mIsDetachedFromWindow = true;
        if (mFollowActionInProgress != null) {
            mFollowActionInProgress.setVisibility(View.GONE);
        }
        super.onDetachedFromWindow();
    }

    /**
     * Lists the user's tweets, requesting the first page on creation and older pages by the id of
     * the oldest stored tweet. Each reply is merged into mUserTweets, and the reply callback
     * decides the footer state.
     */
    private class TweetsAdapter extends PagerAdapter {
        private List<Tweet> mUserTweets = new ArrayList<Tweet>();
        private UserTimelineController mController;
    	
        /**
         * While the list is moving, image loads do not refresh the adapter. The scroll listener
         * refreshes it once scrolling goes idle.
         */
        private ImageLoader.ImageLoaderListener mImageLoaderListener = new ImageLoader.ImageLoaderListener() {
            @Override
            public void onImageLoadSuccessfully(Bitmap bitmap, String urlString, Object tag) {
                if (mCurrentScrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                    TweetsAdapter.this.notifyDataSetChanged();
                }
            }
            @Override
            public void onImageLoadFailed(String url) {
            }
        };

        private UserTimelineController.UserTimelineRequestListener mRequestListener = new UserTimelineController.UserTimelineRequestListener() {
            @Override
            public void onComplete(List<Tweet> list) {
                // startIdx marks the first reply entry to append. It stays 0 when nothing is
                // stored yet, since the whole first page is copied in.
                int startIdx = 0;

                if (mUserTweets.size() == 0) {
                    for (Tweet tweet : list) {
                        mUserTweets.add(tweet);
                    }
                } else {
                    for (startIdx = 0; startIdx < list.size(); ++startIdx) {
                        // Leading entries are skipped while their id equals the newest stored
                        // tweet's id or is at least the oldest stored id. With stored ids 90 down
                        // to 50 and a reply of 50, 45, 40, the entry 50 is skipped, startIdx
                        // becomes 1, and 45 and 40 are appended.
                        if (list.get(startIdx).mId == mUserTweets.get(0).mId
                                || list.get(startIdx).mId >= mUserTweets.get(mUserTweets.size() - 1).mId) {
                            continue;
                        } else {
                            break;
                        }
                    }
                    // The first entry older than the stored list ends the skipping, and it and
                    // everything after it are appended without further checks. When every entry
                    // was skipped, subList is empty and nothing is added.
                    for (Tweet tweet : list.subList(startIdx, list.size())) {
                        mUserTweets.add(tweet);
                    }
                }

                // Load-more is offered while fewer tweets are stored than the profile's status
                // count and the reply held at least three items. For example, a count of 45 with
                // 40 stored and a 20-item reply shows load-more. A two-item reply removes the
                // footer.
                if (mUserTweets.size() < mCurrentUser.mStatusesCount && list.size() >= 3) {
                    showLoadMoreInFooter();
                } else {
                    hideFooterView();
                }
                TweetsAdapter.this.notifyDataSetChanged();
            }
        };

        /**
         * Reads mCurrentUser, so it can only be built after setUser. The first request is sent at
         * construction, so creating the adapter starts network loading.
         */
        public TweetsAdapter() {
            mController = new UserTimelineController(
                    PreferenceStore.readAccessToken(getContext()), mRequestListener);
            mController.request(mCurrentUser.mId, 0, 0, 20);
        }

        @Override
        public int getCount() {
            return mUserTweets.size();
        }

        @Override
        public Object getItem(int position) {
            return mUserTweets.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Rows reuse convertView, whose tag holds the ViewHolder filled on first inflation. Every
         * field is rewritten for the current tweet, because a recycled row still shows the
         * previous one's values.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = View.inflate(getContext(), R.layout.tweet_layout_in_people_detail_page, null);
                ViewHolder viewHolder = new ViewHolder();
                viewHolder.mTimeTextView = (TextView) convertView.findViewById(R.id.time_id);            	
                viewHolder.mFromTextView = (TextView) convertView.findViewById(R.id.from_id);
                viewHolder.mCommentTextView = (TextView) convertView.findViewById(R.id.comment_id);
                viewHolder.mRepostTextView = (TextView) convertView.findViewById(R.id.repost_id);
                viewHolder.mTweetBaseView = (TweetBaseLayout) convertView.findViewById(R.id.tweet_base_layout_id);              
                viewHolder.mWeiboContentTextView = (TextView) convertView.findViewById(R.id.weibo_content);
                viewHolder.mWeiboContentImageView = (ImageView) convertView.findViewById(R.id.weibo_image_content);
                viewHolder.mWeiboContentGridView = (GridView) convertView.findViewById(R.id.tweet_images_grid_view);
                viewHolder.mRefWeiboView = convertView.findViewById(R.id.reference_weibo_block);
                viewHolder.mRefWeiboContentTextView = (TextView) convertView.findViewById(R.id.reference_weibo_content);
                viewHolder.mRefWeiboContentImageView = (ImageView) convertView.findViewById(R.id.reference_weibo_image_content);
                viewHolder.mRefWeiboContentGridView = (GridView) convertView.findViewById(R.id.ref_tweet_images_grid_view);
                convertView.setTag(viewHolder);
            }
            ViewHolder holder = (ViewHolder) convertView.getTag();
            Tweet tweet = mUserTweets.get(position);
            // Counts of zero hide their label rather than showing 0. A positive count is printed
            // after a space, so 12 reposts becomes " 12".
            if (tweet.mRepostsCount > 0) {
                holder.mRepostTextView.setText(" " + tweet.mRepostsCount);
                holder.mRepostTextView.setVisibility(View.VISIBLE);
            } else {
                holder.mRepostTextView.setVisibility(View.GONE);
            }
            if (tweet.mCommentsCount > 0) {
                holder.mCommentTextView.setText(" " + tweet.mCommentsCount);
                holder.mCommentTextView.setVisibility(View.VISIBLE);
            } else {
                holder.mCommentTextView.setVisibility(View.GONE);
            }
            // The localized "from" prefix and the tweet's source markup are parsed as HTML, and
            // toString keeps only the text, so tags in the source do not show.
            holder.mFromTextView.setText(Html.fromHtml(
                    getResources().getString(R.string.from_message) + tweet.mSource).toString());

            holder.mTimeTextView.setText(Utils.generateTimeText(tweet.mCreatedAt, getContext()));
            holder.mTweetBaseView.setTweet(tweet, mImageLoaderListener, holder);
            return convertView;
        }

        @Override
        public void postNewRequest() {
        }
        @Override
        public void nextPage() {
            // Requires at least one stored tweet. The footer only becomes clickable through
            // showLoadMoreInFooter, which the reply callback and the tab listener reach only when
            // tweets are stored. The overlap this request can return is dropped by the merge in
            // onComplete.
            mController.request(mCurrentUser.mId, 0, mUserTweets.get(mUserTweets.size() - 1).mId);
        }
        @Override
        public boolean hasStableIds() {
            return true;
        }
        @Override
        public boolean isLoading() {
            return false;
        }
    }

    /**
     * Passed whole to TweetBaseLayout.setTweet, which fills the inherited content fields. The
     * fields declared here are the ones getView fills itself.
     */
    public static class ViewHolder extends ViewUtils.TweetBaseLayoutViewHolder {
        public TextView mTimeTextView;
        public TextView mFromTextView;
        public TextView mCommentTextView;
        public TextView mRepostTextView;
        public TweetBaseLayout mTweetBaseView;
    }

    /**
     * Lists the accounts the user follows, paging by the server cursor. Replies are appended
     * without any duplicate check, unlike the tweet list.
     */
    private class FollowingAdapter extends PagerAdapter {
        private List<User> mUserList = new ArrayList<User>();
        private FetchFollowingController mController;
        /**
         * Replaced by next_cursor from each reply. nextPage sends it back to fetch the following
         * page.
         */
        private int mNextCursor = 0;

        private FetchFollowingController.FetchFollowingRequestListener mRequestListener = new FetchFollowingController.FetchFollowingRequestListener() {
            @Override
            public void onComplete(List<User> list, int next_cursor, int total_number) {
                for (User user : list) {
                    mUserList.add(user);
                }

                mNextCursor = next_cursor;
                // Load-more stays while the reply held at least three users and the server's total
                // exceeds what is stored. With a total of 57, two 20-user pages leave 40 stored,
                // so load-more is shown.
                if (list.size() >= 3 && total_number > mUserList.size()) {
                    showLoadMoreInFooter();
                } else {
                    hideFooterView();
                }

                notifyDataSetChanged();
            }
        };

        public FollowingAdapter() {
            mController = new FetchFollowingController(
                    PreferenceStore.readAccessToken(getContext()), mRequestListener);

            mController.request(mCurrentUser.mId, 0, 20);
        }

        @Override
        public int getCount() {
            return mUserList.size();
        }

        @Override
        public Object getItem(int position) {
            return mUserList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = View.inflate(getContext(), R.layout.people_short_info_page, null);
            }

            ViewUtils.updateFollowerOrFollowingPeopleView(convertView, mUserList.get(position));

            return convertView;
        }

        @Override
        public void postNewRequest() {
        }
        @Override
        public void nextPage() {
            // Passes only the user id and the cursor from the last reply.
            mController.request(mCurrentUser.mId, mNextCursor);
        }
        @Override
        public boolean isLoading() {
            return false;
        }
    }

    /**
     * Lists the user's followers with the same cursor paging and footer rule as FollowingAdapter.
     * When opened from a new-follower intent, it also clears the new-follower count, both in local
     * preferences and through the reminder reset request.
     */
    private class FollowersAdapter extends PagerAdapter {
        private List<User> mUserList = new ArrayList<User>();
        private FetchFollowerController mController;
        private ResetReminderController mResetController;

        private int mNextCursor = 0;

        private ResetReminderController.ResetReminderListener mResetListener = new ResetReminderController.ResetReminderListener() {
            @Override
            public void onComplete(boolean result) {
            }
        };

        private FetchFollowerController.FetchFollowerRequestListener mRequestListener = new FetchFollowerController.FetchFollowerRequestListener() {
            @Override
            public void onComplete(List<User> list, int next_cursor, int total_number) {
                // The flag is never cleared, so this reset runs on every page that completes, not
                // only the first. The reset listener ignores its result.
                if (mFromNewFollowerIntent) {
                    PreferenceStore.resetNewFollowersCount(getContext());
                    mResetController.request(RemindAPI.ReminderSetCountType.Follower);
                }

                for (User user : list) {
                    mUserList.add(user);
                }

                mNextCursor = next_cursor;
                if (list.size() >= 3 && total_number > mUserList.size()) {
                    showLoadMoreInFooter();
                } else {
                    hideFooterView();
                }
                notifyDataSetChanged();
            }
        };

        /**
         * One stored token is shared by the reset controller and the fetch controller. The reset
         * controller must exist before the first reply arrives, so it is created before the
         * request is sent.
         */
        public FollowersAdapter() {
            Oauth2AccessToken accessToken = PreferenceStore.readAccessToken(getContext());
            mResetController = new ResetReminderController(accessToken, mResetListener);
            mController = new FetchFollowerController(accessToken, mRequestListener);
            mController.request(mCurrentUser.mId, 0, 20);
        }

        @Override
        public int getCount() {
            return mUserList.size();
        }

        @Override
        public Object getItem(int position) {
            return mUserList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = View.inflate(getContext(), R.layout.people_short_info_page, null);
            }

            ViewUtils.updateFollowerOrFollowingPeopleView(convertView, mUserList.get(position));

            return convertView;
        }

        @Override
        public void postNewRequest() {
        }
        @Override
        public void nextPage() {
            mController.request(mCurrentUser.mId, mNextCursor);
        }
        @Override
        public boolean isLoading() {
            return false;
        }
    }

    /**
     * The three tab listeners follow the same steps. Each ignores clicks during a slide, records
     * the previous tab, resets all backgrounds, creates its adapter on first use, attaches it,
     * sets the footer and starts the slide.
     */
    private final OnClickListener mTweetButtonClickListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            if (mTabSliderInAnimation) {
                return;
            }

            // Recording the previous index first gives startTabSliderAnimation both ends of the
            // slide.
            mPreSelectedTabIndex = mSelectedTabIndex;
            mSelectedTabIndex = 0;

            mTweetButton.setBackgroundResource(R.drawable.people_detail_tab_n);
            mFollowingButton.setBackgroundResource(R.drawable.people_detail_tab_n);
            mFollowerButton.setBackgroundResource(R.drawable.people_detail_tab_n);
            // Only the first visit to the tab creates the adapter and sends a first-page request.
            // Later visits reattach the kept adapter.
            if (mTweetsAdapter == null) {
                mTweetsAdapter = new TweetsAdapter();
            }
            mListView.setAdapter(mTweetsAdapter);
            mCurrentAdapter = mTweetsAdapter;

            // The footer is chosen from the stored row count. Zero rows gets the spinner, since
            // the first page is still pending. Fewer rows than the profile's status count gets
            // load-more, and otherwise the footer is removed. With 500 statuses and 20 stored,
            // load-more is shown.
            if (mCurrentAdapter.getCount() == 0) {
                showLoadingInFooter();

            } else if (mCurrentAdapter.getCount() < mCurrentUser.mStatusesCount) {
                showLoadMoreInFooter();
            } else {
                hideFooterView();
            }
            startTabSliderAnimation();
        }
    };

    /**
     * Same steps as the tweet tab, comparing the stored count with the profile's friends count.
     * With 150 friends and 20 users stored, load-more is shown.
     */
    private final OnClickListener mFollowingButtonClickListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            if (mTabSliderInAnimation) {
                return;
            }

            mPreSelectedTabIndex = mSelectedTabIndex;
            mSelectedTabIndex = 1;

            mTweetButton.setBackgroundResource(R.drawable.people_detail_tab_n);
            mFollowingButton.setBackgroundResource(R.drawable.people_detail_tab_n);
            mFollowerButton.setBackgroundResource(R.drawable.people_detail_tab_n);
            if (mFollowingAdapter == null) {
                mFollowingAdapter = new FollowingAdapter();
            }
            mListView.setAdapter(mFollowingAdapter);
            mCurrentAdapter = mFollowingAdapter;

            if (mCurrentAdapter.getCount() == 0) {
                showLoadingInFooter();

            } else if (mCurrentAdapter.getCount() < mCurrentUser.mFriendsCount) {
                showLoadMoreInFooter();
            } else {
                hideFooterView();
            }
            startTabSliderAnimation();
        }
    };

    /**
     * Same steps as the tweet tab, comparing the stored count with the profile's follower count.
     * Reattaching an existing followers adapter sends no request, so it does not trigger the
     * new-follower reset again.
     */
    private final OnClickListener mFollowerButtonClickListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            if (mTabSliderInAnimation) {
                return;
            }

            mPreSelectedTabIndex = mSelectedTabIndex;
            mSelectedTabIndex = 2;

            mTweetButton.setBackgroundResource(R.drawable.people_detail_tab_n);
            mFollowingButton.setBackgroundResource(R.drawable.people_detail_tab_n);
            mFollowerButton.setBackgroundResource(R.drawable.people_detail_tab_n);
            if (mFollowersAdapter == null) {
                mFollowersAdapter = new FollowersAdapter();
            }
            mListView.setAdapter(mFollowersAdapter);
            mCurrentAdapter = mFollowersAdapter;

            if (mCurrentAdapter.getCount() == 0) {
                showLoadingInFooter();

            } else if (mCurrentAdapter.getCount() < mCurrentUser.mFollowersCount) {
                showLoadMoreInFooter();
            } else {
                hideFooterView();
            }
            startTabSliderAnimation();
        }
    };
}
