/*
 * Shows a grid dashboard whose items map, by adapter position, to activity class names in the
 * activity_000_classes array resource. The many constant-returning overrides feed layout,
 * decoration, analytics and toolbar settings to DashboardActivity. A tap reaches onItemClick(View,
 * ItemViewHolder), which passes the holder's position, item id and binding to the four-argument
 * overload. That overload range-checks the position, names the tapped item's views for transitions
 * when app bar transitions are on, launches the mapped class, and resets the static
 * NavigationState fields. One DefaultItemBindingUtils is created lazily and shared by every
 * instance through a static field.
 */
package com.ixmevan.suararingthonmebayilucu;

import android.content.Context;
import android.content.Intent;
import android.databinding.ViewDataBinding;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.constraint.ConstraintLayout;
import android.support.v4.util.Pair;
import android.support.v4.view.ViewCompat;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixmevan.suararingthonmebayilucu.databinding.ItemBinding;

import java.util.ArrayList;
import java.util.List;

public class Dashboard_000 extends DashboardActivity implements ItemClickListener, WithItemBindingUtils {

    private static final boolean rootDashboard = true;

    private boolean appBarEnabled = true;
    private boolean shareEnabled = true;
    /**
     * Static, so the single instance built on the first getItemBindingUtils call is reused by
     * later instances of this activity.
     */
    private static DefaultItemBindingUtils itemBindingUtils = null;

    private static AndromoActivity.NavigationHelper navigationHelper = new AndromoActivity.NavigationHelper();

	/**
	 * FLAG_ACTIVITY_CLEAR_TOP makes an instance already in the task come forward, with the
	 * activities above it finished, instead of a second copy being stacked.
	 */
	public static Intent createIntent(Context context) {
		Intent intent = new Intent(context, Dashboard_000.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		return intent;
	}

	private void unbindDrawables(View view) {
		if (view != null) {
			Drawable background = view.getBackground();
			if (background != null) {
				background.setCallback(null);
			}

			if (view instanceof ViewGroup) {
				for (int i = 0, count = ((ViewGroup)view).getChildCount(); i < count; i++) {
					unbindDrawables(((ViewGroup)view).getChildAt(i));
				}

				((ViewGroup)view).removeAllViews();
			}
		}
	}

	@Override
	protected DashboardAdapter createAdapter() {
		return new DashboardAdapter(this, this, "16:9");
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		// Gives analytics the same string resource that onCreate sets as the toolbar title.
		return getString(R.string.Dashboard_000_activity_title); }


	@Override
	protected String getActivityTypeForAnalytics() {
		return "Dashboard";
	}

	@Override
	protected int getBackgroundImageDrawableId() {
		return 0;
	}

	@Override
	protected boolean getBackgroundImageEnabled() {
		return false;
	}

	/**
	 * Class.cast throws ClassCastException for any binding that is not an ItemBinding, while null
	 * passes through as null.
	 */
	public ItemBinding getBinding(ViewDataBinding binding) {
		return ItemBinding.class.cast(binding);
	}

	@Override
	public String[] getClassNamesArray(Context context) {
		// Reads the same array as getParentClassNamesArray, but through the given context's
		// resources instead of this activity's.
		return context.getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected float getDecorationSize() {
		return 1f;
	}

	@Override
	protected int getDecorationType() {
		return 1;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	public Class<ItemBinding> getItemBindingClass() {
		return ItemBinding.class;
	}

	@Override
	public ItemBindingUtils getItemBindingUtils() {
		if (null == itemBindingUtils) {
			itemBindingUtils = new DefaultItemBindingUtils();
		}

		return itemBindingUtils;
	}

	@Override
	protected int getLayoutColumns() {
		return 4;
	}

	@Override
	protected boolean getLayoutMatchNaturalSpanSize() {
		return true;
	}

	@Override
	protected float getLayoutMaxSpanSize() {
		return 0f;
	}

	@Override
	protected int getLayoutMaxSpansLandscape() {
		return 8;
	}

	@Override
	protected int getLayoutMaxSpansPortrait() {
		return 3;
	}

	@Override
	protected float getLayoutMinSpanSize() {
		return 180f;
	}

	@Override
	protected int getLayoutMinSpans() {
		return 2;
	}

	@Override
	protected int getLayoutStyle() {
		return 2;
	}



	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean getShowAdsOnDashboard() {
		return true;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isHiddenActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		// rootDashboard is always true here, so this returns false and
		// navigationHelper.isParentReachable is never called.
		return (!isRootDashboard() && navigationHelper.isParentReachable(this, "material"));
	}

	@Override
	protected boolean isRootDashboard() {
		return rootDashboard;
	}

	@Override
	protected boolean isShareActionEnabled() {
		return true;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Runs after super.onCreate, so the base class's setup comes before the title is applied.
		setToolbarTitle(R.string.Dashboard_000_activity_title);
	}

	public void onItemClick(View view, int position, long id, ViewDataBinding viewDataBinding) {
		// Reloaded on every tap, so the position is checked against the array as it is now.
		String classNames[] = getResources().getStringArray(R.array.activity_000_classes);

		// Positions past the end of the class array, and NO_POSITION (-1) from a holder that has
		// left the list, are ignored, so an unmapped item does nothing.
		if (position >= 0 && position < classNames.length) {

			if (appBarTransitionEnabled) {
				// Reads the app_bar_layout attribute from the theme of the target activity, not
				// from this one.
				int appBarLayoutId = ThemeUtils.getAttributeResourceId(ThemeUtils.getActivityTheme(this, classNames[position]), R.attr.app_bar_layout);
				// Only the two no_image layouts count here. For example,
				// collapsing_app_bar_no_image sets both flags, and standard_app_bar_no_image sets
				// only this one.
				boolean hasNoImageAppBar = (appBarLayoutId == R.layout.collapsing_app_bar_no_image || appBarLayoutId == R.layout.standard_app_bar_no_image);
				boolean isCollapsingAppBar = (appBarLayoutId == R.layout.collapsing_app_bar_no_image || appBarLayoutId == R.layout.collapsing_app_bar_with_image);

				// A binding of any other type throws ClassCastException here.
				ItemBinding itemBinding = (ItemBinding) viewDataBinding;
				ConstraintLayout rootView = itemBinding.itemRoot;
				ImageView thumbImageView = itemBinding.itemImage;
				TextView titleTextView = itemBinding.itemTitle;
				if (rootView != null) {
					// Putting the item id in the name keeps the names distinct between items. For
					// example, item id 5 gives "item_root_5" and, for its image, "item_image_5".
					ViewCompat.setTransitionName(rootView, "item_root_" + id);
				}
				if(thumbImageView != null) {
					ViewCompat.setTransitionName(thumbImageView, "item_image_" + id);
				}

				View statusBar = findViewById(android.R.id.statusBarBackground);
				View navBar = findViewById(android.R.id.navigationBarBackground);

				List<Pair<View, String>> pairs = new ArrayList<>(8);

				if (thumbImageView != null) {
					// A plain color placeholder or an app bar without image shares the whole app bar
					String imageTransitionName;
					// A loaded bitmap thumbnail with a target app bar that has an image gives
					// "activity_image". A ColorDrawable placeholder, or a no_image layout, gives
					// "app_bar_layout".
					if (!(thumbImageView.getDrawable() instanceof ColorDrawable) && !hasNoImageAppBar) {
						imageTransitionName = "activity_image";
					} else {
						imageTransitionName = "app_bar_layout";
					}
					pairs.add(Pair.create(thumbImageView, imageTransitionName));
				}

				if (titleTextView != null) {
					ViewCompat.setTransitionName(titleTextView, "item_title_" + id);
					// Each title is also named by item id, and the target name follows the
					// collapsing flag from the theme lookup.
					pairs.add(Pair.create(titleTextView, isCollapsingAppBar ? "collapsing_toolbar" : "toolbar"));
				}

				pairs.add(Pair.create(statusBar, Window.STATUS_BAR_BACKGROUND_TRANSITION_NAME));
				pairs.add(Pair.create(navBar, Window.NAVIGATION_BAR_BACKGROUND_TRANSITION_NAME));
				pairs.add(Pair.create(toolbar, "toolbar"));

				pairs.toArray(new Pair[pairs.size()]);
				ActivityLauncher.launch(this, classNames[position]);
			} else {
				ActivityLauncher.launch(this, classNames[position]);
			}

			// Resets the shared navigation state after each launch, whichever branch ran: the
			// stack depth goes to 0 and animations are not skipped.
			NavigationState.skipAnimation = false;
			NavigationState.stackDepth = 0;
		}
	}

	@Override
	public void onItemClick(View view, ItemViewHolder holder) {
		// getAdapterPosition can return NO_POSITION for a holder being removed, and the range
		// check in the overload then drops the tap.
		onItemClick(view, holder.getAdapterPosition(), holder.getItemId(), holder.binding);
	}

	@Override
	protected void setContentView() {

	{
			// Sets the vertical material dashboard layout as this activity's whole content.
			setContentView(R.layout.material_dashboard_vertical_main);
		}
	}
}
