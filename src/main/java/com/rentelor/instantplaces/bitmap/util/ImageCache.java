/*
 * Holds bitmaps in LruCache instances sized by byte count, one per unique name, in a static map.
 * Every screen that asks for the same name shares one cache for as long as the process lives.
 */
package com.rentelor.instantplaces.bitmap.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.LruCache;

import java.util.HashMap;

/**
 * A memory cache of bitmaps, one per unique name, kept for the whole app.
 */
public class ImageCache {
	/**
	 * Guarded by the synchronized findOrCreateCache; entries are never removed.
	 */
	private static final HashMap<String, ImageCache>	CACHES	= new HashMap<String, ImageCache>();

	private final LruCache<String, Bitmap>				mMemoryCache;

	public static class ImageCacheParams {
		public String	uniqueName;
		/**
		 * Bytes; 0 takes an eighth of the app's memory class.
		 */
		public int		memCacheSize;

		public ImageCacheParams(String uniqueName) {
			this.uniqueName = uniqueName;
		}
	}

	private ImageCache(int memCacheSize) {
		mMemoryCache = new LruCache<String, Bitmap>(memCacheSize) {
			@Override
			protected int sizeOf(String key, Bitmap bitmap) {
				// Counting entries in bytes turns the LruCache limit into a byte budget.
				return bitmap.getByteCount();
			}
		};
	}

	/**
	 * The cache named in params, made on first use.
	 */
	public static synchronized ImageCache findOrCreateCache(Context context, ImageCacheParams params) {
		ImageCache cache = CACHES.get(params.uniqueName);
		if (cache == null) {
			// The size counts only when the cache is first created; a later call with another
			// memCacheSize gets the existing cache. With a memory class of 64, a size of 0 gives
			// 1024 * 1024 * 64 / 8 = 8388608 bytes.
			int size = params.memCacheSize > 0 ? params.memCacheSize : 1024 * 1024 * Utils.getMemoryClass(context) / 8;
			cache = new ImageCache(size);
			CACHES.put(params.uniqueName, cache);
		}
		return cache;
	}

	public static ImageCache findOrCreateCache(Context context, String uniqueName) {
		return findOrCreateCache(context, new ImageCacheParams(uniqueName));
	}

	public void addBitmapToCache(String data, Bitmap bitmap) {
		mMemoryCache.put(data, bitmap);
	}

	public Bitmap getBitmapFromMemCache(String data) {
		return mMemoryCache.get(data);
	}
}
