package se.solneria.allakartor;

import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

/**
 * Loads pictures from their URLs off the UI thread and keeps the ones it has loaded.
 */
public class DrawableManager {
	private final Map<String, Drawable> drawableMap = new HashMap<String, Drawable>();

	private Drawable fetchDrawable(String urlString) {
		synchronized (drawableMap) {
			if (drawableMap.containsKey(urlString))
				return drawableMap.get(urlString);
		}
		try {
			InputStream is = new URL(urlString).openStream();
			Drawable drawable = Drawable.createFromStream(is, "src");
			is.close();
			if (drawable != null)
				synchronized (drawableMap) {
					drawableMap.put(urlString, drawable);
				}
			return drawable;
		} catch (Exception e) {
			Log.e("DrawableManager", "fetchDrawable failed: " + e);
			return null;
		}
	}

	/** Sets the picture on the view, on the UI thread, once it is loaded. */
	public void fetchDrawableOnThread(final String urlString, final ImageView imageView) {
		final Handler handler = new Handler(Looper.getMainLooper());
		new Thread(new Runnable() {
			public void run() {
				final Drawable drawable = fetchDrawable(urlString);
				if (drawable != null)
					handler.post(new Runnable() {
						public void run() {
							imageView.setImageDrawable(drawable);
						}
					});
			}
		}).start();
	}
}
