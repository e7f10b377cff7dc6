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
 * This class define the action when the user click on a posters on its collection of posters.
 * The posters must be on collect state. It shows a full screen image of the poster, and provide an option menu to leave the poster.
 */
public class FullScreenImageLeavePoster extends Activity{

	private String TAG = "[" + this.getClass().getName() + "]";

	private RWObject rw;
	private String cookie;
	private Sign poster; 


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
	private final int nonetwork=-2;
	/**
	 * Failure codes are negative so they can never match a real HTTP status such as 200.
	 */
	private final int timeoutConnection = 20000;
	/**
	 * Both limits are in milliseconds: 20000 allows 20 seconds to connect and 20 seconds of
	 * silence while reading.
	 */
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
		
		// Both values must have been stored before this activity starts; a missing poster fails at
		// the log line below.
		poster = (Sign) rw.readFromObject("poster");
		cookie=(String) rw.readFromObject("cookieinternal");
		
		Log.d(TAG, "Read posters: " + poster.toString());
		
		ImageView fImage = (ImageView) findViewById(R.id.fullImage);
		fImage.setClickable(true);
		getThreadHandler().makeImageDownloader(poster.getImageURL().getMedium(), ThreadHandler.CacheMode.CACHE_AND_FRESH, fImage);
				
		/*
		 * This action appends if user click the top of the image
		 * It shows the posters title
		 */
		fImage.setOnTouchListener(new View.OnTouchListener() {
			
			public boolean onTouch(View v, MotionEvent event) {
				
				// This runs for every touch event delivered, so one gesture can show several
				// toasts. Returning false leaves the event to the view's own handling.
				Toast.makeText(FullScreenImageLeavePoster.this, poster.getTitle(), Toast.LENGTH_SHORT).show();
				
				return false;
			}
		});
		
		Toast.makeText(this, poster.getTitle(), Toast.LENGTH_SHORT).show();
	}
	
	public ThreadHandler getThreadHandler()
	{
		return threadhandler;
	}
	
	/***
	 * This method is called when the window is attached
	 * The option menu opens automatically if the current poster is in SIGN_COLLECT state	 
	 ***/
	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();
		// The menu is opened only when onCreateOptionsMenu will build one, since both test
		// isSignCollect.
		if(poster.isSignCollect()){
			openOptionsMenu(); 
		}
	}

	public void onResume(Bundle savedInstanceState)
	{
		Log.d(TAG, "ON RESUME");
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		if(poster.isSignCollect()){
			MenuInflater inflater = getMenuInflater();
			inflater.inflate(R.menu.menuleaveposterplace, menu);
			return true;
		}
		else return false;
	}

	@Override
	/***
	 * This method appends when the user click in any option of the menu
	 * The option is to leave the poster so it changes its state (from SIGN_COLLECT to SIGN_PLACE)
	 ***/
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {
		case R.id.leaveposterplace:
			leaveposterplace();
			return true;			
		default:
			return super.onOptionsItemSelected(item);	    
		}
	}


	/***
	 * This method is called when user click the option menu to leave the poster
	 * It posts to the poster's collect URL and shows the result in a toast
	 **/
	public void leaveposterplace() 
	{
		final StringBuilder urlString = new StringBuilder();

		m_ProgressDialog = ProgressDialog.show(FullScreenImageLeavePoster.this,
				getString(R.string.pleaseWait), getString(R.string.leavingPlacePoster), true);

		Thread t = new Thread() {

			// A ClientProtocolException or other IOException sets no code, so this stays 0 and the
			// user gets the failure toast with "Response code: 0".
			private int statusCode;

			public void run() 
			{
				// The builder belongs to the enclosing method, so it is cleared before being
				// filled.
				urlString.delete(0, urlString.length());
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
					Log.d(TAG, "HTTPPost Poster Post Code: " + statusCode);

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
				} catch (IOException e) {
				} finally {
					httpclient.getConnectionManager().shutdown();
				}

				// handler was created on the main thread in onCreate, so this runs there, where
				// the dialog and toasts must be touched.
				handler.post(new Runnable() {				

					public void run() {

						m_ProgressDialog.dismiss();

						// Only 200 counts as success; any other code falls through to the last
						// branch.
						if(statusCode == http_response_OK)
						{
							Toast.makeText(FullScreenImageLeavePoster.this, getString(R.string.toastleaveposterplaceok), Toast.LENGTH_SHORT).show();
							
						}
						else if(statusCode == nonetwork)
						{
							Toast.makeText(FullScreenImageLeavePoster.this, getString(R.string.nonetwork), Toast.LENGTH_SHORT).show();
						}
						else if(statusCode == timeout)
						{
							Toast.makeText(FullScreenImageLeavePoster.this, getString(R.string.timeout), Toast.LENGTH_SHORT).show();
						}
						else
						{
							Toast.makeText(FullScreenImageLeavePoster.this, getString(R.string.toastleaveposterplacenotok) + ". Response code: " + statusCode, Toast.LENGTH_SHORT).show();
						}
					}
				});
			}
		};
		t.start();
	}
}
