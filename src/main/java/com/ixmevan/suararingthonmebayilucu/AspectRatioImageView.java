package com.ixmevan.suararingthonmebayilucu;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

/** Implements flexible scaling of the image view according to the aspect ratio of
 * its image, optionally limited by the size of a target ancestor view.
 *
 */

public class AspectRatioImageView extends ImageView {
	/** Width ratio mode keeps the measured width and derives the height from the image aspect ratio. */
	private final boolean useWidthRatio;
	/** Height ratio mode keeps the measured height and derives the width from the image aspect ratio. */
	private final boolean useHeightRatio;
	/** Id of the ancestor view whose size limits the available space, or -1 for none. */
	private final int ratioTargetId;
	/** Specifies the fraction of the target width available to the image view. */
	private final double widthRatio;
	/** Specifies the fraction of the target height available to the image view. */
	private final double heightRatio;

	/**
	 * Constructs an initial instance of the image view.
	 *
	 * @param context the context the image view belongs to.
	 * @param attrs the XML resource attributes specifying target ratios and ratio targets
	 *              for the aspect ratio image view.
	 */

	public AspectRatioImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	/**
	 * Constructs an initial instance of the image view.
	 *
	 * @param context the context the image view belongs to.
	 * @param attrs the XML resource attributes specifying target ratios and ratio targets
	 *              for the aspect ratio image view.
	 * @param defStyleAttr the default style attribute for the image view.
	 */

	public AspectRatioImageView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		TypedArray attributes = context.obtainStyledAttributes(attrs,
				R.styleable.AspectRatioImageView, defStyleAttr, 0);
		// aspectRatioMode is a bit set: bit 1 enables width mode and bit 2 height mode, so 3
		// enables both. An absent value of 0 enables neither.
		useWidthRatio = (attributes.getInt(R.styleable.AspectRatioImageView_aspectRatioMode, 0) & 1) == 1;
		useHeightRatio = (attributes.getInt(R.styleable.AspectRatioImageView_aspectRatioMode, 0) & 2) == 2;
		// This is -1 when absent, which skips the ancestor search in onMeasure.
		ratioTargetId = attributes.getResourceId(R.styleable.AspectRatioImageView_ratioTarget, View.NO_ID);
		// Both ratios default to 1.0. When both are 1, the ancestor search is skipped even if a
		// target id is set.
		widthRatio = attributes.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
		heightRatio = attributes.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);
		attributes.recycle();
	}

	/**
	 * Measures the image view and its contents to determine the measured width and the
	 * measured height.
	 *
	 * If {@code ratioTargetId} is set and either ratio differs from 1, the available
	 * width and height are limited to {@code widthRatio} and {@code heightRatio} of the
	 * nearest ancestor with that id, less the padding.
	 *
	 * If both {@code useWidthRatio} and {@code useHeightRatio} are set, the image is
	 * scaled uniformly to fit the available space and the view is sized exactly to it.
	 *
	 * If only {@code useWidthRatio} is set, the width specification is kept and the
	 * height is derived from the available width and the image aspect ratio.
	 *
	 * If only {@code useHeightRatio} is set, the height specification is kept and the
	 * width is derived from the available height and the image aspect ratio.
	 *
	 * Otherwise, or if the image has no usable intrinsic size, the standard
	 * {@code onMeasure} method is used.
	 *
	 * @param widthMeasureSpec the image view horizontal measure specification
	 * @param heightMeasureSpec the image view vertical measure specification
	 */

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int hPadding = getPaddingLeft() + getPaddingRight();
		int vPadding = getPaddingTop() + getPaddingBottom();
		// The available content size starts as the spec size less padding. It is negative when the
		// padding exceeds the spec size.
		double wTarget = MeasureSpec.getSize(widthMeasureSpec) - hPadding;
		double hTarget = MeasureSpec.getSize(heightMeasureSpec) - vPadding;

		// Try to find the maximum space to expand to.

		if (ratioTargetId != View.NO_ID && (widthRatio != 1.0 || heightRatio != 1.0)) {
			ViewParent parent = this.getParent();
			// Walks up to the nearest ancestor with the target id. A parent that is no view, such
			// as the window's root or none at all, ends the search with no limit applied.
			do {
				if (!(parent instanceof View)) {
					break;
				}
				View target = ((View) parent);
				if (target.getId() == ratioTargetId) {
					ViewGroup.LayoutParams params = target.getLayoutParams();
					if (params != null) {
						// A positive layout size wins. MATCH_PARENT and WRAP_CONTENT are negative,
						// so the measured size is used instead. Example: width 1000, ratio 0.5 and
						// padding 20 give 480.
						double w = params.width > 0 ? params.width
								: target.getMeasuredWidth();
						w *= widthRatio;
						w -= hPadding;
						double h = params.height > 0 ? params.height
								: target.getMeasuredHeight();
						h *= heightRatio;
						h -= vPadding;
						// The ancestor only ever shrinks the available size. A non-positive limit
						// is ignored.
						if (w > 0 && wTarget > w) {
							wTarget = w;
						}
						if (h > 0 && hTarget > h) {
							hTarget = h;
						}
					}
					break;
				}
				parent = target.getParent();
			} while(true);
		}

		// If there is an image, size the image view to the image aspect ratio
		// within the available space.

		Drawable image = this.getDrawable();
		if (image != null) {
			if (useWidthRatio && useHeightRatio) {
				double wInitial = image.getIntrinsicWidth();
				double hInitial = image.getIntrinsicHeight();
				if (wInitial > 0 && hInitial > 0) {
					// The smaller ratio makes the image fit both ways. Example: a 200x100 image in
					// 300x300 gives scale 1.5, so 300x150 plus padding. abs turns a negative
					// available size into a positive scale.
					double scale =
							Math.min(Math.abs(wTarget / wInitial),
							Math.abs(hTarget / hInitial));
					int width = (int)(wInitial * scale + 0.5) + hPadding;
					int height = (int)(hInitial * scale + 0.5) + vPadding;
					// Both specs are EXACTLY, so super keeps the computed size.
					super.onMeasure(
							MeasureSpec.makeMeasureSpec(width,
									MeasureSpec.EXACTLY),
							MeasureSpec.makeMeasureSpec(height,
									MeasureSpec.EXACTLY));
				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else if (useWidthRatio) {
				double wInitial = image.getIntrinsicWidth();
				double hInitial = image.getIntrinsicHeight();
				if (wInitial > 0) {
					// The width spec is kept. Example: 300 available, image 200x100, gives 150
					// plus padding; adding 0.5 rounds to the nearest pixel.
					int height = (int)(wTarget * hInitial / wInitial + 0.5) + vPadding;
					super.onMeasure(widthMeasureSpec,
							MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else if (useHeightRatio) {
				double wInitial = image.getIntrinsicWidth();
				double hInitial = image.getIntrinsicHeight();
				if (hInitial > 0) {
					int width = (int)(hTarget * wInitial / hInitial + 0.5) + hPadding;
					super.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
							heightMeasureSpec);
				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else {
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}
		} else {
		  super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}
}
