package com.valdaZa;

import android.content.Context;

/**
 * Facts about the app itself, read from its manifest.
 */
public final class AppInfo
{
	private AppInfo()
	{
	}

	/**
	 * @return The resource id of the app's theme (never -1, which the screens use for "not read").
	 */
	public static int getThemeStyle(Context context)
	{
		return context.getApplicationInfo().theme;
	}

	/**
	 * @return The app's label. It is the same under every theme style; the style is taken as the
	 * screens hand it over.
	 */
	public static String getAppName(Context context, int themeStyle)
	{
		return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
	}
}
