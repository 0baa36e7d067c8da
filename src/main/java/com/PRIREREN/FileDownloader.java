/*
 * Each start either cancels or begins a download for FROM_URI, and the synchronized running set
 * ties the two together: add refuses a URI already downloading, and the copy loop checks
 * membership before every read. download runs on its own thread. It checks the HTTP status and
 * MIME type, broadcasts DOWNLOADING, streams into TO_PATH.tmp, then renames the file and
 * broadcasts DOWNLOADED; otherwise it broadcasts CANCELLED, or ERROR with the exception text. The
 * finally removes the URI on each outcome, so a later start can try it again.
 */
package com.PRIREREN;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

// Downloads FROM_URI to TO_PATH off the main thread; the CANCEL action stops the download of FROM_URI.
public class FileDownloader extends Service
{
	// URIs downloading now; a cancelled one is taken out
	private final Set<String> running = Collections.synchronizedSet(new HashSet<String>());
	
	@Override public IBinder onBind(final Intent intent){ return null; }
	
	@Override
	public int onStartCommand(final Intent intent, int flags, int startId)
	{
		final String fromUri = intent.getStringExtra("com.PRIREREN.extra.FROM_URI");
		
		if("com.PRIREREN.FileDownloader.action.CANCEL".equals(intent.getAction()))
		{
			// Removing the URI is all a cancel does; the worker sees it before its next read, and
			// removing a URI that is not running changes nothing.
			running.remove(fromUri);
		}else if(running.add(fromUri))
		{
			// The whole intent is passed on, because download reads TO_PATH, ACCEPT_HEADER,
			// UNACCEPTABLE_MIME_TYPES and AUTOPLAY from it.
			new Thread(){ @Override public void run(){ download(intent, fromUri); } }.start();
		}
		return START_NOT_STICKY;
	}
	
	private Intent broadcast(final String name, final String fromUri)
	{
		final Intent message = new Intent("com.PRIREREN.FileDownloader.broadcast." + name);
		message.addCategory(Intent.CATEGORY_DEFAULT);
		return message.putExtra("com.PRIREREN.extra.FROM_URI", fromUri);
	}
	
	private void download(final Intent intent, final String fromUri)
	{
		final String toPath = intent.getStringExtra("com.PRIREREN.extra.TO_PATH");
		// the file is written to its temporary path and moved to TO_PATH once whole
		final File temp = new File(toPath + ".tmp");
		try
		{
			final HttpURLConnection connection = (HttpURLConnection)new URL(fromUri).openConnection();
			connection.setRequestProperty("Accept", intent.getStringExtra("com.PRIREREN.extra.ACCEPT_HEADER"));
			if(connection.getResponseCode() >= HttpURLConnection.HTTP_BAD_REQUEST)throw new IOException("HTTP " + connection.getResponseCode() + " " + connection.getResponseMessage());
			
			final String type = connection.getContentType();
			final ArrayList<String> unacceptable = intent.getStringArrayListExtra("com.PRIREREN.extra.UNACCEPTABLE_MIME_TYPES");
			// Only the part before any parameters is compared, so "text/html; charset=utf-8" is
			// matched as "text/html".
			if(type != null && unacceptable != null && unacceptable.contains(type.split(";")[0].trim()))throw new IOException("Unacceptable type " + type);
			
			sendBroadcast(broadcast("DOWNLOADING", fromUri).putExtra("com.PRIREREN.extra.TO_PATH", toPath));
			try(InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(temp))
			{
				final byte[] buffer = new byte[8192];
				// The loop ends at end of stream or once the URI leaves running; a cancel that
				// arrives during a blocked read takes effect after that read returns.
				for(int count; running.contains(fromUri) && (count = in.read(buffer)) >= 0;)out.write(buffer, 0, count);
			}
			if(!running.contains(fromUri))
			{
				temp.delete();
				sendBroadcast(broadcast("CANCELLED", fromUri));
				return;
			}
			if(!temp.renameTo(new File(toPath)))throw new IOException("Unable to write " + toPath);
			
			final Intent downloaded = broadcast("DOWNLOADED", fromUri).putExtra("com.PRIREREN.extra.TO_PATH", toPath);
			sendBroadcast(downloaded.putExtra("com.PRIREREN.extra.AUTOPLAY", intent.getBooleanExtra("com.PRIREREN.extra.AUTOPLAY", false)));
		}catch(Exception e)
		{
			temp.delete();
			sendBroadcast(broadcast("ERROR", fromUri).putExtra("com.PRIREREN.extra.ERROR_MESSAGE", e.toString()));
		}finally
		{
			running.remove(fromUri);
		}
	}
}
