/*
 * Exercises AudioCacheService through its action intents: download, overwrite, delete, cancel,
 * switching, saving and loading the cache index, and failed fetches. The test calls onStartCommand
 * itself, collects every AudioCache broadcast in received, and uses deliver() to run the helper
 * services the cache service starts, one at a time on the test thread. A loopback HTTP server
 * supplies four responses: normal audio, an HTML page, a 404, and a slow body that stalls until
 * the gate latch opens. The fields received, audio and gate are shared between the test thread,
 * the server threads and the main looper.
 */
package com.mivorio.dev614192.app765048;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * AudioCacheService driven by its intents, with the test playing the system's part: it hands the
 * services the service starts to FileDownloader, AudioCacheSaver and AudioCacheLoader, and a
 * local HTTP server serves the audio.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
	/**
	 * Prefix shared by every action, extra and broadcast name used below.
	 */
	private static final String P = "com.mivorio.dev614192.app765048.";
	private static final String FROM_URI = P + "extra.FROM_URI", TO_PATH = P + "extra.TO_PATH", FILE = P + "extra.FILE";

	/**
	 * Filled by the receiver on the main looper, so entries appear only after the looper has been
	 * idled.
	 */
	private final List<Intent> received = new ArrayList<>();
	/**
	 * Holds the slow response halfway, and tearDown releases it so that a handler still waiting
	 * does not sit out its full 10 seconds.
	 */
	private final CountDownLatch gate = new CountDownLatch(1);
	/**
	 * Volatile because server threads read it while the test thread may replace it before the
	 * overwrite download.
	 */
	private volatile byte[] audio = "ID3 first version of the audio".getBytes();
	private HttpServer server;
	private String base;
	private Application app;
	private AudioCacheService service;

	@Before
	public void setUp() throws Exception {
		// Marks external storage as mounted before the service is created, so that any
		// storage-state check in the code under test finds it available.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Port 0 lets the system choose a free port; base is built from the real port once the
		// server has started.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// A pooled executor lets the slow handler block on the gate without stalling other
		// requests.
		server.setExecutor(Executors.newCachedThreadPool());
		server.createContext("/a.mp3", ex -> send(ex, 200, "audio/mpeg", audio));
		server.createContext("/page.mp3", ex -> send(ex, 200, "text/html; charset=utf-8", "<html></html>".getBytes()));
		server.createContext("/gone.mp3", ex -> send(ex, 404, "audio/mpeg", "no".getBytes()));
		server.createContext("/slow.mp3", ex -> {
			ex.getResponseHeaders().set("Content-Type", "audio/mpeg");
			// A length of 0 makes the server send a chunked body of unknown size; the flush pushes
			// the first copy to the client while the second copy waits on the gate.
			ex.sendResponseHeaders(200, 0);
			OutputStream out = ex.getResponseBody();
			out.write(audio);
			out.flush();
			try {
				gate.await(10, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
			out.write(audio);
			out.close();
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
		app = RuntimeEnvironment.getApplication();
		IntentFilter filter = new IntentFilter();
		// The nine AudioCache broadcast actions the tests inspect; FileDownloader's own broadcasts
		// are not listened for.
		for (String a : new String[] { "STATUS_CHANGE", "DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "ERROR", "SAVED", "LOADED", "CANCELLED" }) {
			filter.addAction(P + "AudioCache.broadcast." + a);
		}
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		app.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				received.add(intent);
			}
		}, filter, Context.RECEIVER_NOT_EXPORTED);
		// The service is only created here, never started by the system; each test drives it by
		// calling onStartCommand.
		service = Robolectric.buildService(AudioCacheService.class).create().get();
	}

	@After
	public void tearDown() {
		gate.countDown();
		server.stop(0);
	}

	private static void send(HttpExchange ex, int code, String type, byte[] body) throws java.io.IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		// The 404 still sends an audio content type, so only the status code can make that
		// download fail.
		ex.sendResponseHeaders(code, body.length);
		ex.getResponseBody().write(body);
		ex.close();
	}

	private Intent action(String name, String extra, Object value) {
		Intent intent = new Intent(P + "AudioCache.action." + name, null, app, AudioCacheService.class);
		// Only string extras can be passed through this helper, because of the cast.
		if (extra != null) intent.putExtra(P + "extra." + extra, (String) value);
		return intent;
	}

	private void start(AudioCacheService s, Intent intent) {
		// The startId is always 1; idling afterwards delivers the broadcasts the command posted.
		s.onStartCommand(intent, 0, 1);
		idle();
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs every service the app started, as the system would, until none is left. */
	private void deliver() {
		Intent i;
		while ((i = shadowOf(app).getNextStartedService()) != null) {
			String c = i.getComponent().getClassName();
			if (c.equals(FileDownloader.class.getName())) {
				Robolectric.buildService(FileDownloader.class, i).create().get().onHandleIntent(i);
			} else if (c.equals(AudioCacheSaver.class.getName())) {
				Robolectric.buildService(AudioCacheSaver.class, i).create().get().onHandleIntent(i);
			} else {
				Robolectric.buildService(AudioCacheLoader.class, i).create().get().onHandleIntent(i);
			}
			idle();
		}
	}

	private static void await(BooleanSupplier condition) throws InterruptedException {
		// Polls up to 500 times at 10 ms, roughly five seconds, idling the looper on each pass,
		// then asserts so that a timeout fails the test.
		for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
			Thread.sleep(10);
			idle();
		}
		assertTrue(condition.getAsBoolean());
	}

	private List<Intent> got(String name) {
		List<Intent> result = new ArrayList<>();
		for (Intent i : received) {
			if ((P + "AudioCache.broadcast." + name).equals(i.getAction())) result.add(i);
		}
		return result;
	}

	private List<String> statuses(String url) {
		List<String> result = new ArrayList<>();
		for (Intent i : got("STATUS_CHANGE")) {
			// Only STATUS_CHANGE broadcasts whose FILE extra equals the url count, kept in arrival
			// order.
			if (url.equals(i.getStringExtra(FILE))) result.add(i.getStringExtra(P + "extra.STATUS"));
		}
		return result;
	}

	private String download(String path) {
		String url = base + path;
		start(service, action("DOWNLOAD", "FROM_URI", url));
		deliver();
		return url;
	}

	@Test
	public void downloadFetchesTheFileOnceAndAgainOnOverwrite() throws Exception {
		String url = base + "/a.mp3";
		Intent intent = action("DOWNLOAD", "FROM_URI", url).putExtra(P + "extra.AUTOPLAY", true);
		start(service, intent);
		deliver();

		assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "DOWNLOADED"), statuses(url));
		File file = new File(service.getFilePath(url));
		assertArrayEquals(audio, Files.readAllBytes(file.toPath()));
		assertTrue(service.isDownloaded(url));
		Intent done = got("DOWNLOADED").get(0);
		assertEquals(url, done.getStringExtra(FROM_URI));
		assertEquals(file.getPath(), done.getStringExtra(TO_PATH));
		assertTrue(done.getBooleanExtra(P + "extra.AUTOPLAY", false));

		// A second request without OVERWRITE starts no service and only reports ALREADY_IN_CACHE,
		// leaving the item READY.
		start(service, intent);
		assertNull(shadowOf(app).getNextStartedService());
		assertEquals(file.getPath(), got("ALREADY_IN_CACHE").get(0).getStringExtra(TO_PATH));
		assertEquals(CacheItem.Status.READY, service.getStatus(url));

		audio = "ID3 second version".getBytes();
		start(service, intent.putExtra(P + "extra.OVERWRITE", true));
		deliver();
		assertArrayEquals(audio, Files.readAllBytes(file.toPath()));
		// The READY in the middle comes from the repeated request, and the overwrite then runs the
		// full QUEUED, DOWNLOADING, DOWNLOADED sequence again.
		assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "DOWNLOADED", "READY", "QUEUED", "DOWNLOADING", "DOWNLOADED"), statuses(url));
	}

	@Test
	public void deleteRemovesTheFileAndKeepsTheItem() throws Exception {
		String url = download("/a.mp3");
		File file = new File(service.getFilePath(url));
		assertTrue(file.exists());

		start(service, action("DELETE", "FROM_URI", url));
		// DELETED arrives asynchronously and through no started service, so the test polls for it
		// instead of calling deliver().
		await(() -> !got("DELETED").isEmpty());

		assertFalse(file.exists());
		assertFalse(service.isDownloaded(url));
		// After the delete the item keeps READY as its status even though isDownloaded turns
		// false.
		assertEquals(CacheItem.Status.READY, service.getStatus(url));
		assertEquals(file.getPath(), got("DELETED").get(0).getStringExtra(TO_PATH));
	}

	@Test
	public void cancelDuringDownloadEndsCancelledWithoutFile() throws Exception {
		String url = base + "/slow.mp3";
		service.download(url, false, false);
		// The downloader runs on its own thread because the slow response blocks its read until
		// the gate opens.
		Intent request = shadowOf(app).getNextStartedService();
		FileDownloader downloader = Robolectric.buildService(FileDownloader.class, request).create().get();
		Thread worker = new Thread(() -> downloader.onHandleIntent(request));
		worker.start();
		await(() -> service.getStatus(url) == CacheItem.Status.DOWNLOADING);

		service.cancelDownload(url);
		Intent cancel = shadowOf(app).getNextStartedService();
		assertEquals(P + "FileDownloader.action.CANCEL", cancel.getAction());
		// The cancel intent goes to the same downloader instance while its worker is still
		// blocked; opening the gate then lets the read resume so the worker can end as cancelled,
		// leaving neither the file nor its .part companion.
		downloader.onStartCommand(cancel, 0, 2);
		gate.countDown();
		worker.join(5000);
		await(() -> service.getStatus(url) == CacheItem.Status.CANCELLED);

		assertFalse(service.isDownloaded(url));
		assertFalse(new File(service.getFilePath(url)).exists());
		assertFalse(new File(service.getFilePath(url) + ".part").exists());
	}

	@Test
	public void cacheIndexSurvivesSwitchSaveAndLoadInANewService() {
		String url = base + "/a.mp3";
		service.switchCache("one.dat");
		deliver();
		assertEquals("one.dat", got("LOADED").get(0).getStringExtra(P + "extra.FILENAME"));
		assertFalse(service.hasItem(url));
		service.setFilePath(url, "/somewhere/a.mp3");
		service.setDownloaded(url, true);

		// switching saves one.dat, then loads two.dat, which isn't there: an empty index
		service.switchCache("two.dat");
		// One SAVED broadcast shows that switching wrote one.dat before it loaded two.dat.
		deliver();
		assertEquals(1, got("SAVED").size());
		assertFalse(service.hasItem(url));

		// A fresh service instance sees only what was saved to one.dat, which shows the index
		// survives outside the service that wrote it.
		AudioCacheService other = Robolectric.buildService(AudioCacheService.class).create().get();
		start(other, action("LOAD_CACHE", "FILENAME", "one.dat"));
		deliver();
		assertTrue(other.isDownloaded(url));
		assertEquals("/somewhere/a.mp3", other.getFilePath(url));
		other.setStatus(url, CacheItem.Status.QUEUED);
		idle();
		// The earlier setFilePath and setDownloaded calls broadcast no status for this url, so
		// QUEUED is the only entry.
		assertEquals(Arrays.asList("QUEUED"), statuses(url));
	}

	@Test
	public void htmlPageAndHttpErrorEndInError() {
		for (String path : new String[] { "/page.mp3", "/gone.mp3" }) {
			String url = download(path);
			assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "ERROR"), statuses(url));
			assertFalse(service.isDownloaded(url));
			assertFalse(new File(service.getFilePath(url)).exists());
		}
		List<Intent> errors = got("ERROR");
		assertEquals(base + "/page.mp3", errors.get(0).getStringExtra(FILE));
		// The error message carries the cause: the HTML content type for the page and the status
		// code 404 for the missing file.
		assertTrue(errors.get(0).getStringExtra(P + "extra.ERROR_MESSAGE").contains("text/html"));
		assertEquals(base + "/gone.mp3", errors.get(1).getStringExtra(FILE));
		assertTrue(errors.get(1).getStringExtra(P + "extra.ERROR_MESSAGE").contains("404"));
	}

	@Test
	public void resultForAUrlNotInTheIndexIsIgnored() {
		String url = base + "/other.mp3";
		// A downloader result for a url the index never held neither creates an item nor leads the
		// service to broadcast anything.
		Intent result = new Intent(P + "FileDownloader.broadcast.DOWNLOADED").putExtra(FROM_URI, url).putExtra(TO_PATH, "/x");
		app.sendBroadcast(result.addCategory(Intent.CATEGORY_DEFAULT));
		idle();
		assertFalse(service.hasItem(url));
		assertTrue(received.isEmpty());
	}
}
