// Replacement for the outside image-cache library: a cache of files under one root folder,
// which drops each file that its policy ejects.
package com.commonsware.cwac.cache;

import java.io.File;

public class CacheBase {
	public interface DiskCachePolicy {
		boolean eject(File file);
	}

	private final File cacheRoot;
	private final DiskCachePolicy policy;

	public CacheBase(File cacheRoot, DiskCachePolicy policy) {
		this.cacheRoot = cacheRoot;
		this.policy = policy;
	}

	/** The cache's file for a key; a file the policy ejects is deleted first. */
	protected File cacheFile(String key) {
		File file = new File(cacheRoot, Integer.toHexString(key.hashCode()) + "-" + key.length());
		if (file.exists() && policy.eject(file))
			file.delete();
		return file;
	}
}
