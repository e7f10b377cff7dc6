/*
 * Small static helpers for the image screens: the app's memory budget, an API level check and a
 * reset of list-row text views.
 */
package com.rentelor.instantplaces.bitmap.util;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;
import android.widget.TextView;

public class Utils {

	/**
	 * The app's memory class, in megabytes.
	 */
	public static int getMemoryClass(Context context) {
		return ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).getMemoryClass();
	}

	public static boolean hasActionBar() {
		// True from API level 11, where the platform action bar exists.
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
	}

	/**
	 * Undoes setHeight(0) and setWidth(0), with which a list row hides a missing field, so that a
	 * recycled row shows the field again.
	 */
	public static void unhide(TextView... views) {
		for (TextView view : views) {
			view.setMinHeight(0);
			view.setMaxHeight(Integer.MAX_VALUE);
			view.setMinWidth(0);
			view.setMaxWidth(Integer.MAX_VALUE);
		}
	}
}
