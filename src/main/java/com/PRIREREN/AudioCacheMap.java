package com.PRIREREN;

import android.os.Parcel;
import android.os.Parcelable;

import com.PRIREREN.CacheItem.ItemState;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

// The CacheStore the service holds: its items kept by their URI. A setter on a URI it does not hold adds that item.
public class AudioCacheMap implements CacheStore, Parcelable
{
	// the shared empty map
	public static final AudioCacheMap EMPTY = new AudioCacheMap();
	
	final HashMap<String, CacheItem> items = new HashMap<String, CacheItem>();
	private CacheListener listener;
	
	private CacheItem item(String fileName)
	{
		CacheItem item = items.get(fileName);
		if(item == null)items.put(fileName, item = new CacheItem());
		return item;
	}
	
	@Override public CacheItem getItem(String fileName){ return contains(fileName)? items.get(fileName) : CacheItem.dummy(); }
	
	// on Android java.io.tmpdir is the application's cache directory
	@Override public String getCacheDirectory(){ return new File(System.getProperty("java.io.tmpdir"), "audio").getPath(); }
	
	@Override public void setListener(CacheListener listener){ this.listener = listener; }
	
	@Override public void setProgress(String fileName, int progress){ item(fileName).progress = progress; }
	
	@Override public void setStatusAt(String fileName, int index, ItemState status)
	{
		item(fileName).setStatusAt(index, status);
		if(listener != null)listener.onStatusChanged(fileName, status);
	}
	
	@Override public void setStatus(String fileName, ItemState status){ setStatusAt(fileName, 0, status); }
	
	@Override public void setFilePath(String fileName, String filePath){ item(fileName).filePath = filePath; }
	
	@Override public void setDownloaded(String fileName, boolean downloaded){ item(fileName).downloaded = downloaded; }
	
	@Override public boolean contains(String fileName){ return items.containsKey(fileName); }
	
	@Override public boolean isCached(String fileName){ return getItem(fileName).downloaded; }
	
	@Override public ItemState getStatus(String fileName){ return getItem(fileName).states.get(0); }
	
	@Override public String getFilePath(String fileName){ return getItem(fileName).filePath; }
	
	// FileDownloader writes a file here until it is whole
	@Override public String getTempPath(String fileName){ return getFilePath(fileName) + ".tmp"; }
	
	// a new name in the cache directory, so no other item has this path
	@Override public String createFilePath(String fileName){ return new File(getCacheDirectory(), UUID.randomUUID().toString()).getPath(); }
	
	@Override public int describeContents(){ return 0; }
	
	@Override public void writeToParcel(Parcel out, int flags){ out.writeSerializable(items); }
	
	public static final Creator<AudioCacheMap> CREATOR = new Creator<AudioCacheMap>()
	{
		@SuppressWarnings("unchecked")
		@Override public AudioCacheMap createFromParcel(Parcel in)
		{
			final AudioCacheMap map = new AudioCacheMap();
			map.items.putAll((Map<String, CacheItem>)in.readSerializable());
			return map;
		}
		
		@Override public AudioCacheMap[] newArray(int size){ return new AudioCacheMap[size]; }
	};
}
