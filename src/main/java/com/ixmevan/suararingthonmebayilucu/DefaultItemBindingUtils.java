/*
 * Fills an item with its title and the same dashboard_item drawable for every entry, whatever the
 * title.
 */
package com.ixmevan.suararingthonmebayilucu;

import com.bumptech.glide.Glide;
import com.ixmevan.suararingthonmebayilucu.databinding.ItemBinding;

/** Sets the item's title and loads its image through Glide, so that GlideConfiguration applies. */
public class DefaultItemBindingUtils implements ItemBindingUtils {

	@Override
	public void bind(ItemBinding binding, String title) {
		binding.itemTitle.setText(title);
		Glide.with(binding.getRoot().getContext()).load(R.drawable.dashboard_item).into(binding.itemImage);
	}
}
