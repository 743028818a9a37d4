package com.valdaZa;

/**
 * Attribute arrays that the custom views read by index.
 */
public final class AttrIds {

	public static final class Styleable {

		/** follow, heightRatio, parentView, widthRatio (aapt's order). */
		public static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
	}
}
