/*
 * Turns an image URL into a downsampled bitmap for the worker: download reads the whole response
 * into memory, and decodeSampledBitmap shrinks it to the requested size.
 */
package com.rentelor.instantplaces.bitmap.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * An ImageResizer whose data are image URLs, downloaded over http.
 */
public class ImageFetcher extends ImageResizer {
	private static final String	TAG	= "ImageFetcher";

	public ImageFetcher(Context context, int imageSize) {
		super(context, imageSize);
	}

	@Override
	protected Bitmap processBitmap(Object data) {
		try {
			// A failed download is logged and yields null, so the worker leaves the view showing
			// its loading image.
			return decodeSampledBitmap(download(String.valueOf(data)));
		} catch (IOException e) {
			Log.d(TAG, "Download failed: " + data);
			return null;
		}
	}

	/**
	 * Reads the whole body at url.
	 */
	public static byte[] download(String url) throws IOException {
		InputStream in = new URL(url).openStream();
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			int n;
			while ((n = in.read(buffer)) != -1) {
				out.write(buffer, 0, n);
			}
			return out.toByteArray();
		} finally {
			in.close();
		}
	}
}
