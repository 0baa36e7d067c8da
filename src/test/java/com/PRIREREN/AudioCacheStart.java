package com.PRIREREN;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * The start. Robolectric is the host here, as Android is on a phone: this creates AudioCacheService, hands it
 * the commands of -Dcommands ("DOWNLOAD uri; DELETE uri; SAVE_CACHE name; LOAD_CACHE name"), plays the system
 * by delivering each service intent that is started, prints every broadcast of AudioCacheService and destroys
 * it at the end. The tests use its delivery code. Its name keeps it out of the tests.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheStart
{
	static final long LIMIT = 10000;
	
	final Application application = RuntimeEnvironment.getApplication();
	final List<Intent> received = new ArrayList<Intent>();
	private final Map<Class<? extends Service>, ServiceController<? extends Service>> services = new HashMap<Class<? extends Service>, ServiceController<? extends Service>>();
	private int startId;
	private int next;
	
	public AudioCacheStart()
	{
		final IntentFilter filter = new IntentFilter();
		for(String name : "ALREADY_IN_CACHE DOWNLOADING DOWNLOADED DELETED SAVED LOADED CANCELLED ERROR STATUS_CHANGE".split(" "))
		{
			filter.addAction("com.PRIREREN.AudioCache.broadcast." + name);
		}
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		application.registerReceiver(new BroadcastReceiver()
		{
			@Override public void onReceive(Context context, Intent intent){ received.add(intent); }
		}, filter, Context.RECEIVER_NOT_EXPORTED);
	}
	
	// the one running instance of that service, as Android keeps it; created on first use
	private ServiceController<? extends Service> controller(final Class<? extends Service> type)
	{
		return services.computeIfAbsent(type, key -> Robolectric.buildService(key).create());
	}
	
	<T extends Service> T service(final Class<T> type){ return type.cast(controller(type).get()); }
	
	// hands AudioCacheService an action with its one extra, then waits for its result
	Intent command(final String action, final String value, final long limit) throws Exception
	{
		final Intent intent = new Intent(application, AudioCacheService.class).setAction("com.PRIREREN.AudioCache.action." + action);
		application.startService(intent.putExtra(action.endsWith("CACHE")? "com.PRIREREN.extra.FILENAME" : "com.PRIREREN.extra.FROM_URI", value));
		return awaitResult(limit);
	}
	
	// plays the system: delivers started services and runs the main looper until done, or false at the time limit
	boolean runUntil(final BooleanSupplier done, final long limit) throws Exception
	{
		for(final long end = System.currentTimeMillis() + limit; System.currentTimeMillis() < end; Thread.sleep(10))
		{
			for(Intent started; (started = shadowOf(application).getNextStartedService()) != null;)
			{
				controller(Class.forName(started.getComponent().getClassName()).asSubclass(Service.class)).withIntent(started).startCommand(0, ++startId);
			}
			shadowOf(Looper.getMainLooper()).idle();
			if(done.getAsBoolean())return true;
		}
		return false;
	}
	
	// the next broadcast of AudioCacheService that ends a command (not DOWNLOADING or STATUS_CHANGE), or null at the time limit
	Intent awaitResult(final long limit) throws Exception
	{
		final Intent[] result = new Intent[1];
		runUntil(() -> {
			while(result[0] == null && next < received.size())
			{
				final String action = received.get(next++).getAction();
				if(!action.endsWith("DOWNLOADING") && !action.endsWith("STATUS_CHANGE"))result[0] = received.get(next - 1);
			}
			return result[0] != null;
		}, limit);
		return result[0];
	}
	
	// destroys AudioCacheService and, as the system goes on running the saver, waits for the last save it starts
	void stop() throws Exception
	{
		final int count = shadowOf(application).getBroadcastIntents().size();
		services.remove(AudioCacheService.class).destroy();
		if(shadowOf(application).peekNextStartedService() == null)return;
		runUntil(() -> {
			final List<Intent> sent = shadowOf(application).getBroadcastIntents();
			for(int i = count; i < sent.size(); i++)if(sent.get(i).getAction().startsWith("com.PRIREREN.AudioCacheSaver."))return true;
			return false;
		}, LIMIT);
	}
	
	@Test public void start() throws Exception
	{
		service(AudioCacheService.class);
		for(String command : System.getProperty("commands", "").split(";"))
		{
			final String[] words = command.trim().split(" +", 2);
			if(words[0].length() > 0)command(words[0], words.length > 1? words[1] : "", LIMIT);
		}
		stop();
		for(Intent intent : received)System.out.println(intent.getAction() + " " + intent.getExtras());
	}
}
