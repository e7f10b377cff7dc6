/*
 * Shows a dashboard for one place and lets the user check in to it and mark or unmark it as a
 * favorite. The place, the session cookie, the check-in status and the favorites list are read
 * through RWObject when the activity is created. Check-in and favorite changes each run one HTTP
 * request on a new thread, then post the result back through a Handler to update the views. Only a
 * 200 reply changes the stored state, which is written back through RWObject. The check-in status
 * decides whether the four feature icons are dimmed and disabled or enabled and opening
 * ImageListActivity.
 */
package com.rentelor.instantplaces.activities;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.rentelor.instantplaces.bitmap.ui.ImageListActivity;
import com.rentelor.instantplaces.structure.Place;
import com.rentelor.instantplaces.structure.PlaceFavorite;
import com.rentelor.instantplaces.structure.RWObject;
import com.rentelor.instantplaces.threads.ThreadHandler;
import com.rentelor.instantplaces.threads.ThreadHandler.CacheMode;

import instant.Places.R;

import java.io.IOException;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Iterator;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * Dashboard Presents something
 * like a dashboard with information about the place.
 * Where user can check in, add/remove a place to favorites.
 */
public class Dashboard extends Activity {
	/**
	 * Shared by setIsFavorite and doCheckIn; the posted result code dismisses whatever dialog this
	 * field holds when it runs, so it relies on one request being in progress at a time.
	 */
	private ProgressDialog m_ProgressDialog = null;
	/**
	 * Log tag made of the runtime class name in brackets, for example
	 * "[com.rentelor.instantplaces.activities.Dashboard]".
	 */
	private String TAG = "[" + getClass().getName() + "]";
	private Place place;
	/**
	 * Sent unchanged as the Cookie header on every request this activity makes.
	 */
	private String cookie;
	// Checkin status
	private int checked;
	/**
	 * Per-place favorite flags, read in onCreate and onRestart and written back after a successful
	 * favorite change.
	 */
	private ArrayList<PlaceFavorite> placesFavorites;
	/**
	 * Created on the main thread in onCreate, so runnables posted from the worker threads run
	 * where views may be touched.
	 */
	private Handler handler;
	/**
	 * Storage object used to read and write the values shared with other screens, keyed by strings
	 * such as "checked" and "placesFavorites".
	 */
	private RWObject rw;
	private ProgressBar progress = null;
	private ThreadHandler threadhandler;

	/**
	 * Negative codes used in place of an HTTP status when no response arrives; real status codes
	 * are positive, so they cannot collide.
	 */
	private final int timeout = -1;
	private final int nonetwork = -2;
	/**
	 * HttpConnectionParams takes milliseconds, so 8 * 2500 = 20000 gives a 20 second limit for
	 * connecting and for each socket read.
	 */
	private final int timeoutConnection = 8 * 2500;
	private final int timeoutSocket = 8 * 2500;

	/**
	 * The only status codes handled specially; any other code shows the generic error text
	 * followed by the number.
	 */
	private final int http_response_OK = 200;
	private final int http_response_Forbidden = 403;

	/**
	 * Builds the whole screen from stored values; nothing is fetched from the network here except
	 * the place image.
	 */
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Log.d(TAG, "ON CREATE");

		// remove Top Bar
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dashboard);
		// The stored values must exist: a null "checked" throws when unboxed to int, and a null
		// favorites list throws in the toString call below.
		rw = new RWObject(this);
		// Gets cookie from reading object
		cookie = (String) rw.readFromObject("cookieinternal");
		// Gets checkin status and place from reading object
		checked = (Integer) rw.readFromObject("checked");
		place = (Place) rw.readFromObject("actualplace");
		// Gets the list of places already know if is favorite
		placesFavorites = (ArrayList<PlaceFavorite>) rw.readFromObject("placesFavorites");

		threadhandler = new ThreadHandler(this);
		handler = new Handler();
		m_ProgressDialog = null;
		progress = (ProgressBar) findViewById(R.id.dashProgressBar);
		// The bar is hidden at start and nothing in this class shows it again.
		progress.setVisibility(View.GONE);

		Log.d(TAG, "PlacesFavorites read: " + placesFavorites.toString());
		Log.d(TAG, "Checkin status read: " + checked);

		// gets the place name and image and place on the screen
		if (place != null) {
			TextView tvPlaceName = (TextView) findViewById(R.id.textView1);
			ImageView ivPlace = (ImageView) findViewById(R.id.imageViewPlace);
			if (tvPlaceName != null)
				tvPlaceName.setText(place.getName());
			if (ivPlace != null) {
				// Image loading is handed to ThreadHandler with the small image URL and the place
				// image view as the target.
				getThreadHandler().makeImageDownloader(place.getImageURL().getSmall(),
				                                       CacheMode.CACHE_AND_FRESH,
				                                       (ImageView) findViewById(R.id.imageViewPlace));
				ivPlace.setScaleType(ScaleType.FIT_START);
			}
			ImageView ivStar = (ImageView) findViewById(R.id.imageViewStar);
			// if is a favorite already
			if (ivStar != null) {
				// The star reflects the stored favorites list only; it is not checked against the
				// server.
				if (isFavorite(place.getId())) {
					ivStar.setImageResource(R.drawable.star);
					Log.d(TAG, "FAVORITE: true");
				} else {
					ivStar.setImageResource(R.drawable.star_empty);
					Log.d(TAG, "FAVORITE: False");
				}
			}
			ivStar.isClickable();
			// A tap starts a network request; the star image changes only after the server answers
			// 200.
			ivStar.setOnClickListener(new OnClickListener() {
				// sets or unsets place to favorite place
				public void onClick(View v) {
					setIsFavorite();
				}
			});

			ImageView ivMoreInfo = (ImageView) findViewById(R.id.imageViewMoreInfo);
			ivMoreInfo.isClickable();
			ivMoreInfo.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					// A fresh dialog is built on each tap from the current place fields.
					final Dialog dialog = new Dialog(Dashboard.this);

					dialog.setContentView(R.layout.dialogplace);
					dialog.setTitle(R.string.placeinfo);
					TextView tvplacename = (TextView) dialog.findViewById(R.id.placename);
					tvplacename.setText(place.getName());
					TextView tvdistance = (TextView) dialog.findViewById(R.id.distance);
					// The distance is shown as a number plus " m", for example 120 becomes "120
					// m".
					tvdistance.setText(place.getLocation().getDistance() + " m");
					// A place without an address leaves the address lines empty.
					if (place.getAddress() != null) {
						TextView tvaddress = (TextView) dialog.findViewById(R.id.address);
						tvaddress.setText(place.getAddress().getAddress());
						TextView tvpostcode = (TextView) dialog.findViewById(R.id.postcode);
						tvpostcode.setText(place.getAddress().getPcode());
						TextView tvcity = (TextView) dialog.findViewById(R.id.city);
						tvcity.setText(place.getAddress().getCity());
						TextView tvcountry = (TextView) dialog.findViewById(R.id.country);
						tvcountry.setText(place.getAddress().getCountry());
					}
					TextView tvdescription = (TextView) dialog.findViewById(R.id.description);
					tvdescription.setText(place.getDescription());

					dialog.show();
					Button ok = (Button) dialog.findViewById(R.id.button1);
					ok.isClickable();
					ok.setOnClickListener(new OnClickListener() {
						public void onClick(View v) {
							dialog.dismiss();
						}
					});
				}
			});
		}
		// The button is always labeled for check-in here; the checked styling is applied only
		// after a successful check-in or in onRestart.
		Button btCheckin = (Button) findViewById(R.id.buttonViewCheckin);
		btCheckin.setText(R.string.checkin);
		btCheckin.isClickable();
		btCheckin.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// With no stored place there is nothing to check in to.
				if (place != null)
					doCheckIn();
			}
		});
		// Enables or dims the feature icons from the stored status read above.
		iconsPresentation(checked);
	}

	/**
	 * iconsPresentation Changes the icons presentation status if checked or not.
	 */
	public void iconsPresentation(int checked) {
		// Status 0 dims and disables the four icons, status 1 enables them and sets their click
		// handlers, and any other value leaves them as they are.
		Log.d(TAG, "Ckeckin status: " + checked);
		ImageView ivWhoisHere = (ImageView) findViewById(R.id.imageViewWhoisHere);
		ivWhoisHere.setAdjustViewBounds(true);
		ImageView ivPlacePosters = (ImageView) findViewById(R.id.imageViewPlacePosters);
		ivPlacePosters.setAdjustViewBounds(true);
		ImageView ivLeavePoster = (ImageView) findViewById(R.id.imageViewLeavePoster);
		ivLeavePoster.setAdjustViewBounds(true);
		ImageView ivActivities = (ImageView) findViewById(R.id.imageViewActivities);
		ivActivities.setAdjustViewBounds(true);

		// Alpha runs from 0 to 255, so 40 leaves the icons about 16% opaque; setEnabled(false)
		// keeps them from reacting.
		if (checked == 0) {
			ivWhoisHere.setAlpha(40);
			ivWhoisHere.setEnabled(false);

			ivPlacePosters.setAlpha(40);
			ivPlacePosters.setEnabled(false);

			ivLeavePoster.setAlpha(40);
			ivLeavePoster.setEnabled(false);

			ivActivities.setAlpha(40);
			ivActivities.setEnabled(false);
		}

		// Restores full opacity (255) and attaches one handler per icon, each starting
		// ImageListActivity with its own list option.
		if (checked == 1) {
			// "lvo" selects what ImageListActivity lists

			ivWhoisHere.setAlpha(255);
			ivWhoisHere.setEnabled(true);
			ivWhoisHere.isClickable();
			ivWhoisHere.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					// The chosen list option travels as an Intent extra under LIST_VIEW_OPTION.
					Intent intent = new Intent(Dashboard.this, ImageListActivity.class);
					// Every icon opens OT_FRAGMENT; only the list option differs between them.
					intent.putExtra(ImageListActivity.LIST_VIEW_OPTION, ImageListActivity.WHO_IS_HERE_VIEW);
					intent.putExtra(ImageListActivity.FRAGMENT_OPTION, ImageListActivity.OT_FRAGMENT);
					startActivity(intent);
				}
			});

			ivPlacePosters.setAlpha(255);
			ivPlacePosters.setEnabled(true);
			ivPlacePosters.isClickable();
			ivPlacePosters.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					Intent intent = new Intent(Dashboard.this, ImageListActivity.class);
					intent.putExtra(ImageListActivity.LIST_VIEW_OPTION, ImageListActivity.PLACE_POSTERS_VIEW);
					intent.putExtra(ImageListActivity.FRAGMENT_OPTION, ImageListActivity.OT_FRAGMENT);
					startActivity(intent);
				}
			});

			ivLeavePoster.setAlpha(255);
			ivLeavePoster.setEnabled(true);
			ivLeavePoster.isClickable();
			ivLeavePoster.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					Intent intent = new Intent(Dashboard.this, ImageListActivity.class);
					intent.putExtra(ImageListActivity.LIST_VIEW_OPTION, ImageListActivity.RECOMMEND_POSTERS_VIEW);
					intent.putExtra(ImageListActivity.FRAGMENT_OPTION, ImageListActivity.OT_FRAGMENT);
					startActivity(intent);
				}
			});

			ivActivities.setAlpha(255);
			ivActivities.setEnabled(true);
			ivActivities.isClickable();
			ivActivities.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					Intent intent = new Intent(Dashboard.this, ImageListActivity.class);
					intent.putExtra(ImageListActivity.LIST_VIEW_OPTION, ImageListActivity.ACTIVITY_STREAM_VIEW);
					intent.putExtra(ImageListActivity.FRAGMENT_OPTION, ImageListActivity.OT_FRAGMENT);
					startActivity(intent);
				}
			});
		}
	}

	/**
	 * setIsFavorite Sets or unset the place to be a favorite place.
	 */

	public void setIsFavorite() {
		// The dialog stays open until the posted result handler dismisses it.
		m_ProgressDialog = ProgressDialog.show(Dashboard.this,
		                                       getString(R.string.pleaseWait),
		                                       getString(R.string.gettingSetIsFavorite), true);

		// The worker decides between delete and add from the local favorites list at the moment it
		// runs, not from the server.
		Thread t = new Thread() {
			// Being a field, it starts at 0, so a protocol or other IO error that never sets it
			// ends up in the generic error toast as 0.
			int statusCode;

			@Override
			public void run() {
				// Checks if place is already a favorite place
				if (isFavorite(place.getId())) {
					Log.d(TAG, "Thread isFavorite: " + isFavorite(place.getId()));
					// Delete from favorite
					HttpDelete httpdelete = new HttpDelete(getString(R.string.ipurlfavorite) + place.getId());
					// timeouts
					HttpParams httpParameters = new BasicHttpParams();
					// Both timeouts are set on a fresh parameter set for this one client, which is
					// shut down in the finally block.
					HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
					HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
					DefaultHttpClient httpclient = new DefaultHttpClient(httpParameters);
					// Adds the header with cookie
					httpdelete.addHeader("Cookie", cookie);

					Log.d(TAG, "FAVORITE DELETE: " + getString(R.string.ipurlfavorite) + place.getId());

					// Executes the request
					try {
						// Blocks this worker thread until a response or an exception; only the
						// status code is kept, the body is not read.
						HttpResponse response = httpclient.execute(httpdelete);
						statusCode = response.getStatusLine().getStatusCode();
						Log.d(TAG, "HTTPDelete Favorite PlaceView Code: " + statusCode);
					}
					catch (ConnectException ce) {
						// A refused or failed connection becomes the nonetwork code, shown as the
						// no-network toast.
						statusCode = nonetwork;
						ce.printStackTrace();
					}
					catch (ConnectTimeoutException cte) {
						Log.d(TAG, "TIMEOUT");
						statusCode = timeout;
						cte.printStackTrace();
					}
					catch (SocketTimeoutException ce) {
						Log.d(TAG, "TIMEOUT");
						statusCode = timeout;
						ce.printStackTrace();
					}
					catch (ClientProtocolException e) {
						// These two catches leave statusCode as it was, which is 0 on this
						// thread's first run.
						e.printStackTrace();
					}
					catch (IOException e) {
						e.printStackTrace();
					}
					finally {
						// Runs on every path, so the connection is released even when execute
						// throws.
						httpclient.getConnectionManager().shutdown();
					}

					// View and list updates are posted back to the main thread through the Handler
					// created in onCreate.
					handler.post(new Runnable() {
						public void run() {
							// updates the gui
							m_ProgressDialog.dismiss();
							// On 200 the star is emptied, the in-memory flag is cleared and the
							// whole list is saved again, in that order, so the saved copy includes
							// the change.
							if (statusCode == http_response_OK) {
								ImageView ivStar = (ImageView) findViewById(R.id.imageViewStar);
								ivStar.setImageResource(R.drawable.star_empty);

								setIsFavorite(place.getId(), false);
								rw.writeFromObject("placesFavorites", placesFavorites);

								Log.d(TAG, "Saved PlacesFavorites: " + placesFavorites.toString());
								Log.d(TAG, "Saved isFavorite: false");
							}
							else
								if (statusCode == http_response_Forbidden) {
									m_ProgressDialog.dismiss();
									// A 403 is treated as having no identity and offers to create
									// one.
									dialogNoId();
								}
								else
									if (statusCode == nonetwork) {
										Toast.makeText(Dashboard.this, getString(R.string.nonetwork), Toast.LENGTH_SHORT).show();
									}
									else
										if (statusCode == timeout) {
											Toast.makeText(Dashboard.this, getString(R.string.timeout), Toast.LENGTH_SHORT).show();
										}
										else
											Toast.makeText(Dashboard.this, getString(R.string.error) + statusCode, Toast.LENGTH_SHORT).show();
						}
					});
					// The place is not a favorite place
				}
				else {
					// HttpPost
					HttpPost httppost = new HttpPost(getString(R.string.ipurlfavorite) + place.getId());
					// timeouts
					HttpParams httpParameters = new BasicHttpParams();
					HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
					HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
					DefaultHttpClient httpclient = new DefaultHttpClient(httpParameters);
					// Adds the header with cookie
					httppost.addHeader("Cookie", cookie);

					Log.d(TAG, "FAVORITE PUT: " + getString(R.string.ipurlfavorite) + place.getId());

					// Executes the request
					try {
						// Adds the favorite with a POST to the same URL as the delete; the log
						// label says PUT, but the request sent is a POST.
						HttpResponse response = httpclient.execute(httppost);
						statusCode = response.getStatusLine().getStatusCode();
						Log.d(TAG, "HTTPPut Favorite PlaceView Code: " + statusCode);
					}
					catch (ConnectException ce) {
						statusCode = nonetwork;
						ce.printStackTrace();
					}
					catch (ConnectTimeoutException cte) {
						Log.d(TAG, "TIMEOUT");
						statusCode = timeout;
						cte.printStackTrace();
					}
					catch (SocketTimeoutException ce) {
						Log.d(TAG, "TIMEOUT");
						statusCode = timeout;
						ce.printStackTrace();
					}
					catch (ClientProtocolException e) {
						e.printStackTrace();
					}
					catch (IOException e) {
						e.printStackTrace();
					}
					finally {
						httpclient.getConnectionManager().shutdown();
					}

					// Same result handling as the delete branch, except the star is filled and the
					// flag set to true on 200.
					handler.post(new Runnable() {
						public void run() {
							// updates the gui
							if (statusCode == http_response_OK) {
								ImageView ivStar = (ImageView) findViewById(R.id.imageViewStar);
								ivStar.setImageResource(R.drawable.star);

								setIsFavorite(place.getId(), true);
								rw.writeFromObject("placesFavorites", placesFavorites);

								Log.d(TAG, "Saved PlacesFavorites: " + placesFavorites.toString());
								Log.d(TAG, "Saved isFavorite: true");

								m_ProgressDialog.dismiss();
							}
							else
								if (statusCode == http_response_Forbidden) {
									m_ProgressDialog.dismiss();
									dialogNoId();
								}
								else
									if (statusCode == nonetwork) {
										m_ProgressDialog.dismiss();
										Toast.makeText(Dashboard.this, getString(R.string.nonetwork), Toast.LENGTH_SHORT).show();
									}
									else
										if (statusCode == timeout) {
											m_ProgressDialog.dismiss();
											Toast.makeText(Dashboard.this, getString(R.string.timeout), Toast.LENGTH_SHORT).show();
										}
										else {
											m_ProgressDialog.dismiss();
											Toast.makeText(Dashboard.this, getString(R.string.error) + statusCode, Toast.LENGTH_SHORT).show();
										}
						}
					});
				}
			}
		};
		t.start();
	}

	/**
	 * isFavorite
	 * 
	 * @return if place is set to be favorite
	 */
	public boolean isFavorite(int placeId) {
		// Reads only the local list; an empty list, or a place with no entry, gives false.
		boolean isfavorite = false;

		// The whole list is scanned and the last matching entry wins; for entries (7, true) then
		// (7, false), place 7 gives false.
		for (int i = 0; i < placesFavorites.size(); i++) {
			PlaceFavorite pf = placesFavorites.get(i);
			if (pf.getPlaceId() == placeId) {
				isfavorite = pf.getPlaceIsfavorite();
			}
		}
		return isfavorite;
	}

	// Sets place is favorite
	public void setIsFavorite(int placeID, boolean favorite) {
		// Changes the flag on every entry whose id equals the current place's id; an entry is
		// never added, so a place without one stays without one.
		for (Iterator<PlaceFavorite> itr = placesFavorites.iterator(); itr.hasNext();) {
			PlaceFavorite element = itr.next();
			if (element.getPlaceId() == place.getId()) {
				element.setPlaceIsfavorite(favorite);
			}
		}
	}

	/**
	 * Posts a checkin to the server, if successful changes the gui
	 */
	public void doCheckIn() {
		// The dialog stays open until the posted result handler dismisses it.
		m_ProgressDialog = ProgressDialog.show(Dashboard.this,
		                                       getString(R.string.pleaseWait),
		                                       getString(R.string.doingCheckIn), true);

		Thread t = new Thread() {
			// Starts at 0, as in setIsFavorite, so a ClientProtocolException or other IOException
			// that leaves it unset shows the generic error text followed by 0.
			int statusCode = 0;

			@Override
			public void run() {
				// Checkin allow posts and his response
				StringBuilder urlString = new StringBuilder();
				// The place id is appended directly to the base URL string; for id 42 the path
				// ends in "42/situation/events/checkin".
				urlString.append(getString(R.string.ipurlbase) + place.getId()).append("/situation/events/checkin");

				HttpPost httppost = new HttpPost(urlString.toString());
				// timeouts
				HttpParams httpParameters = new BasicHttpParams();
				HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
				HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
				DefaultHttpClient httpclient = new DefaultHttpClient(httpParameters);
				// Adds the header with cookie
				httppost.addHeader("Cookie", cookie);

				Log.d(TAG, "CHECKIN URL: " + urlString);

				// Executes the request
				try {
					// Only the status code of the reply is used; the body is not read.
					HttpResponse response = httpclient.execute(httppost);
					statusCode = response.getStatusLine().getStatusCode();
					Log.d(TAG, "HTTPPost Checkin Code: " + statusCode);
				}
				catch (ConnectException ce) {
					statusCode = nonetwork;
					ce.printStackTrace();
				}
				catch (ConnectTimeoutException cte) {
					Log.d(TAG, "TIMEOUT");
					statusCode = timeout;
					cte.printStackTrace();
				}
				catch (SocketTimeoutException ce) {
					Log.d(TAG, "TIMEOUT");
					statusCode = timeout;
					ce.printStackTrace();
				}
				catch (ClientProtocolException e) {
					e.printStackTrace();
				}
				catch (IOException e) {
					e.printStackTrace();
				}
				finally {
					httpclient.getConnectionManager().shutdown();
				}

				// Result handling runs on the main thread because it changes views and stored
				// state.
				handler.post(new Runnable() {
					public void run() {
						// updates the gui
						if (statusCode == http_response_OK) {
							// sets checked on
							checked = 1;
							// The new status is saved so that onRestart and other screens reading
							// "checked" see it.
							rw.writeFromObject("checked", checked);
							Log.d(TAG, "Checkin done");
							Toast.makeText(Dashboard.this, getString(R.string.checkindone), Toast.LENGTH_SHORT).show();

							Button btCheckin = (Button) findViewById(R.id.buttonViewCheckin);
							// An ARGB value with full alpha, so the text color is fully opaque.
							btCheckin.setTextColor(0xFF0EDFAD);
							btCheckin.setBackgroundResource(R.drawable.instantplacesbgbluedark);
							btCheckin.setText(R.string.checked);
							btCheckin.setTextSize(16);
							// Set after the earlier setOnClickListener, so it stops further taps
							// on the button.
							btCheckin.setClickable(false);

							m_ProgressDialog.dismiss();

							// Enables the feature icons now that the status is 1.
							iconsPresentation(checked);
						}
						else
							if (statusCode == http_response_Forbidden) {
								m_ProgressDialog.dismiss();
								dialogNoId();
							}
							else
								if (statusCode == nonetwork) {
									m_ProgressDialog.dismiss();
									Toast.makeText(Dashboard.this, getString(R.string.nonetwork), Toast.LENGTH_SHORT).show();
								}
								else
									if (statusCode == timeout) {
										m_ProgressDialog.dismiss();
										Toast.makeText(Dashboard.this, getString(R.string.timeout), Toast.LENGTH_SHORT).show();
									}
									else {
										m_ProgressDialog.dismiss();
										Toast.makeText(Dashboard.this, getString(R.string.error) + statusCode, Toast.LENGTH_SHORT).show();
									}
					}
				});
			}
		};
		t.start();
	}

	/**
	 * Used by onCreate to start the place image download.
	 */
	public ThreadHandler getThreadHandler() {
		return threadhandler;
	}

	/**
	 * Informs the User that there's no identity set
	 */
	public void dialogNoId() {
		// Shown after any 403 reply, offering either to create an identity or to close the dialog.
		final Dialog dialog = new Dialog(Dashboard.this);

		dialog.setContentView(R.layout.dialognoid);
		dialog.setTitle(R.string.noiderror);
		TextView dialogbody = (TextView) dialog.findViewById(R.id.createnewid);
		dialogbody.setText(R.string.createnewid);
		TextView url = (TextView) dialog.findViewById(R.id.url);
		url.setText(R.string.url);
		dialog.show();
		Button button1 = (Button) dialog.findViewById(R.id.button1);
		button1.setText(R.string.createanid);
		button1.isClickable();
		button1.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// Opens CreateIdentity and then closes this dialog; the dashboard stays beneath
				// it.
				Intent createIdentiyIntent = new Intent(getApplicationContext(), CreateIdentity.class);
				startActivity(createIdentiyIntent);
				dialog.dismiss();
			}
		});
		Button button2 = (Button) dialog.findViewById(R.id.button2);
		button2.setText(R.string.doitlater);
		button2.isClickable();
		button2.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				dialog.dismiss();
			}
		});

	}

	/**
	 * Takes a Bundle, so it is a separate method from the lifecycle onResume(); it logs and passes
	 * the bundle to onRestoreInstanceState.
	 */
	public void onResume(Bundle savedInstanceState) {
		Log.d(TAG, "ON RESUME");
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Re-reads the status and favorites so the screen follows what is stored now rather than the
	 * values read in onCreate; the place itself is not re-read.
	 */
	public void onRestart() {
		Log.d(TAG, "ON RESTART");
		// The stored value must be present, as a null Integer throws when unboxed.
		checked = (Integer) rw.readFromObject("checked");
		Log.d(TAG, "Checked ON RESTART: " + checked);
		placesFavorites = (ArrayList<PlaceFavorite>) rw.readFromObject("placesFavorites");

		// As in onCreate, the star is only set for a stored place.
		ImageView ivStar = (ImageView) findViewById(R.id.imageViewStar);
		// The star is reset from the reloaded list, full or empty.
		if (place != null && isFavorite(place.getId()))
			ivStar.setImageResource(R.drawable.star);
		if (place != null && !isFavorite(place.getId()))
			ivStar.setImageResource(R.drawable.star_empty);

		// Only the checked state is restyled; a status of 0 leaves the button and icons as they
		// were.
		if (checked == 1) {
			Button btCheckin = (Button) findViewById(R.id.buttonViewCheckin);
			btCheckin.setTextColor(0xFF0EDFAD);
			btCheckin.setBackgroundResource(R.drawable.instantplacesbgbluedark);
			btCheckin.setText(R.string.checked);
			btCheckin.setTextSize(16);
			btCheckin.setClickable(false);

			iconsPresentation(checked);
		}
		// The superclass call comes after the view updates here.
		super.onRestart();
	}

	/**
	 * Adds the items from the menudashboard resource, including sign-out.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menudashboard, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.signout:

			// Overwrites the stored cookie with the string "SIGNOUT" rather than removing it.
			rw.writeFromObject("cookieinternal", "SIGNOUT");
			Log.d(TAG, "Cookie written SIGNOUT");
			finish();
			Intent intent = new Intent(this, MainActivity.class);
			// FLAG_ACTIVITY_CLEAR_TOP removes activities stacked above an existing MainActivity
			// instead of adding another copy on top.
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			finish();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}
}
