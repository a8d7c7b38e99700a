/*
 * Start screen that builds a plain ListView in code from the TITLES strings, and on a tap starts
 * the activity whose class name is the package name plus the SCREENS entry at the same position.
 */
package com.elvelix.dj.remix.house;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The start screen: lists the six audio screens by their titles and opens the one tapped.
 */
public class LauncherActivity extends AppCompatActivity {
	/**
	 * SCREENS and TITLES are parallel: entry i of one belongs with entry i of the other, so both
	 * must keep the same length and order.
	 */
	static final String[] SCREENS = { "Audio242940", "Audio242964", "Audio242974", "Audio242981",
			"Audio242988", "Audio242991" };

	static final int[] TITLES = { R.string.Audio242940_activity_title,
			R.string.Audio242964_activity_title, R.string.Audio242974_activity_title,
			R.string.Audio242981_activity_title, R.string.Audio242988_activity_title,
			R.string.Audio242991_activity_title };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		String[] titles = new String[TITLES.length];
		for (int i = 0; i < TITLES.length; i++) {
			titles[i] = getString(TITLES[i]);
		}

		ListView list = new ListView(this);
		list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, titles));
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The class name is built at run time, so a screen missing from the app shows up
				// only when this call throws, not at compile time.
				startActivity(new Intent().setClassName(LauncherActivity.this,
						getPackageName() + "." + SCREENS[position]));
			}
		});
		setContentView(list);
	}
}
