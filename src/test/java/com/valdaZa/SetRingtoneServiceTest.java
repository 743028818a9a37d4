/*
 * Runs SetRingtoneService end to end against a loopback HTTP server: the service downloads a
 * remote track, stores it so that the default alarm sound points at it, and reports through a
 * local broadcast. The test calls onHandleIntent on its own thread. It then drains the main looper
 * so the broadcast reaches the receiver before the stored bytes, the alarm flag and the single
 * reply are checked.
 */
package com.valdaZa;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

/**
 * SetRingtoneService copies a track to the alarms folder and makes it the default alarm sound.
 */
@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest
{
	@Test
	public void aRemoteTrackBecomesTheDefaultAlarm() throws IOException
	{
		// Marking the first and last of the 3000 bytes makes a copy that drops or shifts bytes at
		// either end fail assertArrayEquals.
		final byte[] tone = new byte[3000];
		tone[0] = 'I';
		tone[2999] = 'Z';
		// Port 0 lets the system pick a free port; the item's address is built from the port
		// actually bound.
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/tones/bell.mp3", new HttpHandler()
		{
			@Override
			public void handle(HttpExchange exchange) throws IOException
			{
				exchange.sendResponseHeaders(200, tone.length);
				OutputStream out = exchange.getResponseBody();
				out.write(tone);
				out.close();
			}
		});
		server.start();
		Application app = RuntimeEnvironment.getApplication();
		final List<String> replies = new ArrayList<String>();
		IntentFilter filter = new IntentFilter(SetRingtoneService.BROADCAST_RINGTONE_SET);
		filter.addAction(SetRingtoneService.BROADCAST_ERROR);
		// Adding the default category lets broadcasts that carry that category still match this
		// filter.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context context, Intent intent)
			{
				replies.add(intent.getAction());
			}
		}, filter);
		try
		{
			AudioItem item = new AudioItem("Bell", "", "http://127.0.0.1:" + server.getAddress().getPort() + "/tones/bell.mp3",
				AudioItem.Type.REMOTE);
			Intent intent = new Intent(app, SetRingtoneService.class)
				.putExtra(SetRingtoneService.EXTRA_AUDIO_ITEM, item)
				.putExtra(SetRingtoneService.EXTRA_AUDIO_FOLDER, "")
				.putExtra(SetRingtoneService.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_ALARM);
			SetRingtoneService service = Robolectric.buildIntentService(SetRingtoneService.class, intent).create().get();
			// Calling onHandleIntent directly runs the download and store synchronously, so the
			// server is still up while the service reads from it.
			service.onHandleIntent(intent);
			// Local broadcasts are delivered through the main looper, so without idling here the
			// reply list would still be empty.
			shadowOf(Looper.getMainLooper()).idle();
		}
		finally
		{
			// Stopping the server in finally frees the port even when the service throws.
			server.stop(0);
		}
		Uri alarm = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM);
		InputStream in = app.getContentResolver().openInputStream(alarm);
		// The default alarm URI must open onto exactly the served bytes.
		assertArrayEquals(tone, readAll(in));
		in.close();
		Cursor c = app.getContentResolver().query(alarm, new String[] { MediaStore.Audio.AudioColumns.IS_ALARM }, null, null, null);
		assertTrue(c.moveToFirst());
		// The stored entry must be flagged as an alarm, value 1.
		assertEquals(1, c.getInt(0));
		c.close();
		// Exactly one reply, the success action, shows that no error broadcast was sent alongside
		// it.
		assertEquals(1, replies.size());
		assertEquals(SetRingtoneService.BROADCAST_RINGTONE_SET, replies.get(0));
	}

	/**
	 * Reads in 4096-byte chunks until read returns -1; the caller closes the stream.
	 */
	private static byte[] readAll(InputStream in) throws IOException
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int n;
		while ((n = in.read(buffer)) != -1)
		{
			out.write(buffer, 0, n);
		}
		return out.toByteArray();
	}
}
