/*
 * Base screen that runs its setup in a fixed order: onCreate lets the subclass set its layout,
 * then installs the toolbar as the action bar and shows Up when the subclass says a parent is
 * reachable, and onPostCreate then reports that no toolbar colour exists. Pressing Up asks
 * NavigationHelper for the first loadable class named by getParentClassNamesArray, opens it with
 * FLAG_ACTIVITY_CLEAR_TOP and finishes this screen. When no parent class loads, the press falls
 * through to the default handling.
 */
package com.elvelix.dj.remix.house;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * The base of every screen: sets the screen's content view, puts its toolbar in as the action
 * bar, shows the Up arrow when a parent screen can be reached, and takes Up to that parent.
 */
public abstract class AndromoActivity extends AppCompatActivity {
	/** Returns the string to use for the Activity title in analytics reports. */
	protected abstract String getActivityTitleForAnalytics();

	/** Returns the type string for this activity for analytics reports. */
	protected abstract String getActivityTypeForAnalytics();

	protected abstract boolean getHandleCustomWindowColor();

	/** Returns the class names of the screens that Up may return to. */
	public abstract String[] getParentClassNamesArray();

	/** Sets the screen's own layout. */
	protected abstract void setContentView();

	protected abstract boolean isDetailActivity();

	protected abstract boolean isParentReachable();

	protected abstract boolean isToolbarEnabled();

	/**
	 * Called once the screen's onCreate has returned. There is no header image to take a swatch
	 * from, so both colours are -1, meaning "no colour".
	 */
	protected void onToolbarSwatchReady(int vibrantColor, int textColor) {
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout must be set before the toolbar lookup below, or findViewById has nothing to
		// search.
		setContentView();

		if (isToolbarEnabled()) {
			Toolbar toolbar = findViewById(R.id.toolbar);
			// A layout without an R.id.toolbar view keeps whatever action bar the theme gives, so
			// getSupportActionBar below may return null.
			if (toolbar != null) {
				setSupportActionBar(toolbar);
			}
		}

		ActionBar actionBar = getSupportActionBar();
		// The arrow depends only on isParentReachable; whether onOptionsItemSelected can act on it
		// depends separately on findParent loading a class.
		if (actionBar != null && isParentReachable()) {
			actionBar.setDisplayHomeAsUpEnabled(true);
		}
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		onToolbarSwatchReady(-1, -1);
	}

	protected void setToolbarTitle(int titleRes) {
		setTitle(titleRes);
	}

	/**
	 * The inflater and addItems are ignored; only the default menu handling runs.
	 */
	protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addItems) {
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			Class<?> parent = NavigationHelper.findParent(this);
			if (parent != null) {
				Intent intent = new Intent(this, parent);
				// CLEAR_TOP brings back a parent already in the back stack and closes the screens
				// above it, instead of stacking a second copy.
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
				finish();
				return true;
			}
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Tells whether a screen has a parent screen to go Up to.
	 */
	public static class NavigationHelper {
		/**
		 * @param navigationStyle the app's navigation style; every style goes Up to the parent
		 *            named in getParentClassNamesArray()
		 */
		public boolean isReachable(AndromoActivity activity, String navigationStyle) {
			// navigationStyle is not consulted; reachability is only whether findParent loads a
			// class.
			return findParent(activity) != null;
		}

		/** Returns the first parent class named by the screen that exists, or null. */
		static Class<?> findParent(AndromoActivity activity) {
			String[] names = activity.getParentClassNamesArray();
			if (names != null) {
				for (String name : names) {
					try {
						// Returns on the first name that loads and skips names that fail, so array
						// order sets priority; an empty or null array gives null.
						return Class.forName(name);
					} catch (ClassNotFoundException e) {
						// Try the next one
					}
				}
			}
			return null;
		}
	}
}
