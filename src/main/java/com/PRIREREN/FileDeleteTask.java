package com.PRIREREN;

import android.os.AsyncTask;

import java.io.File;

// deletes the file at the path it is executed with off the main thread, and reports on the main thread
public class FileDeleteTask extends AsyncTask<String, Void, Boolean>
{
	public interface DeleteCallback
	{
		void onResult(boolean success);
	}
	
	private final DeleteCallback callback;
	
	public FileDeleteTask(final DeleteCallback callback){ this.callback = callback; }
	
	@Override protected Boolean doInBackground(String... paths){ return new File(paths[0]).delete(); }
	
	@Override protected void onPostExecute(Boolean success){ callback.onResult(success); }
}
