package ru.daltatro.jedi.client;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.net.ServerSocket;
import java.util.concurrent.Callable;

/** What every screen test shares: where the app's http:// requests go, and waiting for a screen. */
final class Screens {
	private Screens() {
	}

	/** Sends every http:// request of the app to this machine's port. */
	static void proxyTo(int port) {
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(port));
	}

	/** A port of this machine where nothing listens. */
	static int deadPort() throws Exception {
		ServerSocket socket = new ServerSocket(0);
		socket.close();
		return socket.getLocalPort();
	}

	/** Runs the main looper until the condition holds (background tasks run on real threads). */
	static void waitFor(Callable<Boolean> condition) throws Exception {
		long deadline = System.currentTimeMillis() + 20000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) {
				return;
			}
			if (System.currentTimeMillis() > deadline) {
				fail("the screen did not show what was awaited");
			}
			Thread.sleep(20);
		}
	}
}
