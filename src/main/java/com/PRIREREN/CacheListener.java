/*
 * AudioCacheMap calls it after every setStatusAt, passing the new status.
 */
package com.PRIREREN;

import com.PRIREREN.CacheItem.ItemState;

public interface CacheListener
{
	void onStatusChanged(String fileName, ItemState status);
}
