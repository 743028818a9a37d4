/*
 * An ImageView that rewrites its measure specs so its content area takes the drawable's intrinsic
 * aspect ratio. The constructor reads the styled attributes once into final fields. onMeasure
 * subtracts padding from the offered sizes, may cap them by a fraction of a named ancestor's size,
 * and then picks a scaling mode from the follow bits, handing EXACTLY specs to
 * ImageView.onMeasure.
 */
package com.valdaZa;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * Sizes itself to keep the aspect ratio of its drawable.
 */
public class AspectRatioImageView extends ImageView {
	
	private final boolean heightFollowsWidth;
	private final boolean widthFollowsHeight;
	private final int parentViewId;
	/**
	 * Multiplier on the ancestor's width when capping the content width; heightRatio does the same
	 * for height, and both default to 1.0.
	 */
	private final double widthRatio;
	private final double heightRatio;
	
	public AspectRatioImageView(Context context, AttributeSet attrs) {		
		this(context, attrs, 0);
	}
	
	public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		
		TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
		// The follow attribute is a bit set: 0x01 makes height follow width, 0x02 makes width follow
		// height. With both set, the image is fitted inside both bounds.
		heightFollowsWidth = (typedArray.getInt(R.styleable.AspectRatioImageView_follow, 0x0) & 0x01) == 0x01;
		widthFollowsHeight = (typedArray.getInt(R.styleable.AspectRatioImageView_follow, 0x0) & 0x02) == 0x02;		
		// View.NO_ID means no ancestor bound. The id is only used when a ratio other than 1.0 is also
		// given.
		parentViewId = typedArray.getResourceId(R.styleable.AspectRatioImageView_parentView, View.NO_ID);
		widthRatio = typedArray.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
		heightRatio = typedArray.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);		
		// Returns the TypedArray for reuse, so every attribute has to be read before this line.
		typedArray.recycle();
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		
		int hPadding = getPaddingLeft() + getPaddingRight();
		int vPadding = getPaddingTop() + getPaddingBottom();
		
		// The spec mode is ignored, so the size acts as a bound even under UNSPECIFIED, and it
		// goes negative when padding exceeds it.
		double w = MeasureSpec.getSize(widthMeasureSpec) - hPadding; // Width constraint for this view.
		double h = MeasureSpec.getSize(heightMeasureSpec) - vPadding; // Height constraint for this view.
				
		if (parentViewId != View.NO_ID && (widthRatio != 1.0 || heightRatio != 1.0)) {
			View parent = getParent() instanceof View ? (View)getParent() : null;
			// Walks up until the id matches or the parent is not a View; without a match, w and h
			// keep their spec values.
			while (parent != null) {
				if (parent.getId() == parentViewId) {
					double wP, hP;
					ViewGroup.LayoutParams layoutParams = parent.getLayoutParams();
					if (null != layoutParams) {
						// A positive layout width is a fixed pixel size; MATCH_PARENT and
						// WRAP_CONTENT are negative, so the ancestor's last measured width is
						// used. Example: width 400, widthRatio 0.5, hPadding 20 gives wP 180.
						if (layoutParams.width > 0) {
							wP = layoutParams.width * widthRatio - hPadding;
						} else {
							wP = parent.getMeasuredWidth() * widthRatio - hPadding;
						}
						if (layoutParams.height > 0) {
							hP = layoutParams.height * heightRatio - vPadding;
						} else {
							hP = parent.getMeasuredHeight() * heightRatio - vPadding;
						}
						
						// The ancestor can only shrink a bound, and a non-positive cap, as from an
						// unmeasured ancestor, is ignored.
						if (wP > 0 && (w > wP)) {
							w = wP;
						}
						if (hP > 0 && (h > hP)) {
							h = hP;
						}
					}
					break;
				}
				parent = parent.getParent() instanceof View ? (View)parent.getParent() : null;
			}
		}
		
		Drawable drawable = getDrawable();
		if (null != drawable) {
			if (heightFollowsWidth && widthFollowsHeight) {
				double drawableW = drawable.getIntrinsicWidth();
				double drawableH = drawable.getIntrinsicHeight();
				// getIntrinsicWidth and getIntrinsicHeight return -1 for drawables with no
				// intrinsic size, so no ratio is taken from them.
				if (drawableW > 0 && drawableH > 0) {
					// Fits inside both bounds: w 300, h 200 and a 600x300 drawable give min(0.5,
					// 0.667) = 0.5, so the content is 300x150.
					double scaleFactor = Math.min(Math.abs(w / drawableW), Math.abs(h / drawableH));
					// Adding 0.5 before the cast rounds to the nearest pixel; padding is added
					// back because an EXACTLY spec sizes the whole view.
					int scaledDrawableW = (int)(drawableW * scaleFactor + 0.5) + hPadding;
					int scaledDrawableH = (int)(drawableH * scaleFactor + 0.5) + vPadding;
					super.onMeasure(
						MeasureSpec.makeMeasureSpec(scaledDrawableW, MeasureSpec.EXACTLY),
						MeasureSpec.makeMeasureSpec(scaledDrawableH, MeasureSpec.EXACTLY));
				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			
			} else if (heightFollowsWidth) {
				double drawableW = drawable.getIntrinsicWidth();
				if (drawableW > 0) {
					double drawableH = drawable.getIntrinsicHeight();
					
					// Set Height constraint from the width.
					int scaledDrawableH = (int)(w * drawableH / drawableW + 0.5) + vPadding;
					
					// The width spec passes through and only the height is forced. Example: w 300
					// with a 200x100 drawable gives 150 plus vPadding.
					super.onMeasure(widthMeasureSpec,
							MeasureSpec.makeMeasureSpec(scaledDrawableH, MeasureSpec.EXACTLY));
				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else if (widthFollowsHeight) {
				double drawableH = drawable.getIntrinsicHeight();
				if (drawableH > 0) {
					double drawableW = drawable.getIntrinsicWidth();
					
					// Set Width constraint from the height.
					int scaledDrawableW = (int)(h * drawableW / drawableH + 0.5) + hPadding;
					
					super.onMeasure(
						MeasureSpec.makeMeasureSpec(scaledDrawableW, MeasureSpec.EXACTLY),
						heightMeasureSpec);
				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else {
				// With no follow bit set the view measures like a plain ImageView, and any
				// ancestor cap has no effect.
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}
		} else {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}
}
