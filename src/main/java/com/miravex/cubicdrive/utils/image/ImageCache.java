/*
 * Two-level bitmap cache keyed by string. Memory is an LRU sized in kilobytes. Disk holds PNG
 * files in a cache subdirectory, named by the MD5 hex of the key. addBitmapToCache puts a bitmap
 * in memory and queues it in mNotOnDisk, and flush() writes the queue out and empties it. A disk
 * hit is copied back into memory. close() flushes before evicting, so no queued bitmap is lost.
 */
package com.miravex.cubicdrive.utils.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.LruCache;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;

/**
 * Thumbnails in a memory LRU and as files in the app's cache directory. Bitmaps added are
 * written to disk by flush().
 */
public class ImageCache {
	private LruCache<String, Bitmap> mMemoryCache;
	private File mDiskCacheDir;
	/**
	 * Its own monitor guards it, because ImageResizer adds bitmaps from background tasks while
	 * flush() may run on another thread.
	 */
	private final Map<String, Bitmap> mNotOnDisk = new HashMap<String, Bitmap>();

	public ImageCache(ImageCacheParams cacheParams) {
		mDiskCacheDir = cacheParams.diskCacheDir;
		mMemoryCache = new LruCache<String, Bitmap>(cacheParams.memCacheSize) {
			@Override
			protected int sizeOf(String key, Bitmap bitmap) {
				// Sizes are counted in KB, at least 1 each: a 96x96 ARGB_8888 bitmap is 36864
				// bytes, so it counts as 36.
				return Math.max(1, bitmap.getByteCount() / 1024);
			}
		};
	}

	public Bitmap getBitmapFromMemCache(String key) {
		return mMemoryCache.get(key);
	}

	public Bitmap getBitmapFromDiskCache(String key) {
		File file = new File(mDiskCacheDir, hashKey(key));
		// A missing or undecodable file gives null and leaves memory unchanged.
		Bitmap bitmap = file.exists() ? BitmapFactory.decodeFile(file.getPath()) : null;
		if (bitmap != null) {
			mMemoryCache.put(key, bitmap);
		}
		return bitmap;
	}

	public void addBitmapToCache(String key, Bitmap bitmap) {
		mMemoryCache.put(key, bitmap);
		synchronized (mNotOnDisk) {
			mNotOnDisk.put(key, bitmap);
		}
	}

	public void flush() {
		synchronized (mNotOnDisk) {
			mDiskCacheDir.mkdirs();
			for (Map.Entry<String, Bitmap> entry : mNotOnDisk.entrySet()) {
				try {
					FileOutputStream out = new FileOutputStream(new File(mDiskCacheDir,
							hashKey(entry.getKey())));
					try {
						entry.getValue().compress(Bitmap.CompressFormat.PNG, 100, out);
					} finally {
						out.close();
					}
				} catch (IOException e) {
				}
			}
			// The queue is cleared even for entries whose write failed, so those are not tried
			// again.
			mNotOnDisk.clear();
		}
	}

	public void close() {
		flush();
		// Evicting after flush() means every queued bitmap is already on disk.
		mMemoryCache.evictAll();
	}

	private static String hashKey(String key) {
		try {
			// Signum 1 keeps the digest positive. toString(16) drops leading zeros, so names can
			// be shorter than 32 characters. If MD5 is unavailable, the decimal hashCode is used
			// instead.
			return new BigInteger(1, MessageDigest.getInstance("MD5").digest(
					key.getBytes())).toString(16);
		} catch (NoSuchAlgorithmException e) {
			return String.valueOf(key.hashCode());
		}
	}

	public static class ImageCacheParams {
		File diskCacheDir;
		/** in kilobytes */
		int memCacheSize = 1024 * 5;

		public ImageCacheParams(Context context, String uniqueName) {
			// Caches built with the same uniqueName share one directory, as in AlbumTest.
			diskCacheDir = new File(context.getCacheDir(), uniqueName);
		}

		/**
		 * The memory cache's share of the app's memory.
		 */
		public void setMemCacheSizePercent(float percent) {
			// The sum is done in float: 0.25 with maxMemory 67108864 gives 16777216 / 1024 = 16384
			// KB.
			memCacheSize = Math.round(percent * Runtime.getRuntime().maxMemory() / 1024);
		}
	}
}
