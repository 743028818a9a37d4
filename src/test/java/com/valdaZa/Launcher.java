package com.valdaZa;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.RingtoneManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Boots a screen's real Activity under Robolectric (the host, see ScreenHost), performs
 * the actions named on the command line and prints what the screen shows after each. Not a test.
 *
 * mvn -q test-compile exec:java -Dexec.args="Audio596876 tap:0 wait:500 pause"
 *
 * Actions: tap:N (row N), long:N:ITEM (long-press row N, pick the context item titled ITEM), play,
 * pause, stop (the menu's), prev, next, shuffle, repeat, seek:MS, menu:ID (options-menu item by id
 * name, e.g. menu:refresh, menu:shuffle_mode_on), dialog:positive or dialog:negative, grant (grants
 * what the screen asked for last), rotate, wait:MS. It serves sample-media/ itself as the media
 * server.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ScreenHost.ManagedDialogs.class)
public class Launcher {

	public static void main(String[] args) {
		System.setProperty("launcher.args", String.join("\u0001", args));
		Result result = JUnitCore.runClasses(Launcher.class);
		for (Failure failure : result.getFailures()) {
			System.err.println(failure.getTrace());
		}
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	private ScreenHost host;
	private ActivityController<? extends Activity> controller;
	private Activity activity;
	private int toasts;
	private String sounds = " null null null";

	@Test
	public void show() throws Exception {
		String joined = System.getProperty("launcher.args", "");
		String[] args = joined.isEmpty() ? new String[0] : joined.split("\u0001");
		String screen = (args.length > 0) ? args[0] : "Audio596876";
		this.host = new ScreenHost();
		try {
			Class<? extends Activity> type = Class.forName("com.valdaZa." + screen).asSubclass(Activity.class);
			this.controller = Robolectric.buildActivity(type).setup();
			this.activity = this.controller.get();
			RecyclerView list = (RecyclerView)this.activity.findViewById(R.id.recycler);
			this.host.runUntil(() -> (list.getAdapter() != null) && (list.getAdapter().getItemCount() > 0));
			this.host.settle(300);
			this.print("start " + screen);
			for (int i = 1; i < args.length; i++) {
				this.perform(args[i]);
				this.print(args[i]);
			}
			this.controller.close();
		} finally {
			this.host.close();
		}
	}

	private void perform(String action) throws Exception {
		String[] part = action.split(":", 3);
		switch (part[0]) {
			case "tap":
				ScreenHost.row(this.activity, Integer.parseInt(part[1])).performClick();
				break;
			case "long":
				ScreenHost.pick(this.activity, Integer.parseInt(part[1]), part[2]);
				break;
			case "seek":
				// The user drags the seek bar's thumb.
				SeekBar seekBar = (SeekBar)this.activity.findViewById(R.id.seekbar);
				seekBar.setProgress(Integer.parseInt(part[1]));
				shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, seekBar.getProgress(), true);
				break;
			case "menu":
				shadowOf(this.activity).clickMenuItem(this.id(part[1]));
				break;
			case "stop":
				shadowOf(this.activity).clickMenuItem(R.id.stop);
				break;
			case "shuffle":
			case "repeat":
				this.activity.findViewById(this.id("indicator_" + part[0])).performClick();
				break;
			case "dialog":
				AlertDialog dialog = (AlertDialog)ShadowDialog.getLatestDialog();
				dialog.getButton("positive".equals(part[1]) ? DialogInterface.BUTTON_POSITIVE : DialogInterface.BUTTON_NEGATIVE).performClick();
				break;
			case "grant":
				this.host.grant(this.activity);
				break;
			case "rotate":
				this.controller.recreate();
				this.activity = this.controller.get();
				break;
			case "wait":
				this.host.settle(Integer.parseInt(part[1]));
				return;
			default:
				this.activity.findViewById(this.id(part[0])).performClick();
				break;
		}
		this.host.settle(100);
	}

	private int id(String name) {
		return this.activity.getResources().getIdentifier(name, "id", this.activity.getPackageName());
	}

	private void print(String step) {
		StringBuilder out = new StringBuilder("== ").append(step).append('\n');
		out.append("toolbar: ").append(this.activity.getTitle());
		MenuItem refresh = ((Toolbar)this.activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
		out.append(((refresh != null) && (refresh.getActionView() != null)) ? "  (refreshing)\n" : "\n");
		out.append("title:   ").append(this.text(R.id.track_title)).append('\n');
		out.append("time:    ").append(this.text(R.id.time_current)).append(" / ").append(this.text(R.id.time_total));
		out.append((this.activity.findViewById(R.id.pause).getVisibility() == View.VISIBLE) ? "  [pause]\n" : "  [play]\n");
		RecyclerView list = (RecyclerView)this.activity.findViewById(R.id.recycler);
		for (int i = 0; (list.getAdapter() != null) && (i < list.getAdapter().getItemCount()); i++) {
			View row = ScreenHost.row(this.activity, i);
			View playing = row.findViewById(R.id.playing_indicator);
			String mark = ((playing != null) && (playing.getVisibility() == View.VISIBLE)) ? "> " : (row.isActivated() ? "* " : "  ");
			out.append(mark).append(i).append(". ").append(ScreenHost.texts(row)).append('\n');
		}
		Dialog dialog = ShadowDialog.getLatestDialog();
		if ((dialog != null) && dialog.isShowing()) {
			out.append("dialog:  ").append(ScreenHost.texts(dialog.getWindow().getDecorView())).append('\n');
		}
		if (ShadowToast.shownToastCount() > this.toasts) {
			this.toasts = ShadowToast.shownToastCount();
			out.append("toast:   ").append(ShadowToast.getTextOfLatestToast()).append('\n');
		}
		// The default ringtone, notification sound and alarm sound, when they change.
		String sounds = "";
		for (int type : new int[] { RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM }) {
			sounds += " " + RingtoneManager.getActualDefaultRingtoneUri(this.activity, type);
		}
		if (!sounds.equals(this.sounds)) {
			this.sounds = sounds;
			out.append("sounds: ").append(sounds).append('\n');
		}
		Intent started;
		while ((started = shadowOf(this.activity).getNextStartedActivity()) != null) {
			out.append("started: ").append(started.getAction());
			out.append((started.getStringExtra(Intent.EXTRA_TEXT) != null) ? " \"" + started.getStringExtra(Intent.EXTRA_TEXT) + "\"\n" : "\n");
		}
		System.out.print(out);
	}

	private String text(int id) {
		View view = this.activity.findViewById(id);
		return (view instanceof TextView) ? ((TextView)view).getText().toString() : "-";
	}
}
