// Replacement for the outside image-cache library: downloads images by URL off the UI thread,
// keeps them on disk under the cache's root and the most recent ones in memory, and sends each to
// its ImageView through the bus.
package com.commonsware.cwac.cache;

import android.graphics.drawable.Drawable;
import android.util.Log;
import android.widget.ImageView;

import com.commonsware.cwac.thumbnail.ThumbnailBus;
import com.commonsware.cwac.thumbnail.ThumbnailMessage;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.LinkedHashMap;
import java.util.Map;

public class SimpleWebImageCache<B extends ThumbnailBus, M extends ThumbnailMessage> extends CacheBase {
	private final B bus;
	private final Map<String, Drawable> memory;

	public SimpleWebImageCache(File cacheRoot, DiskCachePolicy policy, final int maxSize, B bus) {
		super(cacheRoot, policy);
		this.bus = bus;
		memory = new LinkedHashMap<String, Drawable>(16, 0.75f, true) {
			@Override
			protected boolean removeEldestEntry(Map.Entry<String, Drawable> eldest) {
				return size() > maxSize;
			}
		};
	}

	/** Loads the image at the URL and sends it to the view. */
	public void handleImageView(final ImageView imageView, final String url) {
		new Thread(new Runnable() {
			public void run() {
				Drawable drawable = get(url);
				if (drawable != null)
					bus.send(new ThumbnailMessage(imageView, url, drawable));
			}
		}).start();
	}

	private Drawable get(String url) {
		synchronized (memory) {
			if (memory.containsKey(url))
				return memory.get(url);
		}
		try {
			File file = cacheFile(url);
			byte[] bytes = file.exists() ? read(new FileInputStream(file)) : read(new URL(url).openStream());
			if (!file.exists())
				write(file, bytes);
			Drawable drawable = Drawable.createFromStream(new ByteArrayInputStream(bytes), url);
			synchronized (memory) {
				memory.put(url, drawable);
			}
			return drawable;
		} catch (Exception e) {
			Log.e("SimpleWebImageCache", "can't load " + url + ": " + e);
			return null;
		}
	}

	/** Keeps the bytes on disk; where the root can't be written, the image stays in memory only. */
	private static void write(File file, byte[] bytes) {
		try {
			file.getParentFile().mkdirs();
			FileOutputStream out = new FileOutputStream(file);
			out.write(bytes);
			out.close();
		} catch (java.io.IOException e) {
			Log.w("SimpleWebImageCache", "can't keep " + file + ": " + e);
		}
	}

	private static byte[] read(InputStream in) throws java.io.IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		for (int n; (n = in.read(buffer)) > 0; )
			bytes.write(buffer, 0, n);
		in.close();
		return bytes.toByteArray();
	}
}
