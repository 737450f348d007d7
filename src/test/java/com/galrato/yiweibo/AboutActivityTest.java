/*
 * Robolectric test of the about screen, opened through MainActivity's about button as a user would
 * open it. It checks the version line and the four-row team list built from resource arrays, and
 * that tapping a row starts PeopleDetailActivity for that person's uid.
 */
package com.galrato.yiweibo;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.weibo.sdk.android.server.StandInServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AboutActivityTest {

    @Before
    public void setUp() {
        // Reset before each test so that the sign-in below starts from the same server state.
        StandInServer.reset();
    }

    @Test
    public void showsVersionAndTeamAndARowOpensThatProfile() throws Exception {
        TestSupport.signInApp("alice");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.about_btn).performClick();
        // Built from the intent that MainActivity actually started, so the launch from the button
        // is tested as well.
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();

        assertEquals(about.getString(R.string.version_string) + " 1.0",
                ((TextView) about.findViewById(R.id.version_id)).getText().toString());
        ListView list = (ListView) about.findViewById(R.id.cofounders_list);
        assertEquals(4, list.getAdapter().getCount());
        // Row 1 is checked against index 1 of each resource array, which shows that rows follow
        // array order.
        View row = list.getAdapter().getView(1, null, list);
        assertEquals(about.getResources().getStringArray(R.array.cofounder_name_array)[1],
                ((TextView) row.findViewById(R.id.cofounder_name_id)).getText().toString());
        assertEquals(R.drawable.chenyx, shadowOf(((ImageView) row.findViewById(R.id.cofounder_image_id))
                .getDrawable()).getCreatedFromResId());

        list.performItemClick(row, 1, 1);
        Intent profile = shadowOf(about).getNextStartedActivity();
        assertEquals(PeopleDetailActivity.class.getName(), profile.getComponent().getClassName());
        // The uid extra must be the parsed weibo id at the same index; 0 is the default for a
        // missing extra, so an absent uid fails the check.
        assertEquals(Long.parseLong(about.getResources().getStringArray(R.array.cofounder_weibo_id_array)[1]),
                profile.getLongExtra("uid", 0));
    }
}
