/*
 * Shows the recent activity of the place stored under "actualplace" as a list. onCreate reads that
 * place and the stored cookie, fills the header and calls refreshPlaceActivities. That method
 * shows a progress dialog and runs getPlaceActivities on a new thread, which fetches the place's
 * JSON stream over HTTP, parses each item into placeActivitiesStream, and returns the HTTP status
 * or a negative code for no network or timeout. The handler then carries that code back to the UI
 * thread, which rebuilds OrderAdapter or shows a toast. OrderAdapter turns each entry into a row
 * with sentence text, images and a relative age, and tapping a poster entry opens its image full
 * screen.
 */
package com.rentelor.instantplaces.activities;

import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.rentelor.instantplaces.bitmap.util.Utils;
import com.rentelor.instantplaces.structure.Actor;
import com.rentelor.instantplaces.structure.ImageURL;
import com.rentelor.instantplaces.structure.ObjectActivityStream;
import com.rentelor.instantplaces.structure.Place;
import com.rentelor.instantplaces.structure.PlaceActivityStream;
import com.rentelor.instantplaces.structure.RWObject;
import com.rentelor.instantplaces.structure.Sign;
import com.rentelor.instantplaces.structure.Target;
import com.rentelor.instantplaces.threads.ThreadHandler;
import com.rentelor.instantplaces.threads.ThreadHandler.CacheMode;

import instant.Places.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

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

/**
 * PlaceActivities shows the activity stream of the current place.
 */
public class PlaceActivities extends ListActivity {
	/**
	 * Tag for every log call; getClass() gives the runtime class name, so a subclass would log
	 * under its own name.
	 */
	String TAG 										= "["+getClass().getName()+"]";
	
	/**
	 * Sentinel results of getPlaceActivities; being negative, they can never collide with an HTTP
	 * status such as 200, and the posted callback in refreshPlaceActivities picks its toast by
	 * them.
	 */
	private final int timeout								= -1;
	private final int nonetwork								= -2;
	/**
	 * Both limits are in milliseconds: 20000 means 20 seconds to connect and 20 seconds of silence
	 * while waiting for data. Passing either raises one of the timeout exceptions that
	 * getPlaceActivities maps to timeout.
	 */
	private final int timeoutConnection 					= 20000;
	private final int timeoutSocket 						= 20000;
	/**
	 * The only status treated as success; any other code, including 0 when no response arrived,
	 * ends in the generic error toast with the code appended.
	 */
	private final int http_response_OK						= 200;
	
	private String cookie;
	private RWObject rw;
	/**
	 * Current place, read once in onCreate; getPlaceActivities and the approveSign rows
	 * dereference it, so both need it non-null.
	 */
	private Place p;
	/**
	 * Replaced on every successful refresh; the visible rows come from whichever adapter was set
	 * last.
	 */
	OrderAdapter m_adapter;
	/**
	 * Backing list that OrderAdapter.getView and onListItemClick read by position;
	 * refreshPlaceActivities swaps in a fresh list, which the worker thread then fills.
	 */
	ArrayList<PlaceActivityStream> placeActivitiesStream;
	ProgressDialog  m_ProgressDialog;
	private ThreadHandler threadhandler;
	/**
	 * Built in onCreate on the UI thread, so Runnables posted to it from the worker thread run on
	 * the UI thread, where views may be touched.
	 */
	Handler handler;  //for the handling messages between threads
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "ON CREATE");
        //No Title in top of the screen
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.placeactivities);
        // Starts empty, so the list shows nothing until the first refresh completes.
        placeActivitiesStream = new ArrayList<PlaceActivityStream>();
        
        m_adapter= new OrderAdapter(this, R.layout.placeactivitiesrow, placeActivitiesStream);
        setListAdapter(m_adapter);
        
        rw = new RWObject(this);
        // Both values come from storage written through RWObject; a missing place leaves the
        // screen with no header, no refresh listener and no request.
        p = (Place) rw.readFromObject("actualplace");
        cookie = (String) rw.readFromObject("cookieinternal");
        m_ProgressDialog = null;
        // One ThreadHandler serves the header image and every row image, reached through
        // getThreadHandler.
        threadhandler = new ThreadHandler(this);
        //Instace of Handlers
        handler = new Handler();
		Log.d(TAG, "COOKIE READ: "+cookie);
		
		if(p!=null){
			TextView tv1 = (TextView) findViewById(R.id.textView1);
			ImageView iv = (ImageView) findViewById(R.id.imageViewPlace);
			if(tv1!=null)
				tv1.setText(p.getName());
			if(iv!=null){
				// Downloads the place's small image into the header through the shared
				// ThreadHandler; p.getImageURL() must be non-null here.
				this.getThreadHandler().makeImageDownloader(p.getImageURL().getSmall(), CacheMode.CACHE_AND_FRESH, (ImageView)findViewById(R.id.imageViewPlace));
				iv.setScaleType(ImageView.ScaleType.FIT_START);
			}
			//Make the imageview REFRESH clickable
			ImageView ivRefresh = (ImageView) findViewById(R.id.imageViewRefresh);
			ivRefresh.isClickable();
			// Each tap runs a full refresh, with its own progress dialog and worker thread.
			ivRefresh.setOnClickListener(new OnClickListener(){
				@Override
				public void onClick(View v) {
					refreshPlaceActivities();
				}		
			});
		} 
		// Runs on every create with a stored place, as the refresh button does.
		if(p!=null)
			refreshPlaceActivities();
    }  
    
    /**
     * Method that gets the activities of the place.
     * Sets the results in the "placeActivitiesStream"
     */
    public void refreshPlaceActivities(){
		// A new list rather than clear(): the worker fills this one while the current adapter
		// still reads the old one, so the visible rows do not change under it from the background
		// thread.
		placeActivitiesStream = new ArrayList<PlaceActivityStream>();
		
		// Indeterminate dialog; every branch of the posted callback dismisses it, so it closes
		// whatever the outcome.
		m_ProgressDialog = ProgressDialog.show(PlaceActivities.this, 
        		getString(R.string.loadingPlaceActivities), getString(R.string.gettingPlaceActivities), true);
        
        Thread thread =  new Thread() {
	    	public void run() {
	    		// The blocking request and the parsing run here, off the UI thread, and only the
	    		// result code crosses back.
	    		int resultCode = getPlaceActivities();
	    		Log.d(TAG, "GetPlaceActivities ReturnCode: "+resultCode);
	    				
	    		handler.post(new Runnable() {
	 				public void run() {
	 					// Only status 200 shows the list. With any other status, items already
	 					// parsed from the body are not shown; for example, a 404 whose body is
	 					// JSON shows the error text followed by 404.
	 					if(resultCode == http_response_OK){
	 						// The new adapter's own array starts empty, so the loop copies every
	 						// entry into it. getCount comes from that array while getView reads
	 						// placeActivitiesStream, so both hold the same entries in the same
	 						// order. Zero items gives an empty list.
	 						m_adapter = new OrderAdapter(PlaceActivities.this, R.layout.placeactivitiesrow, placeActivitiesStream);
	 						PlaceActivities.this.setListAdapter(m_adapter);
	 						if(placeActivitiesStream!=null && placeActivitiesStream.size()>0){
	 							for (int i = 0; i < placeActivitiesStream.size(); i++) {
	 								m_adapter.add(placeActivitiesStream.get(i));
	 							}
	 						}
	 						m_ProgressDialog.dismiss();
	 						m_adapter.notifyDataSetChanged();
	 					}else if(resultCode == nonetwork){
	 						m_ProgressDialog.dismiss();
	 						Toast.makeText(PlaceActivities.this, getString(R.string.nonetwork), Toast.LENGTH_SHORT).show();
	 					}else if(resultCode == timeout){
	 						m_ProgressDialog.dismiss();
	 						Toast.makeText(PlaceActivities.this, getString(R.string.timeout), Toast.LENGTH_SHORT).show();
	 					}else{
	 						m_ProgressDialog.dismiss();
	 						Toast.makeText(PlaceActivities.this, getString(R.string.error)+resultCode, Toast.LENGTH_SHORT).show();
	 					}
	 				}
	 			});
	    	}
     	};
     	thread.start();
    }
    
	/**
	 * Request to get the place stream activities.
	 * @return returncode
	 */
	final int getPlaceActivities() {
		// Stays 0 when execute fails before any response arrives, for example on a
		// ClientProtocolException; the UI then shows the error text followed by 0.
		int returncode = 0;
		StringBuilder urlString = new StringBuilder();
		// The place id is appended directly to the base URL taken from resources.
		urlString.append(getString(R.string.ipurlplaceactivities)+p.getId());
		HttpGet request = new HttpGet(urlString.toString());
		Log.d(TAG, "URL: "+urlString);

		HttpParams httpParameters = new BasicHttpParams();
		// Set the timeout in milliseconds until a connection is established.
		HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
		// Set the default socket timeout (SO_TIMEOUT) 
		// in milliseconds which is the timeout for waiting for data.
		HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);

		// create new instance of DefaultHttpClient class and pass HttpParams object into its constructor.
		DefaultHttpClient client = new DefaultHttpClient(httpParameters);

		InputStream in;
		try {
			HttpResponse response = client.execute(request);
			in = response.getEntity().getContent();
			// The status is read before the body, so the body is parsed and items are added even
			// for non-200 responses. An IOException while reading the body leaves this status as
			// the return value.
			returncode = response.getStatusLine().getStatusCode();
			Log.d(TAG, "HTTPGetPlaceActivities Code: "+returncode);

			BufferedReader reader = new BufferedReader(new InputStreamReader(in)); 
			String line = ""; StringBuilder str = new StringBuilder(); 
			// readLine drops line breaks; JSON ignores whitespace between tokens, so the joined
			// text still parses.
			while ((line = reader.readLine()) != null) { str.append(line); } 
			in.close(); 
			
			Log.d(TAG, "JSON read: "+ str.toString());
				
			//PARSE the JSONfile with the activities of the place
			try {
				JSONObject jsonfile = new JSONObject(str.toString());
					// An error body is only logged; the method still returns the HTTP status.
					if(jsonfile.has("errorCode")){
						Log.d(TAG, "ERROR 2: "+jsonfile.getString("message"));
					}
					// Without items the list stays empty and the status is returned, which for 200
					// shows an empty list.
					if(jsonfile.has("items")){
						JSONArray arrayitems = jsonfile.getJSONArray("items");
						int nactivities = arrayitems.length();
						Log.d(TAG, "Number of activities"+nactivities);
						if(nactivities == 0){
							Log.d(TAG, "No Activities Here");
							// Same result as falling through to the end: an empty list and the
							// status.
							return returncode;
						}else{
							//All activitystream (each position of the array)
							for(int i=0;i<arrayitems.length();i++){
								// Any JSONException inside an item leaves the loop for the catch
								// below, so items before it are kept and the rest of the array is
								// skipped.
								JSONObject activityItem = arrayitems.getJSONObject(i);
								Log.d(TAG, "Iteraction ActivityItem: "+i);
								
								// published, verb and actor.displayName are required; getString
								// throws when a key is absent.
								String published = activityItem.getString("published");
								
								String verb = activityItem.getString("verb");
								
								JSONObject jsonActor = activityItem.getJSONObject("actor");
								String actorDisplayName = jsonActor.getString("displayName");
								String actorImageURLsmall,actorImageURLmedium,actorImageURLlarge;
								
								ImageURL actorImageURL = null;
								// The actor image is optional and becomes null, which getView
								// answers with the default persona drawable; when present, all
								// three sizes must exist.
								if(jsonActor.has("image")){
									JSONObject actorImageURLJson = jsonActor.getJSONObject("image");
									actorImageURLsmall = actorImageURLJson.getString("small");
									actorImageURLmedium = actorImageURLJson.getString("medium");
									actorImageURLlarge = actorImageURLJson.getString("large");
									actorImageURL = new ImageURL(actorImageURLsmall, actorImageURLmedium, actorImageURLlarge);
								}
								
								Actor actor = new Actor(actorDisplayName, actorImageURL);
								
								//Object just for two cases
								ObjectActivityStream objectActivityStream = null;
								// Only these two verbs carry an object, and for them the object,
								// its image and all three sizes are required. getView and
								// onListItemClick read getObject() only for these verbs, so other
								// verbs may keep a null object.
								if((verb.compareTo("approveSign") == 0) || (verb.compareTo("collectSign") == 0)){
									JSONObject jsonObject = activityItem.getJSONObject("object");
									String objectUrl = jsonObject.getString("url");
									String objectObjectType = jsonObject.getString("objectType");
									String objectDisplayName = jsonObject.getString("displayName");
									String objectImageURLsmall, objectImageURLmedium, objectImageURLlarge;
									JSONObject objectImageURLJson = jsonObject.getJSONObject("image");
									objectImageURLsmall = objectImageURLJson.getString("small");
									objectImageURLmedium = objectImageURLJson.getString("medium");
									objectImageURLlarge = objectImageURLJson.getString("large");
									ImageURL objectImageURL = new ImageURL(objectImageURLsmall, objectImageURLmedium, objectImageURLlarge);
									
									objectActivityStream = new ObjectActivityStream(objectUrl, objectObjectType, objectDisplayName, objectImageURL);
									Log.d(TAG,objectActivityStream.toString());
								}
								
								//Target
								Target target = null;
								// The target is optional; when it is absent, approveSign rows name
								// the current place instead.
								if(activityItem.has("target")){
									JSONObject jsontarget = activityItem.getJSONObject("target");
									String url = jsontarget.getString("url");
									String objectType = jsontarget.getString("objectType");
									String displayName = jsontarget.getString("displayName");
									
									JSONObject targetImageURLjson = jsontarget.getJSONObject("image");
									String small = targetImageURLjson.getString("small");
									String medium = targetImageURLjson.getString("medium");
									String large = targetImageURLjson.getString("large");
									ImageURL imageURL = new ImageURL(small, medium, large);
									
									target = new Target(url, objectType, displayName, imageURL);
									
								}
								PlaceActivityStream placeActivityStream = new PlaceActivityStream(published, verb, actor, objectActivityStream, target);
								// Appends to the list created by refreshPlaceActivities; the UI
								// thread reads it only after this method returns, through the
								// posted Runnable.
								placeActivitiesStream.add(placeActivityStream);
							}
						}
					}
					
			} catch (JSONException e) {
				// A parse failure keeps the HTTP status as the result, so a 200 with malformed
				// JSON shows whatever items were parsed before the failure.
				e.printStackTrace();
			}
		} catch (UnknownHostException e) {
			// A host that cannot be resolved is reported as no network.
			returncode = nonetwork;
			e.printStackTrace();
		} catch (ConnectTimeoutException e) {
			// Connection timeouts and read timeouts both map to the same timeout code.
			Log.d(TAG, "TIMEOUT");
			returncode = timeout;
			e.printStackTrace();
		} catch (SocketTimeoutException e) {
			Log.d(TAG, "TIMEOUT");
			returncode = timeout;
			e.printStackTrace();
		} catch (ClientProtocolException e) {
			// Protocol and other I/O errors leave returncode as it was: 0 before a response, or
			// the status after one.
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			// Runs on every path, releasing the connections of the client built for this call
			// alone.
			client.getConnectionManager().shutdown();
		}

		return returncode;
	}
	
	/**
	 * Returns the instance made in onCreate; it is null if called before that.
	 */
	public ThreadHandler getThreadHandler(){
		return threadhandler;
	}
	  
    public void onResume(Bundle savedInstanceState) {
        Log.d(TAG, "ON RESUME");
        super.onRestoreInstanceState(savedInstanceState);
    }
	
	@Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
    	//Poster image on right or approve sign (image, see bigger)
    	if((placeActivitiesStream.get(position).getVerb().compareTo("collectSign") == 0) 
    			|| (placeActivitiesStream.get(position).getVerb().compareTo("approveSign") == 0) ) {
    		
    		// The parser required an object with an image for both verbs, so getObject() is
    		// non-null here; taps on other verbs do nothing. position indexes
    		// placeActivitiesStream, which holds the same order as the adapter.
    		ImageURL imageURL = new ImageURL(null, placeActivitiesStream.get(position).getObject().getImageURL().getMedium(), null);
    		// Only the display name and the medium image reach the full-screen activity; the other
    		// fields are null, empty or false.
    		Sign reducedsign =  new Sign(null, placeActivitiesStream.get(position).getObject().getDisplayName(), 
    				imageURL, "", "", "", false);
    		
    		Intent i = new Intent(PlaceActivities.this, FullScreenImagePlacePosters.class);
    		// Intent extras accept only Serializable or Parcelable values, so Sign must be one of
    		// them for this call.
    		i.putExtra("reducedsign", reducedsign);
            startActivity(i);
     	}
    }
	
	/**
	 * CREATE THE MENU
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		// Uses the dashboard menu layout; only its signout item is handled here, and all others go
		// to the default.
		inflater.inflate(R.menu.menudashboard, menu);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.signout:
			// Overwrites the stored cookie with the SIGNOUT marker before leaving, so the value
			// read in onCreate is no longer the session cookie.
			rw.writeFromObject("cookieinternal","SIGNOUT");
			Log.d(TAG, "Cookie written SIGNOUT");
			finish();		
			Intent i = new Intent(PlaceActivities.this, MainActivity.class);
	        // CLEAR_TOP returns the task to MainActivity, removing the activities above it when it
	        // is already in the task.
	        i.setFlags (Intent.FLAG_ACTIVITY_CLEAR_TOP);
	        startActivity(i);
			return true;
			
		default:
			return super.onOptionsItemSelected(item);
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	    // Leaves every key, including Back, to the default handling.
	    return super.onKeyDown(keyCode,  event);
	}

	/**
	 * Is my own Adapter, because I want to show my row in a specific way.
	 * It is custom for my needs.
	 *
	 */
	class OrderAdapter extends ArrayAdapter<PlaceActivityStream> {

	    /**
	     * The list rows are drawn from; it is not the ArrayAdapter's own array, which is filled by
	     * add calls and decides getCount.
	     */
	    private ArrayList<PlaceActivityStream> items;

	    public OrderAdapter(Context context, int textViewResourceId, ArrayList<PlaceActivityStream> items) {
	            // The two-argument super constructor starts the internal array empty, so a new
	            // adapter shows no rows until entries are added.
	            super(context, textViewResourceId);
	            this.items = items;
	    }

	    @Override
	    public View getView(int position, View convertView, ViewGroup parent) {
	            View v = convertView;
	            // Inflates a row only when no recycled view is offered; otherwise every field
	            // below must be reset, since the view keeps what the previous entry set.
	            if (v == null) {
	                LayoutInflater vi = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	                v = vi.inflate(R.layout.placeactivitiesrow, null);
	            }
	            // position is below getCount, which counts the internal array, so this read needs
	            // items to hold at least as many entries.
	            PlaceActivityStream placeActivityStream = items.get(position);
	            if (placeActivityStream != null) {
	                    TextView tvdisplayname = (TextView) v.findViewById(R.id.personatext);
	                    TextView tvpublished = (TextView) v.findViewById(R.id.publishedtext);
	                    ImageView img = (ImageView) v.findViewById(R.id.posterStreamRow);
	                    ImageView persona = (ImageView) v.findViewById(R.id.personaStreamRow); 
	                    // A recycled row may carry the name hidden, and the poster, of the row before.
	                    Utils.unhide(tvdisplayname);
	                    // Clearing the tag and the bitmap first means a row without a poster never
	                    // shows the poster of the row it reuses.
	                    img.setTag(null);
	                    img.setImageBitmap(null);
	                    // With an actor image the avatar is downloaded; without one the default
	                    // drawable is set, so no earlier avatar stays.
	                    if(placeActivityStream.getActor().getImageURL() != null){
	                    	//Put the photo of the user
	                    	getThreadHandler().makeImageDownloader(placeActivityStream.getActor().getImageURL().getSmall(), CacheMode.CACHE_AND_FRESH, (ImageView)v.findViewById(R.id.personaStreamRow));
	                    }else{
	                    	persona.setTag(null);
	                    	persona.setImageResource(R.drawable.persona);
	                    }
	                    // A name that reads as the text null collapses the name view to height 0
	                    // instead of showing it.
	                    if (!placeActivityStream.getActor().getDisplayName().equals("null")){
	                    	tvdisplayname.setText(Html.fromHtml("<b>"+placeActivityStream.getActor().getDisplayName()+"</b>"));
	                    }else{
	                    	tvdisplayname.setHeight(0);
	                    }
	                    //Formated text
	                    if(!placeActivityStream.getVerb().equals("null")){
	                    	//Checkins
	                    	if(placeActivityStream.getVerb().compareTo("checkin")==0){
	                    		// Appended after the bold name, giving the name followed by the
	                    		// checked-in text.
	                    		tvdisplayname.append(" "+getString(R.string.checkedin));
	                    		img.setImageBitmap(null);
	                    	}
	                    	
	                    	//Favorites
	                    	if(placeActivityStream.getVerb().compareTo("favorited")==0){
	                    		// The width is in pixels.
	                    		tvdisplayname.setWidth(500);
	                    		tvdisplayname.append(" "+getString(R.string.favorited));
	                    		img.setImageBitmap(null);
	                    	}
	                    	
	                    	//Sign Approve
	                    	if(placeActivityStream.getVerb().compareTo("approveSign")==0){
	                    		// Rebuilds the text from scratch, replacing the bold name set
	                    		// above. This verb reads the object, so items with it need one.
	                    		tvdisplayname.setText(Html.fromHtml("<b>"+placeActivityStream.getActor().getDisplayName()+" </b>"));
	                    		tvdisplayname.append(getString(R.string.approvesign1)+" ");
	                    		// Without a target, the poster was approved at this place.
	                    		tvdisplayname.append(Html.fromHtml("<b>"+(placeActivityStream.getTarget() != null ? placeActivityStream.getTarget().getDisplayName() : p.getName())+" </b>"));
	                    		tvdisplayname.append(getString(R.string.approvesign2)+" ");
	                    		tvdisplayname.append(Html.fromHtml("<b>"+placeActivityStream.getObject().getDisplayName()+" </b>"));
	                            //Put the photo of the sign
	                    		getThreadHandler().makeImageDownloader(placeActivityStream.getObject().getImageURL().getSmall(), CacheMode.CACHE_AND_FRESH, (ImageView)v.findViewById(R.id.posterStreamRow));
	                    		//Put the photo of the place
	                    		getThreadHandler().makeImageDownloader(p.getImageURL().getSmall(), CacheMode.CACHE_AND_FRESH, persona);
	                    	}
	                    	//Sign Collect
	                    	if(placeActivityStream.getVerb().compareTo("collectSign")==0){
	                    		// As with approveSign, setText replaces the bold name and builds
	                    		// the sentence: name, collect text, then poster name.
	                    		tvdisplayname.setText(Html.fromHtml("<b>"+placeActivityStream.getActor().getDisplayName()+" </b>"));
	                    		tvdisplayname.append(getString(R.string.collectsign)+" ");
	                    		tvdisplayname.append(Html.fromHtml("<b>"+placeActivityStream.getObject().getDisplayName()+" </b>"));
	                    		//Put the photo of the sign
	                    		getThreadHandler().makeImageDownloader(placeActivityStream.getObject().getImageURL().getSmall(), CacheMode.CACHE_AND_FRESH, (ImageView)v.findViewById(R.id.posterStreamRow));
	                    	}//Other verbs only show the name
	                    }else{
	                    	// When the verb reads as null, the marker is appended to the name.
	                    	tvdisplayname.append("ERROR TIME");
	                    }	
	                    //Put the date of activity
	                    if(!placeActivityStream.getPublished().equals("null")){
	                    	Date streamdate;
	                    	Date curdate;
	                    	String tvPublished = null;
	                    	String receivedUTCtime = placeActivityStream.getPublished();
	                    	
	    	                // Z is quoted, so it is matched as a literal letter rather than read
	    	                // as a zone; a new SimpleDateFormat is built for each row.
	    	                final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
	    	                streamdate = null;
	    	                try {
	    	     
	    	                        streamdate = sdf.parse(receivedUTCtime);
	    	                } catch (ParseException e) {
	    	                	Log.d(TAG, "Error parsing received time");
	    	                    e.printStackTrace();
	    	                    // As for a missing time: there is no date to count from.
	    	                    tvpublished.setText("ERROR");
	    	                    return v;
	    	                }
	    	                //The time was parsed as local time, shift it from UTC
	    	                streamdate.setMinutes(streamdate.getMinutes() - (streamdate.getTimezoneOffset()));
	    	                Log.d("receivedUTCtime", receivedUTCtime.toString());
	    	                Log.d("streamdate.toLocalString", ""+ streamdate.toLocaleString());
	    	                Log.d("streamdate TIMEZONE OFFSET", ""+ streamdate.getTimezoneOffset());
	    	                Log.d("New Streamdate", ""+streamdate.toLocaleString());
	    	                
	                    	//Compute the date difference
	                    	curdate = new Date(); //Initialize with actual date from system
	                    	Log.d("curdate", ""+ curdate.toString());
	                    	Long longstreamdate = streamdate.getTime();
	                    	Long longcurdate = curdate.getTime();
	                    	// Milliseconds from publication to now; a time in the future gives a
	                    	// negative difference.
	                    	Long longdifdate = longcurdate - longstreamdate;
	                    	Log.d("longdifdate", ""+longdifdate);
	    	                // Each unit is the previous one divided with truncation; months count
	    	                // 30 days and years 12 such months, that is 360 days. Example: 7384000
	    	                // ms gives 7384 s, 123 min, 2 h and 0 days.
	    	                int seconds = (int) (longdifdate / 1000) ;
	    	                int minutes = seconds / 60;
	     	                int hours = minutes/60;
	     	                int days = hours/24;
	     	                int months = days/30;
	     	                int years = months/12;
	     	                Log.d("DIF", ""+years+" a "+months+" m "+days+" d -> "+hours+":"+minutes+":"+seconds);
	                    	// Later checks overwrite earlier ones, so the largest unit that is
	                    	// above zero and below its limit wins. Example: 7384 s fails the
	                    	// seconds test and the minutes test (123) and ends at hours, giving
	                    	// the two-hours text. A negative difference is below 60 and not above
	                    	// 10, so it reads as right now.
	                    	if(seconds<60){
	                    		if(seconds>10){
	                    			if(minutes == 1){
	  	                    		tvPublished = getString(R.string.ha)+" "+seconds+" "+getString(R.string.second)+" "+getString(R.string.ago);
	                    			}
	                    			else{
	  	                    		tvPublished = getString(R.string.ha)+" "+seconds+" "+getString(R.string.seconds)+" "+getString(R.string.ago);
	                    			}
	  	                    	}else{
	  	                    		tvPublished = getString(R.string.rightNow);
	  	                    	}
	                    	}
	                    	// Covers 60 to 3599 seconds; for example, 90 s gives minutes 1 and the
	                    	// singular minute text.
	                    	if(minutes>0 && minutes<60){
	                    		if(minutes == 1)
	 	                    		tvPublished = getString(R.string.ha)+" "+minutes+" "+getString(R.string.minute)+" "+getString(R.string.ago);
	                    		else
	 	                    		tvPublished = getString(R.string.ha)+" "+minutes+" "+getString(R.string.minutes)+" "+getString(R.string.ago);
	                    	}if(hours>0 && hours <24){
	                    		if(hours == 1)
	                    			tvPublished = getString(R.string.ha)+" "+hours+" "+getString(R.string.hour)+" "+getString(R.string.ago);
	                    		else
	                    			tvPublished = getString(R.string.ha)+" "+hours+" "+getString(R.string.hours)+" "+getString(R.string.ago);
	                    	}
	                    	// Days 1 to 29; from day 30, months becomes 1 and takes over. Example:
	                    	// 35 days gives months 1, and the days test fails.
	                    	if(days>0 && days<30){
	                    		if(days == 1)
	                    			tvPublished = " "+days+" "+getString(R.string.day)+" "+getString(R.string.ago);
	                    		else
	                    			tvPublished = " "+days+" "+getString(R.string.days)+" "+getString(R.string.ago);
	                    	}
	                    	if(months>0 && months<12){
	                    		if(months == 1)
	                    			tvPublished = " "+months+" "+getString(R.string.month)+" "+getString(R.string.ago);
	                    		else
	                    			tvPublished = " "+months+" "+getString(R.string.months)+" "+getString(R.string.ago);
	                    	}
	                    	// From 360 days on, whatever the count.
	                    	if(years>0){
	                    		if(years == 1)
	                    			tvPublished = " "+years+" "+getString(R.string.year)+" "+getString(R.string.ago);
	                    		else
	                    			tvPublished = " "+years+" "+getString(R.string.years)+" "+getString(R.string.ago);
	                    	}
	                    	
	                        // Every difference matches at least one check above, so a text is
	                        // always set here.
	                        tvpublished.setText(tvPublished);
	                    }else{
	                            tvpublished.setText("ERROR");
	                    }
	            }
	            return v;
	    }
	}
}
