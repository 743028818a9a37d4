package com.valdaZa;

import java.util.Locale;

/**
 * Formats a playback time for display.
 */
public class TimeFormatter {

	/**
	 * Gives "m:ss", or "h:mm:ss" from one hour on. Negative times (-1 = none) show as "0:00".
	 */
	public static String format(int ms) {
		int seconds = Math.max(ms, 0) / 1000;
		int hours = seconds / 3600;
		int minutes = seconds / 60 % 60;
		if (hours > 0)
			return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds % 60);
		return String.format(Locale.US, "%d:%02d", minutes, seconds % 60);
	}
}
