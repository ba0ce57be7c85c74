package com.mivorio.dev710560.app757509;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base class of every screen: lays out the content through setContentView(), sets up the toolbar,
 * reports a page view when the screen starts and leads up to the first class that
 * getParentClassNamesArray() names.
 */
public abstract class MivorioActivity extends AppCompatActivity {

	/**
	 * Tells whether a screen's parent can be reached, so that the toolbar offers the way up.
	 */
	public static class ParentChecker {
		public boolean isReachable(Context context, String style) {
			return context instanceof MivorioActivity && ((MivorioActivity)context).getParentIntent() != null;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView();
		if (isToolbarEnabled()) {
			Toolbar toolbar = (Toolbar)findViewById(R.id.toolbar);
			if (toolbar != null) {
				setSupportActionBar(toolbar);
				ActionBar actionBar = getSupportActionBar();
				actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
			}
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		StatsTracker.trackPageView(getActivityTypeForAnalytics());
	}

	protected abstract void setContentView();

	protected boolean isToolbarEnabled() {
		return false;
	}

	protected boolean isDetailActivity() {
		return false;
	}

	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	protected boolean isParentReachable() {
		return false;
	}

	protected String getActivityTypeForAnalytics() {
		return "";
	}

	protected String getActivityTitleForAnalytics() {
		return String.valueOf(getTitle());
	}

	public String[] getParentClassNamesArray() {
		return new String[0];
	}

	/**
	 * color and titleColor are -1 when there is no swatch colour.
	 */
	protected void onToolbarSwatchReady(int color, int titleColor) {
	}

	protected void setToolbarTitle(int resId) {
		setTitle(resId);
	}

	/**
	 * Screens inflate their own menu into menu first; the base adds nothing when addItems is false.
	 */
	protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addItems) {
		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * The first class named by getParentClassNamesArray() that this app holds, or null.
	 */
	Intent getParentIntent() {
		for (String name : getParentClassNamesArray()) {
			try {
				Class<?> parent = Class.forName(name);
				if (Activity.class.isAssignableFrom(parent)) {
					return new Intent(this, parent).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				}
			}
			catch (ClassNotFoundException e) {
				// Not in this app: try the next name.
			}
		}
		return null;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			Intent up = getParentIntent();
			if (up != null) {
				startActivity(up);
				finish();
				return true;
			}
		}
		return super.onOptionsItemSelected(item);
	}
}
