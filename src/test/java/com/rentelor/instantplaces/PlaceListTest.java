/*
 * Robolectric tests drive the place list that sign-in opens, with a device location set through
 * AppHost and either the full test server or a canned reply from AppHost.answer. Loading runs in
 * the background: a version check comes first, which can open an update dialog and keeps the list
 * empty until that dialog is dismissed; then come the places, whose rows, thumbnails and header
 * labels the tests poll for with waitUntil. Tapping a row stores the chosen place as actualplace
 * and checked as 0 before the dashboard starts. Provider choice, disabled providers, empty
 * results, refresh, sign-out and an unreachable server are each checked from the user's side.
 */
package com.rentelor.instantplaces;

import static com.rentelor.instantplaces.AppHost.stored;
import static com.rentelor.instantplaces.AppHost.text;
import static com.rentelor.instantplaces.AppHost.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.provider.Settings;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.rentelor.instantplaces.activities.Dashboard;
import com.rentelor.instantplaces.activities.MainActivity;
import com.rentelor.instantplaces.bitmap.ui.ImageListActivity;
import com.rentelor.instantplaces.bitmap.util.ImageCache;
import com.rentelor.instantplaces.structure.Place;

import instant.Places.R;

import java.net.ServerSocket;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The place list (ImageListActivity with ImageListPLFragment), as sign-in opens it. */
@RunWith(RobolectricTestRunner.class)
public class PlaceListTest {

	/**
	 * Each test starts its own server or a canned socket, or none, so setUp only binds services.
	 */
	@Before
	public void setUp() {
		AppHost.bindServices();
	}

	@After
	public void tearDown() throws Exception {
		AppHost.stopServer();
	}

	private static ListView listOf(ImageListActivity activity) {
		return (ListView) activity.findViewById(R.id.listViewFragment);
	}

	/**
	 * Waits until the adapter holds the expected count and the ListView has laid out as many child
	 * views, because rows are then read with getChildAt.
	 */
	private static void waitForRows(ImageListActivity activity, int rows) {
		waitUntil(() -> listOf(activity).getAdapter().getCount() == rows && listOf(activity).getChildCount() == rows);
	}

	/**
	 * With a 50 m network fix at the AppHost coordinates, both test places are listed, and the
	 * first row shows its name, city and distance.
	 */
	@Test
	public void listsThePlacesNearTheDeviceAndOpensTheTappedOne() throws Exception {
		AppHost.startServer(AppHost.TEST_DATA, "1.0");
		AppHost.setLocation(AppHost.LATITUDE, AppHost.LONGITUDE, 50);
		ImageListActivity activity = AppHost.openPlaceList();
		waitForRows(activity, 2);

		View first = listOf(activity).getChildAt(0);
		assertEquals("Test Cafe", text(first, R.id.toptext));
		assertEquals("Braga ", text(first, R.id.bottomtext));
		assertEquals("88 m", text(first, R.id.righttext));
		assertEquals("Test Library", text(listOf(activity).getChildAt(1), R.id.toptext));
		ImageCache thumbs = ImageCache.findOrCreateCache(activity, "thumbs");
		// Two waits: first for the small image to reach the thumbs memory cache, then for the
		// row's icon to show that same cached bitmap instance.
		waitUntil(() -> thumbs.getBitmapFromMemCache(AppHost.SERVER + "/images/place/1/small.png") != null);
		waitUntil(() -> AppHost.shownBitmap((ImageView) first.findViewById(R.id.icon)) == thumbs
				.getBitmapFromMemCache(AppHost.SERVER + "/images/place/1/small.png"));
		// Header labels: search radius, provider, place count and fix accuracy, each with the
		// padding spaces the list writes around it.
		assertEquals("1000 m", text(activity.getWindow().getDecorView(), R.id.textView3));
		assertEquals(" network ", text(activity.getWindow().getDecorView(), R.id.textViewProviderType));
		assertEquals(" 2 ", text(activity.getWindow().getDecorView(), R.id.textViewNumPlaces));
		assertEquals(" 50.0 m", text(activity.getWindow().getDecorView(), R.id.textViewNumAccuracy));

		// Clicking row 0 must store it as actualplace and reset checked to 0 before the dashboard
		// starts.
		listOf(activity).performItemClick(first, 0, 0);
		assertEquals(Dashboard.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		assertEquals("Test Cafe", ((Place) stored("actualplace")).getName());
		assertEquals(0, stored("checked"));
	}

	@Test
	public void aPlaceWithoutAnAddressIsListedWithoutACity() throws Exception {
		// AppHost.answer serves this one-place body in place of the test server, and a session
		// cookie is stored by hand; the place is built with the string null as its last placeItem
		// argument, and its row's bottom line is a single space with no city.
		try (ServerSocket server = AppHost.answer("{" + AppHost.NO_UPDATE + ",\"items\":[" + AppHost.placeItem(1, "Kiosk", "null") + "]}")) {
			AppHost.setLocation(AppHost.LATITUDE, AppHost.LONGITUDE, 50);
			AppHost.store("cookieinternal", "IPSESSION=abc; Path=/");
			ImageListActivity activity = AppHost.placeList();
			waitForRows(activity, 1);
			assertEquals(" ", text(listOf(activity).getChildAt(0), R.id.bottomtext));
		}
	}

	@Test
	public void anErrorReplyToTheVersionCheckGoesOnToThePlaces() throws Exception {
		// An error body from the version check doesn't stop loading; the list goes on and ends in
		// the No places near you toast.
		try (ServerSocket server = AppHost.answer("{\"errorCode\":500,\"message\":\"Internal error\"}")) {
			AppHost.setLocation(AppHost.LATITUDE, AppHost.LONGITUDE, 50);
			AppHost.store("cookieinternal", "IPSESSION=abc; Path=/");
			AppHost.placeList();
			waitUntil(() -> "No places near you".equals(ShadowToast.getTextOfLatestToast()));
		}
	}

	/** Network and GPS fixes more than 1 km apart: the newer one, from GPS, is where the device is. */
	@Test
	public void ofTwoFarApartFixesTheNewerIsTaken() throws Exception {
		AppHost.startServer(AppHost.TEST_DATA, "1.0");
		AppHost.setLocation(AppHost.LATITUDE, AppHost.LONGITUDE, 50);
		LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		// Both fixes are copied from the network fix AppHost set, so they share accuracy and time
		// except where changed below.
		Location gps = new Location(lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER));
		gps.setProvider(LocationManager.GPS_PROVIDER);
		Location network = new Location(gps);
		network.setProvider(LocationManager.NETWORK_PROVIDER);
		// The network fix is moved far from the AppHost coordinates and made 600000 ms (ten
		// minutes) older, so the newer GPS fix must be taken and the header must read gps.
		network.setLatitude(38.7);
		network.setLongitude(-9.1);
		network.setTime(gps.getTime() - 600000);
		// GPS is enabled so that its last known fix is considered at all.
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, gps);
		shadowOf(lm).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, network);

		ImageListActivity activity = AppHost.openPlaceList();
		waitForRows(activity, 2);
		assertEquals(" gps ", text(activity.getWindow().getDecorView(), R.id.textViewProviderType));
	}

	/**
	 * Refresh replaces the ListView itself, so the test waits for a different view instance and
	 * then for both rows in it.
	 */
	@Test
	public void theRefreshImageLoadsTheListAgain() throws Exception {
		AppHost.startServer(AppHost.TEST_DATA, "1.0");
		AppHost.setLocation(AppHost.LATITUDE, AppHost.LONGITUDE, 50);
		ImageListActivity activity = AppHost.openPlaceList();
		waitForRows(activity, 2);
		ListView before = listOf(activity);

		activity.findViewById(R.id.imageViewRefresh).performClick();
		waitUntil(() -> listOf(activity) != before);
		waitForRows(activity, 2);
		assertNotSame(before, listOf(activity));
	}

	/**
	 * A 2500 m fix far away finds no places, yet the toast shows, the adapter is empty, and the
	 * labels are still filled; the radius reads 2500 m here, where a 50 m fix gives 1000 m.
	 */
	@Test
	public void withNoPlacesNearItToastsAndStillFillsTheLabels() throws Exception {
		AppHost.startServer(AppHost.TEST_DATA, "1.0");
		AppHost.setLocation(38.7, -9.1, 2500);
		ImageListActivity activity = AppHost.openPlaceList();
		waitUntil(() -> "No places near you".equals(ShadowToast.getTextOfLatestToast()));

		View root = activity.getWindow().getDecorView();
		assertEquals(0, listOf(activity).getAdapter().getCount());
		assertEquals("2500 m", text(root, R.id.textView3));
		assertEquals(" network ", text(root, R.id.textViewProviderType));
		assertEquals(" 0 ", text(root, R.id.textViewNumPlaces));
		assertEquals(" 2500.0 m", text(root, R.id.textViewNumAccuracy));
	}

	/**
	 * A server that reports 9.9 makes the list offer the update while it stays empty; button2
	 * closes the dialog, and loading goes on to both rows.
	 */
	@Test
	public void aNewerVersionIsOfferedAndCancelGoesOnToThePlaces() throws Exception {
		AppHost.startServer(AppHost.TEST_DATA, "9.9");
		AppHost.setLocation(AppHost.LATITUDE, AppHost.LONGITUDE, 50);
		ImageListActivity activity = AppHost.openPlaceList();
		waitUntil(() -> ShadowDialog.getLatestDialog() != null);

		Dialog dialog = ShadowDialog.getLatestDialog();
		assertEquals("There is a new version: Instant Places (9.9). New features: posters, activities and who is here. Update now?",
				text(dialog.getWindow().getDecorView(), R.id.newversion));
		assertEquals(0, listOf(activity).getAdapter().getCount());
		dialog.findViewById(R.id.button2).performClick();
		assertTrue(!dialog.isShowing());
		waitForRows(activity, 2);
	}

	/**
	 * button1 on the same dialog starts an ACTION_VIEW intent for the server's download address
	 * for that version.
	 */
	@Test
	public void theUpdateButtonOpensTheDownload() throws Exception {
		AppHost.startServer(AppHost.TEST_DATA, "9.9");
		AppHost.setLocation(AppHost.LATITUDE, AppHost.LONGITUDE, 50);
		ImageListActivity activity = AppHost.openPlaceList();
		waitUntil(() -> ShadowDialog.getLatestDialog() != null);

		ShadowDialog.getLatestDialog().findViewById(R.id.button1).performClick();
		Intent download = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, download.getAction());
		assertEquals(AppHost.SERVER + "/download/9.9", download.getDataString());
	}

	/**
	 * With GPS and network both disabled, button1 in the no-location dialog opens location
	 * settings; on a second list, button2 finishes the activity.
	 */
	@Test
	public void withBothProvidersOffTheNoLocationDialogShows() throws Exception {
		AppHost.startServer(AppHost.TEST_DATA, "1.0");
		LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
		ImageListActivity activity = AppHost.openPlaceList();
		waitUntil(() -> ShadowDialog.getLatestDialog() != null);

		Dialog dialog = ShadowDialog.getLatestDialog();
		assertEquals(activity.getString(R.string.nolocation), text(dialog.getWindow().getDecorView(), R.id.nolocation));
		dialog.findViewById(R.id.button1).performClick();
		assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());

		ImageListActivity again = AppHost.openPlaceList();
		// The first dialog stays the latest until the new list shows its own, so the test waits
		// for a different one.
		waitUntil(() -> ShadowDialog.getLatestDialog() != dialog);
		ShadowDialog.getLatestDialog().findViewById(R.id.button2).performClick();
		assertTrue(again.isFinishing());
	}

	/**
	 * The sign-out menu item stores SIGNOUT as the cookie, finishes the list and starts
	 * MainActivity, which then shows its sign-in button and starts nothing by itself.
	 */
	@Test
	public void signingOutFromTheMenuBringsBackTheSignInButton() throws Exception {
		AppHost.startServer(AppHost.TEST_DATA, "1.0");
		AppHost.setLocation(AppHost.LATITUDE, AppHost.LONGITUDE, 50);
		ImageListActivity activity = AppHost.openPlaceList();

		assertTrue(shadowOf(activity).clickMenuItem(R.id.signout));
		assertEquals("SIGNOUT", stored("cookieinternal"));
		assertTrue(activity.isFinishing());
		Intent back = shadowOf(activity).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), back.getComponent().getClassName());

		MainActivity main = Robolectric.buildActivity(MainActivity.class, back).setup().get();
		assertEquals(View.VISIBLE, main.findViewById(R.id.buttonsignin).getVisibility());
		assertTrue(!main.isFinishing());
		assertNull(shadowOf(main).getNextStartedActivity());
	}

	/**
	 * No server is started, so the places request can't connect; the list stays empty and the
	 * toast reads Request refused.
	 */
	@Test
	public void anUnreachableServerIsReportedAsRefused() {
		AppHost.setLocation(AppHost.LATITUDE, AppHost.LONGITUDE, 50);
		AppHost.store("cookieinternal", "IPSESSION=abc; Path=/");
		// Built directly from an intent carrying fgo and lvo, the extras the dashboard's icons
		// send with other values.
		Intent i = new Intent(RuntimeEnvironment.getApplication(), ImageListActivity.class);
		i.putExtra("fgo", 1);
		i.putExtra("lvo", 1);
		ImageListActivity activity = Robolectric.buildActivity(ImageListActivity.class, i).setup().get();
		// The test waits for any toast and only then checks which one, so a different message
		// fails on the comparison instead of timing out.
		waitUntil(() -> ShadowToast.getTextOfLatestToast() != null);

		assertEquals("Request refused", ShadowToast.getTextOfLatestToast());
		assertEquals(0, listOf(activity).getAdapter().getCount());
	}
}
