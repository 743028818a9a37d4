/*
 * Runs MetadataFetchTask against a loopback HTTP server that serves one comma-separated statistics
 * body at /radio/7.html. fetch runs the task's background work on the test thread through NOW,
 * then idles the main looper so the callback stores success and result in fields that the tests
 * assert on. A stream URI beside that page yields parsed statistics; one elsewhere finds no page
 * and yields the empty result.
 */
package com.valdaZa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.concurrent.Executor;

/**
 * A live stream's statistics come from the 7.html page beside it, served here by a local server.
 */
@RunWith(RobolectricTestRunner.class)
public class MetadataFetchTaskTest
{
	/**
	 * Runs each command inline, so executeOnExecutor does the background work before returning and
	 * only the result delivery waits for the main looper.
	 */
	private static final Executor NOW = new Executor()
	{
		@Override
		public void execute(Runnable command)
		{
			command.run();
		}
	};

	private HttpServer server;
	private String base;
	/**
	 * Boxed so that it stays null until the callback has run.
	 */
	private Boolean success;
	private LoadResult result;

	@Before
	public void setUp() throws IOException
	{
		// Port 0 lets the system choose a free port; the chosen one is read back for base.
		this.server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		this.server.createContext("/radio/7.html", new HttpHandler()
		{
			@Override
			public void handle(HttpExchange exchange) throws IOException
			{
				// Values in order: current listeners, status, peak, max, unique, bitrate, then a
				// title that keeps its own comma.
				byte[] body = "<html><body>12,1,30,100,9,128,Band - Song, live</body></html>".getBytes("ISO-8859-1");
				exchange.sendResponseHeaders(200, body.length);
				OutputStream out = exchange.getResponseBody();
				out.write(body);
				out.close();
			}
		});
		this.server.start();
		this.base = "http://127.0.0.1:" + this.server.getAddress().getPort();
	}

	@After
	public void tearDown()
	{
		// Stops at once without waiting for open exchanges.
		this.server.stop(0);
	}

	private void fetch(String streamUri)
	{
		new MetadataFetchTask(new TaskCallback<LoadResult>()
		{
			@Override
			public void updateUi(boolean success, LoadResult result)
			{
				MetadataFetchTaskTest.this.success = success;
				MetadataFetchTaskTest.this.result = result;
			}
		}).executeOnExecutor(NOW, streamUri);
		// Delivers the posted result, which calls updateUi.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void readsTheStatisticsPageBesideTheStream()
	{
		this.fetch(this.base + "/radio/live.mp3");
		assertTrue(this.success);
		assertEquals(12, this.result.currentListeners);
		assertEquals(1, this.result.streamStatus);
		assertEquals(30, this.result.peakListeners);
		assertEquals(100, this.result.maxListeners);
		assertEquals(9, this.result.uniqueListeners);
		assertEquals(128, this.result.bitrate);
		// Everything after the sixth comma is the title, comma included.
		assertEquals("Band - Song, live", this.result.getSongTitle());
	}

	@Test
	public void aStreamWithoutStatisticsGivesTheEmptyResult()
	{
		// The page beside /live would be /7.html, which no context serves, so the fetch fails.
		this.fetch(this.base + "/live");
		assertFalse(this.success);
		// A failed fetch hands back the shared empty instance rather than a new object.
		assertSame(LoadResult.empty(), this.result);
	}
}
