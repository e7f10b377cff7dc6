/*
 * Hosts one list fragment chosen by the int FRAGMENT_OPTION extra: OT_FRAGMENT adds
 * ImageListFragment and PL_FRAGMENT adds ImageListPLFragment, both under the same tag in the
 * content view. A missing or unmatched value adds nothing, so the activity stays empty.
 */
package com.rentelor.instantplaces.bitmap.ui;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.view.Window;

public class ImageListActivity extends FragmentActivity {
	
	public static final String FRAGMENT_OPTION = "fgo";
	public static final String LIST_VIEW_OPTION = "lvo";
	public static final int WHO_IS_HERE_VIEW = 2;
	public static final int PLACE_POSTERS_VIEW = 0;
	public static final int PLACE_LIST_VIEW = 1;
	public static final int RECOMMEND_POSTERS_VIEW = 4;
	public static final int ACTIVITY_STREAM_VIEW = 3;
	public static final int PL_FRAGMENT = 1;
	public static final int OT_FRAGMENT = 2;
	private static final String TAG = "ImageListFragment";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// Skips adding when a fragment with this tag already exists, for example one restored by
		// the fragment manager after recreation, so no duplicate is stacked.
		if (getSupportFragmentManager().findFragmentByTag(TAG) == null) {
			FragmentTransaction ft = getSupportFragmentManager().beginTransaction();		
			// The default of -1 matches neither constant, so an intent without the extra falls
			// through both branches.
			if(getIntent().getIntExtra(FRAGMENT_OPTION, -1) == OT_FRAGMENT)
				{
				ft.add(android.R.id.content, new ImageListFragment(), TAG);
				ft.commit();
				}
			else if(getIntent().getIntExtra(FRAGMENT_OPTION, -1) == PL_FRAGMENT)
				{
				ft.add(android.R.id.content, new ImageListPLFragment(), TAG);
				ft.commit();
				}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

}
