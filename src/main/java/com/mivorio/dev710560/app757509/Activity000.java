package com.mivorio.dev710560.app757509;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The home screen: lists every screen by its title and opens the one tapped.
 */
public class Activity000 extends MivorioActivity implements AdapterView.OnItemClickListener {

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
		String name = getResources().getStringArray(R.array.home_classes)[position];
		if (name.equals(Market233046.class.getName())) {
			new Market233046().runIntent(this);
		}
		else {
			startActivity(new Intent().setClassName(this, name));
		}
	}
}
