/*
 * AudioCacheMap implements it: its setters create an entry for a key it lacks, while its getters
 * read a fresh dummy item for an unknown key and store nothing.
 */
package com.PRIREREN;

import com.PRIREREN.CacheItem.ItemState;

// the cached files, kept by their URI
public interface CacheStore
{
	CacheItem getItem(String fileName);
	String getCacheDirectory();
	void setListener(CacheListener listener);
	
	void setProgress(String fileName, int progress);
	void setStatusAt(String fileName, int index, ItemState status);
	/**
	 * Sets index 0 of the item's states, the one getStatus returns.
	 */
	void setStatus(String fileName, ItemState status);
	void setFilePath(String fileName, String filePath);
	void setDownloaded(String fileName, boolean downloaded);
	
	boolean contains(String fileName);
	boolean isCached(String fileName);
	ItemState getStatus(String fileName);
	String getFilePath(String fileName);
	String getTempPath(String fileName);
	String createFilePath(String fileName);
}
