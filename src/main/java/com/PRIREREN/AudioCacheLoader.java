/*
 * Answers each start with one broadcast, sent from a worker thread: LOADED with the filled
 * AudioCacheMap as AUDIO_CACHE, or ERROR if reading or casting the stored object throws. Both
 * carry FILENAME back, so a receiver can match the reply to its request.
 */
package com.PRIREREN;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import java.io.ObjectInputStream;
import java.util.Map;

// reads the app's private file FILENAME back into an AudioCacheMap off the main thread; a name with no file yet gives an empty map
public class AudioCacheLoader extends Service
{
	@Override public IBinder onBind(final Intent intent){ return null; }
	
	@Override
	public int onStartCommand(final Intent intent, int flags, int startId)
	{
		final String fileName = intent.getStringExtra("com.PRIREREN.extra.FILENAME");
		
		new Thread()
		{
			@SuppressWarnings("unchecked")
			@Override public void run()
			{
				// The intent is built before the try so the catch only has to swap its action; a
				// read that throws skips the putExtra, so ERROR carries no AUDIO_CACHE.
				final Intent message = new Intent("com.PRIREREN.AudioCacheLoader.broadcast.LOADED");
				try
				{
					final AudioCacheMap cache = new AudioCacheMap();
					if(getFileStreamPath(fileName).exists())
					{
						try(ObjectInputStream in = new ObjectInputStream(openFileInput(fileName)))
						{
							cache.items.putAll((Map<String, CacheItem>)in.readObject());
						}
					}
					message.putExtra("com.PRIREREN.extra.AUDIO_CACHE", cache);
				}catch(Exception e){ message.setAction("com.PRIREREN.AudioCacheLoader.broadcast.ERROR"); }
				
				message.addCategory(Intent.CATEGORY_DEFAULT);
				sendBroadcast(message.putExtra("com.PRIREREN.extra.FILENAME", fileName));
			}
		}.start();
		return START_NOT_STICKY;
	}
}
