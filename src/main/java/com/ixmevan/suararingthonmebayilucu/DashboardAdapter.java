/*
 * Shows the titles from a string array resource as grid items. Filling each item is left to the
 * activity's ItemBindingUtils, and taps go to the given listener.
 */
package com.ixmevan.suararingthonmebayilucu;

import android.support.constraint.ConstraintLayout;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ixmevan.suararingthonmebayilucu.databinding.ItemBinding;

/**
 * One item per dashboard title; a tap goes to the listener with the item's holder.
 */
public class DashboardAdapter extends RecyclerView.Adapter<ItemViewHolder> {

	private final DashboardActivity activity;
	private final ItemClickListener listener;
	private final String imageAspectRatio;
	private final String[] titles;

	public DashboardAdapter(DashboardActivity activity, ItemClickListener listener, String imageAspectRatio) {
		this.activity = activity;
		this.listener = listener;
		this.imageAspectRatio = imageAspectRatio;
		// Titles are read once, so the item count and every item id stay fixed for the adapter's
		// life.
		this.titles = activity.getResources().getStringArray(R.array.activity_000_titles);
		setHasStableIds(true);
	}

	@Override
	public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		// The image's parent must be a ConstraintLayout for the cast below, and each new item gets
		// the same ratio string.
		ItemBinding binding = ItemBinding.inflate(LayoutInflater.from(parent.getContext()), parent, false);
		((ConstraintLayout.LayoutParams) binding.itemImage.getLayoutParams()).dimensionRatio = imageAspectRatio;
		final ItemViewHolder holder = new ItemViewHolder(binding);
		// The listener is set once per created holder, and the captured holder lets a click report
		// the position it is bound to at that moment.
		binding.getRoot().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				listener.onItemClick(view, holder);
			}
		});
		return holder;
	}

	/**
	 * The activity must also implement WithItemBindingUtils, or the cast here throws
	 * ClassCastException.
	 */
	@Override
	public void onBindViewHolder(ItemViewHolder holder, int position) {
		((WithItemBindingUtils) activity).getItemBindingUtils().bind((ItemBinding) holder.binding, titles[position]);
	}

	@Override
	public long getItemId(int position) {
		// The position can serve as the stable id because the titles never change.
		return position;
	}

	@Override
	public int getItemCount() {
		return titles.length;
	}
}
