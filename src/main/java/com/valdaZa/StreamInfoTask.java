/*
 * Reads the artist, album and year tags of a remote audio file: read points a
 * MediaMetadataRetriever at the address, readTags pulls the three tags, and release always frees
 * the retriever; any runtime failure gives null.
 */
package com.valdaZa;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of a remote audio file from its address.
 */
public class StreamInfoTask extends TrackInfoTask<String, TrackInfo>
{
	public StreamInfoTask(TaskCallback<TrackInfo> callback)
	{
		super(callback);
	}

	@Override
	protected TrackInfo read(String uri)
	{
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try
		{
			retriever.setDataSource(uri, new HashMap<String, String>());
			return readTags(retriever);
		}
		catch (RuntimeException e)
		{
			return null;
		}
		finally
		{
			// Runs on success and failure alike, so the retriever is freed even when setDataSource
			// throws.
			release(retriever);
		}
	}

	static TrackInfo readTags(MediaMetadataRetriever retriever)
	{
		// A missing tag comes back from extractMetadata as null and is passed on as such.
		return new TrackInfo(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
			retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
			retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR));
	}

	static void release(MediaMetadataRetriever retriever)
	{
		try
		{
			retriever.release();
		}
		catch (IOException | RuntimeException e)
		{
			// Nothing is left to read from it either way.
		}
	}
}
