package com.valdaZa;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Makes a track the default ringtone, notification sound or alarm sound: copies it to the shared
 * storage folder of that kind of sound, adds it to the media store as such a sound and sets it as
 * the default. Sends RINGTONE_SET when done, ERROR (with ERROR_MESSAGE) when not.
 */
public class SetRingtoneService extends IntentService
{
	public static final String EXTRA_AUDIO_ITEM = "com.valdaZa.SetRingtoneService.AUDIO_ITEM";
	public static final String EXTRA_AUDIO_FOLDER = "com.valdaZa.SetRingtoneService.AUDIO_FOLDER";
	public static final String EXTRA_RINGTONE_TYPE = "com.valdaZa.SetRingtoneService.RINGTONE_TYPE";
	public static final String EXTRA_ERROR_MESSAGE = "com.valdaZa.SetRingtoneService.ERROR_MESSAGE";
	public static final String BROADCAST_RINGTONE_SET = "com.valdaZa.SetRingtoneService.RINGTONE_SET";
	public static final String BROADCAST_ERROR = "com.valdaZa.SetRingtoneService.ERROR";

	public SetRingtoneService()
	{
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
		String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
		int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
		Intent reply;
		try
		{
			Uri soundUri = this.addSound(item, folder, type);
			RingtoneManager.setActualDefaultRingtoneUri(this, type, soundUri);
			reply = new Intent(BROADCAST_RINGTONE_SET);
		}
		catch (IOException | RuntimeException e)
		{
			reply = new Intent(BROADCAST_ERROR);
			reply.putExtra(EXTRA_ERROR_MESSAGE, String.valueOf(e.getMessage()));
		}
		reply.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
	}

	/**
	 * Copies the track into the shared folder of its kind of sound and enters it in the media store
	 * as such a sound.
	 * 
	 * @return The media store address of the new sound.
	 */
	private Uri addSound(AudioItem item, String folder, int type) throws IOException
	{
		String directory = Environment.DIRECTORY_RINGTONES;
		if (type == RingtoneManager.TYPE_NOTIFICATION)
		{
			directory = Environment.DIRECTORY_NOTIFICATIONS;
		}
		else if (type == RingtoneManager.TYPE_ALARM)
		{
			directory = Environment.DIRECTORY_ALARMS;
		}
		String name = Uri.parse(item.uri).getLastPathSegment();
		if ((name == null) || (name.length() == 0))
		{
			name = item.title;
		}
		String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(Uri.encode(name)));
		ContentValues values = new ContentValues();
		values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
		values.put(MediaStore.MediaColumns.TITLE, ((item.title != null) && (item.title.length() > 0)) ? item.title : name);
		values.put(MediaStore.MediaColumns.MIME_TYPE, (mimeType != null) ? mimeType : "audio/mpeg");
		values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
		values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
		values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
		values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
		ContentResolver resolver = this.getContentResolver();
		InputStream in = this.openTrack(item, folder);
		try
		{
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
			{
				// The media store makes the file in the shared folder and hands out a stream to it.
				values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
				Uri uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
				if (uri == null)
				{
					throw new IOException("The media store did not take " + name);
				}
				copy(in, resolver.openOutputStream(uri));
				return uri;
			}
			File dir = Environment.getExternalStoragePublicDirectory(directory);
			if ((!dir.isDirectory()) && (!dir.mkdirs()))
			{
				throw new IOException("Cannot create " + dir);
			}
			File file = new File(dir, name);
			copy(in, new FileOutputStream(file));
			values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
			Uri uri = resolver.insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
			if (uri == null)
			{
				throw new IOException("The media store did not take " + file);
			}
			return uri;
		}
		finally
		{
			in.close();
		}
	}

	/**
	 * Copies the input to the output and closes the output.
	 */
	private static void copy(InputStream in, OutputStream out) throws IOException
	{
		if (out == null)
		{
			throw new IOException("No place to copy the track to");
		}
		try
		{
			byte[] buffer = new byte[8192];
			int n;
			while ((n = in.read(buffer)) != -1)
			{
				out.write(buffer, 0, n);
			}
		}
		finally
		{
			out.close();
		}
	}

	/**
	 * An asset track lies below the playlist's folder; any other track is read from its URL.
	 */
	private InputStream openTrack(AudioItem item, String folder) throws IOException
	{
		if (item.isAsset())
		{
			String assetName = item.uri;
			if ((folder != null) && (folder.length() > 0))
			{
				assetName = folder + "/" + assetName;
			}
			return this.getAssets().open(assetName);
		}
		return new URL(item.uri).openStream();
	}
}
