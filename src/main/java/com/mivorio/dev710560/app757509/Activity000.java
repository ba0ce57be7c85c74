/*
 * Lists the screen titles from R.array.home_titles and, on a tap, opens the class named at the
 * same position in R.array.home_classes, running Market233046's own intent for that entry and
 * handing the start of any other screen to the interstitial helper as its action.
 */
package com.mivorio.dev710560.app757509;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The home screen: lists every screen by its title and opens the one tapped, through the
 * interstitial helper so that an ad may come between the screens.
 */
public class Activity000 extends MivorioActivity implements AdapterView.OnItemClickListener {

	private final InterstitialHelper interstitial = new InterstitialHelper();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Paired with the unregister call in onDestroy; both use the application context.
		InterstitialHelperBase.registerStateReceiver(getApplicationContext());
		// Loaded up front, before any tap can call show.
		interstitial.load();
	}

	@Override
	protected void onDestroy() {
		InterstitialHelperBase.unregisterStateReceiver(getApplicationContext());
		super.onDestroy();
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.activity_000);
		ListView list = (ListView)findViewById(R.id.list);
		list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, getResources().getStringArray(R.array.home_titles)));
		list.setOnItemClickListener(this);
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Home";
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// home_classes must line up with home_titles, since the tapped position indexes both
		// arrays.
		String name = getResources().getStringArray(R.array.home_classes)[position];
		// Matched by full class name; this entry skips the interstitial.
		if (name.equals(Market233046.class.getName())) {
			new Market233046().runIntent(this);
		}
		else {
			// setClassName(Context, String) looks the class up in this app's package.
			final Intent screen = new Intent().setClassName(this, name);
			interstitial.show(this, new Runnable() {
				@Override
				public void run() {
					startActivity(screen);
				}
			});
		}
	}
}
