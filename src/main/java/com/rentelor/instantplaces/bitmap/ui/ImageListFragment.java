/*
 * Displays the stored current place's name and photo above a ListView whose rows depend on the
 * list option in the hosting activity's intent: place posters, people present, place activities or
 * recommended posters. onCreate reads the cookie and place from RWObject storage and allocates
 * only the lists that option needs. onResume binds JSONService, and its connection callback hands
 * those lists to a background service request. A broadcast from the service then rebuilds the
 * shared Images URL arrays, points a new image fetcher at them through initParameters and
 * refreshes the adapter. The adapter and the click handler index the same lists, offset by the
 * adapter's spacer-row count.
 */
package com.rentelor.instantplaces.bitmap.ui;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.Fragment;
import android.text.Html;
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
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.rentelor.instantplaces.activities.MainActivity;
import com.rentelor.instantplaces.bitmap.provider.Images;
import com.rentelor.instantplaces.bitmap.util.ImageCache;
import com.rentelor.instantplaces.bitmap.util.ImageFetcher;
import com.rentelor.instantplaces.bitmap.util.ImageResizer;
import com.rentelor.instantplaces.bitmap.util.ImageWorker;
import com.rentelor.instantplaces.bitmap.util.Utils;
import com.rentelor.instantplaces.services.JSONService;
import com.rentelor.instantplaces.structure.ObjectActivityStream;
import com.rentelor.instantplaces.structure.Place;
import com.rentelor.instantplaces.structure.PlaceActivityStream;
import com.rentelor.instantplaces.structure.RWObject;
import com.rentelor.instantplaces.structure.Sign;
import com.rentelor.instantplaces.structure.SituatedIdentity;

import instant.Places.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * Shows the current place followed by a list of place posters, people,
 * place activities or recommended posters, depending on the chosen list
 * option. Bitmaps are loaded in a background thread by the ImageWorker.
 */
public class ImageListFragment extends Fragment implements AdapterView.OnItemClickListener {
	private static final String TAG = "ImageListFragment";
	/**
	 * Name of the cache directory passed to ImageCacheParams, shared by every fetcher that
	 * initParameters builds.
	 */
	private static final String IMAGE_CACHE_DIR = "thumbs";

	/**
	 * Read from dimension resources in onCreate; used as the fetcher's image size and in the
	 * column arithmetic in onCreateView.
	 */
	private int mImageThumbSize;
	private int mImageThumbSpacing;
	private ImageAdapter mAdapter;
	/**
	 * Replaced on every call to initParameters, so it always reads URLs from the most recent
	 * images object.
	 */
	private ImageResizer mImageWorker;
	private ListView mListView = null;
	/**
	 * URL arrays for the list rows; thumbnails are the small URLs and imageUrls the medium ones
	 * handed to the detail screen. Starts empty so getCount is 0 before any data arrives.
	 */
	private Images images = null;
	/**
	 * Holds only the place's own picture, kept apart so list reloads never replace it.
	 */
	private Images imagep = null;
	private Place p;
	/**
	 * Shared by both poster options; only one option is active per fragment, so the two never mix.
	 */
	private ArrayList<Sign> lPosters;
	private Context mContext;
	private String cookie;
	/**
	 * Passed to the service together with the list; it is allocated in onCreate only for the place
	 * posters option.
	 */
	private StringBuilder strplaceposters = null;
	private int nplaceposters;
	private ArrayList<SituatedIdentity> situatedIdentities;
	private int npeople;
	private ArrayList<PlaceActivityStream> placeActivitiesStream;
	private StringBuilder strrecommendposters = null;
	private int nrecomendposters;

	// Persisted object storage
	private RWObject rw;

	/** PROGRESS */
	private ProgressBar progress = null;

	// SERVICE
	private Intent intent = null;
	private JSONService mJsonService;
	private boolean mJSBound = false;
	/**
	 * -1 until onCreate reads the real option from the intent extras.
	 */
	private int lvOption = -1;

	private BroadcastReceiver jsonBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {

			// Negative method codes report a failed request, and positive codes say which list has
			// been filled. A broadcast without the extra counts as DENIED. The error cases leave
			// the progress bar showing.
			switch (intent.getIntExtra(JSONService.REQUEST_TYPE, JSONService.DENIED)) {
			// Each error case only shows a message; lists and images are left as they were.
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

			// The list read here is the same object the connection callback passed to the service,
			// so the arrays are built from whatever the service left in it.
			case JSONService.PLACE_POSTERS:
				// Place posters received
				progress.setVisibility(View.GONE);

				if (lPosters.size() == 0) {
					Toast.makeText(mContext,
							getString(R.string.noplaceposter),
							Toast.LENGTH_LONG).show();
					break;
				}

				// A fresh Images object sized to the list, so a row's index matches the index into
				// lPosters used by getView and onItemClick.
				images = new Images(lPosters.size());
				for (int i = 0; i < lPosters.size(); i++) {
					images.imageThumbUrls[i] = lPosters.get(i).getImageURL()
							.getSmall();
					images.imageUrls[i] = lPosters.get(i).getImageURL()
							.getMedium();
				}

				// Must come before the refresh: the fetcher is rebuilt to read the new images
				// arrays, otherwise getCount would still see the old size.
				initParameters();
				mAdapter.notifyDataSetChanged();
				break;

			case JSONService.ACTIVITY_STREAM:
				// Place activities received
				progress.setVisibility(View.GONE);

				if (placeActivitiesStream.size() == 0) {
					Toast.makeText(mContext,
							getString(R.string.noplaceactivities),
							Toast.LENGTH_LONG).show();
					break;
				}

				images = new Images(placeActivitiesStream.size());
				for (int i = 0; i < placeActivitiesStream.size(); i++) {

					// When both exist, the object's image is written second and wins. An activity
					// with neither leaves that slot unset.
					if (placeActivitiesStream.get(i).getActor().getImageURL() != null) {
						images.imageThumbUrls[i] = placeActivitiesStream
								.get(i).getActor().getImageURL().getSmall();
						images.imageUrls[i] = placeActivitiesStream.get(i)
								.getActor().getImageURL().getMedium();
					}

					if (placeActivitiesStream.get(i).getObject() != null) {
						images.imageThumbUrls[i] = placeActivitiesStream.get(i)
								.getObject().getImageURL().getSmall();
						images.imageUrls[i] = placeActivitiesStream.get(i)
								.getObject().getImageURL().getMedium();
					}
				}

				initParameters();
				mAdapter.notifyDataSetChanged();
				break;

			case JSONService.WHO_IS_HERE:
				// Situated identities received
				progress.setVisibility(View.GONE);

				if (situatedIdentities.size() == 0) {
					Toast.makeText(mContext, getString(R.string.nopeople),
							Toast.LENGTH_LONG).show();
					break;
				}

				// Update view with imagesFound
				images = new Images(situatedIdentities.size());
				// People without an image URL keep unset slots; getView then shows the default
				// photo for them instead of loading one.
				for (int i = 0; i < situatedIdentities.size(); i++) {
					if (situatedIdentities.get(i).getImageURL() != null) {
						images.imageThumbUrls[i] = situatedIdentities.get(i)
								.getImageURL().getSmall();
					}
					if (situatedIdentities.get(i).getImageURL() != null) {
						images.imageUrls[i] = situatedIdentities.get(i)
								.getImageURL().getMedium();
					}

				}

				initParameters();
				mAdapter.notifyDataSetChanged();
				break;

			// RECOMMEND_POSTERS answers the recommended posters request, and PLACE_POSTERS the
			// place posters one. Both read lPosters.
			case JSONService.RECOMMEND_POSTERS:
				progress.setVisibility(View.GONE);

				if (lPosters.size() == 0) {
					Toast.makeText(mContext, getString(R.string.noposters),
							Toast.LENGTH_LONG).show();
					break;
				}

				images = new Images(lPosters.size());
				for (int i = 0; i < lPosters.size(); i++) {
					images.imageThumbUrls[i] = lPosters.get(i).getImageURL()
							.getSmall();
					images.imageUrls[i] = lPosters.get(i).getImageURL()
							.getMedium();
				}

				initParameters();
				mAdapter.notifyDataSetChanged();
				break;
			default:
				break;

			}
		}
	};

	/** Service connection */
	private ServiceConnection mJsonConnection = new ServiceConnection() {
		// Runs on the main thread once bindService succeeds. It only schedules work, so the
		// network request never blocks the UI.
		public void onServiceConnected(ComponentName className, IBinder service) {
			// We've bound to the JSONService, cast the IBinder and get
			// the JSONService instance
			JSONService.JSBinder binder = (JSONService.JSBinder) service;
			mJsonService = binder.getService();
			mJSBound = true;
			// PLACE_LIST_VIEW has no list and no request here, so nothing is fetched for it.
			switch (lvOption) {
			case ImageListActivity.PLACE_POSTERS_VIEW:
				
				
				// Get place posters
				Runnable runnable = new Runnable() {
					public void run() {
						// The empty-list check stops a rebind after each onResume from fetching
						// again once the list holds data.
						if (mJSBound && lPosters.size() == 0) {
							mJsonService.getPlacePosters(p, cookie,
									strplaceposters, nplaceposters, lPosters);
						}
					}
				};
				JSONService.performOnBackgroundThread(runnable);
				
				break;
			case ImageListActivity.RECOMMEND_POSTERS_VIEW:
				
				
				// Get recommended posters
				runnable = new Runnable() {
					public void run() {
						if (mJSBound && lPosters.size() == 0) {
							// The count passed is nplaceposters, the same field the place posters
							// request uses.
							mJsonService.getPosters(lPosters, cookie, p,
									strrecommendposters, nplaceposters);
						}
					}
				};
				JSONService.performOnBackgroundThread(runnable);
				
				break;
			case ImageListActivity.WHO_IS_HERE_VIEW:
				
				// Get whoishere people
				runnable = new Runnable() {
					public void run() {
						if (mJSBound && situatedIdentities.size() == 0) {
							mJsonService.getWhoIsHere(p, situatedIdentities,
									npeople);
						}
					}
				};
				JSONService.performOnBackgroundThread(runnable);
				
			
				break;
			case ImageListActivity.ACTIVITY_STREAM_VIEW:
				
				
				// Get place activitiesStream
				runnable = new Runnable() {
					public void run() {
						if (mJSBound && placeActivitiesStream.size() == 0) {
							mJsonService.getPlaceActivities(p,
									placeActivitiesStream);
						}
					}
				};
				JSONService.performOnBackgroundThread(runnable);
				
			
				break;
			default:
				break;
			}
		}

		public void onServiceDisconnected(ComponentName arg0) {
			mJSBound = false;
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The call order matters: initParameters at the end needs images, the thumbnail size and
		// the activity all set, and onCreateView later relies on the fetcher it creates.
		super.onCreate(savedInstanceState);

		// Menu Options
		setHasOptionsMenu(true);
		
		// Init mContext
		mContext = this.getActivity();
		
		// RW Object
		rw = new RWObject(mContext);
		
		// Get Cookie
		cookie = (String) rw.readFromObject("cookieinternal");

		// Get Place
		p = (Place) rw.readFromObject("actualplace");

		// Get lv option
		Bundle bundle = getActivity().getIntent().getExtras();
		// The hosting activity's intent must carry extras, otherwise bundle is null here.
		lvOption = bundle.getInt(ImageListActivity.LIST_VIEW_OPTION);

		// Init Image Arrays
		images = new Images(0);

		// Init the lists for the chosen option
		switch (lvOption) {
		// Only the lists for the chosen option are created; the others stay null, so every later
		// use must test lvOption first.
		case ImageListActivity.PLACE_POSTERS_VIEW:
			lPosters = new ArrayList<Sign>();
			strplaceposters = new StringBuilder();
			break;
		case ImageListActivity.WHO_IS_HERE_VIEW:
			situatedIdentities = new ArrayList<SituatedIdentity>();
			break;
		case ImageListActivity.ACTIVITY_STREAM_VIEW:
			placeActivitiesStream = new ArrayList<PlaceActivityStream>();
			break;
		case ImageListActivity.RECOMMEND_POSTERS_VIEW:
			lPosters = new ArrayList<Sign>();
			strrecommendposters = new StringBuilder();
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
	 * Builds a new ImageFetcher bound to the current images arrays, with a thumbnail-sized target
	 * and a placeholder drawable. Called once from onCreate and again after each list arrives.
	 */
	private void initParameters(){
		ImageCache.ImageCacheParams cacheParams = new ImageCache.ImageCacheParams(IMAGE_CACHE_DIR);
		// One third of the memory class, scaled by 1024 * 1024. A memory class of 48 gives 48 *
		// 1048576 / 3 = 16777216. The multiplication comes first, so the division keeps its
		// precision.
		cacheParams.memCacheSize = 1024 * 1024 * Utils.getMemoryClass(getActivity()) / 3;

		mImageWorker = new ImageFetcher(getActivity(), mImageThumbSize);
		mImageWorker.setAdapter(images.imageThumbWorkerUrlsAdapter);
		mImageWorker.setLoadingImage(R.drawable.empty_photo);
		// findOrCreateCache lets successive fetchers share a cache for the same parameters instead
		// of starting empty.
		mImageWorker.setImageCache(ImageCache.findOrCreateCache(getActivity(), cacheParams));
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		final View v = inflater.inflate(
				R.layout.image_list_fragment, container, false);

		/** PLACE */

		// Place Name
		TextView tv = (TextView) v.findViewById(R.id.frtextViewPlace);
		// p comes from storage in onCreate; this assumes a place was stored under "actualplace".
		tv.setText(p.getName());


		// Place Picture
		imagep = new Images(1);
		// Only the small URL is loaded into the header; the medium one is kept alongside it.
		imagep.imageThumbUrls[0] = p.getImageURL().getSmall();
		imagep.imageUrls[0] = p.getImageURL().getMedium();

		final ImageView img = (ImageView) v.findViewById(R.id.frimageViewPlace);
		img.setAdjustViewBounds(true);
		mImageWorker.loadImage(imagep.imageThumbUrls[0], img);

		mListView = (ListView) v.findViewById(R.id.listViewFragment);
		mListView.setAdapter(mAdapter);
		mListView.setOnItemClickListener(this);

		// PROGRESS BAR BEGIN
		progress = (ProgressBar) v.findViewById(R.id.ilfProgressBar);
		// Shown until a success broadcast hides it. Error broadcasts leave it visible.
		progress.setVisibility(View.VISIBLE);

		// getView inflates rows with this inflater, so it must be set before the list asks for any
		// view.
		mAdapter.setLayoutInflater(inflater);

		// Width is 0 until layout, so the column count is computed once the list has a size. The
		// listener stays registered and runs on every layout while getNumColumns() is 0.
		mListView.getViewTreeObserver().addOnGlobalLayoutListener(
				new ViewTreeObserver.OnGlobalLayoutListener() {
					@Override
					public void onGlobalLayout() {
						if (mAdapter.getNumColumns() == 0) {
							// With width 720, thumb size 100 and spacing 10: 720 / 110 = 6
							// columns. Integer division has already truncated before floor.
							final int numColumns = (int) Math.floor(mListView
									.getWidth()
									/ (mImageThumbSize + mImageThumbSpacing));
							if (numColumns > 0) {
								// Same example: 720 / 6 - 10 = 110, which becomes the item height
								// and the fetcher's image size.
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

	@Override
	public void onResume() {
		super.onResume();
		// Lets the fetcher finish decoding again after onPause told it to stop early.
		mImageWorker.setExitTasksEarly(false);
		mAdapter.notifyDataSetChanged();

		if (!mJSBound) {
			this.intent = new Intent(mContext, JSONService.class);
			// BIND_AUTO_CREATE starts the service if needed; the fetch itself begins in
			// onServiceConnected.
			mContext.bindService(intent, mJsonConnection, Context.BIND_AUTO_CREATE);
		}

		// Registered on every resume and unregistered in onPause, so broadcasts are only handled
		// while the fragment is visible.
		mContext.registerReceiver(
				jsonBroadcastReceiver,
				new IntentFilter(JSONService.BROADCAST_ACTION));

	}

	@Override
	public void onPause() {
		super.onPause();
		// Tells pending image work to stop early while the fragment is not visible.
		mImageWorker.setExitTasksEarly(true);

		mContext.unregisterReceiver(jsonBroadcastReceiver);

		// onResume asked for the binding, so it is undone here whether or not it has connected.
		// onServiceDisconnected is not called for an explicit unbind, so the flag is cleared
		// here; otherwise onResume would skip rebinding.
		mContext.unbindService(mJsonConnection);
		mJSBound = false;

	}


	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {

		// All opening cases use this one intent; the case decides the extras and whether it starts
		// at all.
		final Intent i = new Intent(getActivity(), ImageDetailActivity.class);
		switch (lvOption) {
		case ImageListActivity.PLACE_POSTERS_VIEW:

			// id comes from getItemId, which already removes the spacer rows, so it indexes
			// images.imageUrls directly.
			i.putExtra(ImageDetailActivity.EXTRA_IMAGE, (int) id);
			i.putExtra("url", images.imageUrls[(int) id]);
			startActivity(i);

			// The poster is saved after the detail activity starts; subtracting mNumColumns maps
			// the list position to the same index as id.
			rw.writeFromObject("poster",
					lPosters.get(position - mAdapter.mNumColumns));
			
			break;
		// Place and people rows do nothing on click.
		case ImageListActivity.PLACE_LIST_VIEW:
			break;
		case ImageListActivity.WHO_IS_HERE_VIEW:
			break;
		case ImageListActivity.ACTIVITY_STREAM_VIEW:
			// Only collect and approve activities carry a poster object to open; other verbs
			// ignore the click.
			if (placeActivitiesStream.get(position - mAdapter.mNumColumns)
					.getVerb().compareTo("collectSign") == 0
					|| placeActivitiesStream.get(position
							- mAdapter.mNumColumns).getVerb()
							.compareTo("approveSign") == 0) {
				i.putExtra(
						"url",
						placeActivitiesStream.get(position - mAdapter.mNumColumns)
								.getObject().getImageURL().getMedium());
				startActivity(i);

				// The viewer reads its poster from storage: one that can't be taken or left here.
				ObjectActivityStream object = placeActivitiesStream.get(position - mAdapter.mNumColumns).getObject();
				rw.writeFromObject("poster", new Sign(null, object.getDisplayName(), object.getImageURL(), "", "", "", false));
			}
			break;

		case ImageListActivity.RECOMMEND_POSTERS_VIEW:

			// Same as place posters, plus the RECOMMEND flag for the detail screen.
			i.putExtra(ImageDetailActivity.EXTRA_IMAGE, (int) id);
			i.putExtra("url", images.imageUrls[(int) id]);
			
			i.putExtra(ImageDetailActivity.RECOMMEND, true);

			startActivity(i);

			rw.writeFromObject("poster",
					lPosters.get(position - mAdapter.mNumColumns));
			
			break;

		}
	}

	/**
	 * The adapter that backs the ListView. The first mNumColumns positions
	 * are empty views with the height of the ActionBar; the remaining rows
	 * depend on the chosen list option.
	 */
	private class ImageAdapter extends BaseAdapter {

		/**
		 * The activity passed at construction; it builds spacer views and resolves the theme's
		 * action bar size.
		 */
		private final Context mContext;
		private int mItemHeight = 0;
		/**
		 * Count of leading spacer rows. Every data index is position - mNumColumns, so with 0
		 * spacers a position equals its data index.
		 */
		private int mNumColumns = 0;
		/**
		 * -1 means not yet resolved; it is resolved on the first spacer view and cached.
		 */
		private int mActionBarHeight = -1;
		private LayoutInflater vi;

		public ImageAdapter(Context context) {
			super();
			mContext = context;
		}

		public void setLayoutInflater(LayoutInflater vi) {
			this.vi = vi;
		}

		@Override
		public int getCount() {
			// Size + number of columns for top empty row
			return mImageWorker.getAdapter().getSize() + mNumColumns;
		}

		@Override
		public Object getItem(int position) {
			return position < mNumColumns ? null : mImageWorker.getAdapter()
					.getItem(position - mNumColumns);
		}

		@Override
		public long getItemId(int position) {
			// Spacer rows all report id 0; data rows get their index into the lists and URL
			// arrays.
			return position < mNumColumns ? 0 : position - mNumColumns;
		}

		@Override
		public int getViewTypeCount() {
			// Declares more types than the two returned below, which leaves room in the recycler's
			// per-type pools.
			return 5;
		}

		@Override
		public int getItemViewType(int position) {
			// The top row of empty views has its own view type
			return (position < mNumColumns) ? 1 : 0;
		}

		@Override
		public boolean hasStableIds() {
			// Ids are list indexes, which stay stable only while the backing list is unchanged.
			return true;
		}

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
						mActionBarHeight = TypedValue.complexToDimensionPixelSize(
								tv.data, mContext.getResources()
										.getDisplayMetrics());
					} else {
						// A theme without actionBarSize gives zero-height spacers instead of
						// failing.
						mActionBarHeight = 0;
					}
				}

				convertView.setLayoutParams(new AbsListView.LayoutParams(
						AbsListView.LayoutParams.MATCH_PARENT, mActionBarHeight));

				return convertView;
			}

			// Now handle the main rows

			int imagesSize = ImageListFragment.this.images.imageUrls.length;

			// Positions beyond the URL arrays are returned untouched, which can be null when
			// nothing is recycled.
			if (position < imagesSize + mNumColumns) {
				if (convertView == null) {

					// A recycled convertView is reused as is, since one fragment only ever shows
					// one option's row layout.
					switch (lvOption) {
					case ImageListActivity.PLACE_POSTERS_VIEW:
						convertView = vi.inflate(R.layout.postersrow,
								container, false);
						break;
					case ImageListActivity.WHO_IS_HERE_VIEW:
						convertView = vi.inflate(R.layout.whoishererow,
								container, false);
						break;
					case ImageListActivity.ACTIVITY_STREAM_VIEW:
						convertView = vi.inflate(R.layout.placeactivitiesrow,
								container, false);
						break;
					case ImageListActivity.RECOMMEND_POSTERS_VIEW:
						convertView = vi.inflate(R.layout.postersrow,
								container, false);
					}
				}

				switch (lvOption) {
				case ImageListActivity.PLACE_POSTERS_VIEW:
					{
						final ImageView imageView = (ImageView) convertView
								.findViewById(R.id.icon);
						imageView.setAdjustViewBounds(true);

						// Set image Title
						Sign sign = lPosters.get(position - mNumColumns);
						if (sign != null) {

							TextView tvTitle = (TextView) convertView
									.findViewById(R.id.toptext);
							tvTitle.setText(sign.getTitle());

							TextView tvSubTitle = (TextView) convertView
									.findViewById(R.id.bottomtext);
							// a poster may come without a publisher
							tvSubTitle.setText(getString(R.string.by) + " "
									+ (sign.getPublisher() != null ? sign.getPublisher().getName() : "") + " ");

							TextView extratext1 = (TextView) convertView
									.findViewById(R.id.extratext1);
							extratext1.setText(sign.getExtraText1());

							TextView extratext2 = (TextView) convertView
									.findViewById(R.id.extratext2);
							extratext2.setText(sign.getExtraText2());

						}

						final ImageView rightarrow = (ImageView) convertView
								.findViewById(R.id.rightarrow);
						rightarrow.setImageResource(R.drawable.rightarrow);

						// Loads by index through the fetcher's adapter, which reads
						// images.imageThumbUrls.
						mImageWorker.loadImage(position - mNumColumns,
								imageView);
					}

					break;

				case ImageListActivity.WHO_IS_HERE_VIEW:

					{

						ImageView imageView = null;

						SituatedIdentity si = situatedIdentities
								.get(position - mNumColumns);
						if (si != null) {

							// The string "null" marks a missing field. Such fields are collapsed
							// to zero size instead of being hidden, so a recycled row first
							// gets back the fields hidden for the person it showed before.
							Utils.unhide((TextView) convertView.findViewById(R.id.namepersona),
									(TextView) convertView.findViewById(R.id.genderpersona),
									(TextView) convertView.findViewById(R.id.agepersona),
									(TextView) convertView.findViewById(R.id.years),
									(TextView) convertView.findViewById(R.id.from),
									(TextView) convertView.findViewById(R.id.hometownpersona),
									(TextView) convertView.findViewById(R.id.countrypersona));
							// Example: name "Ana", gender "F", age 30, hometown "null", country
							// "Spain" shows "Ana", female, ", 30", the years label, hidden "from"
							// and hometown fields, then "Spain" with no leading comma.
							if (!si.getName().equals("null")) {
								TextView tv = (TextView) convertView
										.findViewById(R.id.namepersona);
								tv.setText(si.getName());
							} else {
								TextView tv = (TextView) convertView
										.findViewById(R.id.namepersona);
								tv.setHeight(0);
							}

							// "N" is treated like a missing gender and collapsed. Any other value
							// containing "F" shows female, and everything else male.
							if (si.getGender().equals("null")
									|| si.getGender().equals("N")) {
								TextView tv = (TextView) convertView
										.findViewById(R.id.genderpersona);
								tv.setHeight(0);
								tv.setWidth(0);
							} else {
								TextView tv = (TextView) convertView
										.findViewById(R.id.genderpersona);
								if (si.getGender().contains("F"))
									tv.setText(R.string.female);
								else
									tv.setText(R.string.male);
							}

							// An age of 0 counts as unknown and collapses both the number and its
							// label.
							if (si.getAge() == 0) {
								TextView tv = (TextView) convertView
										.findViewById(R.id.agepersona);
								tv.setHeight(0);
								tv.setWidth(0);
								tv = (TextView) convertView
										.findViewById(R.id.years);
								tv.setHeight(0);
								tv.setWidth(0);
							} else {
								// The comma only appears when a gender is shown before the age.
								if (si.getGender().equals("null")
										|| si.getGender().equals("N")) {
									TextView tv = (TextView) convertView
											.findViewById(R.id.agepersona);
									tv.setText(String.valueOf(si.getAge()));
								} else {
									TextView tv = (TextView) convertView
											.findViewById(R.id.agepersona);
									tv.setText(", " + String.valueOf(si.getAge()));
								}

								TextView tv = (TextView) convertView
										.findViewById(R.id.years);
								tv.setText(" " + getString(R.string.yearsold));
							}

							if (!si.getHometown().equals("null")) {
								TextView tv = (TextView) convertView
										.findViewById(R.id.from);
								tv.setText(getString(R.string.from) + " ");
								TextView tvf = (TextView) convertView
										.findViewById(R.id.hometownpersona);
								tvf.setText(si.getHometown());
							} else {
								TextView tv = (TextView) convertView
										.findViewById(R.id.from);
								tv.setHeight(0);
								tv.setWidth(0);
								TextView tvf = (TextView) convertView
										.findViewById(R.id.hometownpersona);
								tvf.setHeight(0);
								tvf.setWidth(0);
							}

							if (!si.getCountry().equals("null")) {
								// The comma separates the country from a shown hometown; without
								// one the country stands alone.
								if (!si.getHometown().equals("null")) {
									TextView tv = (TextView) convertView
											.findViewById(R.id.countrypersona);
									tv.setText(", " + si.getCountry());
								} else {
									TextView tv = (TextView) convertView
											.findViewById(R.id.countrypersona);
									tv.setText(si.getCountry());
								}

							} else {
								TextView tv = (TextView) convertView
										.findViewById(R.id.countrypersona);
								tv.setHeight(0);
								tv.setWidth(0);
							}

							imageView = (ImageView) convertView
									.findViewById(R.id.photopersona);
							imageView.setAdjustViewBounds(true);

						}

						// imageView is only assigned inside the null check on si, so this branch
						// needs a non-null entry.
						if (si.getImageURL() != null) {
							mImageWorker.loadImage(position - mNumColumns,
									imageView);
						} else {
							// No photo: the default one, not the last person's.
							ImageWorker.cancelWork(imageView);
							imageView.setImageResource(R.drawable.persona);
						}

					}

					break;
				case ImageListActivity.ACTIVITY_STREAM_VIEW:
					{
						ImageView img = (ImageView) convertView
								.findViewById(R.id.posterStreamRow);
						// The poster image is hidden by default and shown again only for approve
						// and collect verbs, so recycled rows don't keep a stale poster.
						img.setVisibility(View.GONE);
						img.setAdjustViewBounds(true);

						ImageView imageView = (ImageView) convertView
								.findViewById(R.id.personaStreamRow);
						imageView.setAdjustViewBounds(true);
						// A recycled row may carry the name line hidden or narrowed before.
						Utils.unhide((TextView) convertView.findViewById(R.id.personatext));

						PlaceActivityStream placeactivity = placeActivitiesStream
								.get(position - mNumColumns);

						if (placeactivity != null) {
							if (placeactivity.getActor().getImageURL() != null) {
								// Loads by URL rather than by index, because the image slot for
								// this row may hold the object's picture instead of the actor's.
								mImageWorker.loadImage(placeactivity.getActor()
										.getImageURL().getSmall(), imageView);
							} else {
								// Keeps a load still running for the row's last actor from
								// replacing the default photo.
								ImageWorker.cancelWork(imageView);
								imageView.setImageResource(R.drawable.persona);
							}

							if (!placeactivity.getActor().getDisplayName()
									.equals("null")) {
								TextView persona = (TextView) convertView
										.findViewById(R.id.personatext);
								persona.setText(Html.fromHtml("<b>"
										+ placeactivity.getActor()
												.getDisplayName() + "</b>"));
							} else {
								TextView persona = (TextView) convertView
										.findViewById(R.id.personatext);
								persona.setHeight(0);
							}

							// Verbs other than the four checked leave just the bold actor name.
							if (!placeactivity.getVerb().equals("null")) {

								if (placeactivity.getVerb().compareTo("checkin") == 0) {
									TextView persona = (TextView) convertView
											.findViewById(R.id.personatext);
									persona.append(" "
											+ getString(R.string.checkedin));
								}

								if (placeactivity.getVerb().compareTo(
										"favorited") == 0) {
									TextView persona = (TextView) convertView
											.findViewById(R.id.personatext);
									// A fixed width of 500 pixels so the appended text fits;
									// unhide above resets it on reuse.
									persona.setWidth(500);
									persona.append(" "
											+ getString(R.string.favorited));
								}

								if (placeactivity.getVerb().compareTo(
										"approveSign") == 0) {
									TextView persona = (TextView) convertView
											.findViewById(R.id.personatext);
									// Approve and collect replace the whole line rather than
									// appending, so the bold name is written again.
									persona.setText(Html.fromHtml("<b>"
											+ placeactivity.getActor()
													.getDisplayName() + " </b>"));
									persona.append(getString(R.string.approvesign1)
											+ " ");
									// Without a target, the poster was approved at this place.
									persona.append(Html.fromHtml("<b>"
											+ (placeactivity.getTarget() != null ? placeactivity.getTarget()
													.getDisplayName() : p.getName()) + " </b>"));
									persona.append(getString(R.string.approvesign2)
											+ " ");
									persona.append(Html.fromHtml("<b>"
											+ placeactivity.getObject()
													.getDisplayName() + " </b>"));
									mImageWorker.loadImage(placeactivity
											.getObject().getImageURL()
											.getSmall(), img);
									img.setVisibility(View.VISIBLE);
								}

								if (placeactivity.getVerb().compareTo(
										"collectSign") == 0) {
									TextView persona = (TextView) convertView
											.findViewById(R.id.personatext);
									persona.setText(Html.fromHtml("<b>"
											+ placeactivity.getActor()
													.getDisplayName() + " </b>"));
									persona.append(getString(R.string.collectsign)
											+ " ");
									persona.append(Html.fromHtml("<b>"
											+ placeactivity.getObject()
													.getDisplayName() + " </b>"));
									mImageWorker.loadImage(placeactivity
											.getObject().getImageURL()
											.getSmall(), img);
									img.setVisibility(View.VISIBLE);
								}

							} else {
								TextView persona = (TextView) convertView
										.findViewById(R.id.personatext);
								persona.append("ERROR TIME");
							}

							if (!placeactivity.getPublished().equals("null")) {

								TextView tv = (TextView) convertView
										.findViewById(R.id.publishedtext);

								final int millisPerSecond = 1000;

								String textPublished = null;
								String receivedUTCtime = placeactivity
										.getPublished();

								// The pattern has no zone and uses the device's default zone, so
								// the UTC time parses as if it were local.
								SimpleDateFormat sdf = new SimpleDateFormat(
										"yyyy-MM-dd'T'HH:mm:ss'Z'");
								Date streamDate = null;

								try {
									streamDate = sdf.parse(receivedUTCtime);
								} catch (ParseException e1) {
									Log.d(TAG, "Error parsing received time");
									e1.printStackTrace();
									// As for a missing time: there is no date to count from.
									tv.setText("ERROR");
									return convertView;
								}
								// Shift the UTC time to local time
								streamDate.setMinutes(streamDate.getMinutes()
										- streamDate.getTimezoneOffset());

								Log.d("receivedUTCtime",
										receivedUTCtime.toString());
								Log.d("streamdate.toLocalString",
										"" + streamDate.toLocaleString());
								Log.d("streamdate TIMEZONE OFFSET",
										"" + streamDate.getTimezoneOffset());
								Log.d("New Streamdate",
										"" + streamDate.toLocaleString());

								Date curDate = new Date();
								Log.d("curdate", "" + curDate.toString());

								Long longdifDate = curDate.getTime()
										- streamDate.getTime();

								Log.d("longdifdate", "" + longdifDate);

								// Each unit truncates the one before, with 30-day months and
								// 12-month (360-day) years. 7500 seconds gives 125 minutes, 2
								// hours and 0 days.
								int diffseconds = (int) (longdifDate / millisPerSecond);
								int diffminutes = diffseconds / 60;
								int diffhours = diffminutes / 60;
								int diffday = diffhours / 24;
								int diffmonths = diffday / 30;
								int diffyears = diffmonths / 12;

								Log.d("DIF", diffyears + " a " + diffmonths
										+ " m " + diffday + " d" + " -> "
										+ diffhours + ":" + diffminutes + ":"
										+ diffseconds);

								// Later checks overwrite textPublished, so the largest unit that
								// is non-zero and below its limit wins. For 7500 seconds the
								// minutes test fails (125 >= 60) and the hours test gives 2 hours.
								if (diffseconds < 60) {

									if (diffseconds > 10) {
										if (diffminutes == 1) {
											textPublished = getString(R.string.ha)
													+ " " + diffseconds + " "
													+ getString(R.string.second)
													+ " " + getString(R.string.ago);
										} else {
											textPublished = getString(R.string.ha)
													+ " " + diffseconds + " "
													+ getString(R.string.seconds)
													+ " " + getString(R.string.ago);
										}
									} else {
										// Ten seconds or less, and any time in the future (a
										// negative difference), read as right now.
										textPublished = getString(R.string.rightNow);
									}
								}

								if (diffminutes > 0 && diffminutes < 60) {
									if (diffminutes == 1) {
										textPublished = getString(R.string.ha)
												+ " " + diffminutes + " "
												+ getString(R.string.minute)
												+ " " + getString(R.string.ago);
									} else {
										textPublished = getString(R.string.ha)
												+ " " + diffminutes + " "
												+ getString(R.string.minutes)
												+ " " + getString(R.string.ago);
									}
								}
								if (diffhours > 0 && diffhours < 24) {
									if (diffhours == 1) {
										textPublished = getString(R.string.ha)
												+ " " + diffhours + " "
												+ getString(R.string.hour) + " "
												+ getString(R.string.ago);
									} else {
										textPublished = getString(R.string.ha)
												+ " " + diffhours + " "
												+ getString(R.string.hours) + " "
												+ getString(R.string.ago);
									}
								}
								// 45 days gives 1 month, so the month text overwrites this one.
								// 400 days gives 13 months, which fails the month limit, so the
								// year test supplies 1 year.
								if (diffday > 0 && diffday < 30) {
									if (diffday == 1) {
										textPublished = " " + diffday + " "
												+ getString(R.string.day) + " "
												+ getString(R.string.ago);
									} else {
										textPublished = " " + diffday + " "
												+ getString(R.string.days) + " "
												+ getString(R.string.ago);
									}
								}
								if (diffmonths > 0 && diffmonths < 12) {
									if (diffmonths == 1) {
										textPublished = " " + diffmonths + " "
												+ getString(R.string.month) + " "
												+ getString(R.string.ago);
									} else {
										textPublished = " " + diffmonths + " "
												+ getString(R.string.months) + " "
												+ getString(R.string.ago);
									}
								}
								if (diffyears > 0) {
									if (diffyears == 1) {
										textPublished = " " + diffyears + " "
												+ getString(R.string.year) + " "
												+ getString(R.string.ago);
									} else {
										textPublished = " " + diffyears + " "
												+ getString(R.string.years) + " "
												+ getString(R.string.ago);
									}
								}

								tv.setText(textPublished);

							} else {
								TextView tv = (TextView) convertView
										.findViewById(R.id.publishedtext);
								tv.setText("ERROR");
							}
						}
					}

					break;
				case ImageListActivity.RECOMMEND_POSTERS_VIEW:

					{
						final ImageView imageView = (ImageView) convertView
								.findViewById(R.id.icon);
						imageView.setAdjustViewBounds(true);

						// Set image Title
						Sign sign = lPosters.get(position - mNumColumns);
						if (sign != null) {

							TextView tvTitle = (TextView) convertView
									.findViewById(R.id.toptext);
							tvTitle.setText(sign.getTitle());

							TextView tvSubTitle = (TextView) convertView
									.findViewById(R.id.bottomtext);
							// a poster may come without a publisher
							tvSubTitle.setText(getString(R.string.by) + " "
									+ (sign.getPublisher() != null ? sign.getPublisher().getName() : "") + " ");

							TextView extratext1 = (TextView) convertView
									.findViewById(R.id.extratext1);
							// Unlike place posters, recommended rows collapse the first extra line
							// instead of filling it.
							extratext1.setHeight(0);

							TextView extratext2 = (TextView) convertView
									.findViewById(R.id.extratext2);

							extratext2.setText(sign.getExtraText2());

						}

						final ImageView rightarrow = (ImageView) convertView
								.findViewById(R.id.rightarrow);
						rightarrow.setImageResource(R.drawable.rightarrow);

						mImageWorker.loadImage(position - mNumColumns,
								imageView);
					}

					break;
				}

			}

			return convertView;
		}

		/**
		 * Skips the refresh when the height is unchanged, since the layout listener may call this
		 * on every layout pass.
		 */
		public void setItemHeight(int height) {
			if (height == mItemHeight) {
				return;
			}
			mItemHeight = height;
			// Resizes later decodes to the column width computed in onCreateView.
			mImageWorker.setImageSize(height);
			notifyDataSetChanged();
		}

		public int getNumColumns() {
			return mNumColumns;
		}

	}
	
	/*****************************************
	 * OPTION MENU 							 *
	 ****************************************/
	
	 @Override 
	 public void onCreateOptionsMenu(Menu menu,MenuInflater inflater){
	 // The menu items come from the dashboard menu resource, handled in onOptionsItemSelected
	 // below.
	 inflater.inflate(R.menu.menudashboard,
	 menu); 
	 }
	
	 @Override 
	 public boolean onOptionsItemSelected(MenuItem item) { 
		 
		 boolean flag = false;
	
	 switch (item.getItemId()) { 
	 case R.id.signout: 
		 // The stored cookie is replaced with the "SIGNOUT" marker under the same key onCreate
		 // reads.
		 rw.writeFromObject("cookieinternal","SIGNOUT");
		 Log.d(TAG,"Cookie written SIGNOUT");
		 
		  Intent i = new Intent(getActivity(),MainActivity.class);
		  // CLEAR_TOP closes the activities above an existing MainActivity, and finish() also
		  // removes this screen, so going back does not return to the signed-out list.
		  i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		  startActivity(i); 
		  getActivity().finish();
		  flag=true;
		  break;
	 default:
		  // Unhandled items go to the default handling, which reports them as not consumed.
		  flag = super.onOptionsItemSelected(item);
		  break;
	 } 
	 return flag;
	 }
	 
}
