/*
 * Sets up each test's host side: a loopback HTTP server, started per test, serves files from a
 * temporary folder by request path, and the JVM's HTTP proxy properties point at it so the app's
 * own URLs reach it unchanged. The handler can hold one named file at half its length until the
 * gate latch opens, so tests can look at a download midway. Subclasses write served files with
 * serve(name, content), open the activity with open() and poll for background results with
 * waitFor, which idles the main looper between checks. stop() opens the gate before stopping the
 * server.
 */
package me.dranoro.babymusic;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * The host's part for the tests: each test's own files served on loopback, with the app pointed at
 * them through the JVM's proxy settings, and the app's storage folder babymusic/.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppHost {
	/**
	 * A fresh folder for each test, so one test's served files are never seen by another.
	 */
	@Rule
	public TemporaryFolder served = new TemporaryFolder();
	/** A served file of this name is sent half, then held until the gate opens. */
	protected String gated;
	/**
	 * Counted down by a test or by stop(); once at zero, await returns at once, so every later
	 * gated response goes straight through.
	 */
	protected final CountDownLatch gate = new CountDownLatch(1);
	protected File dir;
	private HttpServer server;

	@Before
	public void serve() throws IOException {
		// Port 0 lets the system pick a free port, which is read back from getAddress() for the
		// proxy properties and url().
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		// A cached pool gives each exchange its own thread, so a response held at the gate doesn't
		// stall other requests, such as the list or a second file.
		server.setExecutor(Executors.newCachedThreadPool());
		server.createContext("/", exchange -> {
			// Through the proxy the request URI is absolute, but only its path is used: a request
			// for any host with path /babymusic/1.jpg maps to babymusic/1.jpg under the served
			// folder.
			File file = new File(served.getRoot(), exchange.getRequestURI().getPath());
			if (!file.isFile()) {
				exchange.sendResponseHeaders(404, -1);
				exchange.close();
				return;
			}
			byte[] body = Files.readAllBytes(file.toPath());
			// For a gated 20000-byte file, half is 10000, yet the header below announces all
			// 20000, so the client sees a body that is still in transit rather than one that has
			// ended.
			int half = file.getName().equals(gated) ? body.length / 2 : body.length;
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body, 0, half);
				if (half < body.length) {
					// The first half is pushed out before blocking, so the client's progress can
					// reach 50% while the rest is held.
					out.flush();
					// The wait is capped at 10 seconds and its result is ignored, so the second
					// half is sent even if the gate never opens.
					gate.await(10, TimeUnit.SECONDS);
					out.write(body, half, body.length - half);
				}
			} catch (InterruptedException e) {
				// The handler may only throw IOException, so the interrupt is wrapped in one and
				// the exchange fails for the client.
				throw new IOException(e);
			}
		});
		server.start();
		// These JVM-wide properties send the app's plain-http connections to this server; the next
		// test's setup overwrites them with its own port.
		System.setProperty("http.proxyHost", server.getAddress().getHostString());
		System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
		// The app's storage folder, which tests fill before opening the app and check afterwards.
		dir = new File(Environment.getExternalStorageDirectory(), "babymusic");
	}

	@After
	public void stop() {
		// Opening the gate first lets a handler still holding half a file finish instead of
		// sitting out its 10 seconds.
		gate.countDown();
		server.stop(0);
	}

	protected String url(String path) {
		return "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort() + "/" + path;
	}

	protected void serve(String name, byte[] content) throws IOException {
		// Served names sit under babymusic/, so serve("1.jpg", …) answers the request path
		// /babymusic/1.jpg.
		write(new File(served.getRoot(), "babymusic/" + name), content);
	}

	protected static void write(File file, byte[] content) throws IOException {
		// Creates missing parent folders, such as the app's babymusic folder before the app has
		// ever run.
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), content);
	}

	protected static byte[] utf8(String text) {
		return text.getBytes(StandardCharsets.UTF_8);
	}

	/** Idles the main looper while the app's threads work, until done or 10 seconds. */
	protected static void waitFor(BooleanSupplier done) {
		// 500 rounds with a 20 ms sleep each give about 10 seconds, plus the time spent idling and
		// checking.
		for (int i = 0; i < 500; i++) {
			// Idling runs work posted to the main thread, such as results handed back by the app's
			// background threads, before the condition is checked.
			shadowOf(Looper.getMainLooper()).idle();
			if (done.getAsBoolean()) {
				return;
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
		fail("timed out");
	}

	protected static BabyMusic open() {
		// setup() takes the activity through create, start and resume, so work begun in those
		// callbacks is already under way when this returns.
		return Robolectric.buildActivity(BabyMusic.class).setup().get();
	}

	protected static MusicListAdapter adapter(BabyMusic app) {
		return (MusicListAdapter) ((GridView) app.findViewById(R.id.gridview)).getAdapter();
	}

	protected static View row(BabyMusic app, int position) {
		// Builds a new view for the position instead of reading a laid-out child, so a row can be
		// checked without any layout pass.
		return adapter(app).getView(position, null, (GridView) app.findViewById(R.id.gridview));
	}
}
