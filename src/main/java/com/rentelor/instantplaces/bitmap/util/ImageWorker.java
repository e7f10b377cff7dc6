/*
 * Runs each load on its own thread and tracks it by storing the BitmapWorkerTask in the
 * ImageView's tag. loadImage cancels any earlier task for the view, then either serves a cache hit
 * at once or shows the loading bitmap and starts a task. The task asks processBitmap for the
 * bitmap, caches it under String.valueOf(data) and posts it to the main thread. There it is shown
 * only if the view's tag still holds that task and neither the task nor the worker has been told
 * to stop.
 */
package com.rentelor.instantplaces.bitmap.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

/**
 * Loads bitmaps into ImageViews off the main thread, through the memory cache when one is set.
 * Subclasses say how a bitmap is made from the data, an image URL for instance.
 */
public abstract class ImageWorker {
	private static final int	FADE_IN_TIME	= 200;

	protected Context			mContext;
	private ImageCache			mImageCache;
	private Bitmap				mLoadingBitmap;
	private boolean				mFadeInBitmap	= true;
	/**
	 * Volatile because background tasks read it while the main thread sets it.
	 */
	private volatile boolean	mExitTasksEarly	= false;
	private ImageWorkerAdapter	mImageWorkerAdapter;
	/**
	 * Bound to the main looper, so results are posted to the UI thread whatever thread runs the
	 * task.
	 */
	private final Handler		mHandler		= new Handler(Looper.getMainLooper());

	protected ImageWorker(Context context) {
		mContext = context;
	}

	/**
	 * Shows the cached bitmap of data at once, or the loading image while a background thread
	 * makes the bitmap. A null data, or a load of the same data already running for the view (a
	 * list binds its rows again on every layout), leaves the view as it is.
	 */
	public void loadImage(Object data, ImageView imageView) {
		Object running = imageView.getTag();
		// Data are matched with equals, so a new but equal URL string still counts as the same
		// load.
		if (data == null || running instanceof BitmapWorkerTask && data.equals(((BitmapWorkerTask) running).data)) {
			return;
		}
		// Cancelling first also clears the tag, so after a cache hit below no task is left that
		// could later overwrite the view.
		cancelWork(imageView);
		Bitmap bitmap = mImageCache == null ? null : mImageCache.getBitmapFromMemCache(String.valueOf(data));
		if (bitmap != null) {
			imageView.setImageBitmap(bitmap);
			return;
		}
		BitmapWorkerTask task = new BitmapWorkerTask(data, imageView);
		imageView.setTag(task);
		imageView.setImageBitmap(mLoadingBitmap);
		new Thread(task).start();
	}

	/**
	 * Loads item num of the adapter.
	 */
	public void loadImage(int num, ImageView imageView) {
		// setAdapter must have been called before this overload is used.
		loadImage(mImageWorkerAdapter.getItem(num), imageView);
	}

	public void setLoadingImage(int resId) {
		mLoadingBitmap = BitmapFactory.decodeResource(mContext.getResources(), resId);
	}

	public void setImageCache(ImageCache cacheCallback) {
		mImageCache = cacheCallback;
	}

	public void setImageFadeIn(boolean fadeIn) {
		mFadeInBitmap = fadeIn;
	}

	/**
	 * While true, running loads end without showing their bitmap.
	 */
	public void setExitTasksEarly(boolean exitTasksEarly) {
		mExitTasksEarly = exitTasksEarly;
	}

	public void setAdapter(ImageWorkerAdapter adapter) {
		mImageWorkerAdapter = adapter;
	}

	public ImageWorkerAdapter getAdapter() {
		return mImageWorkerAdapter;
	}

	/**
	 * Cancels the load running for imageView, if any.
	 */
	public static void cancelWork(ImageView imageView) {
		Object tag = imageView.getTag();
		if (tag instanceof BitmapWorkerTask) {
			((BitmapWorkerTask) tag).cancelled = true;
			imageView.setTag(null);
		}
	}

	/**
	 * Makes the bitmap of data; runs on a background thread. Returns null when it can't.
	 */
	protected abstract Bitmap processBitmap(Object data);

	private void setImageBitmap(ImageView imageView, Bitmap bitmap) {
		if (mFadeInBitmap) {
			TransitionDrawable td = new TransitionDrawable(new Drawable[] { new ColorDrawable(Color.TRANSPARENT),
					new BitmapDrawable(mContext.getResources(), bitmap) });
			imageView.setImageDrawable(td);
			td.startTransition(FADE_IN_TIME);
		} else {
			imageView.setImageBitmap(bitmap);
		}
	}

	private class BitmapWorkerTask implements Runnable {
		private final Object		data;
		private final ImageView		imageView;
		private volatile boolean	cancelled;

		BitmapWorkerTask(Object data, ImageView imageView) {
			this.data = data;
			this.imageView = imageView;
		}

		public void run() {
			if (cancelled || mExitTasksEarly) {
				return;
			}
			final Bitmap bitmap = processBitmap(data);
			if (bitmap == null) {
				return;
			}
			// The bitmap is cached even if the task was cancelled in the meantime, so a later load
			// of the same data is a hit.
			if (mImageCache != null) {
				mImageCache.addBitmapToCache(String.valueOf(data), bitmap);
			}
			mHandler.post(new Runnable() {
				public void run() {
					// A view that has been given other work since keeps that.
					if (!cancelled && !mExitTasksEarly && imageView.getTag() == BitmapWorkerTask.this) {
						imageView.setTag(null);
						setImageBitmap(imageView, bitmap);
					}
				}
			});
		}
	}

	/**
	 * The items a worker loads by number.
	 */
	public static abstract class ImageWorkerAdapter {
		public abstract Object getItem(int num);

		public abstract int getSize();
	}
}
