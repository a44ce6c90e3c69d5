package se.solneria.allakartor;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import venueservice.VenueServer;

/** Starts the replacement web service and waits for the app's background work. */
final class TestSupport {
	private static VenueServer server;

	/** Starts the replacement web service once and points the app at it. */
	static synchronized void useServer() {
		if (server == null)
			server = VenueServer.start(0);
		System.setProperty(Downloader.SERVICE_PROPERTY, "http://127.0.0.1:" + server.getPort());
	}

	/** Points the app at a port of this machine where nothing listens. */
	static void useNoServer() {
		System.setProperty(Downloader.SERVICE_PROPERTY, "http://127.0.0.1:9");
	}

	static Intent site(String name, String title) {
		return new Intent().putExtra("map_name", name).putExtra("map_title", title);
	}

	/** Runs the main looper until the condition holds, for ten seconds at most. */
	static void waitUntil(Callable<Boolean> condition) throws Exception {
		long deadline = System.currentTimeMillis() + 10000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call())
				return;
			if (System.currentTimeMillis() > deadline)
				fail("timed out");
			Thread.sleep(20);
		}
	}

	/** The texts of the view with this id in each row of the list. */
	static List<String> column(ListView list, int id) {
		List<String> texts = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View view = list.getAdapter().getView(i, null, list).findViewById(id);
			if (view != null)
				texts.add(((TextView) view).getText().toString());
		}
		return texts;
	}
}
