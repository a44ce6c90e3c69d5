// Replacement for the outside image-cache library: a loaded image on its way to its ImageView.
package com.commonsware.cwac.thumbnail;

import android.graphics.drawable.Drawable;
import android.widget.ImageView;

public class ThumbnailMessage implements Runnable {
	private final ImageView imageView;
	private final String url;
	private final Drawable drawable;

	public ThumbnailMessage(ImageView imageView, String url, Drawable drawable) {
		this.imageView = imageView;
		this.url = url;
		this.drawable = drawable;
	}

	/** Sets the image, unless the view has been given another URL since it was asked for. */
	public void run() {
		if (url.equals(imageView.getTag()))
			imageView.setImageDrawable(drawable);
	}
}
