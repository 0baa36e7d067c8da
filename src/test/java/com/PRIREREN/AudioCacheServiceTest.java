/*
 * Tests drive AudioCacheService through AudioCacheStart: each test sends commands or calls the
 * service directly, lets runUntil deliver the helper services that get started and run the main
 * looper, then checks the ending broadcast and the cache state. A real HttpServer on a free
 * loopback port supplies the files and counts requests, so a test can tell whether a download
 * reached the network. Every wait is bounded; the 500 ms waits are the ones that expect no answer
 * at all.
 */
package com.PRIREREN;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.PRIREREN.CacheItem.ItemState;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

// Each job from the start's delivery code, against an HTTP server on 127.0.0.1.
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest
{
	private static final String EXTRA = "com.PRIREREN.extra.";
	/**
	 * Ten seconds, shared with AudioCacheStart, which is longer than the roughly five-second /slow
	 * body.
	 */
	private static final long LIMIT = AudioCacheStart.LIMIT;
	
	/**
	 * A new AudioCacheStart for each test, which registers its receiver on the Robolectric
	 * application.
	 */
	private final AudioCacheStart host = new AudioCacheStart();
	/**
	 * The server increments it on every request, so tests can count how often the network was
	 * used.
	 */
	private final AtomicInteger requests = new AtomicInteger();
	private HttpServer server;
	private String url;
	
	// serves each path's own bytes as audio; .html as a web page, /missing with 404, /slow in chunks for five seconds
	@Before public void serve() throws Exception
	{
		// Port 0 lets the system pick a free port, and url is built from the port actually bound.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			requests.incrementAndGet();
			final String path = exchange.getRequestURI().getPath();
			exchange.getResponseHeaders().set("Content-Type", path.endsWith(".html")? "text/html; charset=utf-8" : "audio/mpeg");
			// A length of 0 makes the body chunked with no fixed size, so /slow can keep writing.
			exchange.sendResponseHeaders(path.startsWith("/missing")? HttpURLConnection.HTTP_NOT_FOUND : HttpURLConnection.HTTP_OK, 0);
			try(OutputStream out = exchange.getResponseBody())
			{
				out.write(path.getBytes());
				// /slow writes 101 copies, one every 50 ms for about 5 s, so its download is still
				// running when the test cancels it.
				for(int i = 0; path.startsWith("/slow") && i < 100; i++){ out.flush(); Thread.sleep(50); out.write(path.getBytes()); }
			}catch(InterruptedException e){}
		});
		server.start();
		url = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
	}
	
	@After public void close(){ server.stop(0); }
	
	/**
	 * The test fails unless the broadcast has this action; a null result throws
	 * NullPointerException here.
	 */
	private static Intent expect(final String name, final Intent result)
	{
		assertEquals("com.PRIREREN.AudioCache.broadcast." + name, result.getAction());
		return result;
	}
	
	private String download(final String name) throws Exception
	{
		// Returns the cached file's path, which the DOWNLOADED broadcast carries in TO_PATH.
		return expect("DOWNLOADED", host.command("DOWNLOAD", url + name, LIMIT)).getStringExtra(EXTRA + "TO_PATH");
	}
	
	private AudioCacheService service(){ return host.service(AudioCacheService.class); }
	
	@Test public void downloadsIntoTheCache() throws Exception
	{
		for(String name : new String[]{ "a.mp3", "b.mp3" })
		{
			// The stored bytes must equal what the server sent for that path, for example
			// "/a.mp3".
			assertArrayEquals(("/" + name).getBytes(), Files.readAllBytes(new File(download(name)).toPath()));
			assertTrue(service().isCached(url + name));
		}
		// The test expects an empty URI to get no result broadcast within 500 ms.
		assertNull(host.command("DOWNLOAD", "", 500));
	}
	
	@Test public void servesACachedFileWithoutTheNetwork() throws Exception
	{
		final String path = download("a.mp3");
		// A second DOWNLOAD of a cached URI must answer ALREADY_IN_CACHE with the same path, and
		// the count of 1 shows the server was not asked again.
		assertEquals(path, expect("ALREADY_IN_CACHE", host.command("DOWNLOAD", url + "a.mp3", LIMIT)).getStringExtra(EXTRA + "TO_PATH"));
		assertEquals(1, requests.get());
		assertEquals(ItemState.READY, service().getStatus(url + "a.mp3"));
		
		// This call reaches the server despite the cache, for 2 requests; once the file is
		// deleted, the DOWNLOAD command has to fetch it again, for 3.
		service().startDownload(url + "a.mp3", true, false);
		expect("DOWNLOADED", host.awaitResult(LIMIT));
		new File(service().getFilePath(url + "a.mp3")).delete();
		download("a.mp3");
		assertEquals(3, requests.get());
	}
	
	@Test public void cancelsARunningDownload() throws Exception
	{
		final AudioCacheService service = service();
		final String uri = url + "slow.mp3";
		service.startDownload(uri, false, false);
		// runUntil keeps delivering started services, so the downloader's DOWNLOADING broadcast
		// reaches the service while /slow is still streaming.
		assertTrue(host.runUntil(() -> service.getStatus(uri) == ItemState.DOWNLOADING, LIMIT));
		service.cancelDownload(uri);
		assertTrue(host.runUntil(() -> service.getStatus(uri) == ItemState.CANCELLED, LIMIT));
		// After a cancel, neither the final file nor its .tmp may remain.
		assertFalse(new File(service.getFilePath(uri)).exists());
		assertFalse(new File(service.getTempPath(uri)).exists());
	}
	
	@Test public void refusedOrMissingDownloadsEndInError() throws Exception
	{
		// page.html comes back as text/html and missing.mp3 as a 404, and the test expects both to
		// end in ERROR.
		for(String name : new String[]{ "page.html", "missing.mp3" })
		{
			final Intent error = expect("ERROR", host.command("DOWNLOAD", url + name, LIMIT));
			// The error names the URI in FILE.
			assertEquals(url + name, error.getStringExtra(EXTRA + "FILE"));
			assertNotNull(error.getStringExtra(EXTRA + "ERROR_MESSAGE"));
			assertEquals(ItemState.ERROR, service().getStatus(url + name));
		}
	}
	
	@Test public void deletesACachedFile() throws Exception
	{
		final String path = download("a.mp3"), other = download("b.mp3");
		assertEquals(path, expect("DELETED", host.command("DELETE", url + "a.mp3", LIMIT)).getStringExtra(EXTRA + "TO_PATH"));
		assertFalse(new File(path).exists());
		assertFalse(service().isCached(url + "a.mp3"));
		// The entry stays after a delete: it is no longer cached, but its status reads READY.
		assertEquals(ItemState.READY, service().getStatus(url + "a.mp3"));
		assertTrue(service().isCached(url + "b.mp3") && new File(other).exists());
		// A URI the cache never held gets no reply within 500 ms.
		assertNull(host.command("DELETE", url + "never.mp3", 500));
	}
	
	@Test public void aFileThatCannotBeDeletedEndsInError() throws Exception
	{
		final String path = download("a.mp3");
		new File(path).delete();
		// A non-empty directory now sits at the file's path, and File.delete cannot remove a
		// directory that has contents, so the delete fails.
		new File(path, "inside").mkdirs();
		final Intent error = expect("ERROR", host.command("DELETE", url + "a.mp3", LIMIT));
		// The expected message is the app's unable_to_delete_file string, formatted with the path.
		assertEquals(host.application.getString(R.string.unable_to_delete_file, path), error.getStringExtra(EXTRA + "ERROR_MESSAGE"));
		assertEquals(url + "a.mp3", error.getStringExtra(EXTRA + "FILE"));
	}
	
	@Test public void savesTheCacheUnderTheDefaultName() throws Exception
	{
		download("a.mp3");
		// An empty FILENAME makes SAVE_CACHE use the default name, which the SAVED reply reports.
		assertEquals("com.PRIREREN_cache.dat", expect("SAVED", host.command("SAVE_CACHE", "", LIMIT)).getStringExtra(EXTRA + "FILENAME"));
		// The new AudioCacheStart has its own services map, so LOAD_CACHE goes to a new
		// AudioCacheService that reads the same application files.
		final AudioCacheStart next = new AudioCacheStart();
		expect("LOADED", next.command("LOAD_CACHE", "com.PRIREREN_cache.dat", LIMIT));
		assertTrue(next.service(AudioCacheService.class).isCached(url + "a.mp3"));
	}
	
	@Test public void loadsTheCacheThatADestroyedServiceSaved() throws Exception
	{
		// a.dat has no file yet, so this load gives an empty cache; the later load shows that the
		// destroyed service saved to this name.
		expect("LOADED", host.command("LOAD_CACHE", "a.dat", LIMIT));
		final String a = download("a.mp3"), b = download("b.mp3");
		// stop destroys the service and waits for the saver's broadcast, so a.dat is written
		// before the next load reads it.
		host.stop();
		final AudioCacheStart next = new AudioCacheStart();
		expect("LOADED", next.command("LOAD_CACHE", "a.dat", LIMIT));
		final AudioCacheService service = next.service(AudioCacheService.class);
		assertTrue(service.isCached(url + "a.mp3") && service.isCached(url + "b.mp3"));
		// Both paths survive the round trip, and b's stored status reads DOWNLOADED.
		assertEquals(Arrays.asList(a, b, ItemState.DOWNLOADED), Arrays.asList(service.getFilePath(url + "a.mp3"), service.getFilePath(url + "b.mp3"), service.getStatus(url + "b.mp3")));
	}
	
	@Test public void switchesCaches() throws Exception
	{
		final AudioCacheService service = service();
		service.switchCache("a.dat");
		expect("LOADED", host.awaitResult(LIMIT));
		download("a.mp3");
		service.switchCache("b.dat");
		// The test expects switchCache to save under the old name first and then load the new one,
		// so the broadcasts come in that order.
		assertEquals("a.dat", expect("SAVED", host.awaitResult(LIMIT)).getStringExtra(EXTRA + "FILENAME"));
		assertEquals("b.dat", expect("LOADED", host.awaitResult(LIMIT)).getStringExtra(EXTRA + "FILENAME"));
		// b.dat had no file, so the cache the service switched to lacks a.mp3.
		assertFalse(service.contains(url + "a.mp3"));
		service.switchCache("a.dat");
		expect("SAVED", host.awaitResult(LIMIT));
		expect("LOADED", host.awaitResult(LIMIT));
		assertTrue(service.isCached(url + "a.mp3"));
	}
	
	@Test public void aCacheThatCannotBeLoadedOrSavedEndsInError() throws Exception
	{
		download("a.mp3");
		// These bytes are not a serialized object stream, so the loader's ObjectInputStream
		// throws.
		Files.write(host.application.getFileStreamPath("bad.dat").toPath(), "damaged".getBytes());
		expect("ERROR", host.command("LOAD_CACHE", "bad.dat", LIMIT));
		// A failed load leaves the cache in use unchanged.
		assertTrue(service().isCached(url + "a.mp3"));
		// openFileOutput throws IllegalArgumentException for a name that contains a path
		// separator, and the saver turns that into ERROR.
		expect("ERROR", host.command("SAVE_CACHE", "no/such.dat", LIMIT));
	}
	
	@SuppressWarnings("unchecked")
	@Test public void boundClientsUseTheCache() throws Exception
	{
		// The service is reached through onBind, as a bound client would reach it.
		final AudioCacheService service = ((LocalBinder<AudioCacheService>)service().onBind(new Intent())).getService();
		final List<String> changes = new ArrayList<String>();
		service.setListener((fileName, status) -> changes.add(fileName + " " + status));
		service.setStatus("one", ItemState.QUEUED);
		service.setStatusAt("two", 1, ItemState.READY);
		// The test expects each status change to be broadcast as well, so two setter calls give
		// two received intents.
		host.runUntil(() -> host.received.size() == 2, LIMIT);
		assertEquals(Arrays.asList("one QUEUED", "two READY"), changes);
		for(Intent change : host.received)
		{
			// Each broadcast's FILE and STATUS must match the listener's calls, in the same order.
			assertEquals(changes.remove(0), change.getStringExtra(EXTRA + "FILE") + " " + change.getStringExtra(EXTRA + "STATUS"));
		}
		
		final String path = service.createFilePath("one");
		assertNotEquals(path, service.createFilePath("two"));
		assertEquals(service.getCacheDirectory(), new File(path).getParent());
		service.setFilePath("one", path);
		service.setDownloaded("one", true);
		assertTrue(service.contains("one") && service.isCached("one") && !service.isCached("two"));
		// "two" reads NONE because setStatusAt at index 1 filled index 0 with NONE and set only
		// index 1.
		assertEquals(Arrays.asList(path, ItemState.QUEUED, ItemState.NONE), Arrays.asList(service.getFilePath("one"), service.getStatus("one"), service.getStatus("two")));
		// An unknown URI must give an item, not null.
		assertNotNull(service.getItem("unknown"));
	}
}
