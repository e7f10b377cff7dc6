/*
 * Checks the launcher activity: its sign-in button, a sign-in against the test server that stores
 * the session cookie and opens the place list, a stored cookie that skips sign-in, a missing
 * network, and a token call that fails. Only the sign-in test starts a server; the others run with
 * none.
 */
package com.rentelor.instantplaces;

import static com.rentelor.instantplaces.AppHost.stored;
import static com.rentelor.instantplaces.AppHost.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.Button;

import com.jalnoza.android.engage.JREngage;
import com.rentelor.instantplaces.activities.MainActivity;
import com.rentelor.instantplaces.bitmap.ui.ImageListActivity;

import instant.Places.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The launcher: sign-in and the stored session cookie. */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {

	@After
	public void tearDown() throws Exception {
		// This runs after every test, including those that never started a server.
		AppHost.stopServer();
	}

	private MainActivity start() {
		return Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	@Test
	public void startsShowingTheSignInButton() {
		Button button = (Button) start().findViewById(R.id.buttonsignin);
		assertEquals(View.VISIBLE, button.getVisibility());
		assertEquals("Sign in", button.getText().toString());
	}

	@Test
	public void signingInStoresTheServersCookieAndOpensThePlaceList() throws Exception {
		AppHost.startServer(AppHost.TEST_DATA, "1.0");
		MainActivity main = start();
		Button button = (Button) main.findViewById(R.id.buttonsignin);
		button.performClick();
		// After the click, the button shows the display name that the sign-in library reports,
		// before the token call returns.
		assertTrue(button.getText().toString().contains(JREngage.STAND_IN_DISPLAY_NAME));
		// The launcher finishes once the server's answer is handled, so the cookie and intent are
		// checked only after that.
		waitUntil(main::isFinishing);

		// A cookie of the form IPSESSION=, then 32 lowercase hex digits, then "; Path=/" is stored
		// exactly as the server sent it.
		assertTrue(((String) stored("cookieinternal")).matches("IPSESSION=[0-9a-f]{32}; Path=/"));
		Intent list = shadowOf(main).getNextStartedActivity();
		assertEquals(ImageListActivity.class.getName(), list.getComponent().getClassName());
		// The place list is opened with fgo 1 and lvo 1, unlike the fgo 2 that the place screens
		// use.
		assertEquals(1, list.getIntExtra("fgo", -1));
		assertEquals(1, list.getIntExtra("lvo", -1));
	}

	@Test
	public void aStoredCookieOpensThePlaceListAtOnce() {
		AppHost.store("cookieinternal", "IPSESSION=abc; Path=/");
		MainActivity main = start();
		// With a cookie already stored, the launcher finishes during setup, so no wait is needed.
		assertTrue(main.isFinishing());
		assertEquals(ImageListActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void withoutANetworkOnlyAToastShows() {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		// A null active network makes the launcher see no connection before it tries to sign in.
		shadowOf(cm).setActiveNetworkInfo(null);
		MainActivity main = start();
		main.findViewById(R.id.buttonsignin).performClick();

		assertEquals("No network connection", ShadowToast.getTextOfLatestToast());
		assertEquals("Sign in", ((Button) main.findViewById(R.id.buttonsignin)).getText().toString());
		assertNull(shadowOf(main).getNextStartedActivity());
	}

	@Test
	public void aFailedTokenCallShowsTheFailureAndClosesTheScreen() {
		// No server runs here, so the token call fails.
		MainActivity main = start();
		main.findViewById(R.id.buttonsignin).performClick();
		waitUntil(main::isFinishing);

		assertEquals("Sign-in failed. The place server could not be reached", ShadowToast.getTextOfLatestToast());
		// A failed sign-in stores no cookie.
		assertNull(stored("cookieinternal"));
		assertNull(shadowOf(main).getNextStartedActivity());
	}
}
