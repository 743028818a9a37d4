package com.valdaZa;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads the statistics of a live stream from the 7.html page of its SHOUTcast-style server. The
 * page lies beside the stream: http://host:port/ or http://host:port/live have
 * http://host:port/7.html, http://host:port/radio/live.mp3 has http://host:port/radio/7.html. Its
 * body is "currentlisteners,streamstatus,peaklisteners,maxlisteners,uniquelisteners,bitrate,songtitle".
 */
public class MetadataFetchTask extends TrackInfoTask<String, LoadResult>
{
	private static final int TIMEOUT_MS = 10000;

	public MetadataFetchTask(TaskCallback<LoadResult> callback)
	{
		super(callback);
	}

	@Override
	protected LoadResult read(String streamUri)
	{
		HttpURLConnection connection = null;
		try
		{
			URL page = new URL(new URL(streamUri), "7.html");
			connection = (HttpURLConnection)page.openConnection();
			connection.setConnectTimeout(TIMEOUT_MS);
			connection.setReadTimeout(TIMEOUT_MS);
			// SHOUTcast servers answer 7.html only to browsers; other clients get the stream.
			connection.setRequestProperty("User-Agent", "Mozilla/5.0");
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
			{
				return null;
			}
			InputStream in = connection.getInputStream();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int n;
			while ((!this.isCancelled()) && ((n = in.read(buffer)) != -1))
			{
				body.write(buffer, 0, n);
			}
			in.close();
			return parse(body.toString("ISO-8859-1"));
		}
		catch (IOException e)
		{
			return null;
		}
		finally
		{
			if (connection != null)
			{
				connection.disconnect();
			}
		}
	}

	@Override
	protected LoadResult failed()
	{
		return LoadResult.empty();
	}

	/**
	 * @return The statistics in a 7.html page, or <code>null</code> when it holds fewer than seven
	 * fields or a count that is not a number.
	 */
	static LoadResult parse(String html)
	{
		String text = html.replaceAll("<[^>]*>", "").trim();
		// The song title comes last and may itself hold commas.
		String[] fields = text.split(",", 7);
		if (fields.length < 7)
		{
			return null;
		}
		try
		{
			LoadResult result = new LoadResult(fields[6].trim());
			result.currentListeners = Integer.parseInt(fields[0].trim());
			result.streamStatus = Integer.parseInt(fields[1].trim());
			result.peakListeners = Integer.parseInt(fields[2].trim());
			result.maxListeners = Integer.parseInt(fields[3].trim());
			result.uniqueListeners = Integer.parseInt(fields[4].trim());
			result.bitrate = Integer.parseInt(fields[5].trim());
			return result;
		}
		catch (NumberFormatException e)
		{
			return null;
		}
	}
}
