package com.valdaZa;

import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * The host's part while a screen runs under Robolectric (for the Launcher and AudioScreensTest): a
 * local server serves sample-media/ as the media server the "media_server" setting names, each
 * service the app binds or starts runs in the one instance Android would keep of its class, the
 * main thread's messages are delivered while background threads work, and the user's long
 * presses and grants reach the screen as the system would pass them on.
 */
class ScreenHost
{
	/** The device would report each source's length; every source plays for three minutes here. */
	static final int TRACK_LENGTH_MS = 180000;

	final Application app = RuntimeEnvironment.getApplication();
	/** Paths asked of the media server; paths it answers with 404; paths whose answer waits for release(). */
	final List<String> requests = new CopyOnWriteArrayList<String>();
	final Set<String> missing = ConcurrentHashMap.newKeySet();
	final Set<String> held = ConcurrentHashMap.newKeySet();
	private final CountDownLatch release = new CountDownLatch(1);
	private final Map<String, ServiceController<? extends Service>> services = new HashMap<String, ServiceController<? extends Service>>();
	private final String tmpDir = System.getProperty("java.io.tmpdir");
	private final HttpServer server;
	private final List<Intent> bindOnly;
	private int startId;

	ScreenHost() throws IOException
	{
		// A fresh process: the broadcasts and cache maps of an earlier run in this JVM are gone.
		ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
		AudioCacheService.registerCache(AudioListAdapter.CACHE_FILE, null);
		// Android points java.io.tmpdir at the app's cache folder, where the cached tracks go.
		System.setProperty("java.io.tmpdir", this.app.getCacheDir().getAbsolutePath());
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Until the user allows it in the settings screen, the app may not write the settings.
		this.writeSettings(AppOpsManager.MODE_ERRORED);
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(TRACK_LENGTH_MS, 0));
		this.server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		this.server.setExecutor(Executors.newCachedThreadPool());
		this.server.createContext("/", this::answer);
		this.server.start();
		PreferenceManager.getDefaultSharedPreferences(this.app).edit().putString("media_server", this.url("")).commit();
		// The cache service first: the player binds it when it is created.
		Intent cache = new Intent(this.app, AudioCacheService.class);
		Intent cacheStart = new Intent(AudioCacheService.ACTION_START, null, this.app, AudioCacheService.class);
		Intent start = new Intent("com.valdaZa.audio.action.START", null, this.app, AudioService.class);
		this.bindOnly = Arrays.asList(cache, cacheStart, start);
		this.bound(AudioCacheService.class, cache, cacheStart);
		this.bound(AudioService.class, start, new Intent("com.valdaZa.audio.action.PLAY", null, this.app, AudioService.class));
	}

	String url(String path)
	{
		return "http://127.0.0.1:" + this.server.getAddress().getPort() + path;
	}

	private void answer(HttpExchange exchange) throws IOException
	{
		String path = exchange.getRequestURI().getPath();
		this.requests.add(path);
		File file = new File("sample-media", path);
		byte[] body = (file.isFile() && !this.missing.contains(path)) ? Files.readAllBytes(file.toPath()) : null;
		exchange.sendResponseHeaders((body != null) ? 200 : 404, (body != null) ? body.length : -1);
		try (OutputStream out = exchange.getResponseBody())
		{
			if (body != null)
			{
				out.write(body, 0, body.length / 2);
				out.flush();
				if (this.held.contains(path))
				{
					this.release.await(10, TimeUnit.SECONDS);
				}
				out.write(body, body.length / 2, body.length - (body.length / 2));
			}
		}
		catch (InterruptedException e)
		{
			Thread.currentThread().interrupt();
		}
	}

	/** Lets the answers of the held paths finish. */
	void release()
	{
		this.release.countDown();
	}

	private void bound(Class<? extends Service> type, Intent... intents)
	{
		ServiceController<? extends Service> controller = this.service(type.getName());
		for (Intent intent : intents)
		{
			shadowOf(this.app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(),
				controller.get().onBind(intent));
		}
	}

	@SuppressWarnings("unchecked")
	private ServiceController<? extends Service> service(String name)
	{
		ServiceController<? extends Service> controller = this.services.get(name);
		if (controller == null)
		{
			try
			{
				controller = Robolectric.buildService((Class<? extends Service>)Class.forName(name)).create();
			}
			catch (ClassNotFoundException e)
			{
				throw new IllegalStateException(e);
			}
			this.services.put(name, controller);
		}
		return controller;
	}

	@SuppressWarnings("unchecked")
	<T extends Service> T get(Class<T> type)
	{
		return (T)this.service(type.getName()).get();
	}

	/**
	 * Runs each service that was started; an IntentService works on its own thread. Robolectric
	 * also lists each bindService here, and a bind runs no onStartCommand: the intents only bound
	 * with are left out.
	 */
	private void startServices()
	{
		Intent intent;
		while ((intent = shadowOf(this.app).getNextStartedService()) != null)
		{
			boolean bindOnly = false;
			for (Intent bind : this.bindOnly)
			{
				bindOnly |= bind.filterEquals(intent);
			}
			if (!bindOnly)
			{
				this.service(intent.getComponent().getClassName()).withIntent(intent).startCommand(0, ++this.startId);
			}
		}
	}

	/** Runs started services and the main thread's messages until the condition holds. */
	void runUntil(BooleanSupplier condition) throws InterruptedException
	{
		long end = System.currentTimeMillis() + 10000;
		while (true)
		{
			this.startServices();
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean())
			{
				return;
			}
			if (System.currentTimeMillis() > end)
			{
				throw new AssertionError("timed out");
			}
			Thread.sleep(10);
		}
	}

	/** Lets ms pass on the main thread's clock, as long on the wall clock for background threads. */
	void settle(int ms) throws InterruptedException
	{
		for (int waited = 0; waited < ms; waited += 20)
		{
			this.startServices();
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			Thread.sleep(20);
		}
		this.runUntil(() -> true);
	}

	/** Row N of the screen's list, laid out as on a 1080 x 4000 screen. */
	static View row(Activity activity, int position)
	{
		RecyclerView list = (RecyclerView)activity.findViewById(R.id.recycler);
		list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
			View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 1080, 4000);
		RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
		return (holder != null) ? holder.itemView : null;
	}

	/** The context menu a long press on row N opens. */
	static List<MenuItem> contextMenu(Activity activity, int position)
	{
		ContextMenuBuilder menu = new ContextMenuBuilder(activity);
		row(activity, position).createContextMenu(menu);
		List<MenuItem> items = new ArrayList<MenuItem>();
		for (int i = 0; i < menu.size(); i++)
		{
			items.add(menu.getItem(i));
		}
		return items;
	}

	/** Long-presses row N and picks the context item with that title. */
	static void pick(Activity activity, int position, String title)
	{
		List<String> titles = new ArrayList<String>();
		for (MenuItem item : contextMenu(activity, position))
		{
			if (title.equalsIgnoreCase(String.valueOf(item.getTitle())))
			{
				activity.onContextItemSelected(item);
				return;
			}
			titles.add(String.valueOf(item.getTitle()));
		}
		throw new IllegalArgumentException("no context item \"" + title + "\" on row " + position + ", only " + titles);
	}

	/** The visible texts under a view, joined. */
	static String texts(View view)
	{
		if (view.getVisibility() != View.VISIBLE)
		{
			return "";
		}
		if (view instanceof TextView)
		{
			return ((TextView)view).getText().toString();
		}
		StringBuilder joined = new StringBuilder();
		for (int i = 0; (view instanceof ViewGroup) && (i < ((ViewGroup)view).getChildCount()); i++)
		{
			String text = texts(((ViewGroup)view).getChildAt(i));
			if (!text.isEmpty())
			{
				joined.append((joined.length() > 0) ? " | " : "").append(text);
			}
		}
		return joined.toString();
	}

	/**
	 * The user grants what the screen asked for last: the settings screen's write-settings switch,
	 * then back; or the runtime permissions of the system dialog.
	 */
	void grant(Activity activity)
	{
		ShadowActivity screen = shadowOf(activity);
		ShadowActivity.IntentForResult settings = screen.peekNextStartedActivityForResult();
		if ((settings != null) && Settings.ACTION_MANAGE_WRITE_SETTINGS.equals(settings.intent.getAction()))
		{
			screen.getNextStartedActivityForResult();
			this.writeSettings(AppOpsManager.MODE_ALLOWED);
			screen.receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
			return;
		}
		ShadowActivity.PermissionsRequest request = screen.getLastRequestedPermission();
		shadowOf(this.app).grantPermissions(request.requestedPermissions);
		int[] results = new int[request.requestedPermissions.length];
		Arrays.fill(results, PackageManager.PERMISSION_GRANTED);
		activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
	}

	private void writeSettings(int mode)
	{
		shadowOf((AppOpsManager)this.app.getSystemService(Context.APP_OPS_SERVICE)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
			Process.myUid(), this.app.getPackageName(), mode);
	}

	void close()
	{
		this.release();
		for (ServiceController<? extends Service> controller : this.services.values())
		{
			controller.destroy();
		}
		this.server.stop(0);
		AudioCacheService.registerCache(AudioListAdapter.CACHE_FILE, null);
		ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
		System.setProperty("java.io.tmpdir", this.tmpDir);
	}

	/**
	 * Android's managed dialogs (register with @Config(shadows = ...)): Robolectric's own
	 * showDialog prepares a dialog only when it creates it and its removeDialog leaves the dialog
	 * showing, where a device prepares it at each show, dismisses it on removal and restores it
	 * after recreation.
	 */
	@Implements(Activity.class)
	public static class ManagedDialogs extends ShadowActivity
	{
		@RealObject
		private Activity real;

		@Implementation
		protected void showDialog(int id)
		{
			reflector(Device.class, this.real).showDialog(id);
		}

		@Implementation
		protected boolean showDialog(int id, Bundle args)
		{
			return reflector(Device.class, this.real).showDialog(id, args);
		}

		@Implementation
		protected void dismissDialog(int id)
		{
			reflector(Device.class, this.real).dismissDialog(id);
		}

		@Implementation
		protected void removeDialog(int id)
		{
			reflector(Device.class, this.real).removeDialog(id);
		}

		@ForType(Activity.class)
		interface Device
		{
			@Direct
			void showDialog(int id);

			@Direct
			boolean showDialog(int id, Bundle args);

			@Direct
			void dismissDialog(int id);

			@Direct
			void removeDialog(int id);
		}
	}
}
