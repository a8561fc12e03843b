/*
 * Runs File.delete for each path given to execute and passes the combined outcome to the
 * TaskCallback supplied at construction.
 */
package com.ixmevan.suararingthonmebayilucu;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the given files on a background thread and reports on the main thread whether every
 * delete succeeded.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean>
{
	interface TaskCallback
	{
		void onResult(boolean success);
	}

	private final TaskCallback callback;

	FileDeleteTask(TaskCallback callback)
	{
		this.callback = callback;
	}

	@Override
	protected Boolean doInBackground(String... paths)
	{
		boolean success = true;
		// The non-short-circuit &= still tries every file after a failure, and an empty path list
		// reports true.
		for (String path : paths)
			success &= new File(path).delete();
		return success;
	}

	@Override
	protected void onPostExecute(Boolean success)
	{
		callback.onResult(success);
	}
}
