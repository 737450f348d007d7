/*
 * Shows an about screen with the app's version name after a localized label, and a list of people
 * built from three parallel string-array resources plus a fixed array of avatar drawables. Each
 * row takes its name, description and image from the same index in those arrays. Tapping a row
 * parses that index's id string as a long and opens that person's detail page. If the package
 * lookup fails, the version line is hidden.
 */
package com.galrato.yiweibo;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.galrato.yiweibo.util.IntentUtils;

public class AboutActivity extends BaseActivity {

	@Override
	public void onCreate(Bundle savedInstanceBundle) {
		super.onCreate(savedInstanceBundle);

		setContentView(R.layout.about_layout);

		ListView cofounderList = (ListView) findViewById(R.id.cofounders_list);

		// Only the package-manager lookup can throw NameNotFoundException, and the catch hides the
		// whole version label rather than showing the bare prefix.
		try {
			TextView versionTextView = (TextView) findViewById(R.id.version_id);

			versionTextView
					.setText(getResources().getString(R.string.version_string)
							+ " "
							+ getPackageManager().getPackageInfo(
									getPackageName(), 0).versionName);

		} catch (PackageManager.NameNotFoundException e) {
			((TextView) findViewById(R.id.version_id)).setVisibility(View.GONE);
		}

		// These arrays are parallel: index n in each describes the same person. getCount uses
		// ids.length, so every other array needs at least that many entries.
		final String names[] = getResources().getStringArray(
				R.array.cofounder_name_array);
		final String descriptions[] = getResources().getStringArray(
				R.array.cofounder_description_array);
		final String ids[] = getResources().getStringArray(
				R.array.cofounder_weibo_id_array);
		final int avatar_ids[] = { R.drawable.gaocx, R.drawable.chenyx,
				R.drawable.wuyt, R.drawable.huanght };
		cofounderList.setAdapter(new BaseAdapter() {

			@Override
			public int getCount() {
				return ids.length;
			}

			@Override
			public Object getItem(int position) {
				// Rows are filled straight from the arrays by position, so no item object is
				// handed out.
				return null;
			}

			@Override
			public long getItemId(int position) {
				return position;
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				// A row is inflated only when the list has none to recycle. Every field is then
				// overwritten, so no stale text or image from a reused row survives.
				if (convertView == null) {
					convertView = View.inflate(AboutActivity.this,
							R.layout.about_layout_cofounder_list_item, null);
				}
				TextView name = (TextView) convertView
						.findViewById(R.id.cofounder_name_id);
				TextView description = (TextView) convertView
						.findViewById(R.id.cofounder_description_id);
				ImageView image = (ImageView) convertView
						.findViewById(R.id.cofounder_image_id);

				name.setText(names[position]);
				description.setText(descriptions[position]);
				image.setImageResource(avatar_ids[position]);
				return convertView;
			}
		});

		cofounderList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The id string goes through Long.parseLong, which throws NumberFormatException if
				// the resource entry is not a plain integer.
				IntentUtils.gotoPeopleDetailActivity(AboutActivity.this,
						Long.parseLong(ids[position]));
			}
		});
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(R.menu.about_menu, menu);
		return true;
	}
	
}
