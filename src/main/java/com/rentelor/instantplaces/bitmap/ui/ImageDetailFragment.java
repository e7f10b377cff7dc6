/*
 * Shows one image of ImageDetailActivity on a pager page. The page number passed to newInstance
 * goes into the fragment arguments and is read back in onCreate. Once the activity exists, the
 * activity's image worker loads that item into the view.
 */
package com.rentelor.instantplaces.bitmap.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.rentelor.instantplaces.bitmap.util.ImageWorker;

import instant.Places.R;

/**
 * One page of ImageDetailActivity: image number N of the activity's image worker. A click on the
 * image goes to the activity.
 */
public class ImageDetailFragment extends Fragment {
	private static final String	IMAGE_DATA_EXTRA	= "resId";
	private int					mImageNum;
	private ImageView			mImageView;

	/**
	 * Unlike constructor fields, arguments are restored when the framework recreates the fragment,
	 * so the number survives rotation.
	 */
	public static ImageDetailFragment newInstance(int imageNum) {
		final ImageDetailFragment f = new ImageDetailFragment();
		final Bundle args = new Bundle();
		args.putInt(IMAGE_DATA_EXTRA, imageNum);
		f.setArguments(args);
		return f;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mImageNum = getArguments().getInt(IMAGE_DATA_EXTRA);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final View v = inflater.inflate(R.layout.image_detail_fragment, container, false);
		mImageView = (ImageView) v.findViewById(R.id.imageView);
		return v;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The fragment must be hosted by ImageDetailActivity, which supplies the worker and
		// handles image clicks; any other host fails on this cast.
		ImageDetailActivity activity = (ImageDetailActivity) getActivity();
		activity.getImageWorker().loadImage(mImageNum, mImageView);
		mImageView.setOnClickListener(activity);
	}

	/**
	 * Cancels the load of this page's image.
	 */
	public void cancelWork() {
		ImageWorker.cancelWork(mImageView);
		mImageView.setImageDrawable(null);
	}
}
