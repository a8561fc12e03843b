/*
 * Receives dashboard item taps along with the tapped view and its holder.
 */
package com.ixmevan.suararingthonmebayilucu;

import android.view.View;

public interface ItemClickListener {
	void onItemClick(View view, ItemViewHolder holder);
}
