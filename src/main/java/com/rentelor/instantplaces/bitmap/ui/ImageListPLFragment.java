/*
 * Shows a list of nearby places, each row with a thumbnail, name, city and distance, fed by two
 * bound services. onResume registers two broadcast receivers and binds JSONService and
 * LocationService. Once the location service connects in place-list mode, it is asked on a
 * background thread to check for updates. Its broadcasts then open a dialog or deliver a location,
 * and a location starts a background fetch into the shared lPlaces and placesFavorites lists. The
 * JSON service's PLACE_LIST broadcast copies the thumbnail and medium URLs into an Images holder,
 * rebuilds the image fetcher and refreshes the adapter. Tapping a row stores the chosen place and
 * opens the dashboard, and onPause undoes every registration and binding.
 */
package com.rentelor.instantplaces.bitmap.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.rentelor.instantplaces.activities.Dashboard;
import com.rentelor.instantplaces.activities.MainActivity;
import com.rentelor.instantplaces.bitmap.provider.Images;
import com.rentelor.instantplaces.bitmap.util.ImageCache;
import com.rentelor.instantplaces.bitmap.util.ImageFetcher;
import com.rentelor.instantplaces.bitmap.util.ImageResizer;
import com.rentelor.instantplaces.bitmap.util.Utils;
import com.rentelor.instantplaces.services.JSONService;
import com.rentelor.instantplaces.services.LocationService;
import com.rentelor.instantplaces.structure.IPLocation;
import com.rentelor.instantplaces.structure.Place;
import com.rentelor.instantplaces.structure.PlaceFavorite;
import com.rentelor.instantplaces.structure.RWObject;

import instant.Places.R;

import java.util.ArrayList;

/**
 * Fragment that owns the list, its adapter, both service connections and both receivers, and
 * handles its own row clicks.
 */
public class ImageListPLFragment extends Fragment implements
		AdapterView.OnItemClickListener {
	/**
	 * Used only as the log tag, although it is the same string as the fragment tag looked up by
	 * the refresh button.
	 */
	private static final String TAG = "ImageListFragment";
	/**
	 * Subdirectory name given to ImageCacheParams for the thumbnail disk cache.
	 */
	private static final String IMAGE_CACHE_DIR = "thumbs";

	private ListView mListView = null;
	private Images images = null;
	private ProgressBar progress = null;
	private Context mContext;
	private JSONService mJsonService;
	private LocationService mLocationService;
	/**
	 * Created only in PLACE_LIST_VIEW mode and filled by JSONService.getPlaces on a background
	 * thread. The receiver, getView and onItemClick all read it by index.
	 */
	private ArrayList<Place> lPlaces;
	private ArrayList<PlaceFavorite> placesFavorites;
	/**
	 * Read once in onCreate from the RWObject key "cookieinternal" and passed unchanged to each
	 * getPlaces call.
	 */
	private String cookie;
	private int npeople = 0;
	private int nplaceposters = 0;
	private int nrecomendposters = 0;
	/**
	 * Set by the connection callbacks and cleared by onServiceDisconnected or onPause. Background
	 * runnables check them at run time, so a service that was unbound in the meantime is not
	 * called.
	 */
	private boolean mJSBound = false, mLSBound = false;
	/**
	 * List mode from the launching intent. It stays -1 only until onCreate reads it.
	 */
	private int lvOption = -1;
	private RWObject rw;
	private Location locationResult;
	private IPLocation actuallocation;
	/**
	 * Search radius in metres, derived from the location accuracy when a location result arrives.
	 */
	private long radius;
	private int mImageThumbSize;
	private int mImageThumbSpacing;
	private Intent intent;
	private ImageAdapter mAdapter;
	private ImageResizer mImageWorker;

	/**
	 * Handles results of the place fetch started by the location receiver.
	 */
	private BroadcastReceiver jsonBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// An intent without the extra is treated as DENIED and shows the denied toast.
			int event = intent.getIntExtra(JSONService.REQUEST_TYPE, JSONService.DENIED);
			switch (event) {
			case JSONService.PLACE_LIST:
				progress.setVisibility(View.GONE);
				// With no places found, the header still shows radius, provider, a count of 0 and
				// accuracy, so the user sees what was searched.
				if (lPlaces.size() == 0) {
					((TextView) getView().findViewById(R.id.textView3))
							.setText(Long.toString(radius) + " m");
					((TextView) getView().findViewById(R.id.textViewProviderType))
							.setText(" " + actuallocation.getProvider() + " ");
					((TextView) getView().findViewById(R.id.textViewNumPlaces))
							.setText(" " + Integer.toString(lPlaces.size())
									+ " ");
					((TextView) getView().findViewById(R.id.textViewNumAccuracy))
							.setText(" "
									+ Double.toString(actuallocation
											.getAccuracy()) + " m");
					Toast.makeText(mContext, getString(R.string.noplaces),
							Toast.LENGTH_LONG).show();
				} else {
					// Both URL arrays are indexed like lPlaces. getView relies on this when it
					// calls loadImage(position - mNumColumns) for the place at the same index.
					images = new Images(lPlaces.size());
					for (int i = 0; i < lPlaces.size(); i++) {
						images.imageThumbUrls[i] = lPlaces.get(i)
								.getImageURL().getSmall();
						images.imageUrls[i] = lPlaces.get(i).getImageURL()
								.getMedium();
					}
					// The old fetcher was wired to the previous, empty Images adapter, so a new
					// one is built around images.imageThumbWorkerUrlsAdapter. getCount reads its
					// size.
					initParameters();
					mAdapter.notifyDataSetChanged();
				}
				break;
			case JSONService.DENIED:
				Toast.makeText(mContext, getString(R.string.denied),
						Toast.LENGTH_LONG).show();
				break;
			case JSONService.NO_NETWORK:
				Toast.makeText(mContext, getString(R.string.nonetwork),
						Toast.LENGTH_LONG).show();
				break;
			case JSONService.TIMEOUT:
				Toast.makeText(mContext, getString(R.string.timeout),
						Toast.LENGTH_LONG).show();
				break;
			}

		}
	};

	/**
	 * Drives the lookup itself: location results, update prompts, settings prompts and error
	 * toasts from LocationService.
	 */
	private BroadcastReceiver locationBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {

			int event = intent.getIntExtra(LocationService.REQUEST_TYPE, LocationService.DENIED);
			switch (event) {
			case LocationService.LOCATION_RESULT:
				// Only PLACE_LIST_VIEW acts on a location. Other modes ignore the result.
				switch (lvOption) {
				case ImageListActivity.PLACE_LIST_VIEW:
					locationResult = mLocationService.getLocation();
					if (locationResult != null) {
						actuallocation = new IPLocation(
								locationResult.getLatitude(),
								locationResult.getLongitude(),
								locationResult.getAccuracy(),
								locationResult.getProvider());
						// Coarse fixes widen the search: accuracy 1500.0 gives radius 1500, while
						// accuracy 40.0 uses R.string.standardradius parsed as an integer. That
						// string must hold digits, or Integer.valueOf throws.
						if (actuallocation.getAccuracy() > 1000.0) {
							radius = (long) actuallocation.getAccuracy();
						} else {
							radius = Integer.valueOf(
									getString(R.string.standardradius))
									.intValue();
						}
						Log.d(TAG, "RefreshPlaceList. bestLocation: "
								+ locationResult.toString());
						// The network call runs off the main thread. Its outcome comes back later
						// as a JSONService broadcast handled by jsonBroadcastReceiver.
						Runnable runnable = new Runnable() {
							public void run() {
								if (mJSBound)
									mJsonService.getPlaces(cookie, lPlaces,
											placesFavorites, locationResult,
											radius);
							}
						};
						JSONService.performOnBackgroundThread(runnable);
					} else {
						// A null location leaves the list empty and only reports it.
						Toast.makeText(getActivity(),
								getString(R.string.nolocation),
								Toast.LENGTH_SHORT).show();
						Log.d(TAG, "RefreshPlaceList. bestLocation NULL");
					}
					break;
				}
				break;
			case LocationService.DENIED:
				Toast.makeText(mContext, getString(R.string.denied),
						Toast.LENGTH_LONG).show();
				break;
			case LocationService.NO_NETWORK:
				Toast.makeText(mContext, getString(R.string.nonetwork),
						Toast.LENGTH_LONG).show();
				break;
			case LocationService.TIMEOUT:
				Toast.makeText(mContext, getString(R.string.timeout),
						Toast.LENGTH_LONG).show();
				break;
			case LocationService.UPDATE:
				// Offers a newer version using the name, version and features the location service
				// holds. Either button dismisses the dialog first.
				final Dialog dialogNewVersion = new Dialog(mContext);
				dialogNewVersion.setContentView(R.layout.dialognewversion);
				dialogNewVersion.setTitle(R.string.newversion);
				TextView tvnewversion = (TextView) dialogNewVersion
						.findViewById(R.id.newversion);
				String message = getString(R.string.thereisanewversion) + " "
						+ mLocationService.getName() + " ("
						+ mLocationService.getVersion() + "). "
						+ getString(R.string.newfeatures) + " "
						+ mLocationService.getHighlightedFeatures() + ". "
						+ getString(R.string.questionupdate);
				tvnewversion.setText(message);
				final Button update = (Button) dialogNewVersion
						.findViewById(R.id.button1);
				update.setText(R.string.update);
				update.isClickable();
				update.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						dialogNewVersion.dismiss();
						// Opens the download URL with request code 0. onActivityResult then
						// resumes the location lookup whatever the outcome.
						Intent intent = new Intent(Intent.ACTION_VIEW);
						intent.setData(Uri.parse(mLocationService
								.getDownloadURL()));
						startActivityForResult(intent, 0);
					}
				});
				Button cancel = (Button) dialogNewVersion
						.findViewById(R.id.button2);
				cancel.setText(R.string.cancel);
				cancel.isClickable();
				cancel.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						dialogNewVersion.dismiss();
						// Skipping the update goes straight to the first location lookup, the same
						// step onActivityResult takes after an update attempt.
						Runnable runnable = new Runnable() {
							public void run() {
								if (mLSBound)
									mLocationService.getFirstLocation();
							}
						};
						LocationService.performOnBackgroundThread(runnable);
					}
				});
				dialogNewVersion.show();
				break;
			case LocationService.ACTIVATE_LOCATION:
				// Shown when the service reports that location must be turned on. The choice is
				// between the system location settings and leaving.
				final Dialog dialog = new Dialog(mContext);
				dialog.setContentView(R.layout.dialognolocation);
				dialog.setTitle(R.string.locationerror);
				TextView tvplacename = (TextView) dialog
						.findViewById(R.id.nolocation);
				tvplacename.setText(getString(R.string.nolocation));
				final Button openSettings = (Button) dialog
						.findViewById(R.id.button1);
				openSettings.setText(R.string.opensettings);
				openSettings.isClickable();
				openSettings.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						dialog.dismiss();
						Intent gpsOptionsIntent = new Intent(
								android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
						// Request code 1 makes onActivityResult retry getFirstLocation on return.
						startActivityForResult(gpsOptionsIntent, 1);

					}
				});
				Button cancelb = (Button) dialog.findViewById(R.id.button2);
				cancelb.setText(R.string.cancel);
				cancelb.isClickable();
				cancelb.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						dialog.dismiss();
						Toast.makeText(mContext, getString(R.string.nolocation),
								Toast.LENGTH_LONG).show();
						// Declining closes the host activity after the toast.
						getActivity().finish();
					}
				});
				dialog.show();
				break;
			}
		}
	};

	/**
	 * Sets up state that must exist before onCreateView: the list mode, the lists, the adapter and
	 * a first image fetcher.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);

		mContext = getActivity();
		rw = new RWObject(mContext);
		cookie = (String) rw.readFromObject("cookieinternal");
		// The launching intent must carry extras, or getExtras() returns null here. getInt gives 0
		// when only the key is absent.
		lvOption = getActivity().getIntent().getExtras().getInt(ImageListActivity.LIST_VIEW_OPTION);

		// An empty holder lets initParameters and getCount work before any places arrive.
		images = new Images(0);

		// Other modes leave lPlaces and placesFavorites null.
		switch (lvOption) {
		case ImageListActivity.PLACE_LIST_VIEW:
			lPlaces = new ArrayList<Place>();
			placesFavorites = new ArrayList<PlaceFavorite>();
			break;
		default:
			break;
		}

		mImageThumbSize = getResources().getDimensionPixelSize(
				R.dimen.image_thumbnail_size);
		mImageThumbSpacing = getResources().getDimensionPixelSize(
				R.dimen.image_thumbnail_spacing);
		mAdapter = new ImageAdapter(getActivity());

		initParameters();
	}

	/**
	 * Builds the image fetcher around the current images holder. It must be called again whenever
	 * images is replaced.
	 */
	private void initParameters() {
		ImageCache.ImageCacheParams cacheParams = new ImageCache.ImageCacheParams(
				IMAGE_CACHE_DIR);
		// The memory class is in megabytes, so this converts it to bytes and keeps a third. For
		// example, a class of 48 gives 48 × 1048576 / 3 = 16777216 bytes.
		cacheParams.memCacheSize = 1024 * 1024 * Utils
				.getMemoryClass(getActivity()) / 3;

		// Thumbnails are decoded at the dimen size read in onCreate, until setItemHeight resizes
		// them.
		mImageWorker = new ImageFetcher(getActivity(), mImageThumbSize);
		// loadImage(index) resolves its URL through this adapter, so indexes must match the images
		// arrays.
		mImageWorker.setAdapter(images.imageThumbWorkerUrlsAdapter);
		mImageWorker.setLoadingImage(R.drawable.empty_photo);
		mImageWorker.setImageCache(ImageCache.findOrCreateCache(getActivity(),
				cacheParams));

	}

	/**
	 * Both request codes restart the location lookup on OK or CANCELED. Other result codes and
	 * requests do nothing.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case 0:// UPDATE
			if (resultCode == Activity.RESULT_OK
					|| resultCode == Activity.RESULT_CANCELED) {
				Runnable runnable = new Runnable() {
					public void run() {
						if (mLSBound)
							mLocationService.getFirstLocation();
					}
				};
				LocationService.performOnBackgroundThread(runnable);
			}
			break;

		case 1:// Location Settings
			if (resultCode == Activity.RESULT_OK
					|| resultCode == Activity.RESULT_CANCELED) {
				Runnable runnable = new Runnable() {
					public void run() {
						if (mLSBound)
							mLocationService.getFirstLocation();
					}
				};
				LocationService.performOnBackgroundThread(runnable);
			}
			break;
		default:
			break;
		}

	}

	/**
	 * Inflates the layout, sets static header labels, wires the refresh icon and attaches the
	 * adapter.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		final View v = inflater.inflate(R.layout.image_list_fragment_pl,
				container, false);
		((TextView) v.findViewById(R.id.textViewFPlaces)).setText(getString(R.string.numfplaces));
		((TextView) v.findViewById(R.id.textViewProvider)).setText(getString(R.string.provider));
		((TextView) v.findViewById(R.id.textViewAccuracy)).setText(getString(R.string.accuracy));
		((ImageView) v.findViewById(R.id.imageViewRefresh)).isClickable();
		((ImageView) v.findViewById(R.id.imageViewRefresh))
				.setOnClickListener(new View.OnClickListener() {
					// Refresh replaces the fragment tagged "ImageListFragment" with a fresh
					// instance, whose onCreate starts from empty lists. If no fragment has that
					// tag, only the progress bar is shown.
					public void onClick(View v) {
						progress.setVisibility(View.VISIBLE);
						if (getActivity().getSupportFragmentManager()
								.findFragmentByTag("ImageListFragment") != null) {
							FragmentTransaction ft = getActivity()
									.getSupportFragmentManager()
									.beginTransaction();
							ft.remove(getActivity()
									.getSupportFragmentManager()
									.findFragmentByTag("ImageListFragment"));
							ft.add(android.R.id.content,
									new ImageListPLFragment(),
									"ImageListFragment");
							ft.commit();
						}
					}
				});
		mListView = (ListView) v.findViewById(R.id.listViewFragment);
		mListView.setAdapter(mAdapter);
		mListView.setOnItemClickListener(this);
		// The progress bar stays visible until a PLACE_LIST broadcast hides it.
		progress = (ProgressBar) v.findViewById(R.id.ilfProgressBar);
		progress.setVisibility(View.VISIBLE);

		// Give the ImageAdapter the LayoutInflater to use in getView().
		mAdapter.setLayoutInflater(inflater);
		// This listener is used to get the final width of the ListView and
		// then calculate the number of columns and the width of each column.
		// The column width is used to set the item height.
		mListView.getViewTreeObserver().addOnGlobalLayoutListener(
				new ViewTreeObserver.OnGlobalLayoutListener() {
					@Override
					public void onGlobalLayout() {
						if (mAdapter.getNumColumns() == 0) {
							// Integer division already floors. For example, width 480 with thumb
							// 100 and spacing 20 gives 480 / 120 = 4 columns. The column width is
							// then 480 / 4 - 20 = 100, which is passed to setItemHeight.
							final int numColumns = (int) Math.floor(mListView
									.getWidth()
									/ (mImageThumbSize + mImageThumbSpacing));
							if (numColumns > 0) {
								final int columnWidth = (mListView.getWidth() / numColumns)
										- mImageThumbSpacing;
								mAdapter.setItemHeight(columnWidth);
								Log.d(TAG, "onCreateView - numColumns set to "
										+ numColumns);
							}
						}
					}
				});
		return v;
	}

	/**
	 * Receivers are registered before binding, so broadcasts triggered by the connection callbacks
	 * are caught.
	 */
	@Override
	public void onResume() {
		super.onResume();
		// Clears the early-exit flag set in onPause so the fetcher loads images again.
		mImageWorker.setExitTasksEarly(false);
		mAdapter.notifyDataSetChanged();
		this.mContext.registerReceiver(jsonBroadcastReceiver,
				new IntentFilter(JSONService.BROADCAST_ACTION));
		this.mContext.registerReceiver(locationBroadcastReceiver,
				new IntentFilter(LocationService.BROADCAST_ACTION));

		// Binds only when not already bound. onPause clears both flags, so each resume binds
		// again.
		if (!mJSBound) {
			intent = new Intent(mContext, JSONService.class);
			this.mContext.bindService(intent, mJsonConnection,
					Context.BIND_AUTO_CREATE);
		}
		if (!mLSBound) {
			intent = new Intent(mContext, LocationService.class);
			this.mContext.bindService(intent, mLocationConnection,
					Context.BIND_AUTO_CREATE);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// Tells the image worker to stop its work early while paused.
		mImageWorker.setExitTasksEarly(true);
		this.mContext.unregisterReceiver(jsonBroadcastReceiver);
		this.mContext.unregisterReceiver(locationBroadcastReceiver);

		// onResume asked for both bindings, so they are undone whether or not they have connected.
		// The flags are cleared by hand because unbindService does not call onServiceDisconnected.
		// Without this, onResume would skip rebinding.
		this.mContext.unbindService(mJsonConnection);
		mJSBound = false;
		this.mContext.unbindService(mLocationConnection);
		mLSBound = false;
	}

	/**
	 * Keeps the JSON service reference that the location receiver's fetch runnable uses.
	 */
	private ServiceConnection mJsonConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder service) {
			JSONService.JSBinder binder = (JSONService.JSBinder) service;
			mJsonService = binder.getService();
			mJSBound = true;
		}

		public void onServiceDisconnected(ComponentName arg0) {
			mJSBound = false;
		}
	};

	/**
	 * On connect in place-list mode, asks the service to verify updates only while no places are
	 * loaded. Its resulting broadcasts reach locationBroadcastReceiver.
	 */
	private ServiceConnection mLocationConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder service) {
			LocationService.LSBinder binder = (LocationService.LSBinder) service;
			mLocationService = binder.getService();
			mLSBound = true;
			switch (lvOption) {
			case ImageListActivity.PLACE_LIST_VIEW:
				Runnable runnable1 = new Runnable() {
					public void run() {
						if (mLSBound && lPlaces.size() == 0)
							mLocationService.verifyUpdates();
					}
				};
				LocationService.performOnBackgroundThread(runnable1);
				break;
			}

		}

		public void onServiceDisconnected(ComponentName arg0) {
			mLSBound = false;
		}
	};

	/**
	 * The main adapter that backs the list. The number of columns is used to
	 * create a fake top row of empty views with the height of the ActionBar so
	 * the real top row doesn't start off behind the ActionBar.
	 */
	private class ImageAdapter extends BaseAdapter {

		/**
		 * Context used to create filler views and resolve the theme's action bar size.
		 */
		private final Context mContext;
		private int mItemHeight = 0;
		/**
		 * Count of leading filler positions, so every data index is position - mNumColumns. With
		 * 2, for example, position 5 maps to place 3.
		 */
		private int mNumColumns = 0;
		/**
		 * -1 means the action bar height is not resolved yet. getView computes it once and caches
		 * it.
		 */
		private int mActionBarHeight = -1;
		/**
		 * Set from onCreateView and used by getView to inflate place rows.
		 */
		private LayoutInflater vi;

		public ImageAdapter(Context context) {
			super();
			mContext = context;
		}

		public void setLayoutInflater(LayoutInflater v) {
			vi = v;
		}

		/**
		 * Row count comes from the fetcher's URL adapter plus the filler row, so it changes only
		 * when initParameters installs a new holder.
		 */
		@Override
		public int getCount() {
			// Size + number of columns for top empty row
			return mImageWorker.getAdapter().getSize() + mNumColumns;
		}

		@Override
		public Object getItem(int position) {
			// Filler positions have no item.
			return position < mNumColumns ? null : mImageWorker.getAdapter()
					.getItem(position - mNumColumns);
		}

		@Override
		public long getItemId(int position) {
			// Filler positions share id 0. Data positions use their index into lPlaces.
			return position < mNumColumns ? 0 : position - mNumColumns;
		}

		@Override
		public int getViewTypeCount() {
			// Two types of views, the normal ImageView and the top row of empty
			// views
			return 5;
		}

		@Override
		public int getItemViewType(int position) {
			// Type 1 is filler and 0 is a place row, so recycled views are reused only for the
			// same kind.
			return (position < mNumColumns) ? 1 : 0;
		}

		@Override
		public boolean hasStableIds() {
			return true;
		}

		/**
		 * Returns filler views for the first mNumColumns positions and place rows for the rest.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup container) {

			// First check if this is the top row
			if (position < mNumColumns) {
				if (convertView == null) {
					convertView = new View(mContext);
				}

				// Set empty view with height of ActionBar
				if (mActionBarHeight < 0) {
					TypedValue tv = new TypedValue();
					if (mContext.getTheme().resolveAttribute(
							android.R.attr.actionBarSize, tv, true)) {
						mActionBarHeight = TypedValue
								.complexToDimensionPixelSize(tv.data, mContext
										.getResources().getDisplayMetrics());
					} else {
						mActionBarHeight = 0;
					}
				}
				convertView.setLayoutParams(new AbsListView.LayoutParams(
						ViewGroup.LayoutParams.FILL_PARENT, mActionBarHeight));
				return convertView;
			}

			// Now handle the main ImageView thumbnails
			if (position < images.imageUrls.length + mNumColumns) {
				if (convertView == null) {
					// A new row is inflated from placelistrow. When a location exists, the header
					// views found through the container's root view are also refreshed.
					switch (lvOption) {
					case ImageListActivity.PLACE_LIST_VIEW:
						convertView = vi.inflate(R.layout.placelistrow,
								container, false);
						if (locationResult != null) {
							((TextView) container.getRootView().findViewById(
									R.id.textView3)).setText(Long
									.toString(radius) + " m");
							((TextView) container.getRootView().findViewById(
									R.id.textViewProviderType))
									.setText(" " + actuallocation.getProvider()
											+ " ");
							((TextView) container.getRootView().findViewById(
									R.id.textViewNumPlaces)).setText(" "
									+ Integer.toString(lPlaces.size()) + " ");
							((TextView) container.getRootView().findViewById(
									R.id.textViewNumAccuracy)).setText(" "
									+ Double.toString(actuallocation
											.getAccuracy()) + " m");
						}
						// lPlaces and the images arrays come from the same PLACE_LIST broadcast,
						// so this index is valid for both.
						Place p = lPlaces.get(position
								- mAdapter.mNumColumns);
						if (p != null) {
							((TextView) convertView.findViewById(R.id.toptext))
									.setText(p.getName());
							((TextView) convertView
									.findViewById(R.id.bottomtext))
									.setText((p.getAddress() != null ? p.getAddress().getCity() : "") + " ");
							((TextView) convertView
									.findViewById(R.id.righttext)).setText(p
									.getLocation().getDistance() + " m");
							((ImageView) convertView.findViewById(R.id.icon))
									.setAdjustViewBounds(true);
							// Starts the thumbnail load for the same index the URL arrays use.
							mImageWorker.loadImage(position - mNumColumns,
									(ImageView) convertView
											.findViewById(R.id.icon));
						}
						break;
					default:
						break;
					}

				} else {
					// Recycled rows are rebound with every field and a new image load, so no text
					// or image from an earlier position remains.
					switch (lvOption) {
					case ImageListActivity.PLACE_LIST_VIEW:
						Place p = lPlaces.get(position
								- mAdapter.mNumColumns);
						if (p != null) {
							((TextView) convertView.findViewById(R.id.toptext))
									.setText(p.getName());
							((TextView) convertView
									.findViewById(R.id.bottomtext))
									.setText((p.getAddress() != null ? p.getAddress().getCity() : "") + " ");
							((TextView) convertView
									.findViewById(R.id.righttext)).setText(p
									.getLocation().getDistance() + " m");
							((ImageView) convertView.findViewById(R.id.icon))
									.setAdjustViewBounds(true);
							mImageWorker.loadImage(position - mNumColumns,
									(ImageView) convertView
											.findViewById(R.id.icon));
						}
						break;
					default:
						break;
					}
				}

				return convertView;
			}

			return convertView;
		}

		/**
		 * Returning on an unchanged height stops the layout listener from starting a redraw loop.
		 * A change resizes the fetcher's images and redraws the rows.
		 */
		public void setItemHeight(int height) {
			if (height == mItemHeight) {
				return;
			}
			mItemHeight = height;
			mImageWorker.setImageSize(mItemHeight);
			notifyDataSetChanged();
		}

		public int getNumColumns() {
			return mNumColumns;
		}
	}

	/**
	 * Stores a "checked" value of 0, the tapped place and the favorites list through RWObject
	 * under fixed keys, then starts the Dashboard activity.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position,
			long id) {
		Intent dash = new Intent(getActivity(), Dashboard.class);
		rw.writeFromObject("checked", 0);
		// Subtracting mNumColumns turns the list position into the place index, matching getView.
		rw.writeFromObject("actualplace", lPlaces.get(position
				- mAdapter.mNumColumns));
		rw.writeFromObject("placesFavorites", placesFavorites);
		startActivity(dash);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.menudashboard, menu);
	}

	/**
	 * Sign-out overwrites the stored cookie with "SIGNOUT", then starts MainActivity with
	 * FLAG_ACTIVITY_CLEAR_TOP and finishes this activity. Other items go to the default handling.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {
		case R.id.signout:
			rw.writeFromObject("cookieinternal", "SIGNOUT");
			Log.d(TAG, "Cookie written SIGNOUT");
			Intent i = new Intent(getActivity(), MainActivity.class);
			i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			this.startActivity(i);
			getActivity().finish();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}
}
