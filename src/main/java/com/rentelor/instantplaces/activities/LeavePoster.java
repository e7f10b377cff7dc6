/*
 * Shows the posters that can be left at the place stored under "actualplace". onCreate reads the
 * session cookie and place through RWObject, fills the header, and calls refreshLeavePosters. That
 * method opens a progress dialog and starts a worker thread running getPosters, which fetches the
 * poster JSON with the cookie, parses each item into a Sign and posts a message to the Handler
 * built in onCreate. On the UI thread that Handler fills the adapter or shows a failure toast, and
 * dismisses the dialog in each case. A tapped row is stored under "poster" before
 * FullScreenImageLeavePoster opens.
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
import java.util.ArrayList;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LeavePoster extends ListActivity implements Serializable {

	private static final long serialVersionUID = -1405390347682072407L;
	/**
	 * Reads and writes objects shared between activities by key; here "cookieinternal",
	 * "actualplace" and "poster".
	 */
	private RWObject rw;
	private String cookie;
	private String TAG = "[" + this.getClass().getName() + "]";
	/**
	 * Replaced by getPosters on the worker thread and read on the UI thread by the Handler and
	 * onListItemClick; list row positions index into it.
	 */
	private ArrayList<Sign> lPosters;
	private ThreadHandler threadhandler; 
	/**
	 * Opened by refreshLeavePosters and dismissed in each message case of the Handler.
	 */
	private ProgressDialog m_ProgressDialog;
	private OrderAdapter m_adapter;
	/**
	 * Receives 1 after a parsed reply or denied on failure from the getPosters thread; it is built
	 * in onCreate before refreshLeavePosters runs, so it exists when the thread posts.
	 */
	Handler messages;
	/**
	 * Taken from the reply's totalItems; zero skips the item loop whatever the items array holds.
	 */
	private int nposters;
	private Place p;
	/**
	 * Message code that the Handler answers with the timeout toast.
	 */
	private final int timeout=-1;
	// The message for any other failure: the reply could not be had or read.
	private final int denied=-2;

	/**
	 * Collects the reply body line by line in getPosters before it is parsed as one JSON object.
	 */
	private StringBuilder str = new StringBuilder();
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		m_ProgressDialog = null;
		super.onCreate(savedInstanceState);
		Log.d(TAG, "ON CREATE");
		// Must come before setContentView, because window features can no longer be requested once
		// content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE); 
		setContentView(R.layout.leaveposter);
		
				
		// Serves image downloads for the header and for every list row through getThreadHandler.
		threadhandler = new ThreadHandler(this);
		rw = new RWObject(this);
		// Written by MainActivity after sign-in and sent as the Cookie header of the poster
		// request.
		cookie = (String) rw.readFromObject("cookieinternal");
		p = (Place) rw.readFromObject("actualplace");
		lPosters = new ArrayList<Sign>();
		Log.d(TAG, "COOKIE READ");
		// The header shows the place name and small image, and the posters load, only when a
		// place was stored.
		if(p != null){
			TextView textView1 = (TextView) findViewById(R.id.textView1);
			ImageView defaultImageView = (ImageView) findViewById(R.id.imageViewPlace);
			String textname = p.getName();
			if (textView1 != null) {
				textView1.setText(textname);
			}
			if (defaultImageView != null) {
				String url = p.getImageURL().getSmall();
				getThreadHandler().makeImageDownloader(url, ThreadHandler.CacheMode.CACHE_AND_FRESH, (ImageView) findViewById(R.id.imageViewPlace));
				defaultImageView.setScaleType(ImageView.ScaleType.FIT_START);
			}
		}

		// Created on the UI thread, so handleMessage runs there and may touch views while
		// getPosters works on another thread.
		messages = new Handler(){
			public void handleMessage(Message msg) {
				if(msg.what == 1){
					// The adapter starts empty and is then filled from lPosters by add, so its
					// count matches lPosters, while getView reads the rows from lPosters itself.
					m_adapter = new OrderAdapter(LeavePoster.this, R.layout.postersrow, lPosters);
					setListAdapter(m_adapter);
					if ((lPosters != null) && (lPosters.size() > 0))
					{
						for (int i = 0; i < lPosters.size(); i++) {
							m_adapter.add(lPosters.get(i));
						}
					}
					// An empty result still gets an adapter, which clears earlier rows, and adds
					// the noposters toast.
					if(lPosters.size() == 0){
						Toast.makeText(LeavePoster.this, getString(R.string.noposters), Toast.LENGTH_SHORT).show();
					}
					m_ProgressDialog.dismiss();
					m_adapter.notifyDataSetChanged();	
				}
				if(msg.what == timeout){
					m_ProgressDialog.dismiss();
					Toast.makeText(LeavePoster.this, getString(R.string.timeout), Toast.LENGTH_SHORT).show();
				}
				if(msg.what == denied){
					m_ProgressDialog.dismiss();
					Toast.makeText(LeavePoster.this, getString(R.string.denied), Toast.LENGTH_SHORT).show();
				}
			}
		};

		// Without a stored place nothing is fetched and the list stays empty.
		if(p != null)
			refreshLeavePosters();
	}

	public void refreshLeavePosters(){
		// Indeterminate; only a message from the worker thread closes it.
		m_ProgressDialog = ProgressDialog.show(LeavePoster.this,getString(R.string.loadingLeavePosters),getString(R.string.gettingLeavePosters), true);
		Thread gp = new Thread(){
			public void run(){
				getPosters();
			}
		};
		// The HTTP request runs off the UI thread, where Android rejects network calls.
		gp.start();
	}

	public void getPosters(){
		// A new list for each fetch; the Handler reads the field only after message 1, when this
		// list is complete.
		lPosters = new ArrayList<Sign>();
		StringBuilder urlString = new StringBuilder();
		// The place id is appended to the ipurlposters string with no separator.
		urlString.append(getString(R.string.ipurlposters) + p.getId());
		HttpClient client = new DefaultHttpClient();
		HttpGet request = new HttpGet(urlString.toString());
		request.addHeader("Cookie", cookie);

		Log.d(TAG,"URL LeavePosters: " + urlString);

		InputStream in;
		try {
			in = client.execute(request).getEntity().getContent(); 
			BufferedReader reader = new BufferedReader(new InputStreamReader(in));

			String line;
			while ((line = reader.readLine()) != null) {
				str.append(line);
			}
			in.close();

			Log.d(TAG,"JSON received: " + str.toString());
			/* PARSE JSON */
			try {
				JSONObject j = new JSONObject(str.toString());
				// An errorCode reply is only logged; unless it also has items, message 1 still
				// follows with an empty list, giving the noposters toast.
				if(j.has("errorCode"))
				{
					String message = j.getString("message");
					Log.d(TAG,"ERROR 2: " + message);
				}
				if(j.has("items"))
				{
					JSONArray arrayItems = j.getJSONArray("items");
					nposters = j.getInt("totalItems");
					Log.d(TAG,"Num Posters: "+ nposters);

					if(nposters == 0){
						Log.d(TAG,"No posters");
					}else{
						//PARSE SIGN ARRAY
						for(int i=0; i<arrayItems.length(); i++){
							JSONObject item = arrayItems.getJSONObject(i);
							Publisher publisher = null;
							String extraText1 = "";
							String extraText2 = "";
							String urlCollect = "";
							boolean signCollect = false;

							if (!item.isNull("publisher")){			
								JSONObject publisherJSON = item.getJSONObject("publisher");
								publisher = new Publisher(publisherJSON.getString("name"));
							}									
							String title = item.getString("title");
							// imageUrl and its three sizes are required: a missing one throws
							// JSONException and the whole fetch ends as denied.
							JSONObject imageURLsign = item.getJSONObject("imageUrl");
							ImageURL imageURL = new ImageURL(imageURLsign.getString("small"),imageURLsign.getString("medium"),imageURLsign.getString("large"));

							JSONArray signs_links = item.getJSONArray("links");
							ArrayList<Link> links = new ArrayList<Link>();
							// A "sign-leave" link anywhere in the array makes the poster leavable;
							// other links mark it as already left only while no such link was
							// seen. urlCollect keeps the href of the last "sign-leave" link seen.
							for(int k = 0; k < signs_links.length(); k++){
								JSONObject array_item = signs_links.getJSONObject(k);
								String url = array_item.getString("href");
								String rel = array_item.getString("rel");
								String mediaType = array_item.getString("mediaType");
								Link novolink = new Link(url, rel, mediaType);
								links.add(novolink);
								// Example: links [self, sign-leave] first set alreadyleft, then
								// canleave with that href; [sign-leave, self] stay canleave;
								// [self] alone gives alreadyleft with an empty urlCollect.
								if(rel.compareTo("sign-leave")==0){
									extraText2 = getString(R.string.canleave);
									urlCollect = url;
									signCollect = true;
								}
								else if(!signCollect){
									extraText2 = getString(R.string.alreadyleft);
									signCollect = false;
								}
							}
							// extraText1 is always empty here; getView hides its view.
							Sign sign = new Sign(publisher, title, imageURL,extraText1,extraText2, urlCollect, signCollect);
							lPosters.add(sign);
							Log.d(TAG,sign.toString());
						}
					}
				}
				// This is reached only when the body parsed as JSON. On a JSON or network
				// exception, the denied message is sent instead.
				messages.sendEmptyMessage(1);
			} catch (JSONException e) {
				// Signs parsed before the failure are not shown, because only message 1 builds the
				// adapter.
				messages.sendEmptyMessage(denied);
				e.printStackTrace();
			}
		} catch (ClientProtocolException e) {
			// Network failures get the same denied message as a bad reply.
			messages.sendEmptyMessage(denied);
			e.printStackTrace();
		} catch (IOException e) {
			messages.sendEmptyMessage(denied);
			e.printStackTrace();
		} finally {
			// Runs on every path, so the client's connections are released after the reply is read
			// or the request fails.
			client.getConnectionManager().shutdown();
		}

	}

	public void onResume(Bundle savedInstanceState){
		Log.d(TAG, "ON RESUME");
		super.onRestoreInstanceState(savedInstanceState); 
	}


	/**
	 * Used by the header in onCreate and by OrderAdapter to start image downloads.
	 */
	public ThreadHandler getThreadHandler() {
		return threadhandler;
	}

	@Override 
	protected void onListItemClick(ListView l, View v, int position, long id) { 
		// The chosen Sign reaches FullScreenImageLeavePoster through RWObject rather than the
		// Intent; position matches lPosters because the adapter was filled from it in order.
		rw.writeFromObject("poster", lPosters.get(position));
		Log.d(TAG,"Saving Poster: "+ lPosters.get(position).toString());
		Intent k = new Intent(this, FullScreenImageLeavePoster.class);
		startActivity(k);

	} 

	/**
	 * Turns each Sign into a postersrow view; rows come from the list given to the constructor,
	 * which the Handler fills in step with the adapter's own list.
	 */
	private class OrderAdapter extends ArrayAdapter<Sign> {

		private ArrayList<Sign> items;

		public OrderAdapter(Context context, int textViewResourceId, ArrayList<Sign> items) {
			super(context, textViewResourceId);
			this.items = items;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			// Recycled views skip inflation; a new row is inflated without a parent.
			if (v == null) {
				LayoutInflater vi = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(R.layout.postersrow, null);
			}
			Sign sign = items.get(position);
			if (sign != null) {
				TextView tt = (TextView) v.findViewById(R.id.toptext);
				TextView bt = (TextView) v.findViewById(R.id.bottomtext);
				TextView et1 = (TextView) v.findViewById(R.id.extratext1);
				TextView et2 = (TextView) v.findViewById(R.id.extratext2);
				ImageView iv = (ImageView) v.findViewById(R.id.icon);

				if (tt != null) {
					tt.setText(sign.getTitle());
				}

				if (bt != null) {
					// a poster may come without a publisher
					String publisherName = sign.getPublisher() != null ? sign.getPublisher().getName() : "";
					bt.setText(getString(R.string.by) + " " + publisherName +" ");
				}
				if (et1 != null) {
					// Height 0 hides the first extra line, which getPosters always leaves empty.
					et1.setHeight(0);
				}
				if (et2 != null) {
					// Shows canleave or alreadyleft, as chosen from the poster's links.
					et2.setText(sign.getExtraText2());
				}
				if (iv != null) {
					iv.setScaleType(ImageView.ScaleType.FIT_START);
					String url = sign.getImageURL().getSmall();
					// Each bound row starts its own download, including rows whose view was
					// recycled.
					getThreadHandler().makeImageDownloader(url, ThreadHandler.CacheMode.CACHE_AND_FRESH, (ImageView) v.findViewById(R.id.icon));
				}
			}
			return v;
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menuleaveposter, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		switch(id){
		case R.id.signout:
			// MainActivity reads this marker: with it, the stored cookie no longer opens the place
			// list by itself.
			rw.writeFromObject("cookieinternal", "SIGNOUT");
			Log.d(TAG,"Cookie written SIGNOUT");
			finish();
			Intent i = new Intent(this, MainActivity.class);
			// CLEAR_TOP removes the activities above an existing MainActivity in the task.
			i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(i);
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	public boolean onKeyDown(int keyCode, KeyEvent event){
		return super.onKeyDown(keyCode, event);
	}
}
