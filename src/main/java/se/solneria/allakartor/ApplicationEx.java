/*
 * Holds one app-wide web image cache that activities reach through getSimpleWebImageCache. The
 * cache is wired to a thumbnail bus and to a disk policy that ages files out.
 */
package se.solneria.allakartor;

import android.app.Application;

import com.commonsware.cwac.cache.CacheBase;
import com.commonsware.cwac.cache.SimpleWebImageCache;
import com.commonsware.cwac.thumbnail.ThumbnailBus;
import com.commonsware.cwac.thumbnail.ThumbnailMessage;

import java.io.File;

public class ApplicationEx extends Application  {

	private ThumbnailBus bus = new ThumbnailBus();
	private CacheBase.DiskCachePolicy policy = new CacheBase.DiskCachePolicy() {
        // Ejects a cached file once its last-modified time is more than 43,200,000 ms old, which
        // is 12 hours.
        public boolean eject(File file) {
          return(System.currentTimeMillis()-file.lastModified() > 43200000);
        }
    };
    
    private File cacheRoot=new File("/data/data/se.solneria.allakartor");
    private SimpleWebImageCache<ThumbnailBus, ThumbnailMessage> simpleWebImageCache = new SimpleWebImageCache<ThumbnailBus, ThumbnailMessage>(cacheRoot, policy, 50, bus);
    
	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onTerminate() {
		super.onTerminate();
	}
	
	/**
	 * Every caller gets the same instance, which is built by the field initializer when the
	 * application object is constructed.
	 */
	public SimpleWebImageCache<ThumbnailBus, ThumbnailMessage> getSimpleWebImageCache() {
		return simpleWebImageCache;
	}
}
