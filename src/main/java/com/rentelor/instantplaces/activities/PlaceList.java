/*
 * Shows a list of nearby places fetched from a web service around the device's best known
 * location. On create it reads a stored cookie, registers one LocationListener on the network and
 * GPS providers, and starts a background version check; the check's result is posted back onto the
 * UI thread and decides whether an update dialog comes first or the place list loads at once.
 * Loading goes through getFirstLocation and then refreshPlaceList, which picks a search radius,
 * runs getPlaces on a worker thread to fill lPlaces and placesFavorites from the JSON reply, and
 * binds the result through OrderAdapter. Fixes arriving through the listener are merged into
 * bestLocation by compareLocation, so each refresh uses the currently chosen fix. Tapping a row
 * stores the chosen place through RWObject and opens Dashboard, and the lifecycle methods start
 * and stop location updates.
 */
package com.rentelor.instantplaces.activities;

import android.app.Dialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.net.Uri;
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
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.rentelor.instantplaces.structure.Address;
import com.rentelor.instantplaces.structure.IPLocation;
import com.rentelor.instantplaces.structure.ImageURL;
import com.rentelor.instantplaces.structure.Link;
import com.rentelor.instantplaces.structure.Place;
import com.rentelor.instantplaces.structure.PlaceFavorite;
import com.rentelor.instantplaces.structure.PlaceLocation;
import com.rentelor.instantplaces.structure.RWObject;
import com.rentelor.instantplaces.threads.ThreadHandler;

import instant.Places.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Locale;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Worker threads write fields such as lPlaces, placesFavorites, nplaces, version and downloadurl,
 * and the UI thread reads them inside the Runnable posted to handler after the worker's call has
 * returned.
 */
public class PlaceList extends ListActivity implements Serializable{
	private static final long serialVersionUID = -7342511923002619598L;
	private LocationManager locationManager;
	/**
	 * Both are copied from bestLocation in refreshPlaceList and shown in the accuracy and provider
	 * text views once a load succeeds.
	 */
	String provider;
	double accuracy;
	/**
	 * Holds one entry per parsed place, in the same order as lPlaces, and is rebuilt on each
	 * refresh.
	 */
	private ArrayList<PlaceFavorite> placesFavorites;
	private RWObject rw;
	/**
	 * Read from the "cookieinternal" key in onCreate and sent as the Cookie header by getPlaces;
	 * signing out overwrites that key with "SIGNOUT".
	 */
	private String cookie;
	/**
	 * Filled by newVersion from the update reply and read by the new-version dialog in
	 * verifyUpdates.
	 */
	private String name,version,publicationdate,downloadurl,highlightedfeatures;
	private LocationListener locationlistener;
	private IPLocation actuallocation;
	/**
	 * Starts null, is set either from the last known network location or by the listener, and once
	 * set is only replaced through compareLocation.
	 */
	private Location bestLocation;
	/**
	 * Shared by verifyUpdates and refreshPlaceList; the posted Runnables dismiss whichever dialog
	 * the field holds when they run.
	 */
	ProgressDialog  m_ProgressDialog;
	String TAG = "["+this.getClass().getName()+"]"; 
	ArrayList<Place> lPlaces;
	OrderAdapter m_adapter;
	/**
	 * Set from bestLocation in refreshPlaceList and read by getPlaces to build the query; when
	 * bestLocation is null they keep their previous values.
	 */
	private double lat,lng;
	/**
	 * Created on the UI thread in onCreate, so Runnables posted to it from worker threads run on
	 * the UI thread and may touch views.
	 */
	Handler handler;
	/**
	 * Search radius in metres, chosen in refreshPlaceList and passed to getPlaces.
	 */
	long radius;
	/**
	 * Taken from the reply's "totalItems" value, not from the length of the items array.
	 */
	int nplaces;
	TextView tv1;
	private ThreadHandler threadhandler;
	/**
	 * Named HTTP status codes; getPlaces returns the raw status code and refreshPlaceList compares
	 * it against these.
	 */
	final int http_response_OK = 200;
	final int http_response_Accepted = 202;
	final int http_response_NonAuthoritativeInformation = 203;
	final int http_response_NoContent = 204;
	final int http_response_UseProxy=305;
	final int http_response_BadRequest=400;
	final int http_response_Unauthorized=401;
	final int http_response_Forbidden=403;
	final int http_response_NotFound=404;
	final int http_response_MethodNotAllowed=405;
	final int http_response_NotAcceptable=406;
	final int http_response_internal_Server_Error=500;
	/**
	 * These carry the same values as LocationProvider's OUT_OF_SERVICE, TEMPORARILY_UNAVAILABLE
	 * and AVAILABLE status constants.
	 */
	final int OUT_OF_SERVICE=0;
	final int TEMPORARILY_UNAVAILABLE=1;
	final int AVAILABLE=2;

	/**
	 * Sentinel results of newVersion; being negative, they cannot collide with its 0 and 1
	 * results.
	 */
	private final int	timeout = -1;
	private final int	nonetwork = -2;
	/**
	 * Connect and read timeouts in milliseconds, applied only to the version-check client in
	 * newVersion.
	 */
	private final int timeoutConnection = 5000;
	private final int timeoutSocket = 5000;

	/**
	 * The order of steps matters: handler and threadhandler must exist before verifyUpdates starts
	 * its thread, because the posted result may call refreshPlaceList, whose adapter loads icons
	 * through getThreadHandler.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d(TAG,"ON CREATE");
		// Android requires window features to be requested before setContentView adds content.
		requestWindowFeature(Window.FEATURE_NO_TITLE); //Remove Title
		/*Getting Locale parameters*/
		String displayName = getResources().getConfiguration().locale.getDisplayName();
		String displayCountry = getResources().getConfiguration().locale.getDisplayCountry();
		String displayLanguage = getResources().getConfiguration().locale.getDisplayLanguage();
		String Country = getResources().getConfiguration().locale.getCountry();
		String toString = getResources().getConfiguration().locale.toString();

		/*Reading cookie*/
		rw = new RWObject(this);
		cookie = (String) rw.readFromObject("cookieinternal");
		Log.d(TAG,"Locale displayName: "+displayName);
		Log.d(TAG,"Locale displayCountry: "+displayCountry);
		Log.d(TAG,"Locale displayLanguage: "+displayLanguage);
		Log.d(TAG,"Locale Country: "+Country);
		Log.d(TAG,"Locale toString: "+toString);
		// Only whether a cookie was read is logged, not its value.
		Log.d(TAG,"COOKIE read: "+(cookie != null));

		/*Creates a new Thread Handler*/
		threadhandler = new ThreadHandler(this);

		// The lists start empty so that the adapter and onListItemClick have a list before the
		// first load finishes.
		lPlaces = new ArrayList<Place>();
		placesFavorites = new ArrayList<PlaceFavorite>();
		m_ProgressDialog=null;
		handler=new Handler();
		setContentView(R.layout.placelist);
		tv1 = (TextView)findViewById(R.id.textView3);
		TextView tv2 = (TextView)findViewById(R.id.textViewFPlaces);
		tv2.setText(getString(R.string.numfplaces)); 
		TextView tv3 = (TextView)findViewById(R.id.textViewProvider);
		tv3.setText(getString(R.string.provider)); 
		TextView tv4 = (TextView)findViewById(R.id.textViewAccuracy);
		tv4.setText(getString(R.string.accuracy)); 
		ImageView refresh = (ImageView) findViewById(R.id.imageViewRefresh);
		refresh.isClickable();

		// A tap reloads only when getFirstLocation reports a known location; otherwise that method
		// shows its own toast or dialog.
		refresh.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if(getFirstLocation())
					refreshPlaceList();					
			}
		});
		//Creates this device's LocationListener
		if(locationlistener==null){
			// Every fix from either provider goes to makeUseOfNewLocation; status and enable or
			// disable events only log or do nothing.
			locationlistener =  new LocationListener() {   	  
				public void onLocationChanged(Location loc) {
					makeUseOfNewLocation(loc);									
				}
				public void onStatusChanged(String provider,int status, Bundle extras){
					if(provider=="gps"){
						if(status==LocationProvider.AVAILABLE){
							Log.d(TAG,"GPS FIXED");
						}
					}    
				}
				public void onProviderDisabled(String provider){
				}
				public void onProviderEnabled(String provider){
				}
			};
		}

		// The same listener is registered again in onStart and onResume; LocationManager replaces
		// an existing request for the same listener rather than adding a second one.
		startLocationUpdates();
		Log.d(TAG,"Start Location");
		// The place list loads only once the version check ends: at once for result 0, or after
		// the user cancels or returns from the download view for result 1.
		verifyUpdates();
	}


	/**
	 * Returns true when a location is known, falling back to the last known network location only
	 * while bestLocation is still null. When none exists, the method returns false after showing a
	 * toast if GPS is on and the network provider is off, or a settings dialog if both are off.
	 * For example, with GPS on, network off and no fix yet, the user sees the toast and must
	 * refresh again after the listener has delivered a fix.
	 */
	public boolean getFirstLocation(){
		String lservice = Context.LOCATION_SERVICE;
		// The manager is fetched again on every call, and the same field is also used by
		// startLocationUpdates and stopLocationUpdates.
		locationManager = (LocationManager) getSystemService(lservice);//Get an instance of the device's Location Manager  
		
		String  gpsprovider = LocationManager.GPS_PROVIDER;
		String networkprovider = LocationManager.NETWORK_PROVIDER;

		if(locationManager.isProviderEnabled(gpsprovider)==false)
			Log.d(TAG,"GPS LOCATION PROVIDER OFF");
		else
			Log.d(TAG,"GPS LOCATION PROVIDER ON");
		if(locationManager.isProviderEnabled(networkprovider)==false)
			Log.d(TAG,"WiFi LOCATION PROVIDER OFF");
		else
			Log.d(TAG,"WiFi LOCATION PROVIDER ON");
		if (bestLocation == null)
			bestLocation = locationManager.getLastKnownLocation(networkprovider); //Get actual network location as a base for locations

		if (bestLocation != null) {
			Log.d(TAG, "Creating New bestLocation: "+bestLocation.toString());
			return true;
		}
		else { 
			if(locationManager.isProviderEnabled(gpsprovider)==true && locationManager.isProviderEnabled(networkprovider)==false){
				Log.d(TAG,"WAITING FOR GPS LOCATION");
				Log.d(TAG,"WiFi LOCATION PROVIDER OFF");
				Toast.makeText(this, getString(R.string.fixgpslocation), Toast.LENGTH_SHORT).show();
			}

			// The settings screen is opened with startActivity, not startActivityForResult, so
			// onActivityResult is not called on return and the list reloads only on a later
			// refresh.
			if(locationManager.isProviderEnabled(gpsprovider)==false && locationManager.isProviderEnabled(networkprovider)==false){
				final Dialog dialog = new Dialog(PlaceList.this);
				dialog.setContentView(R.layout.dialognolocation);
				dialog.setTitle(R.string.locationerror);

				TextView tvplacename = (TextView)dialog.findViewById(R.id.nolocation);
				tvplacename.setText(getString(R.string.nolocation));

				Button openSettings = (Button)dialog.findViewById(R.id.button1);
				openSettings.setText(R.string.opensettings);
				openSettings.isClickable();
				openSettings.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						dialog.dismiss();
						Intent gpsOptionsIntent = new Intent( android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
						startActivity(gpsOptionsIntent);    
					}
				});

				Button cancel = (Button)dialog.findViewById(R.id.button2);
				cancel.setText(R.string.cancel);
				cancel.isClickable();
				cancel.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						dialog.dismiss();
					}
				});

				dialog.show();
			}
			Log.d(TAG,"bestLocation NULL");
			return false;	    	
		}
	}

	/**
	 * Replaces both lists with new empty ones so that getPlaces fills fresh lists, then derives
	 * the radius and starts the load. When accuracy is over 1000 m, the radius is the accuracy
	 * truncated to whole metres: 1500.7 gives radius 1500 while the label shows "1500.7 m".
	 * Otherwise the standardradius string resource is used, and it must parse as an integer or
	 * Integer.valueOf throws NumberFormatException.
	 */
	public void refreshPlaceList(){
		lPlaces = new ArrayList<Place>();
		placesFavorites = new ArrayList<PlaceFavorite>();
		if (bestLocation != null){
			actuallocation = new IPLocation(bestLocation.getLatitude(), bestLocation.getLongitude(),bestLocation.getAccuracy(),bestLocation.getProvider());
			lat = actuallocation.getLatitude();
			lng = actuallocation.getLongitude();
			accuracy = actuallocation.getAccuracy();
			provider = actuallocation.getProvider();
			Log.d(TAG,"RefreshPlaceList. bestLocation: "+bestLocation.toString());
		}
		else{
			Toast.makeText(this, getString(R.string.nolocation), Toast.LENGTH_SHORT).show();
			Log.d(TAG,"RefreshPlaceList. bestLocation NULL");
		}
		Log.d(TAG,"Saving new Location");
		Log.d(TAG,"New Lat: "+lat);
		Log.d(TAG,"New Long: "+lng);
		Log.d(TAG,"New Accuracy: "+accuracy);
		Log.d(TAG,"New Provider: "+provider);

		if(accuracy>1000){
			tv1.setText(accuracy + " m");
			radius=(long)accuracy;
		}   		
		else
		{
			tv1.setText(getString(R.string.standardradius)+" m");
			radius=Integer.valueOf(getString(R.string.standardradius));
		}

		// The indeterminate progress dialog is dismissed in every branch of the Runnable posted
		// below.
		m_ProgressDialog = ProgressDialog.show(PlaceList.this, getString(R.string.loadingPlaceList), getString(R.string.gettingPlaceList), true);
		// getPlaces does network I/O and so runs off the UI thread; its result is kept in the
		// thread's field i so the posted Runnable can read it.
		new Thread() {
			int i;
			public void run() {
				i=getPlaces(radius);
				Log.d(TAG, "GetPlaces ReturnedCode: "+i);
				handler.post(new Runnable() {
					public void run() {
						if(i == http_response_OK){
							// OrderAdapter's super constructor receives no items, so the add calls
							// fill the adapter's internal list that sets the row count, while
							// getView reads rows from lPlaces through its items field; both hold
							// the same Place objects in the same order.
							m_adapter = new OrderAdapter(PlaceList.this, R.layout.placelistrow,lPlaces);
							setListAdapter(m_adapter);
							if(lPlaces!=null && lPlaces.size() > 0){
								for(int i=0;i<lPlaces.size();i++)m_adapter.add(lPlaces.get(i));
							}
							//Set accuracy and Provider
							TextView tv5 = (TextView)findViewById(R.id.textViewNumAccuracy);
							tv5.setText("  "+Double.toString(accuracy)+" m ");
							TextView tv6 = (TextView)findViewById(R.id.textViewProviderType);
							tv6.setText("  "+provider+" ");
							//Set number of places
							TextView tv7 = (TextView)findViewById(R.id.textViewNumPlaces);
							// This count comes from the server's totalItems, not from the number
							// of rows added.
							tv7.setText("  "+Integer.toString(nplaces)+" ");
							m_ProgressDialog.dismiss();
							m_adapter.notifyDataSetChanged();
							if(nplaces==0)
								Toast.makeText(PlaceList.this, getString(R.string.noplaces), Toast.LENGTH_LONG).show();
							m_adapter.notifyDataSetChanged();
						}
						else if(i==-1){
							Toast.makeText(PlaceList.this, getString(R.string.nonetwork), Toast.LENGTH_SHORT).show();
							m_ProgressDialog.dismiss();
						}
						else if(i == http_response_internal_Server_Error){
							Toast.makeText(PlaceList.this, getString(R.string.internalservererror), Toast.LENGTH_SHORT).show();
							m_ProgressDialog.dismiss();
						}
						else{
							Toast.makeText(PlaceList.this, getString(R.string.error)+" "+i, Toast.LENGTH_SHORT).show();
							m_ProgressDialog.dismiss();
						}
					}
				});
			}
		}.start();
	}

	/**
	 * Builds the request from ipurlbase plus latitude, longitude and radius; for example lat 38.7,
	 * lng -9.1 and radius 1000 give "?latitude=38.7&longitude=-9.1&radius=1000". It returns the
	 * HTTP status code, -1 for an unknown host, and 0 when a protocol or I/O error happens before
	 * the status is read. As side effects it appends to lPlaces and placesFavorites and sets
	 * nplaces.
	 */
	public int getPlaces(long radius) {
		int returncode=0;
		StringBuilder url = new StringBuilder();
		// StringBuilder.append(double) uses Double.toString, which always writes a '.' decimal
		// separator whatever the device locale.
		url.append(getString(R.string.ipurlbase)).append("?latitude=").append(lat).append("&longitude=").append(lng).append("&radius=").append(radius);
		HttpClient client = new DefaultHttpClient();
		HttpGet get = new HttpGet(url.toString());
		get.addHeader("Cookie",cookie);
		Log.d(TAG,"URL: "+url);
		Log.d(TAG,"Cookie sent: "+(cookie != null));
		try {
			HttpResponse responseGet = client.execute(get);
			HttpEntity resEntityGet = responseGet.getEntity();  
			InputStream in = resEntityGet.getContent(); 
			// The status is read before the body, and the body is parsed whatever the status, so a
			// non-200 reply that carries an errorCode only gets logged.
			returncode = responseGet.getStatusLine().getStatusCode();
			Log.d(TAG,"HTTPGetPlaces Code: "+returncode);
			BufferedReader reader = new BufferedReader(new InputStreamReader(in));
			StringBuilder str = new StringBuilder();
			String line = null;
			// readLine drops line breaks, so the lines are joined with no separator, which JSON
			// parsing tolerates.
			while((line = reader.readLine()) != null){
				str.append(line);
			}
			in.close();

			try {
				JSONObject j = new JSONObject(str.toString());
				Log.d(TAG,"JSON Received: "+str.toString());
				if(j.has("errorCode")){
					String stringerror = j.getString("message");
					Log.d(TAG,"ERROR 2: "+stringerror);
				}
				// Only a reply with "items" is parsed, and it must also carry "totalItems" or a
				// JSONException ends parsing before any place is added.
				if(j.has("items")){
					/*Parsing the items no*/
					JSONArray arrayItems = j.getJSONArray("items");
					nplaces = j.getInt("totalItems");
					Log.d(TAG,"Number of places: "+nplaces);
					// With zero totalItems and a known location the loop is skipped; otherwise
					// every element of the array is parsed, whatever totalItems says.
					if ((nplaces == 0)&&(bestLocation != null) ){
						Log.d(TAG,"No places");
					}
					else{
						boolean isFavorite = false;
						Address address = null;
						// Any missing required field throws JSONException and stops the loop;
						// places added before it stay in the lists, and with a 200 status that
						// partial favourites list is still saved.
						for(int i=0; i< arrayItems.length(); i++)
						{
							JSONObject item = arrayItems.getJSONObject(i);
							String place_creationDate = item.getString("creationDate");
							String place_description = item.getString("description");
							int place_id = item.getInt("id");
							String place_name = item.getString("name");
							String place_shortName = item.getString("shortName");
							// Each place starts with no address and as no favourite, so neither is
							// taken over from the place before it.
							address = null;
							isFavorite = false;
							// The address is optional, while imageUrl, links and location must be
							// present on every item.
							if(item.isNull("address")!=true){
								JSONObject endereco = item.getJSONObject("address");
								address = new Address(endereco.getString("address"),endereco.getString("city"),endereco.getString("country"),endereco.getString("pcode"));
							}
							JSONObject place_imageURL = item.getJSONObject("imageUrl");
							ImageURL imageURL = new ImageURL(place_imageURL.getString("small"),place_imageURL.getString("medium"),place_imageURL.getString("large"));
							JSONArray place_links = item.getJSONArray("links");
							ArrayList<Link> plc_links = new ArrayList<Link>();
							// The favourite flag follows the last matching link: a
							// "place-unmarkfavorite" link means the place is already a favourite,
							// so links [place-markfavorite] give false and [place-unmarkfavorite]
							// give true.
							for(int k=0;k < place_links.length();k++)
							{
								JSONObject array_item = place_links.getJSONObject(k);
								String url_ = array_item.getString("href");
								String rel_ = array_item.getString("rel");
								String mediaType_ = array_item.getString("mediaType");
								Link novolink = new Link(url_,rel_,mediaType_);
								plc_links.add(novolink);
								if(rel_.equals("place-markfavorite"))
									isFavorite=false;
								if(rel_.equals("place-unmarkfavorite"))
									isFavorite=true;						
							}
							JSONObject place_location = item.getJSONObject("location");
							PlaceLocation location = new PlaceLocation(place_location.getLong("distance"),place_location.getDouble("latitude"),place_location.getDouble("longitude"),place_location.getLong("radius"));
							Place place = new Place(place_creationDate,place_description,place_id,place_name,place_shortName,location,address,imageURL,plc_links);
							lPlaces.add(place);
							// item.getInt("id") reads the same value as place_id above, so each
							// favourite entry matches its place by id.
							PlaceFavorite placeFavorite = new PlaceFavorite(item.getInt("id"),isFavorite);
							placesFavorites.add(placeFavorite);
						}
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} catch (UnknownHostException e) {
			// refreshPlaceList maps this -1 to its no-network toast.
			returncode=-1;
			e.printStackTrace();
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			// Shutting the connection manager down in finally releases the client's connections on
			// every path, including exceptions.
			client.getConnectionManager().shutdown();
		}
		// Written only when the server answered 200, so a failed refresh keeps the stored
		// favourites.
		if(returncode == http_response_OK)
			rw.writeFromObject("placesFavorites", placesFavorites);
		Log.d(TAG,"Saving placesFavorites");
		Log.d(TAG,placesFavorites.toString());
		return returncode;
	}


	/**
	 * Network fixes are requested every 3000 ms and GPS fixes every 5000 ms, with a minimum
	 * distance of 0, so fixes arrive at the interval even when the device has not moved. Both
	 * requests share locationlistener, so a single removeUpdates call stops both.
	 */
	public void startLocationUpdates() {
		/*Get System service of location*/
		String service = Context.LOCATION_SERVICE;
		/*Get an instance of the device's Location Manager*/
		locationManager = (LocationManager) getSystemService(service);
		String networkprovider = LocationManager.NETWORK_PROVIDER;	 
		/*Register the listener with the Location Manager to receive location updates*/
		locationManager.requestLocationUpdates(networkprovider, 3000, 0, locationlistener);
		String gpsprovider = LocationManager.GPS_PROVIDER;
		/*Register the listener with the Location Manager to receive location updates*/
		locationManager.requestLocationUpdates(gpsprovider, 5000, 0, locationlistener);  	      
	}

	/**
	 * Relies on locationManager having been set by startLocationUpdates or getFirstLocation;
	 * onCreate calls startLocationUpdates, so it is set before the first onPause.
	 */
	public void  stopLocationUpdates(){
		locationManager.removeUpdates(locationlistener);
		Log.d(TAG,"STOP LISTENING FOR LOCATION UPDATES");
	}

	/*This method will be called from Location Listener*/
	protected void makeUseOfNewLocation(Location location){
		// Null fixes are ignored. Once a non-null fix has passed through compareLocation,
		// bestLocation is never null again, because every branch of compareLocation returns one of
		// its arguments and location1 is non-null wherever it is returned.
		if (location == null) 
		{   
		}	    	
		else{
			Log.d(TAG,"Coordenadas encontradas: "+location.getLatitude()+"  "+location.getLongitude());
			Log.d(TAG,"Provider: "+location.getProvider());
			Log.d(TAG,"Time: "+location.getTime());
			Log.d(TAG,"ACCURACY: "+location.getAccuracy());
			bestLocation = compareLocation(bestLocation,location);
			if (bestLocation != null)
				Log.d(TAG, "bestLocation: "+bestLocation.toString());	    	 
			else
				Log.d(TAG, "makeUseOfNewLocation. bestLocation NULL");	 
		}
	}

	 /*Compare the new location to make sure it doesn't come from another provider or later time but lower accuracy*/
	protected Location compareLocation(Location location1, Location location2) {

		// Chooses between the current best fix (location1) and a new one (location2), which must
		// be non-null because its fields are read first. With no current fix, the new one wins.
		String newprovider = location2.getProvider();
		float newacuraccy = location2.getAccuracy();
		double newtime = location2.getTime();
		if ( location1 == null) { 
			return location2;
		}
		else {
			String oldprovider = location1.getProvider();
			double oldtime = location1.getTime();
			float oldaccuracy = location1.getAccuracy();

			// With the same provider, an old GPS fix is kept only when its accuracy radius is
			// strictly smaller, so a tie goes to the new fix; an old network fix is kept only when
			// its time is strictly later; any other provider takes the new fix.
			if(oldprovider.contentEquals(newprovider)){
				Log.d(TAG,"CompareLocation. Same Providers: "+oldprovider+" "+newprovider);
				if(oldprovider.contentEquals("gps")){		

					if(oldaccuracy<newacuraccy){
						Log.d(TAG,"CHOICE: 1");
						return location1;

					}
					else{
						Log.d(TAG,"CHOICE: 2");
						return location2;
					}	    		
				}
				else{
					if(oldprovider.contentEquals("network")){	    			
						if(oldtime>newtime){
							Log.d(TAG,"CHOICE: 1");
							return location1;
						}
						else{
							Log.d(TAG,"CHOICE: 2");
							return location2;
						}	    			
					}
					else{
						Log.d(TAG,"CHOICE: 2");
						return location2;
					}	    		
				}	    	
			}	    	
			else if(oldprovider.contentEquals(newprovider)==false){

				Log.d(TAG,"CompareLocation. Diferent Providers: "+oldprovider+" "+newprovider);

				// With different providers, an old GPS fix survives any new fix that comes less
				// than 120000 ms (two minutes) after it. For example, an old GPS fix at t=0 beats
				// a network fix at t=60000 but loses to one at t=130000. A new fix that is older
				// than the GPS fix gives a negative difference and also keeps the GPS fix. An old
				// non-GPS fix always gives way to the new fix.
				if(oldprovider.contentEquals("gps")){
					if((location2.getTime() - location1.getTime()) < 120000){
						Log.d(TAG,"CHOICE: 1");
						return location1;
					}
					else{
						Log.d(TAG,"CHOICE: 2");
						return location2;
					}					    				
				}
				else{
					Log.d(TAG,"CHOICE: 2");
					return location2;
				}
			}
			else{			
				Log.d(TAG,"CHOICE: 2");
				return location2;
			}
		}

	}

	/**
	 * Used by OrderAdapter to fetch row icons.
	 */
	public ThreadHandler getThreadHandler(){
		return this.threadhandler;
	}

	/**
	 * Returns 1 when the server reports a version newer than the app's and 0 otherwise. It returns
	 * timeout (-1) for connect or read timeouts of 5000 ms each and nonetwork (-2) for an unknown
	 * host. It also returns 0 on an errorCode reply, bad JSON or other I/O failures.
	 */
	public int newVersion() {
		int returncode=0;
		// Clearing version first means a failed or errorCode reply leaves it null, so the
		// comparison below is skipped and the result stays 0 instead of using the version from an
		// earlier call.
		version=null;
		// If the package lookup fails, appversion stays empty, and any non-empty server version
		// then compares greater and yields 1.
		String appversion = "";
		try {
			appversion = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		String url = getString(R.string.ipurlupdate);  
		HttpGet get = new HttpGet(url);
		HttpParams httpParameters = new BasicHttpParams();
		// Set the timeout in milliseconds until a connection is established.

		// Set the default socket timeout (SO_TIMEOUT) 
		// in milliseconds which is the timeout for waiting for data.
		HttpConnectionParams.setConnectionTimeout(httpParameters,this.timeoutConnection); 
		HttpConnectionParams.setSoTimeout(httpParameters, this.timeoutSocket); 
		DefaultHttpClient client = new DefaultHttpClient( httpParameters );
		try {
			HttpResponse responseGet = client.execute(get);
			HttpEntity resEntityGet = responseGet.getEntity();  
			InputStream in = resEntityGet.getContent(); 
			BufferedReader reader = new BufferedReader(new InputStreamReader(in));
			StringBuilder str = new StringBuilder();
			String line = null;
			while((line = reader.readLine()) != null){
				str.append(line);
			}
			in.close();

			Log.d(TAG,"JSON readed: "+str.toString());
			try {
				JSONObject j = new JSONObject(str.toString());
				Log.d(TAG,"JSON Received VerifyUpdates: "+str.toString());
				if(j.has("errorCode")){
					String stringerror = j.getString("message");
					Log.d(TAG,"ERROR 2: "+stringerror);
				}
				else{
					name = j.getString("name");
					version = j.getString("version");
					publicationdate = j.getString("publicationdate");
					downloadurl = j.getString("downloadurl");

					Locale actuallocale = Locale.getDefault();
					// getDisplayLanguage names the language in the default locale's own language,
					// so this matches only when the device shows Portuguese; every other language
					// gets the English features text.
					if(actuallocale.getDisplayLanguage().compareTo("portugu\u00eas")==0){
						highlightedfeatures = j.getString("highlightedfeatures-pt");
					}
					else
						highlightedfeatures = j.getString("highlightedfeatures-en");
					Log.d(TAG,"name: "+name);
					Log.d(TAG,"version: "+version);
					Log.d(TAG,"publicationdate: "+publicationdate);
					Log.d(TAG,"downloadurl: "+downloadurl);
					Log.d(TAG,"highlightedfeatures: "+highlightedfeatures);
				}
				// Versions are compared as plain strings, as LocationService compares them.
				if(version != null && version.compareTo(appversion)>0)
					returncode=1;
				else
					if(version != null && version.compareTo(appversion)==0)
						returncode=0;
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} catch (UnknownHostException e) {
			// These catches sit before the IOException catch because each exception is a subclass
			// of IOException, and Java rejects a subclass catch placed after its superclass.
			returncode = nonetwork;
			e.printStackTrace();
		} catch (ConnectTimeoutException e) {
			Log.d(TAG,"TIMEOUT");
			returncode = timeout;
			e.printStackTrace();
		} catch (SocketTimeoutException e) {
			Log.d(TAG,"TIMEOUT");
			returncode = timeout;
			e.printStackTrace();
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			client.getConnectionManager().shutdown();
		}
		Log.d(TAG,"HTTPverifyUpdate Code: "+returncode);
		return returncode;
	}

	/**
	 * Shows a progress dialog, runs newVersion on a worker thread, and acts on its result on the
	 * UI thread. For 1 it offers the update dialog, for 0 it loads the place list, and for timeout
	 * or nonetwork it only shows a toast, so places then load only on a later refresh. newVersion
	 * can return only these four values.
	 */
	public void verifyUpdates() {
		m_ProgressDialog = ProgressDialog.show(PlaceList.this, getString(R.string.loadingNewVersion), getString(R.string.gettingNewVersion), true);

		new Thread() {
			int i;
			public void run() {
				i=newVersion();
				handler.post(new Runnable() {
					public void run() {
						if(i==1){
							final Dialog dialogNewVersion = new Dialog(PlaceList.this);
							dialogNewVersion.setContentView(R.layout.dialognewversion);
							dialogNewVersion.setTitle(R.string.newversion);

							TextView tvnewversion = (TextView)dialogNewVersion.findViewById(R.id.newversion);
							// name, version and highlightedfeatures were set by newVersion on the
							// worker thread before this Runnable was posted.
							String message = getString(R.string.thereisanewversion)+" "+name+" ("+version+"). "+getString(R.string.newfeatures)+" "+highlightedfeatures+". "+getString(R.string.questionupdate);
							tvnewversion.setText(message);
							Button update = (Button)dialogNewVersion.findViewById(R.id.button1);
							update.setText(R.string.update);
							update.isClickable();
							update.setOnClickListener(new View.OnClickListener() {
								public void onClick(View v) {
									dialogNewVersion.dismiss();
									Intent backIntent = new Intent(Intent.ACTION_VIEW);
									backIntent.setData(Uri.parse(downloadurl));
									// Request code 0 matches the check in onActivityResult, so
									// returning from the download view reloads the list.
									startActivityForResult(backIntent, 0);
								}
							});

							Button cancel = (Button)dialogNewVersion.findViewById(R.id.button2);
							cancel.setText(R.string.cancel);
							cancel.isClickable();
							cancel.setOnClickListener(new View.OnClickListener() {
								public void onClick(View v) {
									dialogNewVersion.dismiss();
									if(getFirstLocation()){
										Log.d(TAG,bestLocation.toString());
										refreshPlaceList();
									}
								}
							});

							dialogNewVersion.show();	  			
							m_ProgressDialog.dismiss();
						}
						else{
							if(i==0){
								m_ProgressDialog.dismiss();
								if(getFirstLocation()){
									Log.d(TAG,bestLocation.toString());
									refreshPlaceList();
								} 
							}
							else{
								if(i==timeout){
									Toast.makeText(PlaceList.this, getString(R.string.timeout), Toast.LENGTH_SHORT).show();
									m_ProgressDialog.dismiss();
								}
								else{
									if(i==nonetwork){
										Toast.makeText(PlaceList.this, getString(R.string.nonetwork), Toast.LENGTH_SHORT).show();
										m_ProgressDialog.dismiss();
									}
								}
							}
						}
					}
				});
			}
		}.start();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data){
		// Both OK and CANCELED results for request 0 reload the list; activities opened through
		// ACTION_VIEW usually return CANCELED.
		if((requestCode==0) && ((resultCode==RESULT_CANCELED) || (resultCode==RESULT_OK))){
			if(getFirstLocation()){
				Log.d(TAG,bestLocation.toString());
				refreshPlaceList();
			}
		}
	}

	/**
	 * position indexes lPlaces, which lines up with the adapter's rows because both were filled
	 * from the same list in the same order.
	 */
	protected void onListItemClick(ListView l, View v, int position, long id) {
		Intent i = new Intent(PlaceList.this, Dashboard.class);
		//Write the checked checkbox on RWObject
		rw.writeFromObject("checked", 0);
		//Write the actualPlace on RWObject
		rw.writeFromObject("actualplace", lPlaces.get(position));
		startActivity(i);   
	}

	public void onStart(){
		super.onStart();
		startLocationUpdates();
		Log.d(TAG,"ON START");
		Log.d(TAG,"Location updates started");
	}
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		Log.d(TAG,"ON RESTORE INSTANCE STATE");
	}
	public void onRestart(){
		super.onRestart();
		Log.d(TAG,"ON RESTART");
	}

	public void onResume(){
		super.onResume();
		startLocationUpdates();
		Log.d(TAG,"ON RESUME");
		Log.d(TAG,"Location updates started");
	}

	/**
	 * Updates stop on pause and start again in onResume, so no fixes reach the listener while the
	 * activity is in the background.
	 */
	public void onPause(){
		super.onPause();
		stopLocationUpdates();
		Log.d(TAG,"ON PAUSE");
		Log.d(TAG,"Location updates stoped");
	}

	public void onStop(){
		super.onStop();
		stopLocationUpdates();
		Log.d(TAG,"ON STOP");
		Log.d(TAG,"Location updates stoped");
	}
	/*Creating our menu*/
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.menulistview, menu);//Menu Resource, Menu  
		return true;
	}

	/*Select the menu action by ID*/
	public boolean onOptionsItemSelected(MenuItem item) {
		// Sign-out stores "SIGNOUT" as the cookie value, finishes this activity and starts
		// MainActivity with FLAG_ACTIVITY_CLEAR_TOP.
		switch (item.getItemId()) {     
			case R.id.signout:{
				rw.writeFromObject("cookieinternal", "SIGNOUT");
				Log.d(TAG,"Cookie written SIGNOUT");
				finish();
				Intent i = new Intent(PlaceList.this,MainActivity.class);
				i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(i);
				break;
			}
			case R.id.refresh:{
				if(getFirstLocation())
					refreshPlaceList();
				break;
			}
			default:{
				return super.onOptionsItemSelected(item);
			} 	
		}
		return true;
	}   

	/**
	 * Rows come from the items list passed in, while the row count comes from the adapter's
	 * internal list filled through add.
	 */
	class OrderAdapter extends ArrayAdapter<Place> {
		private ArrayList<Place> items = null;
		public OrderAdapter(Context context, int textViewResourceId, ArrayList<Place> items) {
			super(context, textViewResourceId);
			this.items = items;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			// A recycled row view is reused as it is, and a new one is inflated only when none is
			// offered.
			if (v == null) {
				LayoutInflater vi = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(R.layout.placelistrow, null);
			}
			Place p = items.get(position);
			if (p != null) {
				TextView tt = (TextView) v.findViewById(R.id.toptext);
				TextView bt = (TextView) v.findViewById(R.id.bottomtext);
				TextView rt = (TextView) v.findViewById(R.id.righttext);
				ImageView iv = (ImageView) v.findViewById(R.id.icon);
				if (tt != null) {
					tt.setText(p.getName());                            
				}
				if(bt!=null){
					// A place without an address shows no city.
					bt.setText((p.getAddress() != null ? p.getAddress().getCity() : "")+" ");
				}
				if(rt!=null){
					rt.setText(p.getLocation().getDistance()+" m");
				}
				if(iv!=null){
					iv.setScaleType(ImageView.ScaleType.FIT_START);
					// The small image URL and the row's icon view go to the shared ThreadHandler;
					// a recycled row hands over the same ImageView again for its new place.
					getThreadHandler().makeImageDownloader(p.getImageURL().getSmall(),ThreadHandler.CacheMode.CACHE_AND_FRESH,(ImageView)v.findViewById(R.id.icon));	
				}
			}
			return v;
		}
	}

	/**
	 * Back sends the whole task to the background instead of finishing the activity, so the loaded
	 * list and location state are kept.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {  

		boolean eventHandled = false;
		if (keyCode == KeyEvent.KEYCODE_BACK){
			moveTaskToBack(true);
			eventHandled = true;
		}else{
			eventHandled = super.onKeyDown(keyCode, event);
		}
		return eventHandled;
	}  

}
