package com.valdaZa;

import android.content.Context;

/**
 * The user's player settings.
 */
public final class PodcastPreferences
{
	private PodcastPreferences()
	{
	}

	/**
	 * @return The player type; streaming is the only one there is.
	 */
	public static PlayerType getPlayerType(Context context)
	{
		return PlayerType.STREAM;
	}
}
