package com.valdaZa;

/**
 * Receives the outcome of a track info task on the main thread.
 */
public interface TaskCallback<T>
{
	/**
	 * @param success <code>false</code> when the info could not be read.
	 * @param result The info read; on failure an empty result or <code>null</code>.
	 */
	void updateUi(boolean success, T result);
}
