package com.valdaZa;

/**
 * The tags of an audio file.
 */
public class TrackInfo
{
	private final String artist;
	private final String album;
	private final String year;

	TrackInfo(String artist, String album, String year)
	{
		this.artist = (artist != null) ? artist : "";
		this.album = (album != null) ? album : "";
		this.year = (year != null) ? year : "";
	}

	/**
	 * @return The artist; "" when the file has none.
	 */
	public String getArtist()
	{
		return this.artist;
	}

	public String getAlbum()
	{
		return this.album;
	}

	public String getYear()
	{
		return this.year;
	}
}
