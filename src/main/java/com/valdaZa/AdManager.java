package com.valdaZa;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad network, which is not part of this program: no ad is ever loaded. The ad
 * slot of a screen stays hidden, so the rest of the screen uses its room.
 */
public final class AdManager
{
	private AdManager()
	{
	}

	public static void loadContentAd(Activity activity, LinearLayout adLayout)
	{
		if (adLayout != null)
		{
			adLayout.setVisibility(View.GONE);
		}
	}

	/**
	 * Called when a screen comes back; the stand-in holds no ads to drop.
	 */
	public static void refresh()
	{
	}
}
