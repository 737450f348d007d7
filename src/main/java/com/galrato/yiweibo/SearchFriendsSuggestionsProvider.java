/*
 * Supplies user nicknames as search suggestions to the platform search framework. query() accepts
 * only the suggest-query URIs and takes the typed keyword from the last path segment.
 * searchFriendsSuggestion() then sends a request through the controller and blocks on a latch
 * until the listener fires. It then builds a cursor from the collected names. Insert, update and
 * delete do nothing, so the provider is read-only.
 */
package com.galrato.yiweibo;

import android.app.SearchManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.text.TextUtils;
import android.widget.Toast;

import com.galrato.yiweibo.controller.AtUsersSuggestionsController;
import com.galrato.yiweibo.datastructure.AtUserSuggestionResult;
import com.galrato.yiweibo.store.PreferenceStore;
import com.umeng.common.Log;
import com.weibo.sdk.android.Oauth2AccessToken;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

public class SearchFriendsSuggestionsProvider extends ContentProvider {

	public static final String AUTHORITY = "com.galrato.yiweibo.SearchFriendsSuggestionsProvider";

	private static final int SEARCH_FRIENDS_SUGGESTION = 1;
	/**
	 * Built once when the class loads, it maps both the bare suggest path and the path with a
	 * keyword to the same code.
	 */
	private static final UriMatcher sURIMatcher = buildUriMatcher();

	private static UriMatcher buildUriMatcher() {
		final UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);
		matcher.addURI(AUTHORITY, SearchManager.SUGGEST_URI_PATH_QUERY, SEARCH_FRIENDS_SUGGESTION);
		matcher.addURI(AUTHORITY, SearchManager.SUGGEST_URI_PATH_QUERY + "/*",
				SEARCH_FRIENDS_SUGGESTION);

		return matcher;
	}

	
	/*  Return null for MIME type   */
	@Override
	public String getType(Uri uri) {
		return null;
	}

	/*  left blank   */
	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	/*  Initializes the content provider when it is created   */
	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
			String sortOrder) {

		Cursor resultCursor = null;
		// Any other URI, or an empty keyword, gives a null cursor.
		final int match = sURIMatcher.match(uri);
		switch (match) {
		case SEARCH_FRIENDS_SUGGESTION:
			if (!TextUtils.isEmpty(uri.getLastPathSegment())) {
				resultCursor = searchFriendsSuggestion(uri.getLastPathSegment());
			}
			break;
		}

		return resultCursor;
	}

	private Cursor searchFriendsSuggestion(String keyword) {
		Oauth2AccessToken token = PreferenceStore.readAccessToken(getContext());
		final List<String> names = new ArrayList<String>();
		// The latch counts down from 1, so either listener callback releases the waiting thread.
		// The names list is filled before that release.
		final CountDownLatch mLatch = new CountDownLatch(1);
		AtUsersSuggestionsController.AtUserSuggestionsRequestListener atUserSuggestionsListener = new AtUsersSuggestionsController.AtUserSuggestionsRequestListener() {
			@Override
			public void onComplete(List<AtUserSuggestionResult> atUserSuggestionResults) {
				// A null or empty result leaves names empty, which gives a cursor with no rows.
				if (atUserSuggestionResults != null && atUserSuggestionResults.size() > 0) {
					for (AtUserSuggestionResult results : atUserSuggestionResults) {
						names.add(results.mNickname);
					}
				}

				mLatch.countDown();
			}

			@Override
			public void onError(int errorCode, String error) {
				Toast.makeText(getContext(), error, Toast.LENGTH_SHORT).show();
				// 出错时也要释放等待中的查询
				mLatch.countDown();
			}
		};

		AtUsersSuggestionsController atUsersSuggestionsController = new AtUsersSuggestionsController(
				token, atUserSuggestionsListener, false);

		atUsersSuggestionsController.request(keyword);
		try {
			// 等待请求返回结果
			mLatch.await();

			// Reached only after onComplete or onError has counted down, because await() above has
			// no timeout.
			final String subText = getContext().getResources().getString(
					R.string.search_friends_suggestion_sub_text);

			// Cursor adapters need the _id column. The intent data id column carries the nickname,
			// so choosing a row passes that name on.
			final String[] columns = { "_id", SearchManager.SUGGEST_COLUMN_TEXT_1,
					SearchManager.SUGGEST_COLUMN_TEXT_2, SearchManager.SUGGEST_COLUMN_ICON_1,
					SearchManager.SUGGEST_COLUMN_INTENT_DATA_ID };

			final MatrixCursor cursor = new MatrixCursor(columns);
			// One array is reused for every row. addRow copies its values, so overwriting the
			// array for the next name leaves earlier rows unchanged.
			Object[] iter = new Object[columns.length];
			for (int i = 0; i < names.size(); i++) {
				int j = 0;
				// Row ids are the list positions, so three names give the ids "0", "1" and "2".
				iter[j++] = Integer.toString(i);
				iter[j++] = names.get(i);
				iter[j++] = subText;
				iter[j++] = R.drawable.dropdown_list_user_icon_light;
				iter[j++] = names.get(i);
				cursor.addRow(iter);
			}
			// 返回查询到的游标
			return cursor;
		} catch (InterruptedException e) {
			// On interruption the error is logged and null is returned instead of a cursor.
			Log.e(SearchFriendsSuggestionsProvider.class.getSimpleName(), e.getMessage(), e);
		}
		return null;
	}
}
