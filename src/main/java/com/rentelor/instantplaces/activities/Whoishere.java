/*
 * Fetches and lists the people currently at the place saved by an earlier screen, and lets the
 * user refresh the list or sign out. onCreate loads the place and cookie through RWObject, shows
 * the place's name and small image, and starts the first load. refreshWhoishere shows a progress
 * dialog and runs getWhoishere on a background thread; that method does an HTTP GET, parses the
 * JSON into situatedIdentities and npeople, and returns an HTTP status or a negative error code.
 * The result is posted back to the UI thread, which rebuilds the adapter or shows an error toast.
 * OrderAdapter renders each person and collapses fields that carry no value.
 */
package com.rentelor.instantplaces.activities;

import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.rentelor.instantplaces.bitmap.util.Utils;
import com.rentelor.instantplaces.structure.ImageURL;
import com.rentelor.instantplaces.structure.Place;
import com.rentelor.instantplaces.structure.RWObject;
import com.rentelor.instantplaces.structure.SituatedIdentity;
import com.rentelor.instantplaces.threads.ThreadHandler;

import instant.Places.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Whoishere extends ListActivity {
	/**
	 * Log tag built from the runtime class name, so it is the fully qualified class name in
	 * brackets.
	 */
	String TAG = "[" + this.getClass().getName() + "]";

	// Loading dialog shown while fetching who is here
	ProgressDialog m_ProgressDialog;
	// People currently at the place
	ArrayList<SituatedIdentity> situatedIdentities;
	/**
	 * Read from storage in onCreate and only logged in this class; sign-out overwrites the same
	 * stored key.
	 */
	private String cookie;
	// GET-Returncodes
	private final int timeout = -1;
	/**
	 * Negative so they can never collide with a real HTTP status code returned by getWhoishere.
	 */
	private final int nonetwork = -2;

	// used to write and read stored objects
	private RWObject rw;

	private ThreadHandler threadhandler;

	/**
	 * Created in onCreate on the main thread, so runnables posted to it run on the UI thread.
	 */
	Handler handler;
	// Tuning Timeout Time
	private final int timeoutConnection = 20000;
	/**
	 * Both limits are in milliseconds, so connecting and each wait for data may take up to 20
	 * seconds before a timeout code is returned.
	 */
	private final int timeoutSocket = 20000;

	// Response OK Code
	private final int http_response_OK = 200;

	// actual place
	private Place p;
	/**
	 * Set from the response's totalItems on the loader thread and read on the UI thread; it is
	 * only assigned when the response has an items key, otherwise it keeps the previous load's
	 * value.
	 */
	int npeople;

	/**
	 * Replaced on every successful load, so this field always refers to the adapter currently set
	 * on the list.
	 */
	OrderAdapter m_adapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d(TAG, "ON CREATE");
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.whoishere);

		// Create Adapter and set it to ListView
		m_adapter = new OrderAdapter(this, R.layout.whoishererow,
				situatedIdentities);
		setListAdapter(m_adapter);

		rw = new RWObject(this);

		// Both keys are shared with other screens through RWObject; the place decides which URL
		// getWhoishere requests.
		p = (Place) rw.readFromObject("actualplace");
		cookie = (String) rw.readFromObject("cookieinternal");

		m_ProgressDialog = null;

		threadhandler = new ThreadHandler(this);
		handler = new Handler();
		situatedIdentities = new ArrayList<SituatedIdentity>();
		Log.d(TAG, "COOKIE READ: " + cookie);
		// With no stored place, the header, the refresh button and the first load are all skipped,
		// and the list stays empty.
		if (p != null) {
			final TextView tv = (TextView) findViewById(R.id.textView1);
			final ImageView iv = (ImageView) findViewById(R.id.imageViewPlace);
			if (tv != null) {

				tv.setText(p.getName());
			}
			if (iv != null) {

				getThreadHandler().makeImageDownloader(
						p.getImageURL().getSmall(), ThreadHandler.CacheMode.CACHE_AND_FRESH,
						(ImageView) findViewById(R.id.imageViewPlace));
				iv.setScaleType(ImageView.ScaleType.FIT_START);
			}

			final ImageView ivRefresh = (ImageView) findViewById(R.id.imageViewRefresh);
			ivRefresh.isClickable();
			ivRefresh.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {

					Whoishere.this.refreshWhoishere();

				}

			});
		}

		if (p != null)
			refreshWhoishere(); // Initial screen load
	}

	public void refreshWhoishere() {
		// A fresh list is made before the loader starts, so results from a previous load are
		// dropped rather than appended to.
		situatedIdentities = new ArrayList<SituatedIdentity>();
		// Indeterminate dialog; every branch of the posted runnable dismisses it.
		this.m_ProgressDialog = ProgressDialog.show(this,
				getString(R.string.loadingWhoishere),
				getString(R.string.gettingWhoishere), true);

		Thread loader = new Thread() {
			// Kept as a field of the thread so the posted runnable can read the value after run
			// assigns it.
			int returnCode;

			public void run() {

				returnCode = getWhoishere();
				Log.d(TAG, "GetWhoishere ReturnCode: " + returnCode);

				// The network call above blocks this background thread; only the view updates are
				// handed to the UI thread.
				handler.post(new Runnable() {
					public void run() {

						if (returnCode == http_response_OK) {
							// The new adapter's own list starts empty, and the loop below adds
							// each identity, so its row count equals the list size; getView reads
							// from the same list by position.
							m_adapter = new OrderAdapter(Whoishere.this,
									R.layout.whoishererow, situatedIdentities);
							setListAdapter(m_adapter);

							if (situatedIdentities != null
									&& situatedIdentities.size() > 0) {
								for (int i = 0; i < situatedIdentities.size(); i++) {
									m_adapter.add(situatedIdentities.get(i));
								}
							}
							if (npeople == 0)
								Toast.makeText(Whoishere.this,
										getString(R.string.nopeople),
										Toast.LENGTH_LONG).show();
							m_ProgressDialog.dismiss();
							m_adapter.notifyDataSetChanged();

						} else if (returnCode == nonetwork) {
							m_ProgressDialog.dismiss();
							Toast.makeText(Whoishere.this,
									getString(R.string.nonetwork),
									Toast.LENGTH_SHORT).show();
						} else if (returnCode == timeout) {
							m_ProgressDialog.dismiss();
							Toast.makeText(Whoishere.this,
									getString(R.string.timeout),
									Toast.LENGTH_SHORT).show();
						} else {
							// Any other result lands here, including a status such as 404, shown
							// as the error text followed by 404, and 0 when a protocol or I/O
							// error occurred before a status was read.
							m_ProgressDialog.dismiss();

							Toast.makeText(
									Whoishere.this,
									getString(R.string.error) + returnCode,
									Toast.LENGTH_SHORT).show();
						}

					}

				});
			}

		};
		loader.start();
	}

	// Gets WhoIsHere items in a JSON
	final int getWhoishere() {

		// Stays 0 if a ClientProtocolException or other IOException is thrown before the status
		// line is read.
		int returncode = 0;

		StringBuilder urlString = new StringBuilder();

		// For a place id of 42 the request goes to the base URL resource followed by
		// 42/situation/situatedIdentities?since=now.
		urlString.append(getString(R.string.ipurlbase) + p.getId())
				.append("/situation/situatedIdentities?since=now");
		Log.d(TAG, "URL: " + urlString);
		HttpGet request = new HttpGet(urlString.toString());

		HttpParams httpParameters = new BasicHttpParams();

		// Set the timeout in milliseconds until a connection is established.
		HttpConnectionParams.setConnectionTimeout(httpParameters,
				timeoutConnection);

		// Set the default socket timeout (SO_TIMEOUT)
		// in milliseconds which is the timeout for waiting for data.
		HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);

		DefaultHttpClient client = new DefaultHttpClient(httpParameters);

		InputStream in;
		try {
			HttpResponse response;

			response = client.execute(request);

			in = response.getEntity().getContent();

			// The body is read and parsed whatever the status is, so an error response is still
			// scanned; its errorCode only produces a log line.
			returncode = response.getStatusLine().getStatusCode();
			Log.d(TAG, "HTTPGetWhoIsHere Code: " + returncode);

			BufferedReader reader = new BufferedReader(
					new InputStreamReader(in));
			StringBuilder str = new StringBuilder();
			String line = null;
			// readLine drops line breaks and the lines are joined without separators, which still
			// leaves valid JSON text.
			while ((line = reader.readLine()) != null) {
				str.append(line);

			}
			in.close();

			Log.d(TAG, "JSON Session read: " + str.toString());

			// json extract

			JSONObject jsonfile;
			try {
				jsonfile = new JSONObject(str.toString());
				if (jsonfile.has("errorCode")) {
					Log.d(TAG, "ERROR 2: " + jsonfile.getString("message"));
				}
				// npeople comes from totalItems while the loop runs over the array length; when
				// totalItems is 0 no items are added even if the array has entries.
				if (jsonfile.has("items")) {
					JSONArray arrayitems = jsonfile.getJSONArray("items");

					npeople = jsonfile.getInt("totalItems");

					Log.d(TAG,
							"Number of sessions: " + Integer.toString(npeople));

					// Getting json items

					Log.d(TAG, "Number of people here: " + npeople);
					if (npeople == 0) {

						Log.d(TAG, "No people here");

					} else {

						for (int i = 0; i < arrayitems.length(); i++) {

							JSONObject item = arrayitems.getJSONObject(i);
							Log.d(TAG, "Iteraction Item: " + i);

							ImageURL imageURL = null;

							// isNull is true for a missing key as well as a JSON null; imageURL
							// then stays null and the row shows the default photo.
							if (!item.isNull("imageUrl")) {
								JSONObject imageJsonURL = item
										.getJSONObject("imageUrl");

								String small = imageJsonURL.getString("small");
								String medium = imageJsonURL
										.getString("medium");
								String large = imageJsonURL.getString("large");

								imageURL = new ImageURL(small, medium, large);

							}

							// getString turns a JSON null into the text "null", which getView
							// checks for; a missing key throws JSONException, which stops parsing
							// but keeps the items already added and the HTTP status.
							String gender = item.getString("gender");

							int age = item.getInt("age");

							String hometown = item.getString("hometown");

							String country = item.getString("country");

							String name = item.getString("name");

							SituatedIdentity sitId = new SituatedIdentity(
									imageURL, gender, age, hometown, country,
									name);
							situatedIdentities.add(sitId);

						}
					}
				}
			} catch (JSONException e) {

				// Caught here so a parse failure does not change the returned status code.
				e.printStackTrace();
			}

		} catch (UnknownHostException e) {
			// Thrown when the host name cannot be resolved, which is reported to the user as no
			// network.
			returncode = nonetwork; // return no network

			e.printStackTrace();
		} catch (ConnectTimeoutException e) {
			Log.d(TAG, "TIMEOUT");
			// A failure to connect and a read that waits too long both map to the same timeout
			// code.
			returncode = timeout;
			e.printStackTrace();
		} catch (SocketTimeoutException e) {
			Log.d(TAG, "TIMEOUT");
			returncode = timeout;
			e.printStackTrace();
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			// Runs on every path, so the client's connections are released even after an
			// exception.
			client.getConnectionManager().shutdown();
		}
		return returncode;
	}

	public ThreadHandler getThreadHandler() {
		return threadhandler;
	}

	public void onResume(Bundle savedInstanceState) {

		Log.d(TAG, "ON RESUME");

		super.onRestoreInstanceState(savedInstanceState);

	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {

	}

	/**
	 * onCreateOptionsMenu Creates menu
	 */
	public boolean onCreateOptionsMenu(Menu pMenu) {
		MenuInflater vMenuInflater = getMenuInflater();
		vMenuInflater.inflate(R.menu.menudashboard, pMenu);
		return true;
	}

	/**
	 * onOptionsItemSelected Does selected menu options actions
	 */
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {
		// Overwrites the stored cookie with a marker value, closes this screen and returns to
		// MainActivity; CLEAR_TOP closes any activities above an existing MainActivity in the
		// task.
		case R.id.signout:
			rw.writeFromObject("cookieinternal", "SIGNOUT");
			Log.d(TAG, "Cookie written SIGNOUT");
			finish();
			Intent i = new Intent(this, MainActivity.class);
			i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(i);

			return true;

		default:
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Row count comes from ArrayAdapter's internal list filled by add, while the data for each row
	 * comes from the list passed in here.
	 */
	class OrderAdapter extends ArrayAdapter<SituatedIdentity> {

		private ArrayList<SituatedIdentity> items;

		public OrderAdapter(Context context, int textViewResourceId,
				ArrayList<SituatedIdentity> items) {

			// The list is not passed to the superclass, so getCount stays 0 until items are added
			// to the adapter.
			super(context, textViewResourceId);

			this.items = items;

		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			View v = convertView;

			// A recycled row is reused as is; only a missing one is inflated from the row layout.
			if (v == null) {

				LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

				v = vi.inflate(R.layout.whoishererow, null);

			}

			SituatedIdentity identity = items.get(position);

			if (identity != null) {

				TextView tvnamepersona = (TextView) v
						.findViewById(R.id.namepersona);
				TextView tvgenderpersona = (TextView) v
						.findViewById(R.id.genderpersona);
				TextView tvyears = (TextView) v.findViewById(R.id.years);
				TextView tvagepersona = (TextView) v
						.findViewById(R.id.agepersona);
				TextView tvfrom = (TextView) v.findViewById(R.id.from);
				TextView tvhometownpersona = (TextView) v
						.findViewById(R.id.hometownpersona);
				TextView tvcountrypersona = (TextView) v
						.findViewById(R.id.countrypersona);
				// A recycled row may carry fields hidden for the person it showed before.
				Utils.unhide(tvnamepersona, tvgenderpersona, tvyears, tvagepersona,
						tvfrom, tvhometownpersona, tvcountrypersona);

				if (identity.getImageURL() == null) {

					Log.d("NULL", "NULL");
					// Shows the default photo, and keeps a download still running for the
					// person the row showed before from setting theirs.
					ImageView photo = (ImageView) v.findViewById(R.id.photopersona);
					photo.setTag(null);
					photo.setImageResource(R.drawable.persona);

				} else {
					getThreadHandler().makeImageDownloader(
							identity.getImageURL().getSmall(),
							ThreadHandler.CacheMode.CACHE_AND_FRESH,
							(ImageView) v.findViewById(R.id.photopersona));

				}

				// A name of "null" collapses the name view to zero height instead of showing it.
				if (!(identity.getName().equals("null"))) {
					tvnamepersona.setText(identity.getName());
				} else
					tvnamepersona.setHeight(0);

				// "null" and "N" hide the gender; any other value containing F shows the female
				// string, and everything else shows the male string.
				if (!(identity.getGender().equals("null"))
						&& !(identity.getGender().equals("N"))) {
					if (identity.getGender().contains("F"))
						tvgenderpersona.setText(R.string.female);
					else
						tvgenderpersona.setText(R.string.male);

				} else {
					tvgenderpersona.setHeight(0);
					tvgenderpersona.setWidth(0);
				}

				// An age of 0 hides both the age and the years-old text; otherwise gender F with
				// age 30 shows the female string then ", 30" and the years-old string, while a
				// hidden gender shows just "30".
				if (identity.getAge() != 0) {
					if (!(identity.getGender().equals("null"))
							&& !(identity.getGender().equals("N")))
						tvagepersona.setText(", " + String.valueOf(identity.getAge()));

					else
						tvagepersona.setText(String.valueOf(identity.getAge()));

					tvyears.setText(" " + getString(R.string.yearsold));
				} else {
					tvagepersona.setHeight(0);
					tvagepersona.setWidth(0);
					tvyears.setHeight(0);
					tvyears.setWidth(0);
				}

				// The from label and the hometown are shown or collapsed together.
				if (!(identity.getHometown().equals("null"))) {
					tvfrom.setText(getString(R.string.from) + " ");
					tvhometownpersona.setText(identity.getHometown());

				} else {
					tvfrom.setHeight(0);
					tvfrom.setWidth(0);
					tvhometownpersona.setHeight(0);
					tvhometownpersona.setWidth(0);
				}

				// The comma before the country is added only when a hometown is shown in front of
				// it.
				if (!(identity.getCountry().equals("null"))) {
					if (!(identity.getHometown().equals("null")))
						tvcountrypersona.setText(", " + identity.getCountry());
					else
						tvcountrypersona.setText(identity.getCountry());

				} else {
					tvcountrypersona.setHeight(0);
					tvcountrypersona.setWidth(0);
				}

			}

			return v;

		}

	}

}
