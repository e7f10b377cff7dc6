/*
 * Runs as a bound Android service that follows the device position through network and GPS
 * listeners, keeps one preferred fix, and asks a remote JSON endpoint whether a newer app release
 * exists. Clients bind through LSBinder, call verifyUpdates, and listen for BROADCAST_ACTION
 * broadcasts whose REQUEST_TYPE extra holds one of the int codes below. verifyUpdates either
 * reports UPDATE or moves on to getFirstLocation, which reports LOCATION_RESULT, ACTIVATE_LOCATION
 * or nothing. Failed requests map to NO_NETWORK, TIMEOUT or DENIED. The listener callbacks and
 * getFirstLocation both write bestLocation, which getLocation hands out as a copy.
 */
package com.rentelor.instantplaces.services;

import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;
import android.util.Log;

import instant.Places.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.Locale;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONException;
import org.json.JSONObject;

public class LocationService extends Service{

	/**
	 * Result codes sent under the REQUEST_TYPE extra. Non-negative values are outcomes and
	 * negative values are failures of the update request.
	 */
	public static final int LOCATION_RESULT = 0;
	public static final int UPDATE = 1;
	public static final int ACTIVATE_LOCATION = 2;
	public static final int DENIED = -1;
	public static final int NO_NETWORK = -2;
	public static final int TIMEOUT = -3;
	public final static String BROADCAST_ACTION = "com.rentelor.instantplaces.broadcast.locationevent";
	public final static String REQUEST_TYPE = "result";
	private static final String TAG = LocationService.class.getName();
	/**
	 * Both HTTP timeouts are in milliseconds, so connecting and each socket read may block for up
	 * to 20 seconds.
	 */
	private final int timeoutConnection = 20000;
	private final int timeoutSocket = 20000;
	private final IBinder mBinder = new LSBinder();
	/**
	 * One Intent is shared by every broadcast. Each putExtra overwrites the same REQUEST_TYPE key,
	 * so a receiver only sees the latest code.
	 */
	private Intent intent = null;

	private LocationManager locationManager;
	private LocationListener networkLocationListener;
	private LocationListener gpsLocationListener;
	/**
	 * Holds the preferred fix. It is null until a listener delivers a fix or getFirstLocation
	 * finds a last known one.
	 */
	private Location bestLocation;

	private String name;
	private String version;
	private String publicationdate;
	private String downloadurl;
	private String highlightedfeatures;


	@Override
	public void onCreate() {
		Log.d(TAG, "onCreate");

		// The intent must exist before any broadcast, because verifyUpdates and getFirstLocation
		// only call putExtra on it.
		intent = new Intent(BROADCAST_ACTION);

		//LocationManage
		locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
		networkLocationListener = new IPLocationListener();
		gpsLocationListener = new IPLocationListenerGPS();
		// Network fixes are requested at least every 3 s and GPS fixes every 5 s, both with a 0 m
		// minimum distance. onDestroy removes both listeners.
		locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 3000, 0, networkLocationListener);
		locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 5000, 0, gpsLocationListener);

	}


	@Override
	public void onDestroy() {  
		Log.d(TAG, "onDestroy");

		locationManager.removeUpdates(networkLocationListener);
		locationManager.removeUpdates(gpsLocationListener);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.d(TAG, "onStartCommand");
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Starts the thread at once and returns it, so a caller can join it or keep a reference. It
	 * suits blocking work such as verifyUpdates.
	 */
	public static Thread performOnBackgroundThread(final Runnable runnable) {
		final Thread t = new Thread() {
			@Override
			public void run() {
				runnable.run();
			}
		};
		t.start();
		return t;
	}

	/**
	 * These getters copy fields that only a successful verifyUpdates reply fills, so call them
	 * after that reply.
	 */
	public String getName(){
		return new String(this.name);
	}
	public String getVersion(){
		return new String(this.version);
	}
	public String getPublicationDate(){
		return new String(this.publicationdate);
	}
	public String getDownloadURL(){
		return new String(this.downloadurl);
	}
	public String getHighlightedFeatures(){
		return new String(this.highlightedfeatures);
	}


	public class LSBinder extends Binder {
		/**
		 * Hands local clients the service instance itself, so they can call verifyUpdates and
		 * getLocation directly.
		 */
		public LocationService getService() {
			return LocationService.this;

		}
		@Override
		protected boolean onTransact(int code, Parcel data, Parcel reply,
				int flags) throws RemoteException {
			return super.onTransact(code, data, reply, flags);
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	/**
	 * Returns a copy so callers cannot change the stored fix. bestLocation must already be set,
	 * which a LOCATION_RESULT broadcast signals.
	 */
	public Location getLocation(){
		return new Location(this.bestLocation);
	}

	/**
	 * Every listener fix passes through here and may replace bestLocation. No broadcast is sent,
	 * so clients only see the change when they call getLocation.
	 */
	protected void makeUseOfNewLocation(Location location) {
		if(location != null)	{
			Log.d(TAG, "Coordenadas encontradas: " + location.getLatitude()+  "  "+ location.getLongitude());
			Log.d(TAG, "Provider: "+ location.getProvider());
			Log.d(TAG, "Time: "+ location.getTime());
			Log.d(TAG, "ACCURACY: "+location.getAccuracy());

			bestLocation = compareLocation(bestLocation, location);
			if(bestLocation != null)Log.d(TAG, "bestLocation: "+ bestLocation.toString());
			else Log.d(TAG, "makeUseOfNewLocation. bestLocation NULL");


		}
	}

	/**
	 * Picks between the stored fix one and a new fix two. For two GPS fixes the smaller accuracy
	 * radius wins, e.g. 8 m over 15 m, and a tie keeps two. For two network fixes the later time
	 * wins, and a tie keeps two. With no stored fix, or any other same-provider pair, two wins.
	 */
	protected Location compareLocation(Location one, Location two){
		Location res = null;
		String provider2 = two.getProvider();
		float accuracy2= two.getAccuracy();
		double time2 = two.getTime();
		if(one!=null){
			String provider1 = one.getProvider();
			double time1 = one.getTime();
			float accuracy1 = one.getAccuracy(); 
			// Locations from the same Providers
			if(provider1.contentEquals(provider2)) {
				Log.d(TAG, "CompareLocation. Same Providers: "+ provider1 +" "+provider2);
				// One GPS and Two GPS --> we want the bestLocation (higher Accuracy)
				if(provider1.contentEquals(LocationManager.GPS_PROVIDER)){
					if(accuracy1 < accuracy2) {
						res = one;
						Log.d(TAG, "CHOICE: 1");
					}
					else{ res = two;
					Log.d(TAG, "CHOICE: 2");
					}
				}
				// Other Providers
				else if(provider1.contentEquals(LocationManager.NETWORK_PROVIDER)){
					if(time1 > time2){ res = one;
					Log.d(TAG, "CHOICE: 1");
					}
					else {res = two;
					Log.d(TAG, "CHOICE: 2");
					}
				}
				else {res = two;
				Log.d(TAG, "CHOICE: 2");
				}

			}
			//different Providers
			else if(!provider1.contentEquals(provider2)) {
				Log.d(TAG, "CompareLocation. Diferent Providers: "+ provider1 +" "+provider2);
				// One GPS and Two Other --> keep the GPS fix unless the other one is at least two minutes newer
				if(provider1.contentEquals(LocationManager.GPS_PROVIDER)){
					// Example: a GPS fix at 0 ms against a network fix at 90000 ms differs by 90
					// s, which is under 120 s, so GPS stays. At 150000 ms the network fix replaces
					// it. A stored non-GPS fix always yields to a fix from a different provider.
					if(two.getTime() - one.getTime() < 2*60*1000) { 
						res = one; 
						Log.d(TAG, "CHOICE: 1");
						} else {res =two;
						Log.d(TAG, "CHOICE: 2");
						}
				}
				else {res = two;	Log.d(TAG, "CHOICE: 2");}
			}
		}
		else res = two;


		return res;
	}


	private class IPLocationListener
	implements LocationListener {

		@Override
		public void onLocationChanged(final Location location) {
			if(location != null)	makeUseOfNewLocation(location);
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
		}

		@Override
		public void onProviderEnabled(String provider) {
		}

		@Override
		public void onProviderDisabled(String provider) {
		}

	}
	private class IPLocationListenerGPS
	implements LocationListener {

		@Override
		public void onLocationChanged(final Location location) {
			if(location != null)	makeUseOfNewLocation(location);
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
		}

		@Override
		public void onProviderEnabled(String provider) {
		}

		@Override
		public void onProviderDisabled(String provider) {
		}
	}


	/**
	 * Does blocking HTTP on the calling thread. Ends in exactly one path: an UPDATE broadcast, a
	 * call to getFirstLocation, or one failure broadcast.
	 */
	public void  verifyUpdates(){


		PackageManager manager = this.getPackageManager();
		PackageInfo info = null;
		try {
			// If the package lookup fails, info stays null and the version comparison below relies
			// on it.
			info = manager.getPackageInfo(getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e2) {
			e2.printStackTrace();
		}

		// Clears any version from an earlier call, so a reply carrying errorCode leads to the
		// location path.
		this.version=null;



		//Send JSON Request
		String ipurl = getString(R.string.ipurlupdate);
		HttpGet rq = new HttpGet(ipurl);


		HttpParams httpParameters = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
		HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);

		DefaultHttpClient httpclient = new DefaultHttpClient(httpParameters);

		HttpResponse response ;
		try {
			response = httpclient.execute(rq);
			StringBuilder builder = new StringBuilder();
			InputStream instream = response.getEntity().getContent();
			BufferedReader reader = new BufferedReader( new InputStreamReader(instream));
			String line;

			// readLine drops line breaks. The JSON is concatenated without them, which JSONObject
			// parses the same way.
			while ((line = reader.readLine()) != null) {
				builder.append(line);
			}
			instream.close();
			String result = builder.toString();
			Log.d(TAG, "JSON readed: "+result);

			try {
				JSONObject json = new JSONObject(result);
				Log.d(TAG, "JSON Received VerifyUpdates: "+result);
				if(json.has("errorCode")) Log.d(TAG, "ERROR 2: "+json.getString("message"));
				else{
					this.name = json.getString("name");
					this.version = json.getString("version"); 
					this.publicationdate = json.getString("publicationdate"); 
					this.downloadurl = json.getString("downloadurl"); 

					String displayLanguage = Locale.getDefault().getDisplayLanguage();

					// Uses the Portuguese feature text only when the default locale's display
					// language name equals this exact string, otherwise English. A missing key
					// throws JSONException and leads to DENIED.
					if(displayLanguage.compareTo("português")==0) highlightedfeatures = json.getString("highlightedfeatures-pt"); 
					else highlightedfeatures = json.getString("highlightedfeatures-en"); 

					Log.d(TAG, "name: "+name);
					Log.d(TAG, "version: "+version);
					Log.d(TAG, "publicationdate: "+publicationdate);
					Log.d(TAG, "downloadurl: "+downloadurl);
					Log.d(TAG, "highlightedfeatures: "+highlightedfeatures);
				}

				// Versions are compared as plain strings, so "1.10" orders before "1.9". A newer
				// server version sends only UPDATE and skips the location lookup below. An error
				// reply leaves version null and counts as no update, as in PlaceList.
				if(version != null && version.compareTo(info.versionName)>0)  {
					intent.putExtra(REQUEST_TYPE, UPDATE);
					this.sendBroadcast(intent);
				}

				// For a non-null version this is the negation of the test above, so UPDATE and the
				// location lookup never both run.
				if(version == null || version.compareTo(info.versionName) == 0 || version.compareTo(info.versionName) < 0){ 
					getFirstLocation();
				}

			} catch (JSONException e) {
				intent.putExtra(REQUEST_TYPE, DENIED);
				this.sendBroadcast(intent);
				e.printStackTrace();
			}



		} catch (UnknownHostException e1) {
			intent.putExtra(REQUEST_TYPE, NO_NETWORK);
			this.sendBroadcast(intent);
			e1.printStackTrace();
		}catch (ConnectTimeoutException e1) {
			Log.d(TAG, "TIMEOUT");
			intent.putExtra(REQUEST_TYPE, TIMEOUT);
			this.sendBroadcast(intent);
			e1.printStackTrace();
		}catch (SocketTimeoutException e1) {
			Log.d(TAG, "TIMEOUT");
			intent.putExtra(REQUEST_TYPE, TIMEOUT);
			this.sendBroadcast(intent);
			e1.printStackTrace();
		}catch (ClientProtocolException e) {
			intent.putExtra(REQUEST_TYPE, DENIED);
			this.sendBroadcast(intent);
			e.printStackTrace();
		}catch (IOException e1) {
			intent.putExtra(REQUEST_TYPE, DENIED);
			this.sendBroadcast(intent);
			e1.printStackTrace();
		}finally {
			// Runs on success and on every failure, releasing the client's connections.
			httpclient.getConnectionManager().shutdown();
		}



	}


	/**
	 * Sends LOCATION_RESULT when a fix is available. Otherwise it sends ACTIVATE_LOCATION only if
	 * both providers are off. If a provider is on, nothing is sent and the running listeners fill
	 * bestLocation later.
	 */
	public void getFirstLocation() {

		if(!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)){ 
			Log.d(TAG, "GPS LOCATION PROVIDER OFF");
		}else{
			Log.d(TAG, "GPS LOCATION PROVIDER ON");
		}

		if(!locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)){ 
			Log.d(TAG, "NETWORK LOCATION PROVIDER OFF");
		}else {
			Log.d(TAG, "NETWORK LOCATION PROVIDER ON");
		}

		// A fix already kept from the listeners is reported as it is, and the last known fixes are
		// only consulted when none exists.
		if(bestLocation == null) {

			Location networkLocation = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
			Location gpsLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);

			// distanceBetween writes the distance in metres into results[0].
			float[] results = new float[5];

			if(gpsLocation != null && networkLocation != null){
				Location.distanceBetween(networkLocation.getLatitude(),networkLocation.getLongitude(), gpsLocation.getLatitude(), gpsLocation.getLongitude(), results);
				// if locations from differente providers are close
				if(results[0] < 1000) { 
					// < 1 km

					if(gpsLocation.getAccuracy() < networkLocation.getAccuracy()) bestLocation = gpsLocation;
					else bestLocation = networkLocation;

				} else {// locations from differente providers are far: the newer one is taken

					if(networkLocation.getTime()>gpsLocation.getTime()) bestLocation = networkLocation;
					else bestLocation = gpsLocation;

				}
			} else if(gpsLocation != null) bestLocation = gpsLocation;
			else bestLocation = networkLocation;

		}
		if(bestLocation != null) {
			Log.d(TAG, "Creating New bestLocation: "+ bestLocation.toString());
			intent.putExtra(REQUEST_TYPE, LOCATION_RESULT);
			this.sendBroadcast(intent);
		} else {


			// GPS on with network off only logs the state, and the GPS listener supplies the fix
			// later.
			if(locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) && !locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)){
				Log.d(TAG, "WAITING FOR GPS LOCATION");
				Log.d(TAG, "NETWORK LOCATION PROVIDER OFF");
			}

			if(!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) && !locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)){

				intent.putExtra(REQUEST_TYPE, ACTIVATE_LOCATION);
				this.sendBroadcast(intent);

			}
		}


	}

}
