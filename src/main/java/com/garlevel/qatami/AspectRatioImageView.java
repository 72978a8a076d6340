/*
 * Sizes an image view to its drawable's aspect ratio, optionally capped by a chosen ancestor's
 * size. The constructor reads flags, an ancestor id and two ratios from styled attributes.
 * onMeasure takes the space offered minus padding, shrinks it to the scaled ancestor size when one
 * is set, and then fixes one or both dimensions from the drawable's intrinsic size. Any case
 * without a usable intrinsic size falls back to ImageView's own measuring.
 */
package com.garlevel.qatami;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {
	/**
	 * Both come from one flags attribute: bit 0x01 sets fitWidth and bit 0x02 sets fitHeight, so a
	 * value of 3 sets both.
	 */
	private final boolean fitWidth;
	private final boolean fitHeight;
	/**
	 * -1 means no ancestor cap; the ratios default to 1.0 and scale that ancestor's size.
	 */
	private final int parentId;
	private final double widthRatio;
	private final double heightRatio;
	
	public AspectRatioImageView(
		final Context context,
		final AttributeSet attrs) {
		this(context, attrs, 0);
	}
	
	public AspectRatioImageView(
		final Context context,
		final AttributeSet attrs,
		final int defStyle) {
		super(context, attrs, defStyle);
		// Index 0 is the flags, 1 the height ratio, 2 the ancestor id and 3 the width ratio.
		final TypedArray typedArray = context.obtainStyledAttributes(
			attrs,
			Attrs.Styleable.AspectRatioImageView,
			defStyle,
			0);
		fitWidth = (typedArray.getInt(0, 0) & 0x01) == 1;
		fitHeight = (typedArray.getInt(0, 0) & 0x02) == 2;
		parentId = typedArray.getResourceId(
			2,
			-1);
		widthRatio = typedArray.getFloat(
			3,
			1.0f);
		heightRatio = typedArray.getFloat(
			1,
			1.0f);
		typedArray.recycle();
	}
	
	/**
	 * @see android.widget.ImageView#onMeasure(int, int)
	 */
	@Override
	protected void onMeasure(
		final int widthMeasureSpec,
		final int heightMeasureSpec) {
		final int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		final int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		final int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		final int heightSize = MeasureSpec.getSize(heightMeasureSpec);
		final int paddingWidth = getPaddingLeft() + getPaddingRight();
		final int paddingHeight = getPaddingTop() + getPaddingBottom();
		// Content room is the raw spec size minus padding, whatever the spec mode.
		double imageWidth = MeasureSpec.getSize(widthMeasureSpec) - paddingWidth;
		double imageHeight = MeasureSpec.getSize(heightMeasureSpec) - paddingHeight;
		// Limit imageWidth and imageHeight to those of the matching parent, if
		// any.
		if (parentId != -1
				&& (widthRatio != 1.0 || heightRatio != 1.0)) {
			// The walk stops at the first ancestor whose id matches, even if it has no layout
			// params.
			ViewParent parentView = getParent();
			while (parentView != null) {
				if (((View) parentView).getId() == parentId) {
					// This is the parent. Check its width and height.
					final ViewGroup.LayoutParams parentParams = ((View) parentView).getLayoutParams();
					if (parentParams != null) {
						// A positive layout width is a fixed size; MATCH_PARENT and WRAP_CONTENT
						// are negative, so the measured width is used instead. For example, a
						// width of 400, a ratio of 0.5 and padding of 20 give 180.
						final double parentWidth = (parentParams.width > 0
							? parentParams.width
							: ((View) parentView).getMeasuredWidth())
							* widthRatio
							- paddingWidth;
						final double parentHeight = parentParams.height > 0
							? (parentParams.height * heightRatio) - paddingHeight
							: (((View) parentView).getMeasuredHeight() * heightRatio) - paddingHeight;
						// If a size has been defined, and if it is larger than
						// the parent, use the parent size.
						if (parentWidth > 0.0
								&& imageWidth > parentWidth) {
							imageWidth = parentWidth;
						}
						if (parentHeight > 0.0
								&& imageHeight > parentHeight) {
							imageHeight = parentHeight;
						}
					}
					break;
				}
				parentView = parentView.getParent();
			}
		}
		final Drawable d = getDrawable();
		if (d != null) {
			if (fitWidth
					&& fitHeight) {
				final double intrinsicWidth = d.getIntrinsicWidth();
				final double intrinsicHeight = d.getIntrinsicHeight();
				if (intrinsicWidth > 0.0
						&& intrinsicHeight > 0.0) {
					// The smaller scale keeps both sides inside the room. For example, room of
					// 200x300 and an intrinsic size of 100x100 give a ratio of 2 and 200x200
					// before padding.
					double ratio = Math.min(
						Math.abs(imageWidth / intrinsicWidth),
						Math.abs(imageHeight / intrinsicHeight));
					// Adding 0.5 before the int cast rounds positive values to the nearest pixel.
					int width = (int) ((ratio * intrinsicWidth) + 0.5);
					int height = (int) ((ratio * intrinsicHeight) + 0.5);
					width += paddingWidth;
					height += paddingHeight;
					super.onMeasure(MeasureSpec.makeMeasureSpec(
						width, MeasureSpec.EXACTLY),
						MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
				}
				else {
					// Drawables with no intrinsic size report -1, so default measuring is used.
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			}
			else if (fitWidth) {
				final double intrinsicWidth = d.getIntrinsicWidth();
				if (intrinsicWidth > 0.0) {
					// Height follows the drawable's aspect at the given width, and the width spec
					// passes through unchanged. For example, a width of 300 with an intrinsic size
					// of 200x100 gives 150 plus padding.
					int height = (int) ((imageWidth * d.getIntrinsicHeight() / intrinsicWidth) + 0.5);
					height += paddingHeight;
					super.onMeasure(
						widthMeasureSpec,
						MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
				}
				else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			}
			else if (fitHeight) {
				final double intrinsicHeight = d.getIntrinsicHeight();
				if (intrinsicHeight > 0.0) {
					// Mirrors the fitWidth case: width is derived from the height and the
					// drawable's aspect.
					int width = (int) ((imageHeight * d.getIntrinsicWidth() / intrinsicHeight) + 0.5);
					width += paddingWidth;
					super.onMeasure(
						MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
						heightMeasureSpec);
				}
				else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			}
			else {
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}
		}
		else {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}
}
