/*
 * Shows an image in an ImageView from the SQLite copy when there is one. It then starts a thread
 * that downloads the URL, stores the bytes and posts the decoded bitmap to the main thread. The
 * view's tag ties the view to its latest URL, so a late download for an older URL is dropped.
 */
package com.rentelor.instantplaces.threads;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.ImageView;

import com.rentelor.instantplaces.bitmap.util.ImageFetcher;
import com.rentelor.instantplaces.database.DatabaseHandler;

import java.io.IOException;

/**
 * Downloads images off the main thread for the screens, keeping each downloaded copy in the
 * DatabaseHandler cache.
 */
public class ThreadHandler {

	/**
	 * CACHE_AND_FRESH shows the cached copy at once and then the freshly downloaded one.
	 */
	public enum CacheMode {
		CACHE_AND_FRESH
	}

	private static final String	TAG	= ThreadHandler.class.getName();

	private DatabaseHandler		dbHandler;
	private Handler				handler;

	public ThreadHandler(Context context) {
		dbHandler = new DatabaseHandler(context);
		handler = new Handler(Looper.getMainLooper());
	}

	/**
	 * Must be called on the main thread. The view is tagged with url, so a row that has since been
	 * bound to another image keeps that one.
	 */
	public void makeImageDownloader(final String url, CacheMode mode, final ImageView imageView) {
		imageView.setTag(url);
		// This database read and the decode below happen on the calling main thread.
		byte[] cached = dbHandler.getData(url);
		if (cached != null) {
			imageView.setImageBitmap(BitmapFactory.decodeByteArray(cached, 0, cached.length));
		}
		new Thread() {
			@Override
			public void run() {
				try {
					final byte[] data = ImageFetcher.download(url);
					final Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
					// Bytes that don't decode are neither stored nor shown, so the cache holds
					// only images.
					if (bitmap == null) {
						return;
					}
					dbHandler.putData(url, data);
					handler.post(new Runnable() {
						public void run() {
							// The tag is compared with equals, so a view since retagged with
							// another URL or a non-String keeps what it shows.
							if (url.equals(imageView.getTag())) {
								imageView.setImageBitmap(bitmap);
							}
						}
					});
				} catch (IOException e) {
					Log.d(TAG, "Download failed: " + url);
				}
			}
		}.start();
	}
}
