package com.valdaZa;

/**
 * Statistics of a live stream, as its SHOUTcast-style server reports them on its 7.html page.
 */
public class LoadResult
{
	private static final LoadResult EMPTY = new LoadResult("");

	public int currentListeners;
	/**
	 * Nonzero while the server has a source, that is while the stream is online.
	 */
	public int streamStatus;
	public int peakListeners;
	public int maxListeners;
	public int uniqueListeners;
	/**
	 * In kbit/s.
	 */
	public int bitrate;
	private final String songTitle;

	LoadResult(String songTitle)
	{
		this.songTitle = (songTitle != null) ? songTitle : "";
	}

	/**
	 * @return The title the stream plays now; "" when unknown.
	 */
	public String getSongTitle()
	{
		return this.songTitle;
	}

	/**
	 * @return The one shared result that stands for "no statistics".
	 */
	public static LoadResult empty()
	{
		return EMPTY;
	}
}
