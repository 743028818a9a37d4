package android.support.v4.view;

import android.view.MenuItem;

/**
 * Stand-in for the support library's obfuscated menu item helper, which no published artifact
 * holds. b(item) puts a spinning ProgressBar in place of the item's icon; a(item) gives the icon
 * back.
 */
public final class g
{
	private g()
	{
	}

	public static void b(MenuItem item)
	{
		item.setActionView(com.valdaZa.R.layout.refresh_progress);
	}

	public static void a(MenuItem item)
	{
		item.setActionView(null);
	}
}
