/*
 * Saves any object to a named file in app-private storage with Java serialization and reads it
 * back. Both methods resolve the name through the Context given at construction. They print and
 * swallow every exception. They close the object stream before the file stream beneath it.
 */
package com.rentelor.instantplaces.structure;

import android.app.Activity;
import android.content.Context;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class RWObject extends Activity {

	private Context	context;

	public RWObject(Context context) {
		this.context = context;
	}

	public Object readFromObject(String path) {
		ObjectInputStream objIn = null;
		FileInputStream fis = null;
		Object obj;
		try {
			// openFileInput takes a bare file name; a name containing a path separator fails and
			// ends in the catch below.
			fis = context.openFileInput(path);
			objIn = new ObjectInputStream(fis);
			// The caller must cast the result; reading needs the stored classes to be present and
			// compatible.
			obj = objIn.readObject();
			if (obj != null) {
				return obj;
			} else {
				return null;
			}
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		} finally {
			try {

				if (objIn != null) {
					objIn.close();
				}
				if (fis != null) {
					fis.close();
				}

			} catch (IOException ioex) {
				ioex.printStackTrace();
			}
		}
	}

	public void writeFromObject(String path, Object obj) {

		ObjectOutputStream objOut = null;
		FileOutputStream fos = null;

		try {
			// MODE_PRIVATE replaces any existing file of that name.
			fos = context.openFileOutput(path, Context.MODE_PRIVATE);
			objOut = new ObjectOutputStream(fos);
			// A non-Serializable obj throws NotSerializableException here; after printing it, the
			// file is left holding only partial data.
			objOut.writeObject(obj);

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {

				if (objOut != null) {
					// Closing the object stream also closes fos, so the second close does no
					// further work.
					objOut.close();
				}
				if (fos != null) {
					fos.close();
				}

			} catch (IOException ioex) {
				ioex.printStackTrace();
			}
		}
	}

}
