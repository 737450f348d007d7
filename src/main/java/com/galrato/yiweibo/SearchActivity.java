/*
 * Runs a keyword search for users or topics. The search box and the users button both send the
 * trimmed query to SearchUsersController, and its callback replaces mUserList in place and
 * refreshes mUsersAdapter. The topic button hands the query to TopicActivity instead. Launch
 * intents from onCreate and onNewIntent both go through handleIntent, which needs mSearchView and
 * mController to be built first.
 */
package com.galrato.yiweibo;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.widget.SearchView;
import com.galrato.yiweibo.controller.SearchUsersController;
import com.galrato.yiweibo.datastructure.SearchUserResultItem;
import com.galrato.yiweibo.store.PreferenceStore;
import com.galrato.yiweibo.util.IntentUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Searches users (listed here) or a topic (opened in TopicActivity) by keyword. The query box
 * suggests followed users through SearchFriendsSuggestionsProvider (xml/searchable); a picked
 * suggestion comes back as ACTION_VIEW with the nickname as the last path segment.
 */
public class SearchActivity extends BaseActivity {

    private SearchView mSearchView;
    private SearchUsersController mController;
    /**
     * Backing list read directly by mUsersAdapter. It is final and only ever cleared and refilled,
     * so the adapter never loses its reference.
     */
    private final List<SearchUserResultItem> mUserList = new ArrayList<SearchUserResultItem>();

    /**
     * Item id is just the position, so ids are not stable across result sets.
     */
    private final BaseAdapter mUsersAdapter = new BaseAdapter() {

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
                // Inflates only when no recycled row is offered, and otherwise reuses it.
                convertView = View.inflate(SearchActivity.this, android.R.layout.simple_list_item_2, null);
            }
            // The second line formats the follower count through a string resource, e.g. 120
            // followers fills that resource's placeholder with 120.
            SearchUserResultItem item = mUserList.get(position);
            ((TextView) convertView.findViewById(android.R.id.text1)).setText(item.mScreenName);
            ((TextView) convertView.findViewById(android.R.id.text2)).setText(
                    getString(R.string.search_followers_count, item.mFollowersCount));
            return convertView;
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceBundle) {
        super.onCreate(savedInstanceBundle);
        setContentView(R.layout.search_activity);

        mSearchView = (SearchView) findViewById(R.id.search_query_view);
        // Keeps the box expanded so the query can be typed without first tapping an icon.
        mSearchView.setIconifiedByDefault(false);
        mSearchView.setQueryHint(getString(R.string.search_hint));
        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        // Binds the view to this activity's searchable configuration, so picked suggestions come
        // back as intents handled by handleIntent.
        mSearchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
        // Submitting from the keyboard searches users.
        mSearchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                searchUsers(query);
                // Returning true marks the submit as handled, so SearchView does not also fire its
                // own search intent.
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Returning false leaves text changes to SearchView's default handling, such as
                // updating suggestions.
                return false;
            }
        });

        findViewById(R.id.search_users_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                searchUsers(mSearchView.getQuery().toString());
            }
        });
        findViewById(R.id.search_topic_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Topic queries are trimmed, and an all-blank query starts nothing.
                String query = mSearchView.getQuery().toString().trim();
                if (query.length() > 0) {
                    startActivity(new Intent(SearchActivity.this, TopicActivity.class).putExtra("q", query));
                }
            }
        });

        ListView usersListView = (ListView) findViewById(R.id.search_users_list);
        usersListView.setAdapter(mUsersAdapter);
        usersListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position indexes mUserList directly, which holds because the list has no
                // header rows.
                IntentUtils.gotoPeopleDetailActivity(SearchActivity.this, mUserList.get(position).mUid);
            }
        });

        // The access token is read once here, when the controller is built.
        mController = new SearchUsersController(PreferenceStore.readAccessToken(this),
                new SearchUsersController.SearchUsersRequestListener() {
                    @Override
                    public void onComplete(List<SearchUserResultItem> userList) {
                        // Clear and refill, then notify, so the list never shows a mix of old and
                        // new results. An empty result leaves the list empty and shows a toast.
                        mUserList.clear();
                        mUserList.addAll(userList);
                        mUsersAdapter.notifyDataSetChanged();
                        if (userList.isEmpty()) {
                            Toast.makeText(SearchActivity.this, R.string.search_no_user, Toast.LENGTH_SHORT).show();
                        }
                    }
                });

        // Runs last, because handleIntent calls mSearchView.setQuery and, through searchUsers,
        // mController.
        handleIntent(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Keeps getIntent() pointing at the newest intent when this activity is reused.
        setIntent(intent);
        handleIntent(intent);
    }

    /**
     * ACTION_SEARCH searches users for SearchManager.QUERY; ACTION_VIEW opens the picked user.
     */
    private void handleIntent(Intent intent) {
        if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
            String query = intent.getStringExtra(SearchManager.QUERY);
            // The false argument only shows the query; the search itself is sent once, by the next
            // line.
            mSearchView.setQuery(query, false);
            searchUsers(query);
        } else if (Intent.ACTION_VIEW.equals(intent.getAction()) && intent.getData() != null) {
            // The path's last segment is passed straight to gotoPeopleDetailActivity, unlike list
            // clicks, which pass mUid.
            IntentUtils.gotoPeopleDetailActivity(this, intent.getData().getLastPathSegment());
        }
    }

    /**
     * An empty query sends nothing.
     */
    private void searchUsers(String query) {
        // Null is checked because getStringExtra can return null. A blank query sends nothing, and
        // the trimmed text is what gets sent.
        if (query != null && query.trim().length() > 0) {
            mController.request(query.trim());
        }
    }
}
