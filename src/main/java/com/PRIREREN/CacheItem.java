package com.PRIREREN;

import java.io.Serializable;
import java.util.ArrayList;

// One cached file's entry. Its status is the first of its states; setStatusAt sets the others by index.
public class CacheItem implements Serializable
{
	public enum ItemState { NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR }
	
	String filePath = "";
	boolean downloaded;
	int progress;
	final ArrayList<ItemState> states = new ArrayList<ItemState>();
	
	CacheItem(){ states.add(ItemState.NONE); }
	
	// the item returned when there is no cache
	public static CacheItem dummy(){ return new CacheItem(); }
	
	final void setStatusAt(int index, ItemState status)
	{
		while(states.size() <= index)states.add(ItemState.NONE);
		states.set(index, status);
	}
}
