package com.valdaZa;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of an audio file bundled as an (uncompressed) asset.
 */
public class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor, TrackInfo>
{
	public AssetInfoTask(TaskCallback<TrackInfo> callback)
	{
		super(callback);
	}

	@Override
	protected TrackInfo read(AssetFileDescriptor afd)
	{
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try
		{
			retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
			return StreamInfoTask.readTags(retriever);
		}
		catch (RuntimeException e)
		{
			return null;
		}
		finally
		{
			StreamInfoTask.release(retriever);
			try
			{
				afd.close();
			}
			catch (IOException e)
			{
				// The tags are read; a descriptor that fails to close changes nothing here.
			}
		}
	}
}
