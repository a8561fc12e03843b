/*
 * Sets up a dashboard screen whose subclasses supply the adapter and the layout settings. onCreate
 * puts that adapter into a grid RecyclerView, and the grid's column count comes from the screen
 * width and orientation. A banner ad goes into the content layout when the subclass asks for one.
 */
package com.ixmevan.suararingthonmebayilucu;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;

/**
 * A screen that lists its items in a grid; the span count follows the layout hooks.
 */
public abstract class DashboardActivity extends AndromoActivity {

	protected abstract DashboardAdapter createAdapter();

	protected abstract int getBackgroundImageDrawableId();

	protected abstract boolean getBackgroundImageEnabled();

	public abstract String[] getClassNamesArray(Context context);

	protected abstract float getDecorationSize();

	protected abstract int getDecorationType();

	protected abstract int getLayoutColumns();

	protected abstract boolean getLayoutMatchNaturalSpanSize();

	protected abstract float getLayoutMaxSpanSize();

	protected abstract int getLayoutMaxSpansLandscape();

	protected abstract int getLayoutMaxSpansPortrait();

	protected abstract float getLayoutMinSpanSize();

	protected abstract int getLayoutMinSpans();

	protected abstract int getLayoutStyle();

	protected abstract boolean getShowAdsOnDashboard();

	protected abstract boolean isHiddenActivity();

	protected abstract boolean isRootDashboard();

	protected abstract boolean isShareActionEnabled();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A layout holding R.id.recycler and R.id.contentAdLayout must already be set here, since
		// this method sets none of its own.
		RecyclerView recyclerView = findViewById(R.id.recycler);
		recyclerView.setLayoutManager(new GridLayoutManager(this, getSpanCount()));
		recyclerView.setAdapter(createAdapter());
		if (getShowAdsOnDashboard()) {
			AdManager.loadBanner(this, findViewById(R.id.contentAdLayout));
		}
	}

	/** As many spans of the minimum span size as the screen width holds, within the min and max. */
	private int getSpanCount() {
		Configuration configuration = getResources().getConfiguration();
		int maxSpans = configuration.orientation == Configuration.ORIENTATION_LANDSCAPE
				? getLayoutMaxSpansLandscape() : getLayoutMaxSpansPortrait();
		// Example: 360 dp wide with a min span size of 120 gives 3, and a portrait max of 2 cuts
		// that to 2. A min span size of 0 divides to infinity, which the int cast turns into
		// Integer.MAX_VALUE, so the max wins.
		int spans = (int) (configuration.screenWidthDp / getLayoutMinSpanSize());
		// The min is applied last, so it wins when it is larger than the max.
		return Math.max(getLayoutMinSpans(), Math.min(maxSpans, spans));
	}
}
