package com.rentelor.instantplaces.activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.Toast;

import com.rentelor.instantplaces.structure.RWObject;
import com.rentelor.instantplaces.structure.Sign;
import com.rentelor.instantplaces.threads.ThreadHandler;

import instant.Places.R;

import java.io.IOException;
import java.net.ConnectException;
import java.net.SocketTimeoutException;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * This class define the action when the user click on a place poster.
 * It shows a full screen image of the poster, and provide an option menu
 * to take the place poster when the poster is the user's own and in SIGN_COLLECT state.
 * If there is action to take the place poster, the state of the place poster changes (from SIGN_PLACE to SIGN_COLLECT)
 */
public class FullScreenImagePlacePosters extends Activity{
	private String TAG = "[" + this.getClass().getName() + "]";

	private RWObject rw;  //this object allows to read data from device

	private String cookie;
	private Sign poster; //the place poster you read from object
	private Sign reducedsign= null; //the place poster read from intent

	private ProgressDialog m_ProgressDialog = null;

	/*
	 * For threads
	 */
	private Handler handler;
	private ThreadHandler threadhandler;

	/*
	 * For http requests to the API
	 */
	private final int timeout=-1;
	/**
	 * Failure codes are negative so they can never match a real HTTP status such as 200.
	 */
	private final int nonetwork=-2;
	/**
	 * Both limits are in milliseconds: 20000 allows 20 seconds to connect and 20 seconds of
	 * silence while reading.
	 */
	private final int timeoutConnection = 20000;
	private final int timeoutSocket = 20000;
	private final int http_response_OK = 200;

	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		Log.d(TAG, "ON CREATE");
		
		// Must run before setContentView, because window features cannot be requested once content
		// has been added.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE); //to remove the title of the app
		setContentView(R.layout.fullimage);

		rw = new RWObject(this);
		handler = new Handler();
		threadhandler= new ThreadHandler(this);

		// The stored poster is only used in onCreate when no sign came in the intent, so it may be
		// absent in that case.
		poster = (Sign) rw.readFromObject("poster");
		cookie=(String) rw.readFromObject("cookieinternal");
		reducedsign=(Sign) getIntent().getSerializableExtra("reducedsign");

		ImageView fImage = (ImageView) findViewById(R.id.fullImage);
		fImage.setClickable(true);
		// A sign passed in the intent takes priority for the image and title; the stored poster is
		// the fallback.
		if(reducedsign==null) //To verify whether the poster was passed in the intent
		{			
			getThreadHandler().makeImageDownloader(poster.getImageURL().getMedium(), ThreadHandler.CacheMode.CACHE_AND_FRESH, fImage);
		}
		else{
			getThreadHandler().makeImageDownloader(reducedsign.getImageURL().getMedium(), ThreadHandler.CacheMode.CACHE_AND_FRESH, fImage);
		}

		/*
		 * This action appends if user clicks on the top of the image
		 * It shows a toast with the place posters title
		 */
		fImage.setOnTouchListener(new View.OnTouchListener() {

			public boolean onTouch(View v, MotionEvent event) {
				// This runs for every touch event delivered, so one gesture can show several
				// toasts. Returning false leaves the event to the view's own handling.
				if(reducedsign==null)
				{
					Toast.makeText(FullScreenImagePlacePosters.this, poster.getTitle(), Toast.LENGTH_SHORT).show();				
				}
				else{
					Toast.makeText(FullScreenImagePlacePosters.this, reducedsign.getTitle(), Toast.LENGTH_SHORT).show();
				}			
				return false;
			}
		});

		if(reducedsign==null)
		{
			Toast.makeText(this, poster.getTitle(), Toast.LENGTH_SHORT).show();
		}
		else
		{
			Toast.makeText(this, reducedsign.getTitle(), Toast.LENGTH_SHORT).show();
		}
	}

	public ThreadHandler getThreadHandler()
	{
		return threadhandler;
	}

	/***
	 * This method is called when the window is attached
	 * The options menu opens automatically if the current poster is in SIGN_COLLECT state and 
	 * no poster was passed in the intent.
	 **/
	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();

		// With a sign from the intent no menu is opened, matching onCreateOptionsMenu.
		if(reducedsign==null)
		{
			if(poster.isSignCollect())
			{
				openOptionsMenu(); 
			}
		}
	}

	public void onResume(Bundle savedInstanceState)
	{
		Log.d(TAG, "ON RESUME");
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	/***
	 * This method creates the options menu only when no poster was passed in the intent
	 * and the poster is in SIGN_COLLECT state
	 ***/
	public boolean onCreateOptionsMenu(Menu menu) 
	{
		if(reducedsign==null)
		{
			if(poster.isSignCollect())
			{			
				MenuInflater inflater = getMenuInflater();
				inflater.inflate(R.menu.menutakeplaceposter, menu);
				return true;
			}
			else
			{
				return false;
			}
		}
		else
		{
			return false;
		}
	}

	@Override
	/***
	 * This method appends when the user clicks in any option of the menu
	 * The option is to take the place poster
	 **/
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {

		case R.id.takeplaceposter:
			takeplaceposter();
			return true;			
		default:
			return super.onOptionsItemSelected(item);	    
		}
	}


	/***
	 * This method is called when user clicks the option menu to take the place poster
	 * The method changes its state (from SIGN_PLACE to SIGN_COLLECT)
	 ***/
	public void takeplaceposter() 
	{

		final StringBuilder urlString = new StringBuilder();
		m_ProgressDialog = ProgressDialog.show(FullScreenImagePlacePosters.this,
				getString(R.string.pleaseWait), getString(R.string.collectingPlacePoster), true);

		Thread t = new Thread() {

			// A ClientProtocolException or other IOException sets no code, so this stays 0 and the
			// user gets the failure toast with "Response code: 0".
			private int statusCode;


			public void run() 
			{
				urlString.delete(0, urlString.length());
				// This uses the stored poster, never reducedsign. The menu that leads here exists
				// only when reducedsign is null, so it is the poster on screen.
				urlString.append(poster.geturlCollect());

				HttpPost httppost = new HttpPost(urlString.toString()); /* Configure httpPost request */

				HttpParams httpParameters = new BasicHttpParams(); 
				// Set the timeout in milliseconds until a connection is established.
				HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection); 
				// Set the default socket timeout (SO_TIMEOUT)
				HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket); 

				DefaultHttpClient httpclient = new DefaultHttpClient(httpParameters);
				httppost.addHeader("Cookie", cookie);

				Log.d(TAG, "URL: " + urlString);

				HttpResponse response = null;

				// The specific exceptions must be caught before IOException, their common
				// supertype, or they could not be reached.
				try { 					
					response = httpclient.execute(httppost); /* Execute HTTPPost request */
					this.statusCode = response.getStatusLine().getStatusCode();
					Log.d(TAG+ " HTTPPutTakePosterCode", statusCode+"");

				} catch (ConnectException ce) {					
					this.statusCode = nonetwork; 
					ce.printStackTrace();

				} catch (ConnectTimeoutException e) {
					Log.d(TAG, "TIMEOUT");
					this.statusCode = timeout; 
					e.printStackTrace();

				} catch (SocketTimeoutException e) {
					Log.d(TAG, "TIMEOUT");
					this.statusCode = timeout; 
					e.printStackTrace();

				} catch (ClientProtocolException e) {
				}  catch (IOException e) {
				} finally {
					httpclient.getConnectionManager().shutdown();
				}


				// handler was created on the main thread in onCreate, so this runs there, where
				// the dialog and toasts must be touched.
				handler.post(new Runnable() {				

					public void run() {

						// The dialog is dismissed before the branches so it closes whatever the
						// outcome.
						m_ProgressDialog.dismiss();

						// Only 200 counts as success; any other code falls through to the last
						// branch.
						if(statusCode == http_response_OK)
						{
							Toast.makeText(FullScreenImagePlacePosters.this, getString(R.string.toasttakeplaceposterok), Toast.LENGTH_SHORT).show();
						}
						else if(statusCode == nonetwork)
						{
							Toast.makeText(FullScreenImagePlacePosters.this, getString(R.string.nonetwork), Toast.LENGTH_SHORT).show();
						}
						else if(statusCode == timeout)
						{
							Toast.makeText(FullScreenImagePlacePosters.this, getString(R.string.timeout), Toast.LENGTH_SHORT).show();
						}
						else
						{
							Toast.makeText(FullScreenImagePlacePosters.this, getString(R.string.toasttakeplaceposternotok) + ". Response code: " + statusCode, Toast.LENGTH_SHORT).show();
						}
					}
				});
			}
		};
		t.start();
	}
}
