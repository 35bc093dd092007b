/*
 * Shared plumbing for the tests. The server's URL goes into a system property that Http reads, and
 * that property doubles as the "already started" flag. startExample and await pump the Robolectric
 * main looper until a condition holds. finish shuts AppC down and waits for its static status to
 * return to NONE, so the next test starts clean.
 */
package net.dravivan.sdk;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import net.dravivan.example.ExampleActivity;

import org.robolectric.Robolectric;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.util.concurrent.Callable;

/**
 * Starts stubs/server.py once for the test run on a free local port and points the SDK at it.
 */
final class StubServer {
	static void start() throws Exception {
		// Locking on System.class and checking the property first launches the server once, even
		// if two tests call start together.
		synchronized (System.class) {
			if (System.getProperty(Http.SERVER_PROPERTY) != null) {
				return;
			}
			int port;
			// Binding port 0 gets a free port from the OS; the socket is closed again so the
			// server can take that port.
			try (ServerSocket socket = new ServerSocket(0)) {
				port = socket.getLocalPort();
			}
			Process process = new ProcessBuilder("python3", "stubs/server.py", String.valueOf(port)).start();
			Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
			// Blocks until the server prints its first line, so no request is sent before it is
			// ready.
			new BufferedReader(new InputStreamReader(process.getInputStream())).readLine();
			System.setProperty(Http.SERVER_PROPERTY, "http://127.0.0.1:" + port + "/");
		}
	}

	/**
	 * Starts the example app and waits for onStarted(true).
	 */
	static ExampleActivity startExample() throws Exception {
		ExampleActivity activity = Robolectric.buildActivity(ExampleActivity.class).setup().get();
		await(() -> activity.status.getText().toString().startsWith("onStarted(true)"));
		return activity;
	}

	/**
	 * Runs the main looper until the condition holds (at most 20 s).
	 */
	static void await(Callable<Boolean> condition) throws Exception {
		// 400 rounds of 50 ms give the 20 s limit; each round idles the main looper so posted
		// callbacks can run.
		for (int i = 0; i < 400 && !condition.call(); i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		// One last check after the loop, so a condition that first holds on the final round is not
		// reported as a timeout.
		if (!condition.call()) {
			throw new AssertionError("timed out");
		}
	}

	/**
	 * AppC.finish() and its wait: AppC keeps its state in statics between tests.
	 */
	static void finish(AppC appC) throws Exception {
		appC.finish();
		await(() -> Init.sStatus == AppC.Status.NONE);
	}
}
