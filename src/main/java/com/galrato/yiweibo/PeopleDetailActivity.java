/*
 * Opens one person's detail page. When the Intent comes from a new-follower notification, it uses
 * the stored id of the signed-in user; otherwise it reads the "uid" and "username" extras. The
 * view gets the id when one is known, and the name only when the id is -1. It is then pushed as
 * the page content.
 */
package com.galrato.yiweibo;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.galrato.yiweibo.store.PreferenceStore;
import com.galrato.yiweibo.view.PeopleDetailView;

public class PeopleDetailActivity extends BaseActivity {
    private long mUserId;
    private PeopleDetailView mPeopleDetailView;

    @Override
    public void onCreate(Bundle savedInstanceBundle) {
        super.onCreate(savedInstanceBundle);

        // We don't need to show the action bar on this page
        this.mActionBar.hide();

        Intent intent = getIntent();
        boolean fromNewFollowerNotification = intent.getBooleanExtra("fromNewFollowerIntent", false);
        String uName = "";
        if (fromNewFollowerNotification) {
            mUserId = PreferenceStore.readUserId(this.getApplicationContext());
        } else {
            // Without a "uid" extra this is -1, which makes the username the lookup key.
            mUserId = intent.getLongExtra("uid", -1);
            uName = intent.getStringExtra("username");
        }

        mPeopleDetailView = (PeopleDetailView)View.inflate(this, R.layout.people_detail_page, null);
        if (fromNewFollowerNotification) {
            mPeopleDetailView.setFromNewFollowerIntent();
        }
        if (-1 != mUserId) {
            mPeopleDetailView.setUserId(mUserId);
        } else {
            // On the notification path uName stays "", so it is used only when the stored id is
            // also -1.
            mPeopleDetailView.setUserName(uName);
        }

        pushView(mPeopleDetailView);
    }
}
