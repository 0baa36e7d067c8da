package com.PRIREREN;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import com.PRIREREN.CacheItem.ItemState;

import java.io.File;
import java.util.ArrayList;

public class AudioCacheService extends Service implements CacheStore
{
	private AudioCacheLoaderReceiver loaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	private FileDownloaderReceiver downloaderReceiver;
	private boolean saving;
	private boolean loading;
	private String saveFileName;
	private String loadFileName;
	private String loadedFileName = "";
	private String pendingFileName = "";
	private CacheListener listener;
	private final Handler handler = new Handler();
	
	private CacheStore cache = new AudioCacheMap();
	
	// receivers only take broadcasts from this application and the system
	private void registerAppReceiver(final BroadcastReceiver receiver, final IntentFilter filter)
	{
		// The flag argument exists only from Android 13, and older releases only have the
		// two-argument overload.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
		{
			this.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		}else this.registerReceiver(receiver, filter);
	}
	
	private void saveCache(final String fileName)
	{
		// Nothing happens when there is no cache or a save of this same name is still running.
		// saveFileName is cleared only by the saver receiver or by onCreate/onDestroy. The cache
		// goes out as an AudioCacheMap extra, so the field must hold that type or the cast throws
		// ClassCastException.
		if(fileName != null && fileName.length() > 0 && null != cache && !fileName.equals(saveFileName))
		{
			Intent intent = new Intent(AudioCacheService.this, AudioCacheSaver.class);intent.putExtra("com.PRIREREN.extra.AUDIO_CACHE", (AudioCacheMap)cache);
			intent.putExtra("com.PRIREREN.extra.FILENAME", fileName);
			
			saving = true;
			saveFileName =  fileName;
			startService(intent);
		}
	}
	
	// returns a dummy item when there is no cache
	@Override public final CacheItem getItem(String fileName){ return cache != null? cache.getItem(fileName) : CacheItem.dummy(); }
	
	@Override public final String getCacheDirectory(){ return cache != null? cache.getCacheDirectory() : ""; }
	
	@Override public final void setListener(CacheListener listener){ this.listener = listener; }
	
	/**
	 * These setters do nothing without a cache, for example after onDestroy.
	 */
	@Override public final void setProgress(String fileName, int progress){ if(cache != null) cache.setProgress(fileName, progress); }
	@Override public final void setStatusAt(String fileName, int index, ItemState status){ if(cache != null) cache.setStatusAt(fileName, index, status); }
	@Override public final void setStatus(String fileName, ItemState status){ if(cache != null) cache.setStatus(fileName, status); }
	
	@Override public final void setFilePath(String fileName, String filePath){ if(cache != null) cache.setFilePath(fileName, filePath); }
	@Override public final void setDownloaded(String fileName, boolean downloaded){ if(cache != null) cache.setDownloaded(fileName, downloaded); }
	
	// switches out the data structure for the requested cache. If the requested cache is already in use this does nothing.
	public final void switchCache(final String fileName)
	{
		// An empty name is ignored and fileName must not be null. With nothing loaded yet, the
		// cache is loaded directly. With a different cache loaded, the current one is saved first
		// and the new name is parked in pendingFileName. The saver receiver loads it once that
		// save reports SAVED, CANCELLED or ERROR. Asking for the cache that is already loaded
		// drops any parked switch.
		if(fileName.length() > 0)
		{
			if(loadedFileName == null || loadedFileName.length() == 0)
			{
				loadCache(fileName);
			}else if(!fileName.equals(loadedFileName))
			{
				// Only the latest request is kept, so a second switch during the same save
				// replaces this name.
				pendingFileName = fileName;
				saveCache(loadedFileName);
			}else pendingFileName = "";
		}
	}
	
	public final boolean startDownload(final String fromUri, final boolean overwrite, final boolean autoPlay)
	{
		// This returns false with no cache, an empty URI, or, further down, no network. A cached
		// item is not fetched again unless overwrite is set. If its file still exists, it is
		// marked READY and ALREADY_IN_CACHE is broadcast. If the file is gone, it falls through to
		// a fresh download.
		if(cache == null || fromUri == null || fromUri.length() <= 0)return false;
		
		if(!overwrite && cache.isCached(fromUri))
		{
			// make sure the cached file actually exists
			final String toPath = cache.getFilePath(fromUri);
			if(new File(toPath).exists())
			{
				cache.setStatus(fromUri, ItemState.READY);

				// the requested file has already been downloaded. Broadcast file ready intent
				final Intent alreadyCached = new Intent();alreadyCached.setAction("com.PRIREREN.AudioCache.broadcast.ALREADY_IN_CACHE");
				alreadyCached.addCategory(Intent.CATEGORY_DEFAULT);
				alreadyCached.putExtra("com.PRIREREN.extra.FROM_URI", fromUri);alreadyCached.putExtra("com.PRIREREN.extra.TO_PATH", toPath);
				alreadyCached.putExtra("com.PRIREREN.extra.AUTOPLAY", autoPlay);
				sendBroadcast(alreadyCached);
				
				return true;
			}
		}
		
		// The network is checked only after the cache hit, so an already cached file is served
		// without a connection.
		if(!NetworkCheck.isAvailable())return false;
		
		// QUEUED is set before the downloader starts. DOWNLOADING comes later from the downloader
		// receiver, and cancelDownload only acts on that state.
		cache.setStatus(fromUri, ItemState.QUEUED);
		
		// make sure the cache directory exists
		new File(cache.getCacheDirectory()).mkdirs();
		
		// create a complete file path (defines a unique filename on the device and assigns it to this cache item)
		final String filePath = cache.createFilePath(fromUri);
		// The path must be stored before the intent is built, because TO_PATH below is read back
		// from the cache.
		cache.setFilePath(fromUri, filePath); 
		
		// Start the FileDownloader service
		final Intent download = new Intent(AudioCacheService.this, FileDownloader.class);
		download.putExtra("com.PRIREREN.extra.FROM_URI", fromUri);download.putExtra("com.PRIREREN.extra.TO_PATH", cache.getFilePath(fromUri));
		download.putExtra("com.PRIREREN.extra.ACCEPT_HEADER", "audio/*");
		download.putExtra("com.PRIREREN.extra.AUTOPLAY", autoPlay);
		download.putExtra("com.PRIREREN.extra.OVERWRITE", false);
		// Responses typed text/html are listed as unacceptable to the downloader, so a web page is
		// not taken for audio.
		final ArrayList<String> unacceptableMimeTypes = new ArrayList<String>();unacceptableMimeTypes.add("text/html");
		download.putStringArrayListExtra("com.PRIREREN.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
		
		startService(download);
		
		return true;
	}
	
	// tell clients a general error has occurred
	final void sendError()
	{
		// broadcast the error to all registered clients
		final Intent message = new Intent();message.setAction("com.PRIREREN.AudioCache.broadcast.ERROR");
		message.addCategory(Intent.CATEGORY_DEFAULT);
		// FILE is sent empty because a general error is not tied to any file.
		message.putExtra("com.PRIREREN.extra.FILE", "");
		sendBroadcast(message);
	}
	final void sendStatusChange(final String fileName, final ItemState status)
	{
		Intent message = new Intent();
		message.setAction("com.PRIREREN.AudioCache.broadcast.STATUS_CHANGE");
		message.addCategory(Intent.CATEGORY_DEFAULT);
		// The status travels as the enum constant's name, so renaming an ItemState constant
		// changes what receivers get.
		message.putExtra("com.PRIREREN.extra.STATUS", status.name());
		message.putExtra("com.PRIREREN.extra.FILE", fileName);
		sendBroadcast(message);
	}
	
	// returns true if the CacheStore has the requested file in it's collection
	@Override
	public final boolean contains(final String fileName){ return cache != null? cache.contains(fileName) : false; }
	
	// returns true if the CacheStore has the requested file marked as downloaded into local cache
	@Override
	public final boolean isCached(final String fileName){ return cache != null? cache.isCached(fileName) : false; }
	
	// returns an item's current state
	@Override
	public final ItemState getStatus(final String fileName){ return cache != null? cache.getStatus(fileName) : ItemState.NONE; }
	
	// returns the absolute path to the file on the device
	@Override
	public final String getFilePath(String fileName){ return cache != null? cache.getFilePath(fileName) : ""; }
	
	// returns the absolute path to the temp file on the device
	@Override
	public final String getTempPath(String fileName){ return cache != null? cache.getTempPath(fileName) : ""; }

	@Override
	public final String createFilePath(String fileName){ return cache != null? cache.createFilePath(fileName) : ""; }
	
	final void sendCancelled(final String fileName)
	{
		// notify clients that the operation was cancelled
		final Intent cancel = new Intent();
		cancel.setAction("com.PRIREREN.AudioCache.broadcast.CANCELLED");
		cancel.addCategory(Intent.CATEGORY_DEFAULT);
		cancel.putExtra("com.PRIREREN.extra.FILENAME", fileName);
		sendBroadcast(cancel);
	}
	
	// Load a cache object from storage device through the AudioCacheLoader service
	final void loadCache(String fileName)
	{
		// This mirrors saveCache. A second load of the name already being loaded is dropped until
		// the loader receiver clears loadFileName.
		if(fileName != null && fileName.length() > 0 && null != cache && !fileName.equals(loadFileName))
		{
			final Intent intent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
			intent.putExtra("com.PRIREREN.extra.FILENAME", fileName);
			
			loading = true;
			loadFileName =  fileName;
			startService(intent);
			
			// in case this file was loaded from a pending load we need to clear the pending name to stop loading an object twice
			if(fileName.equals(pendingFileName))
			{
				pendingFileName = "";
			}
		}
	}
	
	/**
	 * Only a DOWNLOADING item gets the CANCEL action with its URI sent to FileDownloader. Its
	 * CANCELLED broadcast then sets the item's state, and other states are left as they are.
	 */
	public final void cancelDownload(String fromUri)
	{
		if(null == cache || fromUri == null || fromUri.length() <= 0)return;
		
		ItemState state = cache.getStatus(fromUri);
		if(state == ItemState.QUEUED)
		{
			
		}else if(state == ItemState.DOWNLOADING)
		{
			// the download needs to be cancelled
			final Intent cancel = new Intent("com.PRIREREN.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
			cancel.putExtra("com.PRIREREN.extra.FROM_URI", fromUri);
			
			startService(cancel);
		}
	}
	
    /**
     * This returns false with no cache, an empty URI, no network, or an item not marked as cached.
     * It returns true when nothing is on disk: an empty path, or a file already gone, in which
     * case the item is reset to not downloaded and READY. Otherwise true only means the
     * FileDeleteTask was started, and the outcome arrives later as a DELETED or ERROR broadcast.
     */
    public final boolean deleteCached(String fromUri)
	{
		if(null == cache || fromUri == null || fromUri.length() <= 0 || !NetworkCheck.isAvailable())return false;
		
		String toPath;
		if(!cache.isCached(fromUri))return false;
		
		toPath = cache.getFilePath(fromUri);
		
		if(toPath == null || toPath.length() <= 0)return true;
		
		if(!new File(toPath).exists())
		{
			// the file is already deleted
			cache.setDownloaded(fromUri, false);
			cache.setStatus(fromUri, ItemState.READY);
			
			return true;
		}
		
		// try deleting the file
		new FileDeleteTask(new FileDeleteTask.DeleteCallback()
		{
			@Override
			public void onResult(boolean success)
			{
				if(success)
				{
					cache.setDownloaded(fromUri, false);
					cache.setStatus(fromUri, ItemState.READY);
					
					// notify clients that the file was deleted
					final Intent deleted = new Intent();
					deleted.setAction("com.PRIREREN.AudioCache.broadcast.DELETED");
					deleted.addCategory(Intent.CATEGORY_DEFAULT);
					deleted.putExtra("com.PRIREREN.extra.FROM_URI", fromUri);deleted.putExtra("com.PRIREREN.extra.TO_PATH", toPath);
					sendBroadcast(deleted);
				}else
				{
					// notify clients that the file could not be deleted
					final Intent message = new Intent();
					message.setAction("com.PRIREREN.AudioCache.broadcast.ERROR");
					message.addCategory(Intent.CATEGORY_DEFAULT);
					message.putExtra("com.PRIREREN.extra.ERROR_MESSAGE", getString(R.string.unable_to_delete_file, toPath));
					message.putExtra("com.PRIREREN.extra.FILE", fromUri);
					sendBroadcast(message);
				}
			}
		}).execute(toPath);
		
		return true;
	}
	
	@Override
    public IBinder onBind(final Intent intent) { return new LocalBinder<AudioCacheService>(AudioCacheService.this); }
	
	/**
	 * Each receiver is registered only when its field is null, so a repeated call does not
	 * register it twice. Registering also resets that side's saving or loading state. Every status
	 * change becomes a STATUS_CHANGE broadcast and is also passed to the listener set through
	 * setListener.
	 */
	@Override
	public void onCreate() 
    {
		// only instantiate a new cache if the existing is null or it is the shared empty AudioCacheMap
		if(cache == null || cache == AudioCacheMap.EMPTY)
		{
			cache = new AudioCacheMap();
		}
		
		// Forward events up through the heirarchy to clients
		cache.setListener(new CacheListener()
		{
			@Override
			public void onStatusChanged(final String fileName, final ItemState status)
			{
				sendStatusChange(fileName, status);
				
				if(listener != null) { listener.onStatusChanged(fileName, status); }
			}
		});
		
		// register downloader BroadcastReceiver for notifications on downloads
		if(null == downloaderReceiver)
		{
			final IntentFilter filter = new IntentFilter("com.PRIREREN.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.PRIREREN.FileDownloader.broadcast.DOWNLOADING");
			filter.addAction("com.PRIREREN.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.PRIREREN.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			
			if(null != downloaderReceiver)registerAppReceiver(downloaderReceiver, filter);
		}
	
		// register AudioCacheSaver BroadcastReceiver for notifications on cache saves
		if(null == saverReceiver)
		{
			final IntentFilter filter = new IntentFilter("com.PRIREREN.AudioCacheSaver.broadcast.SAVED");
			filter.addAction("com.PRIREREN.AudioCacheSaver.broadcast.CANCELLED");
			filter.addAction("com.PRIREREN.AudioCacheSaver.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			
			if(null != saverReceiver)registerAppReceiver(saverReceiver, filter);
			
			saving = false;
			saveFileName = "";
		}
	
		// register AudioCacheLoader BroadcastReceiver for notifications on cache loads
		if(null == loaderReceiver)
		{
			final IntentFilter filter = new IntentFilter("com.PRIREREN.AudioCacheLoader.broadcast.LOADED");
			filter.addAction("com.PRIREREN.AudioCacheLoader.broadcast.CANCELLED");
			filter.addAction("com.PRIREREN.AudioCacheLoader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			
			if(null != loaderReceiver)registerAppReceiver(loaderReceiver, filter);
			
			loading = false;
			loadFileName = "";
		}
	}
	
	@Override
	public int onStartCommand(final Intent intent, int flags, int startId)
	{
		final String action = intent.getAction();
		
		if(action.equals("com.PRIREREN.AudioCache.action.START"))
		{
			// nothing to do
		}else if(action.equals("com.PRIREREN.AudioCache.action.SAVE_CACHE"))
		{
			final String fileName = intent.getStringExtra("com.PRIREREN.extra.FILENAME");
			// A missing or empty FILENAME falls back to the default cache file name, and
			// LOAD_CACHE does the same.
			saveCache((fileName == null || fileName.length() == 0)? "com.PRIREREN_cache.dat" : fileName);
		}else if(action.equals("com.PRIREREN.AudioCache.action.LOAD_CACHE"))
		{
			final String fileName = intent.getStringExtra("com.PRIREREN.extra.FILENAME");
			loadCache((fileName == null || fileName.length() == 0)? "com.PRIREREN_cache.dat" : fileName);
		}else if(action.equals("com.PRIREREN.AudioCache.action.SET_ITEM"))
		{
			
		}else if(action.equals("com.PRIREREN.AudioCache.action.DOWNLOAD"))
		{
			final String fromUri = intent.getStringExtra("com.PRIREREN.extra.FROM_URI");
			boolean overwrite = intent.getBooleanExtra("com.PRIREREN.extra.OVERWRITE", false);
			boolean autoPlay = intent.getBooleanExtra("com.PRIREREN.extra.AUTOPLAY", false);
			startDownload(fromUri, overwrite, autoPlay);
		}else if(action.equals("com.PRIREREN.AudioCache.action.DELETE"))
		{
			deleteCached(intent.getStringExtra("com.PRIREREN.extra.FROM_URI"));
		}
		// The system does not restart this service after killing it, so work resumes only on the
		// next explicit start.
		return START_NOT_STICKY;
	}
	
	// All clients have unbound with unbindService()
    @Override
    public boolean onUnbind(Intent intent){ return true; }
	
	@Override
	public void onDestroy()
	{
		// unregister broadcast receivers
		if(null != downloaderReceiver)
		{
			this.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		// saveFileName is reset here before the final saveCache below, otherwise a save of the
		// same name still running would make that call skip. The saver receiver is already
		// unregistered, so the result of that last save is not observed here. If no cache was ever
		// loaded, loadedFileName is empty and nothing is saved.
		if(null != saverReceiver)
		{
			this.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			saving = false;
			saveFileName = "";
		}
		if(null != loaderReceiver)
		{
			this.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loading = false;
			loadFileName = "";
		}
		
		// save changes to cacheStore on device for the next session
		saveCache(loadedFileName);
		
		if(null != cache)
		{
			cache.setListener(null);
		}
		// From here on every CacheStore method of the service falls back to its default: a dummy
		// item, an empty path, false, or ItemState.NONE.
		cache = null;
	}
	
	public class FileDownloaderReceiver extends BroadcastReceiver
	{
		@Override public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			
			if("com.PRIREREN.FileDownloader.broadcast.DOWNLOADING".equals(action))
			{
				final String fromUri = intent.getStringExtra("com.PRIREREN.extra.FROM_URI");
				
				// Broadcasts for URIs the current cache does not hold are dropped, for example
				// downloads started before a cache switch.
				if(fromUri == null || fromUri.length() <= 0 || !cache.contains(fromUri))return;
				
				String toPath = intent.getStringExtra("com.PRIREREN.extra.TO_PATH");
				
				// the file is downloading
				cache.setStatus(fromUri, ItemState.DOWNLOADING);
				final Intent downloading = new Intent();
				downloading.setAction("com.PRIREREN.AudioCache.broadcast.DOWNLOADING");
				downloading.addCategory(Intent.CATEGORY_DEFAULT);
				downloading.putExtra("com.PRIREREN.extra.FROM_URI", fromUri);
				downloading.putExtra("com.PRIREREN.extra.TO_PATH", toPath);
				sendBroadcast(downloading);
			}
			if("com.PRIREREN.FileDownloader.broadcast.DOWNLOADED".equals(action))
			{
				final String fromUri = intent.getStringExtra("com.PRIREREN.extra.FROM_URI");
				
				if(fromUri == null || fromUri.length() <= 0 || !cache.contains(fromUri))return;

				String toPath = intent.getStringExtra("com.PRIREREN.extra.TO_PATH");
				
				// the file has been downloaded. Update the item to reflect this change
				cache.setDownloaded(fromUri, true);
				// setDownloaded comes before the status change, so anyone notified of DOWNLOADED
				// already sees the item as cached.
				cache.setStatus(fromUri, ItemState.DOWNLOADED);
				
				boolean autoPlay = intent.getBooleanExtra("com.PRIREREN.extra.AUTOPLAY", false);
				
				// notify clients that the file was downloaded
				final Intent downloaded = new Intent();
				downloaded.setAction("com.PRIREREN.AudioCache.broadcast.DOWNLOADED");
				downloaded.addCategory(Intent.CATEGORY_DEFAULT);
				downloaded.putExtra("com.PRIREREN.extra.FROM_URI", fromUri);
				downloaded.putExtra("com.PRIREREN.extra.TO_PATH", toPath);
				downloaded.putExtra("com.PRIREREN.extra.AUTOPLAY", autoPlay);
				sendBroadcast(downloaded);
				
			}else if("com.PRIREREN.FileDownloader.broadcast.CANCELLED".equals(action))
			{
				final String fromUri = intent.getStringExtra("com.PRIREREN.extra.FROM_URI");
				
				if(fromUri == null || fromUri.length() <= 0 || !cache.contains(fromUri))return;
				
				// mark the download as stopped
				cache.setStatus(fromUri, ItemState.CANCELLED);
			}else if("com.PRIREREN.FileDownloader.broadcast.ERROR".equals(action))
			{
				final String fromUri = intent.getStringExtra("com.PRIREREN.extra.FROM_URI");
				
				if(fromUri == null || fromUri.length() <= 0 || !cache.contains(fromUri))return;
				
				// notify clients that an error occurred with downloading
				cache.setStatus(fromUri, ItemState.ERROR);
				
				String errorMessage = intent.getStringExtra("com.PRIREREN.extra.ERROR_MESSAGE");
				if(errorMessage == null || errorMessage.length() <= 0)
				{
					// general error with download
					sendError();
				}else
				{
					// a reason was included with this error message so send it in the error intent
					final Intent message = new Intent();message.setAction("com.PRIREREN.AudioCache.broadcast.ERROR");
					message.addCategory(Intent.CATEGORY_DEFAULT);
					message.putExtra("com.PRIREREN.extra.ERROR_MESSAGE", errorMessage);message.putExtra("com.PRIREREN.extra.FILE", fromUri);
					sendBroadcast(message);
				}
			}
		}
	}
	
	public class AudioCacheSaverReceiver extends BroadcastReceiver
	{
		@Override public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			
			if("com.PRIREREN.AudioCacheSaver.broadcast.SAVED".equals(action))
			{
				final String fileName = intent.getStringExtra("com.PRIREREN.extra.FILENAME");
				
				// Results for any name other than the save in progress are ignored, so a stale
				// broadcast cannot end the current save or start the pending switch. The pending
				// load runs on success, cancel and error alike, so a failed save does not hold up
				// a switch.
				if(fileName == null || !fileName.equals(saveFileName))return;
				
				// notify clients that the file was saved
				final Intent saved = new Intent();
				saved.setAction("com.PRIREREN.AudioCache.broadcast.SAVED");
				saved.addCategory(Intent.CATEGORY_DEFAULT);
				saved.putExtra("com.PRIREREN.extra.FILENAME", fileName);
				sendBroadcast(saved);
				
				saving = false;
				saveFileName = "";
				
				// check for cache switch requests
				if(pendingFileName != null && pendingFileName.length() > 0)
				{
					// a cache switch is pending - load this cache
					loadCache(pendingFileName);
					
					pendingFileName = "";
				}
			}else if("com.PRIREREN.AudioCacheSaver.broadcast.CANCELLED".equals(action))
			{
				final String fileName = intent.getStringExtra("com.PRIREREN.extra.FILENAME");

				if(fileName == null || !fileName.equals(saveFileName))return;
				
				// the saving has been cancelled
				sendCancelled(fileName);
				
				saving = false;
				saveFileName = "";
				
				// check for pending cache requests
				if(pendingFileName != null && pendingFileName.length() > 0)
				{
					// a cache switch is pending - load this cache
					loadCache(pendingFileName);
					
					pendingFileName = "";
				}
			}else if("com.PRIREREN.AudioCacheSaver.broadcast.ERROR".equals(action))
			{
				final String fileName = intent.getStringExtra("com.PRIREREN.extra.FILENAME");
				
				if(fileName == null || !fileName.equals(saveFileName))return;
				
				// notify clients that an error occurred with saving
				sendError();
				
				saving = false;
				saveFileName = "";
				
				// check for pending cache requests
				if(pendingFileName != null && pendingFileName.length() > 0)
				{
					// a cache switch is pending - load this cache
					loadCache(pendingFileName);
					
					pendingFileName = "";
				}
			}
		}
	}
	
	public class AudioCacheLoaderReceiver extends BroadcastReceiver
	{
		@Override public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			
			if("com.PRIREREN.AudioCacheLoader.broadcast.LOADED".equals(action))
			{
				final String fileName = intent.getStringExtra("com.PRIREREN.extra.FILENAME");
				
				// Only the load in progress is accepted. The loaded map replaces the cache object,
				// so the listener attached to the old map no longer forwards anything and is
				// attached again below. loadedFileName is what switchCache compares against and
				// what onDestroy saves.
				if(fileName == null || !fileName.equals(loadFileName))return;
				
				loadedFileName = fileName;
				
				// the AudioCacheLoader has finished loading an AudioCacheMap
				cache = (AudioCacheMap)intent.getParcelableExtra("com.PRIREREN.extra.AUDIO_CACHE");
				
				if(fileName.equals(pendingFileName))
				{
					pendingFileName = "";
				}
				
				// Forward events up through the heirarchy to clients
				cache.setListener(new CacheListener()
				{
					@Override
					public void onStatusChanged(final String fileName, final ItemState status)
					{
						sendStatusChange(fileName, status);
						
						if(listener != null){listener.onStatusChanged(fileName, status);}
					}
				});
				
				// notify clients that the cache was loaded
				final Intent loaded = new Intent();
				loaded.setAction("com.PRIREREN.AudioCache.broadcast.LOADED");
				loaded.addCategory(Intent.CATEGORY_DEFAULT);
				loaded.putExtra("com.PRIREREN.extra.FILENAME", fileName);
				sendBroadcast(loaded);
				
				// disable loading
				loading = false;
				loadFileName = "";
			}else if("com.PRIREREN.AudioCacheLoader.broadcast.CANCELLED".equals(action))
			{
				final String fileName = intent.getStringExtra("com.PRIREREN.extra.FILENAME");
				
				if(fileName == null || !fileName.equals(loadFileName))return;
				
				// the loading has been cancelled
				sendCancelled(fileName);
				
				// disable loading
				loading = false;
				loadFileName = "";
			}else if("com.PRIREREN.AudioCacheLoader.broadcast.ERROR".equals(action))
			{
				final String fileName = intent.getStringExtra("com.PRIREREN.extra.FILENAME");
				
				if(fileName == null || !fileName.equals(loadFileName))return;
				
				// notify clients that an error occurred with loading
				sendError();
				
				// disable loading
				loading = false;
				loadFileName = "";
			}
		}
	}
}
