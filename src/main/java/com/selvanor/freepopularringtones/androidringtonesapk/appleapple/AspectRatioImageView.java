package com.selvanor.freepopularringtones.androidringtonesapk.appleapple;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * Sizes itself to the drawable's aspect ratio, limited by the measure spec and optionally by an
 * ancestor view.
 */
public class AspectRatioImageView extends ImageView {

	private final boolean	fitWidth;
	private final boolean	fitHeight;
	private final int	parentId;
	private final double	widthRatio;
	private final double	heightRatio;

	public AspectRatioImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

    TypedArray typedArray = context.obtainStyledAttributes(attrs, ResourceIds.Styleable.AspectRatioImageView, defStyle, 0);
    {
      // Attribute 0 is a bit set: bit 1 fits width, bit 2 fits height, and 3 sets both. If it is
      // missing, the value is 0 and neither is set.
      fitWidth = (typedArray.getInt(0, 0) & 1) == 1;
      fitHeight = (typedArray.getInt(0, 0) & 2) == 2;
      // -1 means no ancestor is looked up.
      parentId = typedArray.getResourceId(2, -1);
      // Both ratios default to 1.0. If both stay at 1.0, the ancestor lookup is skipped.
      widthRatio = typedArray.getFloat(3, 1.0f);
      heightRatio = typedArray.getFloat(1, 1.0f);
    }
		// The TypedArray must not be read after recycle, so every field is read above.
		typedArray.recycle();
		
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		
		int wspecMode = MeasureSpec.getMode(widthMeasureSpec);
		int hspecMode = MeasureSpec.getMode(heightMeasureSpec);
		int wspecSize = MeasureSpec.getSize(widthMeasureSpec);
		int hspecSize = MeasureSpec.getSize(heightMeasureSpec);
		
		// And we just precalculate view padding 
		int wPadding = getPaddingLeft() + getPaddingRight();
		int hPadding = getPaddingTop() + getPaddingBottom();

		// Default values for image dimensions taken directly from our MeasureSpec
		double maxWidth = MeasureSpec.getSize(widthMeasureSpec) - wPadding;
		double maxHeight = MeasureSpec.getSize(heightMeasureSpec) - hPadding;

		// If parent defined then we'll try to get it by id for defining our image max size
		if(parentId != -1 && (widthRatio != 1.0 || heightRatio != 1.0)) {
			View parentView = (View)this.getParent();
			while(parentView != null) {
				if(parentView.getId() == parentId) {
					ViewGroup.LayoutParams lp = parentView.getLayoutParams();
					if(lp != null) {
						// An explicit positive size wins. MATCH_PARENT and WRAP_CONTENT fall back
						// to the measured size, which may come from an earlier pass. For example,
						// width 400, ratio 0.5 and padding 20 give 180.
						double parentMaxWidth 	= (lp.width > 0) ? (lp.width * widthRatio - wPadding) : (parentView.getMeasuredWidth() * widthRatio - wPadding);
						double parentMaxHeight	= (lp.height > 0) ? (lp.height * heightRatio - hPadding) : (parentView.getMeasuredHeight() * heightRatio - hPadding);
						// Only shrink to the parent's limits when they are positive
						maxHeight = (parentMaxHeight > 0 && maxHeight > parentMaxHeight) ? parentMaxHeight : maxHeight;
						maxWidth = (parentMaxWidth > 0 && maxWidth > parentMaxWidth) ? parentMaxWidth : maxWidth;
					}
					break;
				} else {
					parentView = (View)parentView.getParent();
				}
			}
		}

		Drawable d = getDrawable();
		// If we have drawable and specified means of fitting
		if(d != null) {
			if(fitWidth && fitHeight) {
				double dIntrinsicWidth = (double)d.getIntrinsicWidth();
				double dIntrinsicHeight = (double)d.getIntrinsicHeight();
				// If both dimensions of image are greater than zero
				if(dIntrinsicWidth > 0 && dIntrinsicHeight > 0) {
					// Takes the smaller scale so the image fits both limits. For example, a
					// 200x100 drawable in 300x300 gives min(1.5, 3) = 1.5, so it becomes 300x150
					// plus padding.
					// A limit that is not positive (e.g. an unspecified spec of size zero) is skipped.
					double dRatio = (maxHeight <= 0) ? Math.abs(maxWidth / dIntrinsicWidth)
							: (maxWidth <= 0) ? Math.abs(maxHeight / dIntrinsicHeight)
							: Math.min(
							Math.abs(maxWidth / dIntrinsicWidth), 
							Math.abs(maxHeight / dIntrinsicHeight));
					// Force our view to be of calculated dimensions
					super.onMeasure(
							MeasureSpec.makeMeasureSpec( 
									(int)((dIntrinsicWidth * dRatio) + 0.5) + wPadding,
									MeasureSpec.EXACTLY),
							MeasureSpec.makeMeasureSpec( 
									(int)((dIntrinsicHeight * dRatio) + 0.5) + hPadding, 
									MeasureSpec.EXACTLY)
							);					
				} else {
					// Else one of dimensions is zero or negative and this indicated some kind error;
					// maybe we were setted 0-size drawable, but in this case this is programmer fault
					// Anyway we fallback to default behavour
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else if(fitWidth) {
				double dIntrinsicWidth = (double)d.getIntrinsicWidth();
				double dIntrinsicHeight = (double)d.getIntrinsicHeight();
				if(dIntrinsicWidth > 0) {
					// Force our view to be of calculated dimension
					super.onMeasure(
							widthMeasureSpec,
							MeasureSpec.makeMeasureSpec((int)((dIntrinsicHeight * maxWidth / dIntrinsicWidth) + 0.5) + hPadding, MeasureSpec.EXACTLY)
							);					
				} else {
					// Else one of dimensions is zero or negative and this indicated some kind error;
					// maybe we were setted 0-size drawable, but in this case this is programmer fault
					// Anyway we fallback to default behavour
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else if(fitHeight) {
				double dIntrinsicWidth = (double)d.getIntrinsicWidth();
				double dIntrinsicHeight = (double)d.getIntrinsicHeight();
				if(dIntrinsicHeight > 0) {
					// Force our view to be of calculated dimension
					super.onMeasure(
							MeasureSpec.makeMeasureSpec((int)((dIntrinsicWidth * maxHeight / dIntrinsicHeight) + 0.5) + wPadding, MeasureSpec.EXACTLY),
							heightMeasureSpec
							);					
				} else {
					// Else one of dimensions is zero or negative and this indicated some kind error;
					// maybe we were setted 0-size drawable, but in this case this is programmer fault
					// Anyway we fallback to default behavour
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else {
				// We have a drawable, but neither fitWidth nor fitHeight is defined so we
				// fallback to default behavour
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}
		} else {
			// We have no drawable so no means that took place this exotic behavour
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}

	}
}
