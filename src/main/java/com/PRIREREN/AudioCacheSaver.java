package com.PRIREREN;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import java.io.ObjectOutputStream;
import java.util.HashMap;

// writes the AudioCacheMap in AUDIO_CACHE to the app's private file FILENAME, off the main thread
public class AudioCacheSaver extends Service
{
	@Override public IBinder onBind(final Intent intent){ return null; }
	
	@Override
	public int onStartCommand(final Intent intent, int flags, int startId)
	{
		final AudioCacheMap cache = intent.getParcelableExtra("com.PRIREREN.extra.AUDIO_CACHE");
		final String fileName = intent.getStringExtra("com.PRIREREN.extra.FILENAME");
		// the items are copied here, as the service goes on changing them
		final HashMap<String, CacheItem> items = new HashMap<String, CacheItem>(cache.items);
		
		new Thread()
		{
			@Override public void run()
			{
				String result = "SAVED";
				try(ObjectOutputStream out = new ObjectOutputStream(openFileOutput(fileName, MODE_PRIVATE)))
				{
					out.writeObject(items);
				}catch(Exception e){ result = "ERROR"; }
				
				final Intent message = new Intent("com.PRIREREN.AudioCacheSaver.broadcast." + result);
				message.addCategory(Intent.CATEGORY_DEFAULT);
				sendBroadcast(message.putExtra("com.PRIREREN.extra.FILENAME", fileName));
			}
		}.start();
		return START_NOT_STICKY;
	}
}
