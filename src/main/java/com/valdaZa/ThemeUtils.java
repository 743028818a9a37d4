package com.valdaZa;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;

/**
 * Colour helpers for tinting the player controls from the app and toolbar themes.
 */
public final class ThemeUtils
{
	private ThemeUtils()
	{
	}

	/**
	 * @return The resource id a theme attribute points at, or 0 when the theme does not set it.
	 */
	public static int getAttrResourceId(Context context, int attr)
	{
		TypedValue value = new TypedValue();
		if (context.getTheme().resolveAttribute(attr, value, true))
		{
			return value.resourceId;
		}
		return 0;
	}

	/**
	 * @return The primary colour of the given theme (an overlay is applied over the context's
	 * theme), that is the background colour of a toolbar using it.
	 */
	public static int getThemeColor(Context context, int themeResId)
	{
		Resources.Theme theme = context.getResources().newTheme();
		theme.setTo(context.getTheme());
		theme.applyStyle(themeResId, true);
		TypedArray a = theme.obtainStyledAttributes(new int[] { R.attr.colorPrimary });
		int color = a.getColor(0, Color.BLACK);
		a.recycle();
		return color;
	}

	/**
	 * @return Black for a light colour, white for a dark one.
	 */
	public static int getContrastColor(int color)
	{
		int luminance = (299 * Color.red(color) + 587 * Color.green(color) + 114 * Color.blue(color)) / 1000;
		return (luminance >= 128) ? Color.BLACK : Color.WHITE;
	}

	/**
	 * @return The colour half way between the two, alpha included.
	 */
	public static int blendColors(int startColor, int endColor)
	{
		return Color.argb((Color.alpha(startColor) + Color.alpha(endColor)) / 2,
			(Color.red(startColor) + Color.red(endColor)) / 2,
			(Color.green(startColor) + Color.green(endColor)) / 2,
			(Color.blue(startColor) + Color.blue(endColor)) / 2);
	}

	/**
	 * @return The colour a theme attribute of the context's theme holds, or black without one.
	 */
	public static int getAttrColor(Context context, int attr)
	{
		TypedArray a = context.getTheme().obtainStyledAttributes(new int[] { attr });
		int color = a.getColor(0, Color.BLACK);
		a.recycle();
		return color;
	}
}
