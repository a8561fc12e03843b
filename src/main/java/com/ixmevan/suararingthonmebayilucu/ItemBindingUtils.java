/*
 * The contract the dashboard adapter calls to fill each item's views with its title.
 */
package com.ixmevan.suararingthonmebayilucu;

import com.ixmevan.suararingthonmebayilucu.databinding.ItemBinding;

/** Fills a dashboard item's views. */
public interface ItemBindingUtils {
	void bind(ItemBinding binding, String title);
}
