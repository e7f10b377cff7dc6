/*
 * Shows the posters (signs) of the place stored under "actualplace", fetched as JSON over HTTP
 * with the stored session cookie. onCreate reads the cookie and place through RWObject, shows the
 * place's name and image, builds a Handler and, when a place exists, calls refreshPlacePosters.
 * That opens a progress dialog and runs getPlacePosters on a new thread, which fills lPosters and
 * posts code 1, timeout or denied back to the handler. The handler then dismisses the dialog and
 * either fills the list or shows a toast. Tapping a row stores its Sign under "poster" and opens
 * the full-screen view.
 */
package com.rentelor.instantplaces.activities;

import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.rentelor.instantplaces.structure.ImageURL;
import com.rentelor.instantplaces.structure.Link;
import com.rentelor.instantplaces.structure.Place;
import com.rentelor.instantplaces.structure.Publisher;
import com.rentelor.instantplaces.structure.RWObject;
import com.rentelor.instantplaces.structure.Sign;
import com.rentelor.instantplaces.threads.ThreadHandler;

import instant.Places.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.net.SocketTimeoutException;
import java.util.ArrayList;

import org.apache.http.HttpEntity;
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

public class PlacePosters extends ListActivity implements Serializable
{
	private static final long serialVersionUID = 5138004416958450941L;
	/**
	 * Built from the runtime class name, e.g.
	 * "[com.rentelor.instantplaces.activities.PlacePosters]".
	 */
	private String TAG = "[" + this.getClass().getName() + "]";
	/**
	 * Read once in onCreate and sent unchanged as the Cookie header of the request.
	 */
	private String cookie;
	private RWObject rw;
	/**
	 * When null, no request is made and the header views keep their layout defaults.
	 */
	private Place p;
	/**
	 * Written by the worker thread in getPlacePosters and read on the UI thread only after message
	 * 1 arrives; it also backs the adapter's getView and the item click.
	 */
	private ArrayList<Sign> lPosters;
	private ThreadHandler threadhandler;

	/**
	 * Doubles as the message code the handler treats as a timeout.
	 */
	private final int timeout = -1;
	/**
	 * The message code for any other failure: the reply could not be had, read or parsed.
	 */
	private final int denied = -2;

	/**
	 * A new adapter is created on every success message.
	 */
	private OrderAdapter m_adapter;
	/**
	 * Created by refreshPlacePosters before the worker starts, so every handler branch can dismiss
	 * it.
	 */
	private ProgressDialog m_ProgressDialog;

	/**
	 * Created on the UI thread in onCreate, so handleMessage runs there even though
	 * getPlacePosters posts from a background thread.
	 */
	private Handler messages;

	/**
	 * Taken from the reply's "totalItems"; when zero, the items array is not parsed.
	 */
	private int nplaceposters;

	/**
	 * Both limits are 20000 milliseconds, i.e. 20 seconds, one for connecting and one for waiting
	 * on data.
	 */
	private final int timeoutConnection = 20000;
	private final int timeoutSocket = 20000;

	/**
	 * Holds the reply body as its lines joined without line breaks.
	 */
	private StringBuilder strplaceposters = new StringBuilder();

	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		Log.d(TAG, "ON CREATE");
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.placeposters);
		// The adapter's rows reach this ThreadHandler through getThreadHandler to load their
		// icons.
		threadhandler = new ThreadHandler(this);
		rw = new RWObject(this);
		// The casts throw ClassCastException if the stored objects are of other types.
		cookie = (String) rw.readFromObject("cookieinternal");
		p = (Place) rw.readFromObject("actualplace");
		lPosters = new ArrayList<Sign>();

		Log.d(TAG, "COOKIE READ: " + cookie);

		if (p != null)
		{
			TextView tv1 = (TextView) findViewById(R.id.textView1);
			ImageView iv = (ImageView) findViewById(R.id.imageViewPlace);
			if (tv1 != null)
				tv1.setText(p.getName());
			if (iv != null)
			{
				// Loads the place's small image into imageViewPlace, using cached data and a fresh
				// copy as CACHE_AND_FRESH names.
				getThreadHandler().makeImageDownloader(p.getImageURL().getSmall(), ThreadHandler.CacheMode.CACHE_AND_FRESH,
						(ImageView) findViewById(R.id.imageViewPlace));
				iv.setScaleType(ImageView.ScaleType.FIT_START);
			}
		}

		messages = new Handler()
		{

			public void handleMessage(Message msg)
			{

				// Codes: 1 means lPosters is ready, timeout (-1) and denied (-2) mean failure; any
				// other code is ignored. With three parsed signs, the three are added and the
				// dialog closes; with none, the list stays empty and the noplaceposter toast
				// shows.
				if (msg.what == 1)
				{
					// getView reads rows from lPosters, while the row count comes from the items
					// added by the loop below.
					m_adapter = new OrderAdapter(PlacePosters.this, R.layout.postersrow, lPosters);
					setListAdapter(m_adapter);

					if ((lPosters != null) && (lPosters.size() > 0))
					{
						for (int i = 0; i < lPosters.size(); i++)
							m_adapter.add(lPosters.get(i));
					}
					if (lPosters.size() == 0)
					{
						Toast.makeText(PlacePosters.this, getString(R.string.noplaceposter), Toast.LENGTH_SHORT).show();
					}

					m_ProgressDialog.dismiss();
					m_adapter.notifyDataSetChanged();

				}

				if (msg.what == timeout)
				{
					m_ProgressDialog.dismiss();
					Toast.makeText(PlacePosters.this, getString(R.string.timeout), Toast.LENGTH_SHORT).show();
				}
				if (msg.what == denied)
				{
					m_ProgressDialog.dismiss();
					Toast.makeText(PlacePosters.this, getString(R.string.denied), Toast.LENGTH_SHORT).show();
				}
			}
		};
		// Posters are loaded only for a stored place.
		if (p != null)
			refreshPlacePosters();
	}

	/**
	 * Shows a dialog, so it must run on the UI thread; the network call is moved to a new thread
	 * so that thread is not blocked.
	 */
	public void refreshPlacePosters()
	{
		m_ProgressDialog = ProgressDialog.show(PlacePosters.this, getString(R.string.loadingPlacePosters),
				getString(R.string.gettingPlacePosters), true);

		new Thread()
		{
			public void run()
			{
				getPlacePosters();
			}
		}.start();
	}

	public void getPlacePosters()
	{
		StringBuilder urlString = new StringBuilder();
		// Base URL string, then the place id, then "/signs"; for id 42 the path ends in
		// "42/signs".
		urlString.append(getString(R.string.ipurlbase)).append(p.getId()).append("/signs");
		Log.d(TAG, "URL PLACEPOSTERS: " + urlString);
		HttpGet request = new HttpGet(urlString.toString());
		HttpResponse response;
		HttpParams httpParameters = new BasicHttpParams();
		// Set the timeout in milliseconds until a connection is established.
		HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
		// Set the default socket timeout (SO_TIMEOUT)
		// in milliseconds which is the timeout for waiting for data.
		HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
		DefaultHttpClient client = new DefaultHttpClient(httpParameters);
		request.addHeader("Cookie", cookie);

		try
		{
			response = client.execute(request);
			HttpEntity entity = response.getEntity();
			InputStream in = entity.getContent();

			BufferedReader reader = new BufferedReader(new InputStreamReader(in));
			String line = null;
			// Dropping the line breaks is harmless here because JSON whitespace between tokens
			// carries no meaning.
			while ((line = reader.readLine()) != null)
			{
				strplaceposters.append(line);
			}
			in.close();

			Log.d(TAG, "JSON received: " + strplaceposters.toString());

			try
			{
				JSONObject j = new JSONObject(strplaceposters.toString());
				// An errorCode reply is only logged; unless it also has "items", the load still
				// ends with message 1 and an empty list, so the user sees the noplaceposter toast.
				if (j.has("errorCode"))
				{
					Log.d(TAG, "ERROR 2: " + j.getString("message"));
				}
				if (j.has("items"))
				{
					JSONArray arrayItems = j.getJSONArray("items");
					nplaceposters = j.getInt("totalItems");
					Log.d(TAG, "Num Place Posters: " + nplaceposters);
					if (nplaceposters == 0)
					{
						Log.d(TAG, "No place posters");
					}
					else
					{
						// Each item needs title, imageUrl with small, medium and large, and links
						// with href, rel and mediaType; a missing one throws JSONException and the
						// load reports denied, though signs already added stay in lPosters.
						for (int i = 0; i < arrayItems.length(); i++)
						{
							JSONObject item = arrayItems.getJSONObject(i);
							Publisher publisher = null;
							String extraText1 = "";
							String extraText2 = "";
							String urlCollect = "";
							boolean signCollect = false;
							// Publisher is optional; a null one reaches Sign and getView prints an
							// empty name.
							if (item.has("publisher"))
							{
								JSONObject publisherJSON = item.getJSONObject("publisher");
								publisher = new Publisher(publisherJSON.getString("name"));
							}
							String title = item.getString("title");
							JSONObject imageURLsign = item.getJSONObject("imageUrl");
							String small = imageURLsign.getString("small");
							String medium = imageURLsign.getString("medium");
							String large = imageURLsign.getString("large");
							ImageURL imageURL = new ImageURL(small, medium, large);
							JSONArray signs_links = item.getJSONArray("links");
							ArrayList<Link> links = new ArrayList<Link>();
							for (int k = 0; k < signs_links.length(); k++)
							{
								JSONObject array_item = signs_links.getJSONObject(k);
								String url = array_item.getString("href");
								String rel = array_item.getString("rel");
								String mediaType = array_item.getString("mediaType");

								Link novolink = new Link(url, rel, mediaType);
								links.add(novolink);

								// The last matching rel wins: links [sign-collect, sign-delete]
								// leave extraText1 as created and signCollect false, yet
								// urlCollect keeps the collect href.
								if (rel.compareTo("sign-collected-delete") == 0)
								{
									extraText1 = getString(R.string.collected);
									signCollect = false;
								}

								if (rel.compareTo("sign-collect") == 0)
								{
									extraText1 = getString(R.string.youdont);
									signCollect = true;
									urlCollect = url;
								}
								if (rel.compareTo("sign-delete") == 0)
								{
									extraText1 = getString(R.string.created);
									signCollect = false;
								}
							}
							Sign sign = new Sign(publisher, title, imageURL, extraText1, extraText2, urlCollect, signCollect);
							lPosters.add(sign);
							Log.d(TAG, sign.toString());
						}
					}
				}
				// Also sent when the reply has no "items" key.
				messages.sendEmptyMessage(1);
			}
			catch (JSONException e)
			{
				messages.sendEmptyMessage(denied);
				e.printStackTrace();
			}
		}
		catch (ClientProtocolException e)
		{
			messages.sendEmptyMessage(denied);
			e.printStackTrace();
		}
		catch (ConnectTimeoutException e)
		{
			Log.d(TAG, "TIMEOUT");
			// Both timeout catches must come before the IOException catch, because both exception
			// types extend IOException and would otherwise be reported as denied.
			messages.sendEmptyMessage(timeout);
			e.printStackTrace();
		}
		catch (SocketTimeoutException e)
		{
			Log.d(TAG, "TIMEOUT");
			messages.sendEmptyMessage(timeout);
			e.printStackTrace();
		}
		catch (IOException e)
		{
			messages.sendEmptyMessage(denied);
			e.printStackTrace();
		}
		finally
		{
			// Runs on success and on every caught failure, releasing the client's connections.
			client.getConnectionManager().shutdown();
		}
	}

	public void onResume(Bundle savedInstanceState)
	{
		Log.d(TAG, "ON RESUME");
		// Hands the given bundle to onRestoreInstanceState.
		super.onRestoreInstanceState(savedInstanceState);
	}

	public ThreadHandler getThreadHandler()
	{
		return threadhandler;
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id)
	{
		// The position indexes lPosters directly, which matches the rows because they are added in
		// lPosters order.
		rw.writeFromObject("poster", lPosters.get(position));
		Intent intent = new Intent(this, FullScreenImagePlacePosters.class);
		startActivity(intent);
	}

	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menuplaceposters, menu);
		return true;
	}

	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{

		case R.id.signout:
			// Replaces the cookie with the "SIGNOUT" marker, closes this screen and starts
			// MainActivity with FLAG_ACTIVITY_CLEAR_TOP, so activities above an existing
			// MainActivity are cleared.
			rw.writeFromObject("cookieinternal", "SIGNOUT");
			Log.d(TAG, "Cookie written SIGNOUT");
			finish();
			Intent i = new Intent(PlacePosters.this, MainActivity.class);
			// clear back stack
			i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(i);
			return true;

		default:
			return super.onOptionsItemSelected(item);
		}
	}

	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Binds each Sign to a postersrow view: title, publisher line, the two extra texts and a small
	 * icon.
	 */
	private class OrderAdapter extends ArrayAdapter<Sign>
	{

		private ArrayList<Sign> items;

		public OrderAdapter(Context context, int textViewResourceId, ArrayList<Sign> items)
		{
			super(context, textViewResourceId);
			this.items = items;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			View v = convertView;
			// Reuses convertView when given and inflates postersrow only for a new row.
			if (v == null)
			{
				LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(R.layout.postersrow, null);
			}

			Sign sign = items.get(position);
			if (sign != null)
			{
				TextView tt = (TextView) v.findViewById(R.id.toptext);
				TextView bt = (TextView) v.findViewById(R.id.bottomtext);
				TextView et1 = (TextView) v.findViewById(R.id.extratext1);
				TextView et2 = (TextView) v.findViewById(R.id.extratext2);
				ImageView iv = (ImageView) v.findViewById(R.id.icon);

				if (tt != null)
					tt.setText(sign.getTitle());
				if (bt != null)
					// a poster may come without a publisher
					bt.setText(getString(R.string.by) + " " + (sign.getPublisher() != null ? sign.getPublisher().getName() : "") + " ");
				if (et1 != null)
					et1.setText(sign.getExtraText1());
				if (et2 != null)
					et2.setText(sign.getExtraText2());
				if (iv != null)
				{
					iv.setScaleType(ImageView.ScaleType.FIT_START);
					// Each bind, including one on a reused row, starts a download of the sign's
					// small image into that row's icon.
					getThreadHandler().makeImageDownloader(sign.getImageURL().getSmall(), ThreadHandler.CacheMode.CACHE_AND_FRESH, (ImageView) v.findViewById(R.id.icon));
				}

			}
			return v;
		}
	}
}
