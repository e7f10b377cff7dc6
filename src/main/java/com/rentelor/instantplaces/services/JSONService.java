/*
 * Fetches places, the signs at a place, a place's activity stream and the people present from a
 * web service, and posts identity, persona and sign actions, turning the JSON replies into the
 * app's structure objects. Each request method runs one blocking HTTP call on a new Apache
 * HttpClient with 20-second connect and read timeouts. It shuts that client down in a finally
 * block. The GET methods build their URL from a string resource and a place id or location, and
 * add parsed objects to lists the caller passes in. Results go back only by broadcast: every
 * method reuses the single Intent made in onCreate, sets its REQUEST_TYPE extra and sends it. Each
 * call blocks until its request and parsing end, and performOnBackgroundThread starts a new thread
 * to run one on.
 */
package com.rentelor.instantplaces.services;

import android.app.Service;
import android.content.Intent;
import android.location.Location;
import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;
import android.util.Log;

import com.rentelor.instantplaces.structure.Actor;
import com.rentelor.instantplaces.structure.Address;
import com.rentelor.instantplaces.structure.ImageURL;
import com.rentelor.instantplaces.structure.Link;
import com.rentelor.instantplaces.structure.ObjectActivityStream;
import com.rentelor.instantplaces.structure.Place;
import com.rentelor.instantplaces.structure.PlaceActivityStream;
import com.rentelor.instantplaces.structure.PlaceFavorite;
import com.rentelor.instantplaces.structure.PlaceLocation;
import com.rentelor.instantplaces.structure.Publisher;
import com.rentelor.instantplaces.structure.Sign;
import com.rentelor.instantplaces.structure.SituatedIdentity;
import com.rentelor.instantplaces.structure.Target;

import instant.Places.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicHeader;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HTTP;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * An Android service whose work happens only in the public methods called on the instance JSBinder
 * hands to bound clients; the lifecycle callbacks just log or set up the shared Intent.
 */
public class JSONService extends Service {

	private static final String TAG = JSONService.class.getName();

	/**
	 * The one Intent every method broadcasts; it is created in onCreate, so it is null until the
	 * service exists. Extras are never removed, so a value such as the reason extra set by
	 * postIdentity or postPersona stays on the Intent for later broadcasts until it is
	 * overwritten.
	 */
	private Intent intent;

	/**
	 * Completion codes sent as the int REQUEST_TYPE extra once a request has finished;
	 * RECOMMEND_POSTERS comes from getPosters and RECOMMEND_POSTER from leaveposterplace.
	 */
	public static final int PLACE_LIST = 0;
	public static final int PLACE_POSTERS = 1;
	public static final int ACTIVITY_STREAM = 2;
	public static final int WHO_IS_HERE = 3;
	public static final int COLLECT_POSTER = 4;
	public static final int RECOMMEND_POSTERS = 5;
	public static final int RECOMMEND_POSTER = 6;

	/**
	 * Error codes are negative so a receiver can tell them from the completion codes 0 to 6:
	 * DENIED covers protocol, I/O, JSON and non-200 replies, NO_NETWORK covers unresolved hosts
	 * and socket errors.
	 */
	public static final int DENIED = -1;
	public static final int NO_NETWORK = -2;
	/**
	 * Timeouts in milliseconds, 20 seconds each, for opening the connection and for waiting on
	 * data; running past either raises the exceptions reported as TIMEOUT.
	 */
	private final int timeoutConnection = 20000;
	private final int timeoutSocket = 20000;
	public static final int TIMEOUT = -3;

	/**
	 * Action of the shared Intent; receivers register a filter for this string to get every
	 * result.
	 */
	public static final String BROADCAST_ACTION = "com.rentelor.instantplaces.broadcast.displayevent";

	/**
	 * Extra key for the result. Most methods put an int code here, but postIdentity and
	 * postPersona put the Strings postIdentity, postPersona or denied, so a receiver must read the
	 * value by its actual type.
	 */
	public static final String REQUEST_TYPE = "method";

	/**
	 * Created once with the service; onBind hands this same binder to every client.
	 */
	private final IBinder mBinder = new JSBinder();

	/**
	 * Android runs onCreate before any client can bind, so the shared Intent exists by the time a
	 * bound client calls a request method.
	 */
	@Override
	public void onCreate() {
		Log.d(TAG, "onCreate");
		intent = new Intent(BROADCAST_ACTION);
	}

	@Override
	public void onDestroy() {
		Log.d(TAG, "onDestroy");
	}

	/**
	 * A start request only logs; nothing is read from its Intent, so every request goes through
	 * the bound instance.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.d(TAG, "onStartCommand");
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * In-process binder: getService returns the running service itself, so clients call its
	 * methods directly instead of through parcels, and onTransact only defers to Binder.
	 */
	public class JSBinder extends Binder {
		@Override
		protected boolean onTransact(int code, Parcel data,
				Parcel reply, int flags) throws RemoteException {
			return super.onTransact(code, data, reply, flags);
		}

		// Method that returns reference to the service.
		public JSONService getService() {

			return JSONService.this;
		}
	}

	/**
	 * Starts a new thread for each call and returns it already running, so the caller may join it
	 * or ignore it; no pool limits how many run at once, and an exception from the runnable ends
	 * only that thread.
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
	 * Ignores the bind Intent and returns the single binder.
	 */
	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	/**
	 * Loads the places around bestLocation within radius into lPlaces, adds a PlaceFavorite with
	 * the same id at the same index of placesFavorites, then broadcasts PLACE_LIST. bestLocation
	 * must be non-null because its coordinates are read to build the URL.
	 */
	public void getPlaces(final String cookie,
			final ArrayList<Place> lPlaces,
			final ArrayList<PlaceFavorite> placesFavorites,
			final Location bestLocation, final long radius) {

		StringBuilder urlString = new StringBuilder();

		// The query follows the base resource, e.g. latitude 41.5, longitude -8.4 and radius 500
		// give base?latitude=41.5&longitude=-8.4&radius=500; the values are Java's default number
		// text, not URL-encoded.
		urlString.append(getString(R.string.ipurlbase));
		urlString.append("?");
		urlString.append("latitude=").append(bestLocation.getLatitude());
		urlString.append("&");
		urlString.append("longitude=").append(bestLocation.getLongitude());
		urlString.append("&");
		urlString.append("radius=").append(radius);

		HttpGet request = new HttpGet(urlString.toString());
		// The caller's session cookie string is sent unchanged as the Cookie header.
		request.addHeader("Cookie", cookie);

		// A new client is built for each call with both timeouts; it is never reused and is shut
		// down in the finally block, so every call opens its own connection.
		HttpParams httpParameters = new BasicHttpParams();
		HttpConnectionParams
				.setConnectionTimeout(httpParameters, timeoutConnection);
		HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
		DefaultHttpClient client = new DefaultHttpClient(httpParameters);

		Log.d(TAG, "URL: " + urlString);

		try {
			// The HTTP status is not examined; whatever body the server returns goes on to the
			// JSON parse below.
			InputStream in = client.execute(request).getEntity().getContent();

			// Decodes with the platform default charset and joins lines without their breaks,
			// which JSON needs only as whitespace between tokens.
			BufferedReader reader = new BufferedReader(new InputStreamReader(in));
			String line;
			StringBuilder str = new StringBuilder();
			// Reassigned for every item, and null when the item has no usable address.
			Address address;

			while ((line = reader.readLine()) != null) {
				str.append(line);
			}

			in.close();

			try {

				JSONObject j = new JSONObject(str.toString());
				Log.d(TAG, "JSON Received: " + str.toString());
				// An errorCode reply is only logged and parsing goes on; if the reply lacks
				// message, getString throws and the JSON catch reports DENIED.
				if (j.has("errorCode")) {
					Log.d(TAG, "ERROR 2: " + j.getString("message"));
				}
				// A reply without items adds nothing and raises no error, so only PLACE_LIST is
				// broadcast.
				if (j.has("items")) {

					JSONArray arrayItems = j.getJSONArray("items");
					int nplaces = arrayItems.length();
					Log.d(TAG, "Number of places: " + nplaces);
					// An empty array is only logged; the loop below would add nothing in that case
					// either.
					if (nplaces == 0 && bestLocation != null) {
						Log.d(TAG, "No places");
					} else {

						// Declared once for all items, and cleared for each one, so a place whose
						// links hold neither favorite rel is not a favorite.
						boolean isFavorite = false;
						for (int i = 0; i < arrayItems.length(); i++) {
							JSONObject item = arrayItems.getJSONObject(i);
							isFavorite = false;
							// isNull is true both for a missing key and for JSON null, and either
							// gives a null address; a present address must hold all four fields or
							// getString throws.
							if (!item.isNull("address")) {
								JSONObject endereco = item
										.getJSONObject("address");
								address = new Address(
										endereco.getString("address"),
										endereco.getString("city"),
										endereco.getString("country"),
										endereco.getString("pcode"));
							} else {
								address = null;
							}
							// imageUrl, links, location, creationDate, description, id, name and
							// shortName are required; any one missing throws JSONException and
							// ends the list at this item.
							JSONObject place_imageURL = item
									.getJSONObject("imageUrl");

							ImageURL imageURL = new ImageURL(
									place_imageURL.getString("small"),
									place_imageURL.getString("medium"),
									place_imageURL.getString("large"));

							JSONArray place_links = item
									.getJSONArray("links");

							ArrayList<Link> plc_links = new ArrayList<Link>();

							// Every link is kept on the place in server order, whatever its rel.
							for (int k = 0; k < place_links.length(); k++) {

								JSONObject array_item = place_links
										.getJSONObject(k);
								String url = array_item.getString("href");
								String rel = array_item.getString("rel");
								String mediaType = array_item
										.getString("mediaType");
								Link novolink = new Link(url, rel, mediaType);
								plc_links.add(novolink);

								// The last favorite-related rel decides: links
								// [place-markfavorite, place-unmarkfavorite] give true, the
								// reverse order gives false.
								if (rel.equals("place-markfavorite")) {
									isFavorite = false;
								}

								if (rel.equals("place-unmarkfavorite")) {
									isFavorite = true;
								}
							}
							// getLong truncates a fractional distance or radius, e.g. 12.7 becomes
							// 12.
							JSONObject place_location = item
									.getJSONObject("location");

							final PlaceLocation location = new PlaceLocation(
									place_location.getLong("distance"),
									place_location.getDouble("latitude"),
									place_location.getDouble("longitude"),
									place_location.getLong("radius"));

							final Place place = new Place(
									item.getString("creationDate"),
									item.getString("description"),
									item.getInt("id"), item.getString("name"),
									item.getString("shortName"), location,
									address, imageURL, plc_links);

							lPlaces.add(place);

							// Built from the id already read for the Place above, so lPlaces and
							// placesFavorites grow together and entry i of one matches entry i of
							// the other.
							final PlaceFavorite placeFavorite = new PlaceFavorite(
									item.getInt("id"), isFavorite);
							placesFavorites.add(placeFavorite);

						}
					}
				}

			} catch (final JSONException e) {
				// A malformed item stops the loop here. Places already added stay in the lists,
				// DENIED is broadcast, and PLACE_LIST still follows.
				intent.putExtra(REQUEST_TYPE, DENIED);
				sendBroadcast(intent);
				e.printStackTrace();
			}

		} catch (UnknownHostException e) {
			// An unresolved host name is reported as NO_NETWORK, the same as the socket errors
			// below.
			intent.putExtra(REQUEST_TYPE, NO_NETWORK);
			sendBroadcast(intent);
			e.printStackTrace();
		} catch (SocketException e) {
			intent.putExtra(REQUEST_TYPE, NO_NETWORK);
			sendBroadcast(intent);
			e.printStackTrace();
		} catch (ConnectTimeoutException e) {
			// Connect and read timeouts both map to TIMEOUT. These catches must stay above the
			// IOException catch, because Java rejects a subclass catch placed after its
			// superclass.
			Log.d(TAG, "TIMEOUT");

			intent.putExtra(REQUEST_TYPE, TIMEOUT);
			sendBroadcast(intent);
			e.printStackTrace();
		} catch (SocketTimeoutException e) {
			Log.d(TAG, "TIMEOUT");

			intent.putExtra(REQUEST_TYPE, TIMEOUT);
			sendBroadcast(intent);
			e.printStackTrace();
		} catch (ClientProtocolException e) {
			// A broken HTTP exchange is reported as DENIED, like a refused request.
			intent.putExtra(REQUEST_TYPE, DENIED);
			sendBroadcast(intent);
			e.printStackTrace();
		} catch (IOException e) {
			// Any other I/O failure, including a failed read of the body, ends here as DENIED.
			intent.putExtra(REQUEST_TYPE, DENIED);
			sendBroadcast(intent);
			e.printStackTrace();
		} finally {
			// Shutting down the connection manager closes the connection whether the call
			// succeeded or failed.
			client.getConnectionManager().shutdown();
		}

		// Sent after success and after every caught failure, so a receiver may get DENIED,
		// NO_NETWORK or TIMEOUT and then PLACE_LIST, with lPlaces holding only the items parsed
		// before the failure.
		intent.putExtra(REQUEST_TYPE, PLACE_LIST);
		sendBroadcast(intent);
	}

	/**
	 * Loads the signs of place p into lPosters and broadcasts PLACE_POSTERS. The raw body is
	 * appended to strplaceposters and the whole builder is parsed, so any text already in it
	 * becomes part of the JSON; pass an empty builder.
	 */
	public void getPlacePosters(final Place p, final String cookie,
			final StringBuilder strplaceposters, final int nplaceposters,
			final ArrayList<Sign> lPosters) {

		StringBuilder urlString = new StringBuilder();

		// The id follows the base resource directly and is followed by /signs, e.g. id 7 gives
		// base7/signs, so any separator must be part of the base string.
		urlString.append(getString(R.string.ipurlbase)).append(p.getId())
				.append("/signs");

		Log.d(TAG, "URL PLACEPOSTERS: " + urlString);

		HttpGet request = new HttpGet(urlString.toString());

		HttpParams httpParameters = new BasicHttpParams();
		HttpConnectionParams
				.setConnectionTimeout(httpParameters, timeoutConnection);
		HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
		DefaultHttpClient client = new DefaultHttpClient(httpParameters);

		request.addHeader("Cookie", cookie);

		try {
			InputStream in = client.execute(request).getEntity().getContent();

			BufferedReader reader = new BufferedReader(new InputStreamReader(in));
			String line;

			while ((line = reader.readLine()) != null) {
				strplaceposters.append(line);
			}

			in.close();

			// The caller can read the raw reply from strplaceposters even when parsing later
			// fails.
			Log.d(TAG, "JSON received: " + strplaceposters.toString());
			try {
				JSONObject j = new JSONObject(strplaceposters.toString());

				if (j.has("errorCode")) {
					Log.d(TAG, "ERROR 2: " + j.getString("message"));
				}

				if (j.has("items")) {

					JSONArray arrayItems = j.getJSONArray("items");
					int length = arrayItems.length();
					Log.d(TAG, "Num Place Posters: " + length);
					if (length == 0) {
						Log.d(TAG, "No place posters");
					} else {

						for (int i = 0; i < arrayItems.length(); i++) {
							Publisher publisher = null;

							JSONObject item = arrayItems.getJSONObject(i);
							String extraText1 = "";
							String extraText2 = "";
							String urlCollect = "";
							boolean signCollect = false;

							// publisher is optional, but when the key is present it has to hold an
							// object with a name, or JSONException ends the parse.
							if (item.has("publisher")) {
								JSONObject publisherJSON = item
										.getJSONObject("publisher");
								publisher = new Publisher(
										publisherJSON.getString("name"));
							}
							// title and an imageUrl with all three sizes are required for each
							// sign.
							String title = item.getString("title");

							JSONObject imageURLsign = item
									.getJSONObject("imageUrl");
							String small = imageURLsign.getString("small");
							String medium = imageURLsign.getString("medium");
							String large = imageURLsign.getString("large");
							ImageURL imageURL = new ImageURL(small, medium,
									large);

							JSONArray signs_links = item.getJSONArray("links");
							ArrayList<Link> links = new ArrayList<Link>();

							for (int k = 0; k < signs_links.length(); k++) {

								JSONObject array_item = signs_links
										.getJSONObject(k);
								String url = array_item.getString("href");
								String rel = array_item.getString("rel");
								String mediaType = array_item
										.getString("mediaType");
								Link novolink = new Link(url, rel, mediaType);
								links.add(novolink);
								// Each matching rel overwrites the earlier state, so the last of
								// sign-collected-delete, sign-collect and sign-delete decides
								// extraText1 and signCollect. urlCollect is set only by
								// sign-collect and never cleared: links [sign-collect,
								// sign-delete] end with the created text and signCollect false,
								// while urlCollect still holds the collect href.
								if (rel.compareTo("sign-collected-delete") == 0) {
									extraText1 = getString(R.string.collected);
									signCollect = false;
								}
								if (rel.compareTo("sign-collect") == 0) {
									extraText1 = getString(R.string.youdont);
									urlCollect = url;
									signCollect = true;
								}
								if (rel.compareTo("sign-delete") == 0) {
									extraText1 = getString(R.string.created);
									signCollect = false;
								}
							}

							// extraText2 stays empty here; urlCollect is the URL takeplaceposter
							// later posts to.
							Sign sign = new Sign(publisher, title, imageURL,
									extraText1, extraText2, urlCollect,
									signCollect);

							lPosters.add(sign);

							Log.d(TAG, sign.toString());
						}
					}
				}
			} catch (JSONException e) {
				// A JSON failure is reported as DENIED; signs parsed before it stay in lPosters
				// and PLACE_POSTERS still follows.
				e.printStackTrace();
				intent.putExtra(REQUEST_TYPE, DENIED);
				sendBroadcast(intent);
			}

		} catch (ClientProtocolException e) {
			intent.putExtra(REQUEST_TYPE, DENIED);
			sendBroadcast(intent);
			e.printStackTrace();
		} catch (UnknownHostException e) {
			intent.putExtra(REQUEST_TYPE, NO_NETWORK);
			sendBroadcast(intent);
			e.printStackTrace();
		} catch (SocketException e) {
			intent.putExtra(REQUEST_TYPE, NO_NETWORK);
			sendBroadcast(intent);
			e.printStackTrace();
		} catch (ConnectTimeoutException e) {
			Log.d(TAG, "TIMEOUT");

			intent.putExtra(REQUEST_TYPE, TIMEOUT);
			sendBroadcast(intent);
			e.printStackTrace();
		} catch (SocketTimeoutException e) {
			Log.d(TAG, "TIMEOUT");

			intent.putExtra(REQUEST_TYPE, TIMEOUT);
			sendBroadcast(intent);
			e.printStackTrace();
		} catch (IOException e) {
			intent.putExtra(REQUEST_TYPE, DENIED);
			sendBroadcast(intent);
			e.printStackTrace();
		} finally {
			client.getConnectionManager().shutdown();
		}

		// Sent whether or not an error was broadcast first.
		intent.putExtra(REQUEST_TYPE, PLACE_POSTERS);
		sendBroadcast(intent);
	}

	/**
	 * Loads the activity stream of place p into placeActivitiesStream and broadcasts
	 * ACTIVITY_STREAM. This request carries no Cookie header.
	 */
	public void getPlaceActivities(final Place p,
			final ArrayList<PlaceActivityStream> placeActivitiesStream) {

		StringBuilder urlString = new StringBuilder();

		// The id follows the activities resource directly, e.g. id 7 gives the resource text
		// followed by 7.
		urlString.append(getString(R.string.ipurlplaceactivities)).append(
				p.getId());

		HttpGet request = new HttpGet(urlString.toString());
		Log.d(TAG, "URL: " + urlString);

		HttpParams httpParameters = new BasicHttpParams();
		HttpConnectionParams
				.setConnectionTimeout(httpParameters, timeoutConnection);
		HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
		DefaultHttpClient client = new DefaultHttpClient(httpParameters);

		try {
			InputStream in = client.execute(request)
					.getEntity().getContent();

			BufferedReader reader = new BufferedReader(new InputStreamReader(in));
			String line;
			StringBuilder str = new StringBuilder();
			while ((line = reader.readLine()) != null) {
				str.append(line);
			}
			in.close();
			Log.d(TAG, "JSON read: " + str.toString());
			try {
				JSONObject activitiesFile = new JSONObject(str.toString());

				if (activitiesFile.has("errorCode")) {
					Log.d(TAG, "ERROR 2: " + activitiesFile.getString("message"));
				}

				if (activitiesFile.has("items")) {
					JSONArray arrayactivities = activitiesFile
							.getJSONArray("items");
					int nactivities = arrayactivities.length();
					Log.d(TAG, "Number of activities" + nactivities);

					if (nactivities == 0) {
						Log.d(TAG, "No Activities Here");
					} else {
						for (int i = 0; i < arrayactivities.length(); i++) {

							JSONObject activityItem = arrayactivities
									.getJSONObject(i);
							Log.d(TAG, "Iteraction ActivityItem: " + i);
							// published, verb and the actor with its displayName are required; the
							// actor image is optional.
							String published = activityItem
									.getString("published");
							String verb = activityItem.getString("verb");
							JSONObject jsonActor = activityItem
									.getJSONObject("actor");
							String actorDisplayName = jsonActor
									.getString("displayName");
							ImageURL actorImageURL = null;

							if (jsonActor.has("image")) {

								JSONObject actorImageURLJson = jsonActor
										.getJSONObject("image");
								String actorImageURLsmall = actorImageURLJson
										.getString("small");
								String actorImageURLmedium = actorImageURLJson
										.getString("medium");
								String actorImageURLlarge = actorImageURLJson
										.getString("large");
								actorImageURL = new ImageURL(actorImageURLsmall,
										actorImageURLmedium, actorImageURLlarge);
							}
							Actor actor = new Actor(actorDisplayName,
									actorImageURL);

							ObjectActivityStream objectActivityStream = null;
							Target target = null;
							// Other verbs leave the object null even when the reply holds one; for
							// these two verbs the object needs url, objectType, displayName and a
							// full image, or the parse stops with DENIED.
							if (verb.compareTo("approveSign") == 0
									|| verb.compareTo("collectSign") == 0) { // so for these verbs the object exists
								JSONObject jsonObject = activityItem
										.getJSONObject("object");
								String objectUrl = jsonObject
										.getString("url");
								String objectObjectType = jsonObject
										.getString("objectType");
								String objectDisplayName = jsonObject
										.getString("displayName");

								JSONObject objectImageURLJson = jsonObject
										.getJSONObject("image");
								String objectImageURLsmall = objectImageURLJson
										.getString("small");
								String objectImageURLmedium = objectImageURLJson
										.getString("medium");
								String objectImageURLlarge = objectImageURLJson
										.getString("large");
								ImageURL objectImageURL = new ImageURL(
										objectImageURLsmall,
										objectImageURLmedium,
										objectImageURLlarge);
								objectActivityStream = new ObjectActivityStream(
										objectUrl, objectObjectType,
										objectDisplayName, objectImageURL);
								Log.d(TAG, objectActivityStream.toString());
							}

							// target is optional, but once present it needs url, objectType,
							// displayName and an image with all three sizes.
							if (activityItem.has("target")) {
								final JSONObject jsontarget = activityItem
										.getJSONObject("target");
								final String url = jsontarget
										.getString("url");
								final String objectType = jsontarget
										.getString("objectType");
								final String displayName = jsontarget
										.getString("displayName");

								final JSONObject targetImageURLjson = jsontarget
										.getJSONObject("image");
								final String small = targetImageURLjson
										.getString("small");
								final String medium = targetImageURLjson
										.getString("medium");
								final String large = targetImageURLjson
										.getString("large");

								final ImageURL imageURL = new ImageURL(small,
										medium, large);

								target = new Target(url, objectType, displayName,
										imageURL);
							}

							// object and target may be null here, so code that reads a
							// PlaceActivityStream has to allow for both.
							PlaceActivityStream placeActivityStream = new PlaceActivityStream(
									published, verb, actor,
									objectActivityStream, target);
							placeActivitiesStream.add(placeActivityStream);
						}
					}
				}
			} catch (JSONException e) {
				// Activities parsed before the failure remain in the list, and ACTIVITY_STREAM
				// follows this DENIED.
				intent.putExtra(REQUEST_TYPE, DENIED);
				sendBroadcast(intent);
				e.printStackTrace();
			}

		} catch (UnknownHostException e) {
			intent.putExtra(REQUEST_TYPE, NO_NETWORK);
			sendBroadcast(intent);
			e.printStackTrace();
		} catch (SocketException e) {
			intent.putExtra(REQUEST_TYPE, NO_NETWORK);
			sendBroadcast(intent);
			e.printStackTrace();
		} catch (ConnectTimeoutException e) {
			Log.d(TAG, "TIMEOUT");

			intent.putExtra(REQUEST_TYPE, TIMEOUT);
			sendBroadcast(intent);
			e.printStackTrace();
		} catch (SocketTimeoutException e) {
			Log.d(TAG, "TIMEOUT");

			intent.putExtra(REQUEST_TYPE, TIMEOUT);
			sendBroadcast(intent);
			e.printStackTrace();
		} catch (ClientProtocolException e) {
			intent.putExtra(REQUEST_TYPE, DENIED);
			sendBroadcast(intent);
			e.printStackTrace();
		} catch (IOException e) {
			intent.putExtra(REQUEST_TYPE, DENIED);
			sendBroadcast(intent);
			e.printStackTrace();
		} finally {
			client.getConnectionManager().shutdown();
		}

		// The completion code is broadcast even after an error, as in the other list methods.
		intent.putExtra(REQUEST_TYPE, ACTIVITY_STREAM);
		sendBroadcast(intent);
	}

	/**
	 * Loads the people currently at place p into situatedIdentities and broadcasts WHO_IS_HERE. No
	 * Cookie header is sent.
	 */
	public void getWhoIsHere(final Place p,
			final ArrayList<SituatedIdentity> situatedIdentities,
			final int npeople) {

		final StringBuilder urlAddress = new StringBuilder();

		// The path after the id asks for identities since now, e.g. id 7 gives
		// base7/situation/situatedIdentities?since=now.
		urlAddress.append(getString(R.string.ipurlbase)).append(p.getId())
				.append("/situation/situatedIdentities?since=now");

		Log.d(TAG, "URL: " + urlAddress);

		final HttpGet request = new HttpGet(urlAddress.toString());

		final HttpParams httpParameters = new BasicHttpParams();
		HttpConnectionParams
				.setConnectionTimeout(httpParameters, timeoutConnection);
		HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
		final DefaultHttpClient client = new DefaultHttpClient(httpParameters);

		try {
			InputStream in = client.execute(request).getEntity().getContent();

			BufferedReader reader = new BufferedReader(new InputStreamReader(in));
			String line;
			StringBuilder str = new StringBuilder();
			while ((line = reader.readLine()) != null) {
				str.append(line);
			}

			in.close();

			Log.d(TAG, "JSON Session read: " + str.toString());

			try {
				JSONObject jsonfile = new JSONObject(str.toString());

				if (jsonfile.has("errorCode")) {
					Log.d(TAG, "ERROR 2: " + jsonfile.getString("message"));
				}
				if (jsonfile.has("items")) {
					JSONArray arrayitems = jsonfile.getJSONArray("items");
					final int totalItens = arrayitems.length();

					Log.d(TAG,
							"Number of sessions: "
									+ Integer.toString(totalItens));

					Log.d(TAG, "Number of people here: " + totalItens);
					if (totalItens == 0) {
						Log.d(TAG, "No people here");
					} else {
						for (int i = 0; i < arrayitems.length(); i++) {

							JSONObject item = arrayitems.getJSONObject(i);
							Log.d(TAG, "Iteraction Item: " + i);
							ImageURL imageURL = null;

							// imageUrl may be missing or JSON null, which leaves imageURL null.
							if (item.isNull("imageUrl") == false) {

								JSONObject imageJsonURL = item
										.getJSONObject("imageUrl");

								String small = imageJsonURL.getString("small");
								String medium = imageJsonURL.getString("medium");
								String large = imageJsonURL.getString("large");

								imageURL = new ImageURL(small, medium, large);
							}

							// gender, age, hometown, country and name are required; a missing one
							// throws and ends the parse with DENIED.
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
			} catch (final JSONException e) {
				intent.putExtra(REQUEST_TYPE, DENIED);
				sendBroadcast(intent);
				e.printStackTrace();
			}

		} catch (UnknownHostException e) {
			intent.putExtra(REQUEST_TYPE, NO_NETWORK);
			sendBroadcast(intent);
			e.printStackTrace();
		} catch (SocketException e) {
			intent.putExtra(REQUEST_TYPE, NO_NETWORK);
			sendBroadcast(intent);
			e.printStackTrace();
		} catch (ConnectTimeoutException e) {
			Log.d(TAG, "TIMEOUT");

			intent.putExtra(REQUEST_TYPE, TIMEOUT);
			sendBroadcast(intent);
			e.printStackTrace();
		} catch (SocketTimeoutException e) {
			Log.d(TAG, "TIMEOUT");

			intent.putExtra(REQUEST_TYPE, TIMEOUT);
			sendBroadcast(intent);
			e.printStackTrace();
		} catch (ClientProtocolException e) {
			intent.putExtra(REQUEST_TYPE, DENIED);
			sendBroadcast(intent);
			e.printStackTrace();
		} catch (IOException e) {
			intent.putExtra(REQUEST_TYPE, DENIED);
			sendBroadcast(intent);
			e.printStackTrace();
		} finally {
			client.getConnectionManager().shutdown();
		}

		intent.putExtra(REQUEST_TYPE, WHO_IS_HERE);
		sendBroadcast(intent);
	}

	/**
	 * Posts name, surname and email as a JSON object to the identity resource and reports the
	 * outcome as a String under REQUEST_TYPE, adding an int reason extra for a 400 reply; none of
	 * the int completion codes is sent.
	 */
	public void postIdentity(String name, String surname, String email,
			String cookie) {

		StringBuilder urlString = new StringBuilder();
		StringBuilder serverResponse = new StringBuilder();

		String method = "";

		urlString.append(getString(R.string.ipurlcreateidentity));
		Log.d(TAG, "URL CreateIdentity: " + urlString);

		JSONObject jsonUserInfo = new JSONObject();
		try {
			// The JSON keys come from string resources, so the field names the server sees are set
			// there, not in this code.
			jsonUserInfo.put(getString(R.string.jsonidname), name);
			jsonUserInfo.put(getString(R.string.jsonidsurname), surname);
			jsonUserInfo.put(getString(R.string.jsonidemail), email);
		} catch (JSONException e) {
			intent.putExtra(REQUEST_TYPE, DENIED);
			sendBroadcast(intent);
			e.printStackTrace();
		}

		StringEntity se = null;

		try {
			// The body is encoded as UTF-8 and labelled application/json with that charset.
			se = new StringEntity(jsonUserInfo.toString(), HTTP.UTF_8);
			se.setContentEncoding(HTTP.UTF_8);
			se.setContentType(new BasicHeader(HTTP.CONTENT_TYPE,
					"application/json; charset=utf-8"));

		} catch (UnsupportedEncodingException e) {
			intent.putExtra(REQUEST_TYPE, DENIED);
			sendBroadcast(intent);
			e.printStackTrace();
		}

		HttpPost request = new HttpPost(urlString.toString());

		HttpParams httpParameters = new BasicHttpParams();

		HttpProtocolParams.setContentCharset(httpParameters, HTTP.UTF_8);
		HttpConnectionParams
				.setConnectionTimeout(httpParameters, timeoutConnection);
		HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
		DefaultHttpClient client = new DefaultHttpClient(httpParameters);

		request.addHeader("Cookie", cookie);

		request.setEntity(se);

		try {

			// The body is read in full before the status switch, because the 400 branch picks its
			// reason by searching that text.
			HttpResponse response = client.execute(request);

			InputStream in = response.getEntity().getContent();

			// Unlike the GET methods, the reply is decoded as UTF-8 explicitly.
			BufferedReader reader = new BufferedReader(new InputStreamReader(in,
					HTTP.UTF_8));
			String line;

			while ((line = reader.readLine()) != null) {
				serverResponse.append(line);
			}

			// 201 gives postIdentity; 400 gives denied with reason 1, 2 or 3; 500 gives denied
			// without touching reason, so a reason from an earlier call stays on the Intent. Any
			// other status, such as 200 or 401, sends no broadcast.
			switch (response.getStatusLine().getStatusCode()) {
			case HttpStatus.SC_CREATED:
				method = "postIdentity";
				intent.putExtra(REQUEST_TYPE, method);

				sendBroadcast(intent);
				break;

			case HttpStatus.SC_BAD_REQUEST:

				// Matching is by substring of the reply: a body containing User already has an
				// identity created! gives reason 1, the null-field message gives 2 and anything
				// else 3, with the first match winning.
				if (serverResponse.toString().contains(
						"User already has an identity created!")) {
					method = "denied";
					intent.putExtra(REQUEST_TYPE, method);
					intent.putExtra("reason", 1);
					sendBroadcast(intent);
				} else if (serverResponse.toString().contains(
						"FirstName, LastName and Email cannot be null!")) {
					method = "denied";
					intent.putExtra(REQUEST_TYPE, method);
					intent.putExtra("reason", 2);
					sendBroadcast(intent);
				} else {
					method = "denied";
					intent.putExtra(REQUEST_TYPE, method);
					intent.putExtra("reason", 3);
					sendBroadcast(intent);
				}
				break;
			case HttpStatus.SC_INTERNAL_SERVER_ERROR:
				method = "denied";

				intent.putExtra(REQUEST_TYPE, method);

				sendBroadcast(intent);
				break;
			}

			// Reached only on the success path; on a failure the catches run instead and the
			// finally shutdown closes the connection.
			in.close();

			Log.d(TAG, "JSON received: " + serverResponse.toString());

		} catch (UnknownHostException e) {
			intent.putExtra(REQUEST_TYPE, NO_NETWORK);
			sendBroadcast(intent);
			e.printStackTrace();
		} catch (SocketException e) {
			intent.putExtra(REQUEST_TYPE, NO_NETWORK);
			sendBroadcast(intent);
			e.printStackTrace();
		} catch (ConnectTimeoutException e) {
			Log.d(TAG, "TIMEOUT");

			intent.putExtra(REQUEST_TYPE, TIMEOUT);
			sendBroadcast(intent);
			e.printStackTrace();
		} catch (SocketTimeoutException e) {
			Log.d(TAG, "TIMEOUT");

			intent.putExtra(REQUEST_TYPE, TIMEOUT);
			sendBroadcast(intent);
			e.printStackTrace();
		} catch (ClientProtocolException e) {
			intent.putExtra(REQUEST_TYPE, DENIED);
			sendBroadcast(intent);
			e.printStackTrace();
		} catch (IOException e) {
			intent.putExtra(REQUEST_TYPE, DENIED);
			sendBroadcast(intent);
			e.printStackTrace();
		} finally {
			client.getConnectionManager().shutdown();
		}

	}

	/**
	 * Sends the nickname to the persona activation resource and reports postPersona or denied as a
	 * String under REQUEST_TYPE, the same way postIdentity does.
	 */
	public void postPersona(String nickname, String cookie) {

		StringBuilder urlString = new StringBuilder();
		StringBuilder serverResponse = new StringBuilder();

		String method = "";

		urlString.append(getString(R.string.ipurlactivatepersona));
		Log.d(TAG, "URL ActivatePersona: " + urlString);

		StringEntity se = null;

		// quote wraps and escapes the text, so Ana is sent as Ana inside double quotes, and a null
		// nickname becomes the word null inside quotes through String.valueOf.
		try {
			// the nickname is sent as a JSON string literal
			se = new StringEntity(JSONObject.quote(String.valueOf(nickname)), HTTP.UTF_8);
			se.setContentEncoding(HTTP.UTF_8);
			se.setContentType(new BasicHeader(HTTP.CONTENT_TYPE,
					"application/json; charset=utf-8"));
		} catch (UnsupportedEncodingException e) {

			intent.putExtra(REQUEST_TYPE, DENIED);
			sendBroadcast(intent);
			e.printStackTrace();
		}

		HttpPost request = new HttpPost(urlString.toString());

		HttpParams httpParameters = new BasicHttpParams();

		HttpProtocolParams.setContentCharset(httpParameters, HTTP.UTF_8);
		HttpConnectionParams
				.setConnectionTimeout(httpParameters, timeoutConnection);
		HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
		DefaultHttpClient client = new DefaultHttpClient(httpParameters);

		request.addHeader("Cookie", cookie);

		request.setEntity(se);

		try {

			HttpResponse response = client.execute(request);

			InputStream in = response.getEntity().getContent();

			BufferedReader reader = new BufferedReader(new InputStreamReader(in,
					HTTP.UTF_8));
			String line;

			while ((line = reader.readLine()) != null) {
				serverResponse.append(line);
			}

			// Same mapping as postIdentity: 201 gives postPersona; 400 gives denied with reason 1
			// for the identity-or-activated message, 2 for the null nickname message and 3
			// otherwise; 500 gives denied and leaves reason as it was; other statuses send
			// nothing.
			switch (response.getStatusLine().getStatusCode()) {
			case HttpStatus.SC_CREATED:
				method = "postPersona";
				intent.putExtra(REQUEST_TYPE, method);

				sendBroadcast(intent);
				break;

			case HttpStatus.SC_BAD_REQUEST:

				if (serverResponse.toString().contains(
						"Identity not created or Persona already activated")) {
					method = "denied";
					intent.putExtra(REQUEST_TYPE, method);
					intent.putExtra("reason", 1);
					sendBroadcast(intent);
				} else if (serverResponse.toString().contains(
						"NickName cannot be null")) {
					method = "denied";
					intent.putExtra(REQUEST_TYPE, method);
					intent.putExtra("reason", 2);
					sendBroadcast(intent);
				} else {
					method = "denied";
					intent.putExtra(REQUEST_TYPE, method);
					intent.putExtra("reason", 3);
					sendBroadcast(intent);
				}
				break;
			case HttpStatus.SC_INTERNAL_SERVER_ERROR:
				method = "denied";

				intent.putExtra(REQUEST_TYPE, method);

				sendBroadcast(intent);
				break;
			}

			in.close();

			Log.d(TAG, "JSON received: " + serverResponse.toString());

		} catch (UnknownHostException e) {
			intent.putExtra(REQUEST_TYPE, NO_NETWORK);
			sendBroadcast(intent);
			e.printStackTrace();
		} catch (SocketException e) {
			intent.putExtra(REQUEST_TYPE, NO_NETWORK);
			sendBroadcast(intent);
			e.printStackTrace();
		} catch (ConnectTimeoutException e) {
			Log.d(TAG, "TIMEOUT");

			intent.putExtra(REQUEST_TYPE, TIMEOUT);
			sendBroadcast(intent);
			e.printStackTrace();
		} catch (SocketTimeoutException e) {
			Log.d(TAG, "TIMEOUT");

			intent.putExtra(REQUEST_TYPE, TIMEOUT);
			sendBroadcast(intent);
			e.printStackTrace();
		} catch (ClientProtocolException e) {
			intent.putExtra(REQUEST_TYPE, DENIED);
			sendBroadcast(intent);
			e.printStackTrace();
		} catch (IOException e) {
			intent.putExtra(REQUEST_TYPE, DENIED);
			sendBroadcast(intent);
			e.printStackTrace();
		} finally {
			client.getConnectionManager().shutdown();
		}

	}

	/**
	 * Posts an empty request to the URL stored on the poster and broadcasts COLLECT_POSTER for a
	 * 200 reply or DENIED for any other status. getPlacePosters sets that URL from a sign-collect
	 * link, and a sign without one holds an empty string.
	 */
	public void takeplaceposter(final String cookie, final Sign poster) {

		final StringBuilder urlString = new StringBuilder();

		urlString.append(poster.geturlCollect());

		final HttpPost httppost = new HttpPost(urlString.toString());
		HttpParams httpParameters = new BasicHttpParams();

		HttpConnectionParams
				.setConnectionTimeout(httpParameters, timeoutConnection);
		HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);

		DefaultHttpClient httpclient = new DefaultHttpClient(httpParameters);

		httppost.addHeader("Cookie", cookie);

		Log.d(TAG, "URL: " + urlString);

		try {
			// The reply body is never read; the connection-manager shutdown in finally releases
			// the connection without it.
			HttpResponse response = httpclient.execute(httppost);

			switch (response.getStatusLine().getStatusCode()) {
			case HttpStatus.SC_OK:

				intent.putExtra(REQUEST_TYPE, COLLECT_POSTER);
				sendBroadcast(intent);

				break;
			default:
				intent.putExtra(REQUEST_TYPE, DENIED);
				sendBroadcast(intent);
				break;
			}

		} catch (UnknownHostException e) {
			intent.putExtra(REQUEST_TYPE, NO_NETWORK);
			sendBroadcast(intent);
			e.printStackTrace();
		} catch (SocketException e) {
			intent.putExtra(REQUEST_TYPE, NO_NETWORK);
			sendBroadcast(intent);
			e.printStackTrace();
		} catch (ConnectTimeoutException e) {
			Log.d(TAG, "TIMEOUT");

			intent.putExtra(REQUEST_TYPE, TIMEOUT);
			sendBroadcast(intent);
			e.printStackTrace();
		} catch (SocketTimeoutException e) {
			Log.d(TAG, "TIMEOUT");

			intent.putExtra(REQUEST_TYPE, TIMEOUT);
			sendBroadcast(intent);
			e.printStackTrace();
		} catch (ClientProtocolException e) {
			intent.putExtra(REQUEST_TYPE, DENIED);
			sendBroadcast(intent);
			e.printStackTrace();
		} catch (IOException e) {
			intent.putExtra(REQUEST_TYPE, DENIED);
			sendBroadcast(intent);
			e.printStackTrace();
		} finally {
			httpclient.getConnectionManager().shutdown();
		}
	}

	/**
	 * Sends the same empty post to the same stored URL as takeplaceposter, but success broadcasts
	 * RECOMMEND_POSTER. For signs from getPosters that URL is the sign-leave link, because
	 * getPosters stores it in the collect field.
	 */
	public void leaveposterplace(final String cookie, final Sign poster) {

		final StringBuilder urlString = new StringBuilder();

		urlString.append(poster.geturlCollect());

		final HttpPost httppost = new HttpPost(urlString.toString());
		final HttpParams httpParameters = new BasicHttpParams();

		HttpConnectionParams
				.setConnectionTimeout(httpParameters, timeoutConnection);
		HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);

		final DefaultHttpClient httpclient = new DefaultHttpClient(httpParameters);

		httppost.addHeader("Cookie", cookie);

		Log.d(TAG, "URL: " + urlString);

		try {
			final HttpResponse response = httpclient.execute(httppost);

			switch (response.getStatusLine().getStatusCode()) {
			case HttpStatus.SC_OK:

				intent.putExtra(REQUEST_TYPE, RECOMMEND_POSTER);
				sendBroadcast(intent);

				break;
			default:
				intent.putExtra(REQUEST_TYPE, DENIED);
				sendBroadcast(intent);
				break;
			}
			// Logged only once a response has arrived; failures skip it.
			Log.d(TAG + " HTTPPutTakePosterCode", ""
					+ response.getStatusLine().getStatusCode());

		} catch (UnknownHostException e) {
			intent.putExtra(REQUEST_TYPE, NO_NETWORK);
			sendBroadcast(intent);
			e.printStackTrace();
		} catch (SocketException e) {
			intent.putExtra(REQUEST_TYPE, NO_NETWORK);
			sendBroadcast(intent);
			e.printStackTrace();
		} catch (ConnectTimeoutException e) {
			Log.d(TAG, "TIMEOUT");

			intent.putExtra(REQUEST_TYPE, TIMEOUT);
			sendBroadcast(intent);
			e.printStackTrace();
		} catch (SocketTimeoutException e) {
			Log.d(TAG, "TIMEOUT");

			intent.putExtra(REQUEST_TYPE, TIMEOUT);
			sendBroadcast(intent);
			e.printStackTrace();
		} catch (ClientProtocolException e) {
			intent.putExtra(REQUEST_TYPE, DENIED);
			sendBroadcast(intent);
			e.printStackTrace();
		} catch (IOException e) {
			intent.putExtra(REQUEST_TYPE, DENIED);
			sendBroadcast(intent);
			e.printStackTrace();
		} finally {
			httpclient.getConnectionManager().shutdown();
		}
	}

	/**
	 * Loads the signs offered by place p into lPosters and appends the raw reply to str; it
	 * broadcasts RECOMMEND_POSTERS only when the JSON parses, and on a failure only the error
	 * code. As in getPlacePosters, str should start empty because the whole builder is parsed.
	 */
	public void getPosters(final ArrayList<Sign> lPosters,
			final String cookie, final Place p, final StringBuilder str,
			final int nposters) {

		final StringBuilder urlString = new StringBuilder();

		// The id follows the posters resource directly, e.g. id 7 gives the resource text followed
		// by 7.
		urlString.append(getString(R.string.ipurlposters)).append(p.getId());

		HttpGet request = new HttpGet(urlString.toString());

		request.addHeader("Cookie", cookie);

		Log.d(TAG, "URL LeavePosters: " + urlString);

		HttpParams httpParameters = new BasicHttpParams();
		HttpConnectionParams
				.setConnectionTimeout(httpParameters, timeoutConnection);
		HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
		DefaultHttpClient client = new DefaultHttpClient(httpParameters);

		try {
			InputStream in = client.execute(request).getEntity().getContent();

			BufferedReader reader = new BufferedReader(new InputStreamReader(in));
			String line;

			while ((line = reader.readLine()) != null) {
				str.append(line);
			}

			in.close();

			Log.d(TAG, "JSON received: " + str.toString());
			try {
				JSONObject j = new JSONObject(str.toString());

				if (j.has("errorCode")) {
					Log.d(TAG, "ERROR 2: " + j.getString("message"));
				}

				if (j.has("items")) {

					JSONArray arrayItems = j.getJSONArray("items");
					int length = arrayItems.length();
					Log.d(TAG, "Num Posters: " + length);
					if (length == 0) {
						Log.d(TAG, "No posters");
					} else {
						for (int i = 0; i < arrayItems.length(); i++) {
							Publisher publisher = null;

							JSONObject item = arrayItems.getJSONObject(i);
							String extraText1 = "";
							String extraText2 = "";
							String urlCollect = "";
							boolean signCollect = false;

							// Here a missing publisher and a JSON null one both leave publisher
							// null.
							if (item.isNull("publisher") == false) {
								JSONObject publisherJSON = item
										.getJSONObject("publisher");
								publisher = new Publisher(
										publisherJSON.getString("name"));
							}

							String title = item.getString("title");

							JSONObject imageURLsign = item
									.getJSONObject("imageUrl");
							String small = imageURLsign.getString("small");
							String medium = imageURLsign.getString("medium");
							String large = imageURLsign.getString("large");
							ImageURL imageURL = new ImageURL(small, medium,
									large);

							JSONArray signs_links = item.getJSONArray("links");
							ArrayList<Link> links = new ArrayList<Link>();

							// Traces: links [other, sign-leave] end with the canleave text and the
							// leave href, [sign-leave, other] keep both, and a sign with no links
							// keeps extraText2 empty and signCollect false.
							for (int k = 0; k < signs_links.length(); k++) {

								JSONObject array_item = signs_links
										.getJSONObject(k);
								String url = array_item.getString("href");
								String rel = array_item.getString("rel");
								String mediaType = array_item
										.getString("mediaType");
								Link novolink = new Link(url, rel, mediaType);
								links.add(novolink);
								// A "sign-leave" link anywhere makes the sign leavable; other
								// links mark it as already left only while no such link was seen.
								if (rel.compareTo("sign-leave") == 0) {
									extraText2 = getString(R.string.canleave);
									urlCollect = url;
									signCollect = true;
								} else if (!signCollect) {
									extraText2 = getString(R.string.alreadyleft);
									signCollect = false;
								}
							}

							// extraText1 is always empty for these signs, and urlCollect holds the
							// leave URL that leaveposterplace posts to.
							Sign sign = new Sign(publisher, title, imageURL,
									extraText1, extraText2, urlCollect,
									signCollect);

							lPosters.add(sign);

							Log.d(TAG, sign.toString());

						}
					}
				}
				// Inside the parse try, so this completion is skipped whenever an error code was
				// broadcast.
				intent.putExtra(REQUEST_TYPE, RECOMMEND_POSTERS);
				sendBroadcast(intent);

			} catch (JSONException e) {
				intent.putExtra(REQUEST_TYPE, DENIED);
				sendBroadcast(intent);
				e.printStackTrace();
			}

		} catch (UnknownHostException e) {
			intent.putExtra(REQUEST_TYPE, NO_NETWORK);
			sendBroadcast(intent);
			e.printStackTrace();
		} catch (SocketException e) {
			intent.putExtra(REQUEST_TYPE, NO_NETWORK);
			sendBroadcast(intent);
			e.printStackTrace();
		} catch (ConnectTimeoutException e) {
			Log.d(TAG, "TIMEOUT");

			intent.putExtra(REQUEST_TYPE, TIMEOUT);
			sendBroadcast(intent);
			e.printStackTrace();
		} catch (SocketTimeoutException e) {
			Log.d(TAG, "TIMEOUT");

			intent.putExtra(REQUEST_TYPE, TIMEOUT);
			sendBroadcast(intent);
			e.printStackTrace();
		} catch (ClientProtocolException e) {
			intent.putExtra(REQUEST_TYPE, DENIED);
			sendBroadcast(intent);
			e.printStackTrace();
		} catch (IOException e) {
			intent.putExtra(REQUEST_TYPE, DENIED);
			sendBroadcast(intent);
			e.printStackTrace();

		} finally {
			// Runs after every outcome, including the paths that never send RECOMMEND_POSTERS.
			client.getConnectionManager().shutdown();
		}

	}
}
