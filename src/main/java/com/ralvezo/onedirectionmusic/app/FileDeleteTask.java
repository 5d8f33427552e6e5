/*
 * Removes files off the main thread and reports one combined result through a callback.
 */
package com.ralvezo.onedirectionmusic.app;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the given paths on a worker thread. The callback gets true only when every file was
 * deleted, and is called on the main thread.
 */
public class FileDeleteTask
extends AsyncTask<String,Void,Boolean>
{
	public interface FileDeleteCallback
	{
		void onComplete(boolean success);
	}

	private final FileDeleteCallback callback;

	public FileDeleteTask(FileDeleteCallback callback)
	{
		super();

		this.callback = callback;
	}

	@Override
	protected Boolean doInBackground(String... paths)
	{
		boolean ret;
		ret = true;

		// Keeps going after a failure, so every path is tried. A file that does not exist also
		// counts as a failure, and an empty argument list gives true.
		for(String path : paths)
		{
			File file;
			file = new File(path);

			if(!file.delete())
			{
				ret = false;
			}
		}

		return ret;
	}

	@Override
	protected void onPostExecute(Boolean success)
	{
		callback.onComplete(success);
	}
}
