package com.rentelor.instantplaces;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.Button;

import com.rentelor.instantplaces.activities.MainActivity;

import instant.Places.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	@Test
	public void startsShowingTheSignInButton() {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		Button button = (Button) activity.findViewById(R.id.buttonsignin);
		assertEquals(View.VISIBLE, button.getVisibility());
		assertEquals(activity.getString(R.string.signin), button.getText().toString());
	}
}
