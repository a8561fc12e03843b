/*
 * Common base for the app's screens. onCreate first calls the subclass's setContentView hook. If
 * the subclass enables the toolbar, it then finds R.id.toolbar and installs it as the support
 * action bar, and finally it shows the Up arrow when isParentReachable says so. Choosing Up while
 * the parent is reachable returns to the parent in the same task. The nested ParentChecker and
 * NavigationHelper decide reachability the same way: the parent's class-name array must list the
 * running screen's class. Subclasses answer the abstract hooks, and the base calls them in that
 * order during creation.
 */
package com.ixmevan.suararingthonmebayilucu;

import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import java.util.Arrays;

/**
 * Base of every screen: sets the content, puts the toolbar up as the action bar with its title and
 * Up button, and holds the hooks the screens override.
 */
public abstract class AndromoActivity extends AppCompatActivity {

	protected Toolbar toolbar;
	/** Shared-element transitions between screens exist from Lollipop on. */
	protected boolean appBarTransitionEnabled = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;

	protected abstract void setContentView();

	protected abstract String getActivityTitleForAnalytics();

	protected abstract String getActivityTypeForAnalytics();

	protected abstract boolean getHandleCustomWindowColor();

	public abstract String[] getParentClassNamesArray();

	protected abstract boolean isDetailActivity();

	protected abstract boolean isParentReachable();

	protected abstract boolean isToolbarEnabled();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout has to be set here, before the toolbar lookup below, or findViewById would
		// find nothing.
		setContentView();
		if (isToolbarEnabled()) {
			toolbar = findViewById(R.id.toolbar);
			if (toolbar != null) {
				setSupportActionBar(toolbar);
			}
		}
		// Read whether or not a toolbar was installed. With no action bar at all, the Up setting
		// is skipped.
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
		}
	}

	protected void setToolbarTitle(int resId) {
		setTitle(resId);
	}

	/**
	 * Called with the app bar's colours once known; -1 means none. No swatch is computed for an app
	 * bar without an image.
	 */
	protected void onToolbarSwatchReady(int primaryColor, int textColor) {
	}

	/** Called when a delayed banner is ready; the ad stand-in never delivers one. */
	public void onDelayedAdLoad() {
	}

	protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addShareItem) {
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Up is handled here only while the parent is reachable; otherwise the item falls through
		// to the superclass.
		if (item.getItemId() == android.R.id.home && isParentReachable()) {
			NavUtils.navigateUpFromSameTask(this);
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/** A screen's parent is reachable by Up when the parent dashboard lists the screen. */
	private static boolean isListedByParent(AndromoActivity activity) {
		String[] parentClassNames = activity.getParentClassNamesArray();
		// A null array counts as not listed. The match uses the runtime class name, so each
		// subclass must be listed under its own fully qualified name.
		return parentClassNames != null && Arrays.asList(parentClassNames).contains(activity.getClass().getName());
	}

	public static class ParentChecker {
		/**
		 * The navigationStyle argument is not consulted; the answer depends only on the parent's
		 * class list.
		 */
		public boolean isReachable(AndromoActivity activity, String navigationStyle) {
			return isListedByParent(activity);
		}
	}

	public static class NavigationHelper {
		public boolean isParentReachable(AndromoActivity activity, String navigationStyle) {
			return isListedByParent(activity);
		}
	}
}
