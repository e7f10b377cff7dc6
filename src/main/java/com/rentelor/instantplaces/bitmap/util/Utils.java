package com.rentelor.instantplaces.bitmap.util;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;

public class Utils {

	/**
	 * The app's memory class, in megabytes.
	 */
	public static int getMemoryClass(Context context) {
		return ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).getMemoryClass();
	}

	public static boolean hasActionBar() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
	}
}
