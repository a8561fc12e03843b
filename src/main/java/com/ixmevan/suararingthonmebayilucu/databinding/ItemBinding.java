/*
 * Hand-written view binding for the item layout. inflate creates the view tree, and the private
 * constructor looks up the root, image and title views once, so callers use these fields instead
 * of calling findViewById.
 */
package com.ixmevan.suararingthonmebayilucu.databinding;

import android.databinding.ViewDataBinding;
import android.support.constraint.ConstraintLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixmevan.suararingthonmebayilucu.R;

/**
 * Binding of layout/item.xml, written by hand as no binding compiler runs in this build.
 */
public class ItemBinding extends ViewDataBinding {

	public final ConstraintLayout itemRoot;
	public final ImageView itemImage;
	public final TextView itemTitle;

	private ItemBinding(View root) {
		super(root);
		itemRoot = root.findViewById(R.id.item_root);
		itemImage = root.findViewById(R.id.item_image);
		itemTitle = root.findViewById(R.id.item_title);
	}

	/**
	 * When attachToParent is true, LayoutInflater returns the parent, so the parent becomes the
	 * binding's root and the lookups search it.
	 */
	public static ItemBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
		return new ItemBinding(inflater.inflate(R.layout.item, parent, attachToParent));
	}
}
