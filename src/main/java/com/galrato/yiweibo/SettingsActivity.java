/*
 * Settings screen built from an XML preference resource. onResume refreshes the title of the draft
 * box entry with the current number of queued items. onPreferenceTreeClick handles the custom
 * entries: opening the draft box, clearing it, choosing a theme color, checking for app updates
 * and switching the system-font setting. Every click still goes on to the parent handler at the
 * end.
 */
package com.galrato.yiweibo;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceScreen;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockPreferenceActivity;
import com.actionbarsherlock.view.MenuItem;
import com.galrato.yiweibo.store.ContentToSendDataStore;
import com.galrato.yiweibo.store.PreferenceStore;
import com.umeng.update.UmengUpdateAgent;
import com.umeng.update.UmengUpdateListener;
import com.umeng.update.UpdateResponse;

public class SettingsActivity extends SherlockPreferenceActivity{

	/**
	 * Obtained in onCreate, where the home button is set to act as up. That button is then handled
	 * in onOptionsItemSelected.
	 */
	protected ActionBar mActionBar;
  
  private Preference mEnterDraftBoxPreference;
  private Preference mCleanDraftBoxPreference;

	@SuppressLint("InlinedApi") 
	@Override
	public void onCreate(Bundle savedInstanceState) {
	  // The theme is set before super.onCreate so it applies when the window is built.
	  this.setTheme(R.style.Sherlock___Theme);
		super.onCreate(savedInstanceState);
		   
		addPreferencesFromResource(R.xml.settings);
		// These keys must match those in the settings XML, otherwise the fields stay null.
		mEnterDraftBoxPreference = findPreference("enterDraftBox");
		mCleanDraftBoxPreference = findPreference("cleanDraftBox");

    mActionBar = getSupportActionBar();
    mActionBar.setDisplayHomeAsUpEnabled(true);
    mActionBar.setDisplayUseLogoEnabled(false);
	}
	
	@Override
	public void onResume() {
	  super.onResume();
	  
    // Done on every resume so the count is current after returning from the draft box. For
    // example, 3 items give the base title followed by " (3)".
    int draftBoxItemsCount = ContentToSendDataStore.getInstance().getItemsCount();
    String title;
    if (draftBoxItemsCount > 0) {
      title = new StringBuilder(getResources().getString(R.string.enter_draft_box_text))
      .append(" (")
      .append(draftBoxItemsCount).append(")").toString();
    } else {
      title = getResources().getString(R.string.enter_draft_box_text);
    }
    mEnterDraftBoxPreference.setTitle(title);
	}
	
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
    // The up button only closes this screen.
    case android.R.id.home:
      finish();
      return true;
    default:
      return super.onOptionsItemSelected(item);
    }
  }
	
	@Override
	public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {
		// The draft entries are matched by identity with the stored preferences, and the others by
		// their key.
		if(preference == mEnterDraftBoxPreference) {
		  startActivity(new Intent(this, DraftboxActivity.class));
		}else if(preference == mCleanDraftBoxPreference) {
		  ContentToSendDataStore.getInstance().cleanAll();
		  // After clearing, the title drops the count at once instead of waiting for onResume.
		  mEnterDraftBoxPreference.setTitle(getResources().getString(R.string.enter_draft_box_text));
		} else if ("select_theme_color".equals(preference.getKey())){
      new AlertDialog.Builder(this).setTitle(preference.getTitle()).setSingleChoiceItems(R.array.theme_color_names,
          PreferenceStore.getThemeColorIdx(this), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
              PreferenceStore.setThemeColorIdx(SettingsActivity.this, which);
              dialog.dismiss();
            }
          }).show();
    } else if ("check_update".equals(preference.getKey())){
    	UmengUpdateAgent.update(this);
    	UmengUpdateAgent.setUpdateAutoPopup(false);
    	// Update checks are allowed on any network, not only on Wi-Fi.
    	UmengUpdateAgent.setUpdateOnlyWifi(false);
    	// With auto popup off, this listener decides what to show. Status 0 opens the update
    	// dialog, and 1, 2 and 3 show toasts for no update, not on Wi-Fi and timeout.
    	UmengUpdateAgent.setUpdateListener(new UmengUpdateListener() {
			@Override
			public void onUpdateReturned(int updateStatus, UpdateResponse updateInfo) {
			    switch (updateStatus) {
			    	case 0:
			        // 有更新
			        UmengUpdateAgent.showUpdateDialog(SettingsActivity.this, updateInfo);
			        break;
			    	case 1: 
			       // 无更新
			        Toast.makeText(SettingsActivity.this, R.string.no_update_string,
			                Toast.LENGTH_SHORT).show();
			        break;
			    	case 2: 
			       // 非wifi条件下
			        Toast.makeText(SettingsActivity.this, R.string.no_wifi_string, Toast.LENGTH_SHORT)
			                .show();
			        break;
			    	case 3: 
			       // 超时
			        Toast.makeText(SettingsActivity.this, R.string.check_update_timeout_string,
			                Toast.LENGTH_SHORT).show();
			        break;
			    }				
			}
		});
    } else if ("use_system_font".equals(preference.getKey())) {
      // After the font setting changes, the app's launch activity is started with CLEAR_TOP, so
      // activities above it in the task are cleared and the app restarts from its launch screen.
      YiweiboApp.updateUserSystemFont();
      
      Intent i = getBaseContext().getPackageManager()
          .getLaunchIntentForPackage(getBaseContext().getPackageName());
      i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
      startActivity(i);
    }
		//调用父类onPreferenceTreeClick方法处理监听事件
		return super.onPreferenceTreeClick(preferenceScreen, preference);
	}

}
