// Replacement for the outside image-cache library: carries loaded images to the UI thread.
package com.commonsware.cwac.thumbnail;

import android.os.Handler;
import android.os.Looper;

public class ThumbnailBus {
	public void send(ThumbnailMessage message) {
		new Handler(Looper.getMainLooper()).post(message);
	}
}
