/*
 * Tests run each operation through ExampleApplication against an in-process HttpServer on a free
 * loopback port, which is started before each test and stopped after it. A test calls app.request
 * first and only then has Robolectric create HttpOperationService, as Android would after
 * startService. Callbacks arrive on the main looper, so await keeps idling it until the shared
 * listener has recorded something in received, receivedId and receivedExtras. The later tests also
 * idle the looper for simulated minutes or days, and call stopAfterDone or stopServiceNow, to
 * check when the service stops itself.
 */
package com.galriza.httpoperation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;

import com.galriza.httpoperation.example.Example.BodyHandler;
import com.galriza.httpoperation.example.ExampleApplication;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BooleanSupplier;

import org.apache.http.message.BasicNameValuePair;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = ExampleApplication.class)
public class HttpOperationTest {

	/**
	 * Reports TYPE_STREAM, reads the whole stream as UTF-8 and hands the text to BodyHandler's
	 * string handle, so its obj matches what BodyHandler gives for the same body.
	 */
	public static class StreamHandler extends BodyHandler {
		public int getContentType() {
			return TYPE_STREAM;
		}

		public HandledResult handle(InputStream inputStream, Bundle extras) {
			try {
				return handle(new String(inputStream.readAllBytes(), StandardCharsets.UTF_8), extras);
			} catch (IOException e) {
				// The inherited handle(InputStream, Bundle) declares no checked exception, so a
				// read failure has to be rethrown unchecked.
				throw new RuntimeException(e);
			}
		}
	}

	/**
	 * A single shared instance lets errorsReachOnError compare received with List.of(BROKEN) and
	 * confirm that the very object thrown reaches the listener.
	 */
	static final RuntimeException BROKEN = new IllegalStateException("broken");

	public static class BrokenHandler extends BodyHandler {
		public HandledResult handle(String json, Bundle extras) {
			throw BROKEN;
		}
	}

	/** Each callback adds the result, "status body" or the exception; the listener is held here. */
	final List<Object> received = new ArrayList<Object>();
	/**
	 * Only the latest callback's id and extras are kept here, while received accumulates every
	 * callback.
	 */
	long receivedId;
	Bundle receivedExtras;

	/**
	 * onNotOkay flattens status and body into one string, e.g. 404 and "not here" become "404 not
	 * here", so a single equals can check both.
	 */
	final OperationListener listener = new OperationListener() {
		public void onResult(long id, Bundle extras, HandledResult result) {
			receive(id, extras, result);
		}

		public void onError(long id, Bundle extras, IOException e) {
			receive(id, extras, e);
		}

		public void onNotOkay(long id, Bundle extras, int statusCode, String response) {
			receive(id, extras, statusCode + " " + response);
		}

		// Both onError overloads record the exception object itself, so a test can check either
		// its type or its identity.
		public void onError(long id, Bundle extras, Exception e) {
			receive(id, extras, e);
		}
	};

	HttpServer server;
	ExampleApplication app;

	void receive(long id, Bundle extras, Object what) {
		receivedId = id;
		receivedExtras = extras;
		received.add(what);
	}

	@Before
	public void startServer() throws IOException {
		// Port 0 lets the system choose a free port, and a backlog of 0 uses the system default.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			// Answers 404 for /missing, else 200, with the request's body or, for a GET, "hello".
			boolean missing = exchange.getRequestURI().getPath().equals("/missing");
			// A POST's form body is echoed back unchanged, which lets
			// postSendsPairsFormEncodedInOrder read the encoded form from the result's obj.
			byte[] body = exchange.getRequestBody().readAllBytes();
			if (body.length == 0) {
				body = (missing ? "not here" : "hello").getBytes();
			}
			// The Content-Length is the exact byte count, so the client reads the whole body.
			exchange.sendResponseHeaders(missing ? 404 : 200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		// Robolectric builds this instance from the @Config application class.
		app = (ExampleApplication) RuntimeEnvironment.getApplication();
	}

	@After
	public void stopServer() {
		server.stop(0);
	}

	String url(String path) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	/** Idles the main looper, where callbacks arrive, until done holds or 10 s have passed. */
	static void await(BooleanSupplier done) throws InterruptedException {
		// On timeout the loop simply ends without failing, so a missing callback shows up as a
		// failed assertion afterwards.
		long end = System.currentTimeMillis() + 10000;
		while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		// One last idle runs callbacks posted after the condition was last checked.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Requests the operation, does the host's part of startService and waits for one callback. */
	HttpOperationService run(AbstractOperation operation) throws InterruptedException {
		app.request(operation);
		// The service is created only after the request, so the request has to wait until the
		// service starts.
		HttpOperationService service = Robolectric.buildService(HttpOperationService.class).create().get();
		// Waiting for the counter to reach 0 as well as for a callback makes sure the service has
		// finished its work before the test inspects it.
		await(() -> !received.isEmpty() && service.getCounter() == 0);
		return service;
	}

	@Test
	public void getQueuedUntilServiceStartsThenDeliversParsedResult() throws InterruptedException {
		GetOperation operation = new GetOperation(7, url("/hello"), BodyHandler.class, listener);
		Bundle extras = new Bundle();
		operation.setExtras(extras);
		run(operation);
		// Shows that request asked the app to start HttpOperationService.
		assertEquals(HttpOperationService.class.getName(),
				shadowOf(app).getNextStartedService().getComponent().getClassName());
		assertEquals(7, receivedId);
		// assertSame checks that the caller's own Bundle object comes back, both to the listener
		// and inside the result.
		assertSame(extras, receivedExtras);
		HandledResult result = (HandledResult) received.get(0);
		assertSame(extras, result.extras);
		assertEquals("hello", result.obj);
	}

	@Test
	public void postSendsPairsFormEncodedInOrder() throws InterruptedException {
		PostOperation operation = new PostOperation(1, url("/form"), BodyHandler.class, listener);
		operation.addBasicNameValuePairs("name", "Ann");
		operation.addNameValuePair(new BasicNameValuePair("city", "Oslo Lee"));
		run(operation);
		// The pairs keep the order they were added in, and the space in "Oslo Lee" is encoded as
		// "+".
		assertEquals("name=Ann&city=Oslo+Lee", ((HandledResult) received.get(0)).obj);
	}

	@Test
	public void streamHandlerReadsBodyFromStream() throws InterruptedException {
		run(new GetOperation(1, url("/hello"), StreamHandler.class, listener));
		assertEquals("hello", ((HandledResult) received.get(0)).obj);
	}

	@Test
	public void statusOtherThan200GivesNotOkayOnly() throws InterruptedException {
		run(new GetOperation(1, url("/missing"), BodyHandler.class, listener));
		// Comparing the whole list checks that a 404 produces onNotOkay and no other callback.
		assertEquals(List.of("404 not here"), received);
	}

	@Test
	public void errorsReachOnError() throws Exception {
		// Binding and then closing a socket gives a port with no listener, so the connection is
		// refused and an IOException is expected.
		ServerSocket socket = new ServerSocket(0, 0, server.getAddress().getAddress());
		int closedPort = socket.getLocalPort();
		socket.close();
		run(new GetOperation(1, "http://127.0.0.1:" + closedPort + "/", BodyHandler.class, listener));
		assertTrue(received.get(0) instanceof IOException);

		// Cleared because run waits for received to become non-empty again.
		received.clear();
		run(new GetOperation(2, url("/hello"), BrokenHandler.class, listener));
		assertEquals(List.of(BROKEN), received);
	}

	@Test
	public void resultIsCachedWhenNoListenerIsLeft() throws InterruptedException {
		Map<String, HandledResult> cache = new ConcurrentHashMap<String, HandledResult>();
		// With a null listener and both cacheKey and cacher set, the test expects the result to be
		// stored under "greeting".
		GetOperation operation = new GetOperation(1, url("/hello"), BodyHandler.class, null);
		operation.cacheKey = "greeting";
		operation.cacher = cache::put;
		app.request(operation);
		// run is not used here because no listener callback will ever arrive; the wait is on the
		// cache instead.
		Robolectric.buildService(HttpOperationService.class).create();
		await(() -> !cache.isEmpty());
		assertEquals("hello", cache.get("greeting").obj);
	}

	@Test
	public void serviceStopsAfterIdleMinutesUnlessNeverShutDown() throws InterruptedException {
		HttpOperationService service = run(new GetOperation(1, url("/hello"), BodyHandler.class, listener));
		// Still running after 29 idle minutes and stopped after 30, which is the idle limit this
		// test expects by default.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(29));
		assertFalse(shadowOf(service).isStoppedBySelf());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
		assertTrue(shadowOf(service).isStoppedBySelf());
		// Once the host destroys the stopped service, the next request starts it again.
		service.onDestroy();
		shadowOf(app).clearStartedServices();
		app.request(new GetOperation(2, url("/hello"), BodyHandler.class, listener));
		assertNotNull(shadowOf(app).getNextStartedService());

		received.clear();
		// A second service whose idle limit is set before the request arrives.
		HttpOperationService never = Robolectric.buildService(HttpOperationService.class).create().get();
		never.setIdleInMinute(never.NEVER_SHUT_DOWN);
		app.request(new GetOperation(2, url("/hello"), BodyHandler.class, listener));
		await(() -> !received.isEmpty() && never.getCounter() == 0);
		// A full simulated day of idling still does not stop it.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofDays(1));
		assertFalse(shadowOf(never).isStoppedBySelf());
	}

	@Test
	public void stopAfterDoneAndStopServiceNowStopTheService() throws InterruptedException {
		HttpOperationService busy = Robolectric.buildService(HttpOperationService.class).create().get();
		// The service's lock keeps the worker from counting or finishing until stopAfterDone is in.
		synchronized (busy) {
			app.request(new GetOperation(1, url("/hello"), BodyHandler.class, listener));
			app.stopAfterDone();
			// Inside the lock the stop request is posted, but the service must not stop while the
			// request is still pending.
			shadowOf(Looper.getMainLooper()).idle();
			assertFalse(shadowOf(busy).isStoppedBySelf());
		}
		// Once the lock is released the worker finishes, the listener gets its result and the
		// service stops itself.
		await(() -> shadowOf(busy).isStoppedBySelf());
		assertEquals("hello", ((HandledResult) received.get(0)).obj);

		// With nothing queued, stopAfterDone stops the service as soon as the looper is idled.
		HttpOperationService idle = Robolectric.buildService(HttpOperationService.class).create().get();
		app.stopAfterDone();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(shadowOf(idle).isStoppedBySelf());

		HttpOperationService running = Robolectric.buildService(HttpOperationService.class).create().get();
		// No looper idle comes before the assertion, so stopServiceNow stops the service right
		// away.
		app.stopServiceNow();
		assertTrue(shadowOf(running).isStoppedBySelf());

		// An idle limit of -2 is rejected.
		assertThrows(IllegalArgumentException.class, () -> running.setIdleInMinute(-2));
	}
}
