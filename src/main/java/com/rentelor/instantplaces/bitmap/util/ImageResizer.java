/*
 * Adds square target sizing to ImageWorker. decodeSampledBitmap first reads only the image bounds,
 * then decodes with a sample size chosen so that the result is not smaller than the target.
 */
package com.rentelor.instantplaces.bitmap.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/**
 * An ImageWorker that decodes images down to the size it is given.
 */
public abstract class ImageResizer extends ImageWorker {
	protected int	mImageWidth;
	protected int	mImageHeight;

	public ImageResizer(Context context, int imageSize) {
		super(context);
		setImageSize(imageSize);
	}

	public void setImageSize(int size) {
		mImageWidth = size;
		mImageHeight = size;
	}

	/**
	 * Decodes data with the largest power-of-two sample size that still leaves both sides at least
	 * the requested size.
	 */
	protected Bitmap decodeSampledBitmap(byte[] data) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeByteArray(data, 0, data.length, options);
		int inSampleSize = 1;
		// For a 2000x1500 image and size 300: 1000x750 and 500x375 both fit, so the sample size
		// goes to 4; at 8 the width would be 250, below 300, so it stops and decodes about
		// 500x375.
		while (options.outWidth / (inSampleSize * 2) >= mImageWidth && options.outHeight / (inSampleSize * 2) >= mImageHeight) {
			inSampleSize *= 2;
		}
		options.inSampleSize = inSampleSize;
		options.inJustDecodeBounds = false;
		return BitmapFactory.decodeByteArray(data, 0, data.length, options);
	}
}
