package com.valdaZa;

import android.os.AsyncTask;

/**
 * Reads information about one track off the main thread and hands it to a TaskCallback. A
 * cancelled task calls nothing.
 */
public abstract class TrackInfoTask<P, R> extends AsyncTask<P, Void, R>
{
	private final TaskCallback<R> callback;

	protected TrackInfoTask(TaskCallback<R> callback)
	{
		this.callback = callback;
	}

	/**
	 * @return The information read, or <code>null</code> when it could not be read.
	 */
	protected abstract R read(P source);

	/**
	 * @return What the callback receives when nothing could be read.
	 */
	protected R failed()
	{
		return null;
	}

	@SafeVarargs
	@Override
	protected final R doInBackground(P... params)
	{
		if ((params == null) || (params.length == 0) || (params[0] == null))
		{
			return null;
		}
		return this.read(params[0]);
	}

	@Override
	protected final void onPostExecute(R result)
	{
		if (this.callback != null)
		{
			this.callback.updateUi(result != null, (result != null) ? result : this.failed());
		}
	}
}
