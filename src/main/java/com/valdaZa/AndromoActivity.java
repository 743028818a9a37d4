package com.valdaZa;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Base of the app's screens: sets the subclass's content view and its toolbar, tells the
 * subclass the toolbar colours once its views exist, loads ads late and leads the Up button to
 * the parent screen when one can be reached.
 */
public abstract class AndromoActivity extends AppCompatActivity
{
	/**
	 * Ads are loaded again this long after the screen comes to the front.
	 */
	private static final long AD_LOAD_DELAY_MS = 1000;

	private final Handler handler = new Handler();

	private final Runnable delayedAdLoad = new Runnable()
	{
		public final void run()
		{
			AndromoActivity.this.onDelayedAdLoad();
		}
	};

	/**
	 * Tells whether a screen can go up to one of its parent screens: one of the classes its
	 * getParentClassNamesArray names is an activity of this app. The answer for a screen class and
	 * design (the screens ask for "material") is worked out once and kept.
	 */
	public static class ParentHelper
	{
		private final Map<String, Boolean> answers = new ConcurrentHashMap<String, Boolean>();

		public boolean isReachable(Activity activity, String design)
		{
			String key = activity.getClass().getName() + "/" + design;
			Boolean answer = this.answers.get(key);
			if (answer == null)
			{
				answer = Boolean.valueOf(findParent(activity) != null);
				this.answers.put(key, answer);
			}
			return answer.booleanValue();
		}
	}

	/**
	 * @return The first parent class named for the activity that this app declares, or
	 * <code>null</code>.
	 */
	static String findParent(Activity activity)
	{
		if (!(activity instanceof AndromoActivity))
		{
			return null;
		}
		String[] names = ((AndromoActivity)activity).getParentClassNamesArray();
		if (names == null)
		{
			return null;
		}
		for (String name : names)
		{
			if ((name == null) || name.isEmpty() || name.equals(activity.getClass().getName()))
			{
				continue;
			}
			try
			{
				activity.getPackageManager().getActivityInfo(new ComponentName(activity, name), 0);
				return name;
			}
			catch (PackageManager.NameNotFoundException e)
			{
				// Not a screen of this app; the next name is tried.
			}
		}
		return null;
	}

	protected abstract boolean isParentReachable();

	public abstract String[] getParentClassNamesArray();

	protected abstract String getActivityTitleForAnalytics();

	protected abstract String getActivityTypeForAnalytics();

	/**
	 * Sets the screen's layout; called from onCreate before the subclass looks up its views.
	 */
	protected abstract void setContentView();

	protected abstract boolean getHandleCustomWindowColor();

	protected abstract boolean isToolbarEnabled();

	protected abstract boolean isDetailActivity();

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		this.setContentView();
		if (this.isToolbarEnabled())
		{
			Toolbar toolbar = (Toolbar)this.findViewById(R.id.toolbar);
			if (toolbar != null)
			{
				this.setSupportActionBar(toolbar);
				ActionBar actionBar = this.getSupportActionBar();
				if (actionBar != null)
				{
					actionBar.setDisplayHomeAsUpEnabled(this.isDetailActivity() || this.isParentReachable());
				}
			}
		}
	}

	/**
	 * Runs after the subclass's onCreate, so the views the swatch colours are there.
	 */
	@Override
	protected void onPostCreate(Bundle savedInstanceState)
	{
		super.onPostCreate(savedInstanceState);
		if (this.isToolbarEnabled())
		{
			int color = ThemeUtils.getAttrColor(this, R.attr.colorPrimary);
			this.onToolbarSwatchReady(color, ThemeUtils.getContrastColor(color));
		}
	}

	/**
	 * @param color The toolbar colour, or -1 for none.
	 * @param foreColor The colour of text and icons on it, or -1 to take it from the toolbar theme.
	 */
	protected void onToolbarSwatchReady(int color, int foreColor)
	{
	}

	protected void setToolbarTitle(int titleResId)
	{
		this.setTitle(titleResId);
	}

	/**
	 * Finishes a subclass's options menu.
	 * 
	 * @param addCommonItems The base has no items of its own to add, so the flag changes nothing.
	 * @return <code>true</code>, so the menu is shown.
	 */
	protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addCommonItems)
	{
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		if (item.getItemId() == android.R.id.home)
		{
			String parent = findParent(this);
			if (parent != null)
			{
				this.startActivity(new Intent().setClassName(this, parent).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
			}
			this.finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		this.handler.postDelayed(this.delayedAdLoad, AD_LOAD_DELAY_MS);
	}

	@Override
	protected void onPause()
	{
		this.handler.removeCallbacks(this.delayedAdLoad);
		super.onPause();
	}

	/**
	 * Runs a while after the screen comes to the front; subclasses load their ads here.
	 */
	public void onDelayedAdLoad()
	{
	}
}
