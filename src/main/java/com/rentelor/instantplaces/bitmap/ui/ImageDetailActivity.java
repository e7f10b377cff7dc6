/*
 * Shows one poster image full screen in a ViewPager and lets the user collect it, or leave it at
 * the place, through a bound JSONService. onCreate loads the stored cookie and poster, binds the
 * service, and builds a one-entry Images from the "url" extra, which an ImageFetcher sized to the
 * longer screen side loads into ImageDetailFragment pages. A menu action shows a progress dialog
 * and runs the service call on a background thread. The result comes back as a broadcast whose
 * receiver, registered only between onResume and onPause, dismisses the dialog and shows a toast.
 */
package com.rentelor.instantplaces.bitmap.ui;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import com.rentelor.instantplaces.bitmap.provider.Images;
import com.rentelor.instantplaces.bitmap.util.ImageCache;
import com.rentelor.instantplaces.bitmap.util.ImageFetcher;
import com.rentelor.instantplaces.bitmap.util.ImageResizer;
import com.rentelor.instantplaces.bitmap.util.ImageWorker;
import com.rentelor.instantplaces.bitmap.util.Utils;
import com.rentelor.instantplaces.services.JSONService;
import com.rentelor.instantplaces.structure.RWObject;
import com.rentelor.instantplaces.structure.Sign;

import instant.Places.R;

/**
 * A fullscreen activity showing a poster image, with menu options to
 * collect the poster or leave it at the place.
 */
public class ImageDetailActivity extends FragmentActivity implements View.OnClickListener
	{
	/**
	 * Intent extra key for the page index to open; when it is absent the default of -1 leaves the
	 * pager on its first page.
	 */
	public static final String	EXTRA_IMAGE	= "extra_image";
	/**
	 * Boolean extra key: false (the default) inflates the collect menu, true inflates the
	 * leave-at-place menu and selects the leave failure toast in the receiver.
	 */
	public static final String	RECOMMEND	     = "recommend_poster";

	private Context mContext;
	
	/**
	 * Set only by mConnection once the bind started in onCreate connects; until then it stays
	 * null.
	 */
	private JSONService mService;
	
	private RWObject rw;
	
	private boolean	mBound	= false;
	
	/**
	 * Read from RWObject storage in onCreate and passed unchanged to each service call.
	 */
	private String										cookie = null;
	
	private Sign 									poster = null;
	
	/**
	 * Created by onOptionsItemSelected before the background request starts, and dismissed by the
	 * receiver when the result broadcast arrives.
	 */
	private ProgressDialog					 m_ProgressDialog = null;
	
	private boolean recommend = false;
	
	private ServiceConnection mConnection = new ServiceConnection(){
    	
		@Override
    	public void onServiceConnected ( ComponentName className, IBinder service )
    		{
    		// The cast requires JSONService to return a JSBinder from its binding.
    		JSONService.JSBinder binder = (JSONService.JSBinder) service;
			mService = binder.getService();
			mBound = true;
    		}

    	@Override
    	public void onServiceDisconnected ( ComponentName arg0 )
    		{
    		mBound = false;
    		}
    	
	};
	
	private BroadcastReceiver jsonBroadcastReceiver = new BroadcastReceiver()
		{
		
		@Override
		public void onReceive ( Context context, Intent intent )
			{
			// A broadcast without a "method" extra counts as DENIED and is handled as a failure.
			// Each handled case dismisses the dialog shown by onOptionsItemSelected and refreshes
			// the pager.
			int what = intent.getIntExtra( JSONService.REQUEST_TYPE, JSONService.DENIED );
			// Success codes each have their own toast. Any request type not listed here is ignored
			// and leaves the dialog showing.
			switch ( what )
				{
				
				case JSONService.COLLECT_POSTER:
					m_ProgressDialog.dismiss();
					Toast.makeText( mContext, getString( R.string.toasttakeplaceposterok ), Toast.LENGTH_SHORT ).show();
					mAdapter.notifyDataSetChanged();
					break;
				case JSONService.DENIED:
					m_ProgressDialog.dismiss();
					if ( !recommend )
						Toast.makeText( mContext, getString( R.string.toasttakeplaceposternotok ), Toast.LENGTH_SHORT ).show();
					else
						Toast.makeText( mContext, getString( R.string.toastleaveposterplacenotok ), Toast.LENGTH_SHORT ).show();
					mAdapter.notifyDataSetChanged();
					break;
				case JSONService.RECOMMEND_POSTER:
					m_ProgressDialog.dismiss();
					Toast.makeText( mContext, getString( R.string.toastleaveposterplaceok ), Toast.LENGTH_SHORT ).show();
					mAdapter.notifyDataSetChanged();
					break;
				default:
					break;
				}
			}
		};

	/**
	 * Directory name passed to ImageCache.findOrCreateCache for the disk cache of loaded images.
	 */
	private static final String	IMAGE_CACHE_DIR	= "images";

	private ViewPager						mPager;

	private ImagePagerAdapter			mAdapter;

	private ImageResizer					mImageWorker;

	private Images								images;

	@SuppressLint ("NewApi")
	@Override
	public void onCreate(Bundle savedInstanceState)
		{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.image_detail_pager);
		
		mContext = this;
		rw = new RWObject( this );
		cookie = ( String ) rw.readFromObject( "cookieinternal" );
		poster = ( Sign ) rw.readFromObject( "poster" );
		
		 Intent i = new Intent( mContext, JSONService.class );
	     // Binding is asynchronous, so mService is only usable after onServiceConnected has run.
	     mContext.bindService ( i, mConnection, Context.BIND_AUTO_CREATE );
		final Bundle extras = getIntent().getExtras();
		 
		// getExtras() returns null when the intent carries no extras, so callers must always pass
		// at least the "url" extra.
		recommend = extras.getBoolean( RECOMMEND, false );
		
		// One slot, so the pager built below has exactly one page.
		images = new Images(1);
		
		// Only the full-size URL is filled; the thumbnail slot stays null, and the worker is given
		// the full-size adapter.
		images.imageUrls[ 0 ] = extras.getString( "url" );

		// Fetch screen height and width, to use as our max size when loading images as this
		// activity runs full screen
		final DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		final int height = metrics.heightPixels;
		final int width = metrics.widthPixels;
		// Example: a 720x1280 display gives longest = 1280, the maximum size the fetcher decodes
		// the image to.
		final int longest = (height > width ? height : width);

		// The ImageWorker takes care of loading images into our ImageView children asynchronously
		mImageWorker = new ImageFetcher(this, longest);
		mImageWorker.setAdapter(images.imageWorkerUrlsAdapter);
		mImageWorker.setImageCache(ImageCache.findOrCreateCache(this, IMAGE_CACHE_DIR));
		mImageWorker.setImageFadeIn(false);

		// Set up ViewPager and backing adapter
		mAdapter = new ImagePagerAdapter(getSupportFragmentManager(), mImageWorker.getAdapter().getSize());
		mPager = (ViewPager) findViewById(R.id.pager);
		mPager.setAdapter(mAdapter);
		mPager.setPageMargin((int) getResources().getDimension(R.dimen.image_detail_pager_margin));

		// Enable some additional newer visibility and ActionBar features to create a more
		// immersive photo viewing experience
		
		getWindow ().addFlags( WindowManager.LayoutParams.FLAG_FULLSCREEN );
		
		if (Utils.hasActionBar())
			{
			final ActionBar actionBar = getActionBar();
			if ( actionBar != null )
				{
				actionBar.setDisplayHomeAsUpEnabled( true );
				
				actionBar.setDisplayShowTitleEnabled(false);
				
				// Starting in low-profile mode with the action bar hidden; the listener below
				// keeps the bar in step with later visibility changes, including those made by
				// onClick.
				mPager.setSystemUiVisibility( View.SYSTEM_UI_FLAG_LOW_PROFILE );

				actionBar.hide();
				
				// Hide and show the ActionBar as the visibility changes
				mPager.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener()
				{
					@Override
					public void onSystemUiVisibilityChange(int vis) {
						if ((vis & View.SYSTEM_UI_FLAG_LOW_PROFILE) != 0) {
							actionBar.hide();
						} else {
							actionBar.show();
						}
					}
				});
				}
			}
		
		// Set the current item based on the extra passed in to this activity
		final int extraCurrentItem = getIntent().getIntExtra(EXTRA_IMAGE, -1);
		// Any value other than -1 is passed to the pager as a page index.
		if (extraCurrentItem != -1)
			{
			mPager.setCurrentItem( extraCurrentItem );
			}
		
		}

	@Override
	public void onResume() {
		super.onResume();
		// Lets paused image loads run again; onPause and onDestroy set it back to true to stop
		// pending work.
		mImageWorker.setExitTasksEarly(false);
		mAdapter.notifyDataSetChanged();
		// Only broadcasts with JSONService.BROADCAST_ACTION reach the receiver, and only while the
		// activity is resumed, so results arriving while paused are not shown.
		mContext.registerReceiver ( jsonBroadcastReceiver, new IntentFilter ( JSONService.BROADCAST_ACTION ) );
	}

	@Override
	public void onPause() {
		super.onPause();
		mImageWorker.setExitTasksEarly(true);
		// Paired with the registration in onResume, so the receiver is registered once.
		mContext.unregisterReceiver ( jsonBroadcastReceiver );
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		mImageWorker.setExitTasksEarly(true);
		// onCreate always binds, so the binding is undone whether or not it has connected.
		mContext.unbindService ( mConnection );
	}
	
	@Override
	public void onAttachedToWindow()
		{
		super.onAttachedToWindow();
		
		// Opens the menu automatically for collectible posters, the same condition under which
		// onCreateOptionsMenu supplies any items.
		if( poster.isSignCollect() )
			openOptionsMenu();
		}
	
	@Override
	// Handle item selection
	public boolean onOptionsItemSelected ( MenuItem item )
		{
		Runnable r = null;
	    switch ( item.getItemId() )
	    	{
	        case R.id.takeplaceposter:
	        	// A poster that is not collectible gets the failure toast right away, with no
	        	// dialog and no service call.
	        	if( poster.isSignCollect () )
	        		{
	            	m_ProgressDialog = ProgressDialog.show( this, getString( R.string.pleaseWait ), getString( R.string.collectingPlacePoster ), true );
				    r = new Runnable(){

						   @Override
						   public void run()
							   {
							   // Runs on a background thread; the outcome is delivered only
							   // through the broadcast handled above.
							   mService.takeplaceposter( cookie, poster );
							   }
						  };
						JSONService.performOnBackgroundThread( r );
	        		}
	        	else
	        		Toast.makeText( mContext, getString( R.string.toasttakeplaceposternotok ), Toast.LENGTH_SHORT ).show();
	            return true;
	        case R.id.leaveposterplace:
	        	// Same collectible check as the collect action, so both actions show a toast
	        	// instead when it fails.
	        	if( poster.isSignCollect () )
    				{
			    	m_ProgressDialog = ProgressDialog.show( this, getString( R.string.pleaseWait ), getString( R.string.leavingPlacePoster ), true );
				    r = new Runnable(){

						   @Override
						   public void run()
							   {
							   mService.leaveposterplace( cookie, poster );
							   }
						  };
					JSONService.performOnBackgroundThread( r );
    				}
	        	else
            		Toast.makeText( mContext, getString( R.string.toastleaveposterplacenotok ), Toast.LENGTH_SHORT ).show();
	            return true;
	        default:
	            return super.onOptionsItemSelected(item);
	    	}
		}
	
	@Override
	public boolean onCreateOptionsMenu ( Menu menu )
		{
		// Returning false when the poster is not collectible means no options menu is shown.
		if ( poster.isSignCollect() )
    		{
    		// Inflate the menu items for use in the action bar
			MenuInflater inflater = getMenuInflater();
			if ( !recommend )
				inflater.inflate( R.menu.menutakeplaceposter, menu );				
			else
				inflater.inflate( R.menu.menuleaveposterplace, menu );
			return true;
    		}
		return false;
		}

	/**
	 * Supplies a new ImageDetailFragment for each position, and cancels that fragment's pending
	 * image work before the pager destroys it.
	 */
	private class ImagePagerAdapter extends FragmentStatePagerAdapter
		{
		private final int	mSize;

		public ImagePagerAdapter(FragmentManager fm, int size)
			{
				super(fm);
				mSize = size;
			}

			@Override
			public int getCount() {
				return mSize;
			}

			@Override
			public Fragment getItem(int position)
				{
				return ImageDetailFragment.newInstance(position);
				}

				@Override
				public void destroyItem(ViewGroup container, int position, Object object)
					{
					// The cast holds because every page object comes from getItem, which returns
					// an ImageDetailFragment.
					final ImageDetailFragment fragment = (ImageDetailFragment) object;
					fragment.cancelWork();
					super.destroyItem(container, position, object);
					}
				}

	/**
	 * Toggles low profile mode of the pager.
	 */
	@SuppressLint ("NewApi")
	@Override
	public void onClick(View v)
		{
			// Flips between low-profile and visible; when an action bar exists, the listener set
			// in onCreate hides or shows it to match.
			final int vis = mPager.getSystemUiVisibility();
			if ((vis & View.SYSTEM_UI_FLAG_LOW_PROFILE) != 0)
				{
				mPager.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
				}
			else
				{
				mPager.setSystemUiVisibility( View.SYSTEM_UI_FLAG_LOW_PROFILE );
				}

	}

	/**
	 * Returns the fetcher configured in onCreate; it is null until onCreate has run.
	 */
	public ImageWorker getImageWorker()
		{
		return mImageWorker;
		}	

	}
