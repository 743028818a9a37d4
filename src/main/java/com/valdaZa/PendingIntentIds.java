package com.valdaZa;

/**
 * Request codes for pending intents. PendingIntent.getService and getActivity return an existing
 * pending intent for an equal intent with the same request code, so each call here gives a new
 * code.
 */
public final class PendingIntentIds
{
	private static int lastId = 0;

	private PendingIntentIds()
	{
	}

	public static synchronized int next()
	{
		lastId += 1;
		return lastId;
	}
}
