/*
 * A list adapter base that also reports its loading state and requests further pages.
 */
package com.galrato.yiweibo.view;

import android.widget.BaseAdapter;

public abstract class PagerAdapter extends BaseAdapter {
	public abstract boolean isLoading();
	
	public abstract void postNewRequest();
	
	public abstract void nextPage();
}
