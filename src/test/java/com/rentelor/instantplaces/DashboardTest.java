/*
 * Robolectric tests drive the place dashboard against a local test server that AppHost starts
 * before each test and stops after it. Each test opens the dashboard through
 * AppHost.openDashboard, clicks its views, then polls with waitUntil until a toast, dialog or
 * drawable shows the outcome, because check-in and the favourite star get their replies
 * asynchronously. The stored "checked" value and the "placesFavorites" list are the state the
 * dashboard keeps, and tests read them back with stored. Tests that need a user with an identity
 * create one on the server first, using the session cookie; without one, check-in and the star
 * open a create-identity dialog instead.
 */
package com.rentelor.instantplaces;

import static com.rentelor.instantplaces.AppHost.cookie;
import static com.rentelor.instantplaces.AppHost.stored;
import static com.rentelor.instantplaces.AppHost.text;
import static com.rentelor.instantplaces.AppHost.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.rentelor.instantplaces.activities.Dashboard;
import com.rentelor.instantplaces.bitmap.ui.ImageListActivity;
import com.rentelor.instantplaces.structure.PlaceFavorite;

import instant.Places.R;

import java.net.ServerSocket;
import java.util.ArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The place dashboard, opened by tapping a place in the place list. */
@RunWith(RobolectricTestRunner.class)
public class DashboardTest {
	/**
	 * The four list icons, in the order the lists array in the check-in test pairs each one with
	 * the lvo extra its click must send; all of them start dimmed and disabled.
	 */
	private static final int[]	ICONS	= { R.id.imageViewWhoisHere, R.id.imageViewPlacePosters, R.id.imageViewLeavePoster,
			R.id.imageViewActivities };

	/**
	 * A fresh server for each test, so an identity, check-in or favourite made in one test never
	 * carries into the next.
	 */
	@Before
	public void setUp() throws Exception {
		AppHost.startServer(AppHost.TEST_DATA, "1.0");
		AppHost.bindServices();
	}

	@After
	public void tearDown() throws Exception {
		AppHost.stopServer();
	}

	/**
	 * Reads which drawable resource the star ImageView was built from, through Robolectric's
	 * shadow of its drawable, so tests compare R.drawable ids instead of bitmaps.
	 */
	private static int starResource(Dashboard dashboard) {
		return shadowOf(((ImageView) dashboard.findViewById(R.id.imageViewStar)).getDrawable()).getCreatedFromResId();
	}

	/**
	 * Before check-in, every icon has image alpha 40 out of 255 and is disabled, yet the more-info
	 * dialog still shows the place's details and closes on its first button.
	 */
	@Test
	public void showsThePlaceItsInfoAndDimmedIconsBeforeCheckIn() {
		Dashboard dashboard = AppHost.openDashboard();

		assertEquals("Test Cafe", text(dashboard.findViewById(android.R.id.content), R.id.textView1));
		assertEquals(R.drawable.star_empty, starResource(dashboard));
		// The place image loads in the background, so the test polls until a bitmap is shown
		// rather than checking at once.
		waitUntil(() -> AppHost.shownBitmap((ImageView) dashboard.findViewById(R.id.imageViewPlace)) != null);
		for (int icon : ICONS) {
			ImageView view = (ImageView) dashboard.findViewById(icon);
			assertEquals(40, view.getImageAlpha());
			assertFalse(view.isEnabled());
		}

		dashboard.findViewById(R.id.imageViewMoreInfo).performClick();
		Dialog info = ShadowDialog.getLatestDialog();
		View root = info.getWindow().getDecorView();
		assertEquals("Test Cafe", text(root, R.id.placename));
		assertEquals("88 m", text(root, R.id.distance));
		assertEquals("Main Square 1", text(root, R.id.address));
		assertEquals("4710-305", text(root, R.id.postcode));
		assertEquals("Braga", text(root, R.id.city));
		assertEquals("Portugal", text(root, R.id.country));
		assertEquals("A cafe to test with.", text(root, R.id.description));
		// button1 closes the info dialog, and the click must dismiss it.
		info.findViewById(R.id.button1).performClick();
		assertFalse(info.isShowing());
	}

	/**
	 * Check-in needs an identity on the server for this cookie; after the success toast the button
	 * reads Checked in, is no longer clickable, and the stored checked flag becomes 1.
	 */
	@Test
	public void checkingInEnablesTheIconsEachOpeningItsList() throws Exception {
		Dashboard dashboard = AppHost.openDashboard();
		AppHost.createIdentity(cookie());
		Button checkin = (Button) dashboard.findViewById(R.id.buttonViewCheckin);
		assertEquals("Check in", checkin.getText().toString());

		checkin.performClick();
		waitUntil(() -> "Check-in done".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("Checked in", checkin.getText().toString());
		assertFalse(checkin.isClickable());
		assertEquals(1, stored("checked"));
		// The lvo extra expected for each icon, in ICONS order; every click also sends fgo 2 and
		// starts ImageListActivity, and getNextStartedActivity removes each intent so the next
		// pass sees only its own.
		int[] lists = { 2, 0, 4, 3 };
		for (int i = 0; i < ICONS.length; i++) {
			ImageView icon = (ImageView) dashboard.findViewById(ICONS[i]);
			assertEquals(255, icon.getImageAlpha());
			icon.performClick();
			Intent list = shadowOf(dashboard).getNextStartedActivity();
			assertEquals(ImageListActivity.class.getName(), list.getComponent().getClassName());
			assertEquals(2, list.getIntExtra("fgo", -1));
			assertEquals(lists[i], list.getIntExtra("lvo", -1));
		}
		// The server now lists the checked-in user among the place's situated identities, so the
		// check-in reached the server and did not only change the UI.
		assertTrue(AppHost.get("/places/1/situation/situatedIdentities?since=now", null).contains("\"name\":\"Ana Silva\""));
	}

	@Test
	public void aStoredCheckInIsShownOnReturn() {
		// The dashboard this returns is not used; the test drives its own controller below.
		AppHost.openDashboard();
		ActivityController<Dashboard> controller = Robolectric.buildActivity(Dashboard.class).setup();
		controller.pause().stop();
		AppHost.store("checked", 1);
		// checked is stored while the activity is stopped, so the restart and resume path, not
		// creation, has to pick it up.
		controller.restart().start().resume();

		Button checkin = (Button) controller.get().findViewById(R.id.buttonViewCheckin);
		assertEquals("Checked in", checkin.getText().toString());
		assertFalse(checkin.isClickable());
		assertTrue(controller.get().findViewById(R.id.imageViewWhoisHere).isEnabled());
	}

	/**
	 * With no identity, the click opens a dialog holding the createnewid text; button2 closes it
	 * without starting any activity, and the label stays Check in.
	 */
	@Test
	public void checkingInWithoutAnIdentityOffersToCreateOneOrLater() {
		Dashboard dashboard = AppHost.openDashboard();
		dashboard.findViewById(R.id.buttonViewCheckin).performClick();
		// The dialog appears only after a server round trip, so the test waits for one that
		// actually holds the createnewid view, not just any dialog.
		waitUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.createnewid) != null);

		Dialog noId = ShadowDialog.getLatestDialog();
		assertEquals(dashboard.getString(R.string.createnewid), text(noId.getWindow().getDecorView(), R.id.createnewid));
		assertEquals("Check in", ((Button) dashboard.findViewById(R.id.buttonViewCheckin)).getText().toString());
		noId.findViewById(R.id.button2).performClick();
		assertFalse(noId.isShowing());
		assertNull(shadowOf(dashboard).getNextStartedActivity());
	}

	@Test
	public void checkingInWithAServerThatHangsUpShowsTheError() throws Exception {
		Dashboard dashboard = AppHost.openDashboard();
		// answer(null) gives a socket that hangs up, as the test name says; the check-in then ends
		// in the toast Error:0, and try-with-resources closes the socket even if the wait fails.
		try (ServerSocket hangsUp = AppHost.answer(null)) {
			dashboard.findViewById(R.id.buttonViewCheckin).performClick();
			waitUntil(() -> "Error:0".equals(ShadowToast.getTextOfLatestToast()));
		}
	}

	/**
	 * With a session cookie, checked 0 and an empty favourites list stored, but no place opened,
	 * check-in opens no dialog and a full pause-to-resume cycle leaves the button at Check in.
	 */
	@Test
	public void withNoStoredPlaceCheckInAndReturnLeaveTheScreenAsItIs() {
		AppHost.store("cookieinternal", "IPSESSION=abc; Path=/");
		AppHost.store("checked", 0);
		AppHost.store("placesFavorites", new ArrayList<PlaceFavorite>());
		ActivityController<Dashboard> controller = Robolectric.buildActivity(Dashboard.class).setup();
		controller.get().findViewById(R.id.buttonViewCheckin).performClick();
		assertNull(ShadowDialog.getLatestDialog());

		controller.pause().stop().restart().start().resume();
		assertEquals("Check in", ((Button) controller.get().findViewById(R.id.buttonViewCheckin)).getText().toString());
	}

	/**
	 * Stopping the server after the dashboard opens makes the check-in request fail to connect;
	 * the dashboard toasts No network connection and leaves both the label and the stored flag
	 * unchanged.
	 */
	@Test
	public void checkingInWithTheServerDownToastsNoNetwork() throws Exception {
		Dashboard dashboard = AppHost.openDashboard();
		AppHost.stopServer();
		dashboard.findViewById(R.id.buttonViewCheckin).performClick();
		waitUntil(() -> "No network connection".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("Check in", ((Button) dashboard.findViewById(R.id.buttonViewCheckin)).getText().toString());
		assertEquals(0, stored("checked"));
	}

	/**
	 * The star toggles: each click waits for the drawable to change, then checks both the stored
	 * flag of favourite 0 and the server's nearby listing, whose link for favourite 1 flips
	 * between unmark and mark.
	 */
	@SuppressWarnings("unchecked")
	@Test
	public void theStarMarksAndUnmarksTheFavouriteOnTheServer() throws Exception {
		Dashboard dashboard = AppHost.openDashboard();
		String cookie = cookie();
		AppHost.createIdentity(cookie);
		View star = dashboard.findViewById(R.id.imageViewStar);

		star.performClick();
		waitUntil(() -> starResource(dashboard) == R.drawable.star);
		assertTrue(((ArrayList<PlaceFavorite>) stored("placesFavorites")).get(0).getPlaceIsfavorite());
		// Queries places within 1000 m of the AppHost coordinates with this cookie, so the reply
		// carries this user's favourite link for place 1.
		String near = "/places/?latitude=" + AppHost.LATITUDE + "&longitude=" + AppHost.LONGITUDE + "&radius=1000";
		assertTrue(AppHost.get(near, cookie).contains("/favorites/1\",\"rel\":\"place-unmarkfavorite\""));

		star.performClick();
		waitUntil(() -> starResource(dashboard) == R.drawable.star_empty);
		assertFalse(((ArrayList<PlaceFavorite>) stored("placesFavorites")).get(0).getPlaceIsfavorite());
		assertTrue(AppHost.get(near, cookie).contains("/favorites/1\",\"rel\":\"place-markfavorite\""));
	}

	/**
	 * Without an identity, the star opens the create-identity dialog and stays star_empty.
	 */
	@Test
	public void theStarWithoutAnIdentityOffersToCreateOne() {
		Dashboard dashboard = AppHost.openDashboard();
		dashboard.findViewById(R.id.imageViewStar).performClick();
		waitUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.createnewid) != null);
		assertEquals(R.drawable.star_empty, starResource(dashboard));
	}
}
