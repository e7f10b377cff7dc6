package com.rentelor.instantplaces.threads;

import android.content.Context;

import com.rentelor.instantplaces.database.DatabaseHandler;

/**
 * This class implements a few utilities that are used to support Robotronic data
 * flow, such as clearing information from the system database.
 */
public class RobotronicUtilities {

	/**
	 * Deletes all entries on the existing database.
	 */
	public static void deleteAllDBEntries(Context context) {
		// A new handler is created on every call and none is kept between calls.
		DatabaseHandler dbHandler = new DatabaseHandler(context);
		dbHandler.deleteAllData();
	}
}
