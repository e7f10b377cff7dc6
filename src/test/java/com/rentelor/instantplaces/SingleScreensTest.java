/*
 * Exercises the screens that each load and show one thing on their own: the place list, who is
 * here, place posters, activities, leaving a poster, and the full-screen poster viewers. A local
 * test server starts before each test, and tests that need odd replies switch to a socket from
 * AppHost.answer or to their own socket. start builds a screen from a bare intent, started replays
 * the intent a screen recorded, and rowsOf waits until the adapter and the drawn rows agree. Most
 * screens depend on state written by earlier steps, namely the cookie, the stored place and the
 * stored poster, so each test first opens a dashboard or signs in.
 */
package com.rentelor.instantplaces;

import static com.rentelor.instantplaces.AppHost.cookie;
import static com.rentelor.instantplaces.AppHost.menuOf;
import static com.rentelor.instantplaces.AppHost.stored;
import static com.rentelor.instantplaces.AppHost.text;
import static com.rentelor.instantplaces.AppHost.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.provider.Settings;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.rentelor.instantplaces.activities.Dashboard;
import com.rentelor.instantplaces.activities.FullScreenImageLeavePoster;
import com.rentelor.instantplaces.activities.FullScreenImagePlacePosters;
import com.rentelor.instantplaces.activities.LeavePoster;
import com.rentelor.instantplaces.activities.MainActivity;
import com.rentelor.instantplaces.activities.PlaceActivities;
import com.rentelor.instantplaces.activities.PlaceList;
import com.rentelor.instantplaces.activities.PlacePosters;
import com.rentelor.instantplaces.activities.Whoishere;
import com.rentelor.instantplaces.database.DatabaseHandler;
import com.rentelor.instantplaces.structure.Place;
import com.rentelor.instantplaces.structure.Sign;
import com.rentelor.instantplaces.threads.RobotronicUtilities;

import instant.Places.R;

import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The screens that each do one job on their own, with their own HTTP code and ThreadHandler. */
@RunWith(RobolectricTestRunner.class)
public class SingleScreensTest {
	/**
	 * The image cache is read under this URL, so it must equal the address the app downloads.
	 */
	private static final String	CAFE_IMAGE	= AppHost.SERVER + "/images/place/1/small.png";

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
	 * Built with a bare intent, the screens read everything they need from stored state.
	 */
	private static <T extends Activity> T start(Class<T> screen) {
		return Robolectric.buildActivity(screen).setup().get();
	}

	private static <T extends Activity> T started(Activity from, Class<T> screen) {
		Intent next = shadowOf(from).getNextStartedActivity();
		// Asserting the class first makes a wrong launch fail clearly instead of building the
		// wrong activity.
		assertEquals(screen.getName(), next.getComponent().getClassName());
		return Robolectric.buildActivity(screen, next).setup().get();
	}

	private static ListView rowsOf(Activity screen, int count) {
		ListView rows = (ListView) screen.findViewById(android.R.id.list);
		// The adapter can be null before the first load, and its count can lead the laid-out
		// children, so all three conditions are waited on.
		waitUntil(() -> rows.getAdapter() != null && rows.getAdapter().getCount() == count && rows.getChildCount() == count);
		return rows;
	}

	private static PlaceList openPlaceList() {
		AppHost.signIn();
		// The accuracy of 50 is what the list shows as "  50.0 m ".
		AppHost.setLocation(AppHost.LATITUDE, AppHost.LONGITUDE, 50);
		return start(PlaceList.class);
	}

	private static boolean newVersionDialogShown() {
		// Every shown dialog is scanned, because another dialog may have been shown after the
		// version dialog.
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			if (d.findViewById(R.id.newversion) != null) {
				return true;
			}
		}
		return false;
	}

	@Test
	public void placeListListsThePlacesNearAndOpensTheTappedOne() {
		PlaceList list = openPlaceList();
		ListView rows = rowsOf(list, 2);

		assertFalse(newVersionDialogShown());
		View first = rows.getChildAt(0);
		assertEquals("Test Cafe", text(first, R.id.toptext));
		assertEquals("Braga ", text(first, R.id.bottomtext));
		// The distance is worked out from the set location to the place and shown in whole metres.
		assertEquals("88 m", text(first, R.id.righttext));
		View root = list.getWindow().getDecorView();
		assertEquals("1000 m", text(root, R.id.textView3));
		// The padding spaces around the count, provider and accuracy are part of the text the
		// screen sets.
		assertEquals("  2 ", text(root, R.id.textViewNumPlaces));
		assertEquals("  network ", text(root, R.id.textViewProviderType));
		assertEquals("  50.0 m ", text(root, R.id.textViewNumAccuracy));
		waitUntil(() -> AppHost.shownBitmap((ImageView) first.findViewById(R.id.icon)) != null);

		rows.performItemClick(first, 0, 0);
		assertEquals(Dashboard.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());
		// Tapping stores the Place under "actualplace" before the dashboard opens, and the screens
		// of a place read it from there.
		assertEquals("Test Cafe", ((Place) stored("actualplace")).getName());
	}

	@Test
	public void placeListShowsAPlaceWithoutAnAddressWithoutTheCityOfTheOneBefore() throws Exception {
		String address = "{\"address\":\"Main Square 1\",\"city\":\"Braga\",\"country\":\"Portugal\",\"pcode\":\"4710-305\"}";
		try (ServerSocket server = AppHost.answer("{" + AppHost.NO_UPDATE + ",\"totalItems\":2,\"items\":["
				+ AppHost.placeItem(1, "Test Cafe", address) + "," + AppHost.placeItem(2, "Kiosk", "null") + "]}")) {
			AppHost.store("cookieinternal", "IPSESSION=abc; Path=/");
			AppHost.setLocation(AppHost.LATITUDE, AppHost.LONGITUDE, 50);
			PlaceList list = start(PlaceList.class);
			ListView rows = rowsOf(list, 2);
			assertEquals("Braga ", text(rows.getChildAt(0), R.id.bottomtext));
			// The kiosk row shows just a space and not "Braga ", so the previous row's city is not
			// reused.
			assertEquals(" ", text(rows.getChildAt(1), R.id.bottomtext));

			rows.performItemClick(rows.getChildAt(1), 1, 1);
			Dashboard dashboard = started(list, Dashboard.class);
			dashboard.findViewById(R.id.imageViewMoreInfo).performClick();
			// The dashboard's info dialog for a place without an address leaves the city empty.
			assertEquals("", text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.city));
		}
	}

	@Test
	public void placeListOffersANewerVersion() throws Exception {
		// The server now reports version 9.9, which the list offers as a newer version.
		AppHost.startServer(AppHost.TEST_DATA, "9.9");
		PlaceList list = openPlaceList();
		waitUntil(SingleScreensTest::newVersionDialogShown);

		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(text(dialog.getWindow().getDecorView(), R.id.newversion).contains("Instant Places (9.9)"));
		// After the dialog is dismissed, the list still loads its two places.
		dialog.findViewById(R.id.button2).performClick();
		rowsOf(list, 2);
	}

	@Test
	public void placeListMenuRefreshesAndSignsOut() {
		PlaceList list = openPlaceList();
		rowsOf(list, 2);
		ListAdapter before = list.getListAdapter();

		assertTrue(shadowOf(list).clickMenuItem(R.id.refresh));
		// Refresh swaps in a new adapter object, which is why the check is by reference.
		waitUntil(() -> list.getListAdapter() != before);
		rowsOf(list, 2);

		assertTrue(shadowOf(list).clickMenuItem(R.id.signout));
		// Sign-out writes "SIGNOUT" over the cookie, finishes the list and returns to the
		// launcher.
		assertEquals("SIGNOUT", stored("cookieinternal"));
		assertTrue(list.isFinishing());
		assertEquals(MainActivity.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void placeListWithBothProvidersOffShowsTheNoLocationDialog() {
		AppHost.signIn();
		LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		// With both providers off, the list shows the no-location dialog instead of loading
		// places.
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
		PlaceList list = start(PlaceList.class);
		waitUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.nolocation) != null);

		ShadowDialog.getLatestDialog().findViewById(R.id.button1).performClick();
		// The dialog's first button opens the system location settings.
		assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(list).getNextStartedActivity().getAction());
	}

	@Test
	public void placeListTellsOfAServerThatDoesNotAnswer() throws Exception {
		AppHost.stopServer();
		// Port 8765 is taken after the test server stops, so the screen's request connects to a
		// socket that accepts it and never answers.
		try (ServerSocket silent = new ServerSocket(8765)) {
			new Thread(() -> {
				try (Socket s = silent.accept()) {
					// The connection is held long enough for the screen's timeout to fire first;
					// closing the socket at the end wakes the thread with an exception.
					Thread.sleep(10000);
				} catch (Exception e) {
					// the test is over
				}
			}).start();
			AppHost.store("cookieinternal", "IPSESSION=abc; Path=/");
			PlaceList list = start(PlaceList.class);
			waitUntil(() -> "The server took too long to answer".equals(ShadowToast.getTextOfLatestToast()));
			// After the timeout, the list has no adapter, since nothing was loaded.
			assertNull(list.getListAdapter());
		}
	}

	@Test
	public void whoIsHereShowsThePlaceAndReloadsOnRefresh() throws Exception {
		AppHost.openDashboard(0);
		AppHost.createIdentity(cookie());
		Whoishere screen = start(Whoishere.class);
		assertEquals("Test Cafe", text(screen.getWindow().getDecorView(), R.id.textView1));
		// With nobody checked in, the screen only toasts and draws no rows.
		waitUntil(() -> "Nobody is checked in here".equals(ShadowToast.getTextOfLatestToast()));

		// A check-in posted straight to the server appears only after refresh, which shows that
		// the button reloads the list.
		AppHost.request("POST", "/places/1/situation/events/checkin", cookie(), null);
		screen.findViewById(R.id.imageViewRefresh).performClick();
		assertEquals("Ana Silva", text(rowsOf(screen, 1).getChildAt(0), R.id.namepersona));
	}

	@Test
	public void theScreensOfAPlaceLoadNothingWithoutAStoredPlace() {
		AppHost.store("cookieinternal", "IPSESSION=abc; Path=/");
		for (Class<? extends Activity> screen : List.of(Whoishere.class, PlacePosters.class, PlaceActivities.class, LeavePoster.class)) {
			start(screen);
			// Without a stored place, no screen opens even its loading dialog, so none makes a
			// request.
			assertNull(screen.getName(), ShadowDialog.getLatestDialog());
		}
	}

	@Test
	public void posterListsTellOfARequestThatFails() throws Exception {
		AppHost.openDashboard(0);
		// The answer with null hangs up without replying, and "[]" is not the object the list
		// expects; both end in "Request refused".
		try (ServerSocket hangsUp = AppHost.answer(null)) {
			start(PlacePosters.class);
			waitUntil(() -> "Request refused".equals(ShadowToast.getTextOfLatestToast()));
			// The loading dialog is dismissed on failure and not left showing.
			assertFalse(ShadowDialog.getLatestDialog().isShowing());
		}
		try (ServerSocket notJson = AppHost.answer("[]")) {
			ShadowToast.reset();
			start(LeavePoster.class);
			waitUntil(() -> "Request refused".equals(ShadowToast.getTextOfLatestToast()));
			assertFalse(ShadowDialog.getLatestDialog().isShowing());
		}
	}

	/** Posters without a publisher, and one that may be left though another link follows. */
	@Test
	public void posterRowsShowWhatTheServerGives() throws Exception {
		AppHost.openDashboard(0);
		try (ServerSocket server = AppHost.answer(AppHost.POSTER)) {
			// The poster in this reply has no publisher, so the row shows "by", the empty name and
			// the trailing space.
			assertEquals("by  ", text(rowsOf(start(PlacePosters.class), 1).getChildAt(0), R.id.bottomtext));
			assertEquals("You can leave it here", text(rowsOf(start(LeavePoster.class), 1).getChildAt(0), R.id.extratext2));
		}
	}

	/** An approval without a target is told at this place; a time with fractions of a second shows the error mark. */
	@Test
	public void placeActivitiesShowWhatTheServerGives() throws Exception {
		AppHost.openDashboard(0);
		try (ServerSocket server = AppHost.answer(AppHost.ACTIVITIES)) {
			ListView rows = rowsOf(start(PlaceActivities.class), 2);
			assertEquals("Ana Silva approved at Test Cafe the poster Jazz Night ", text(rows.getChildAt(0), R.id.personatext));
			// The timestamp carries fractions of a second, so it fails to parse and the row shows
			// "ERROR".
			assertEquals("ERROR", text(rows.getChildAt(1), R.id.publishedtext));
		}
	}

	/** A row shown again for another person shows that person's fields and photo. */
	@Test
	public void whoIsHereRowsShownAgainShowTheNextPerson() throws Exception {
		AppHost.openDashboard(0);
		try (ServerSocket server = AppHost.answer(AppHost.TWO_PEOPLE)) {
			AppHost.assertARowShownAgainShowsTheNextPerson(rowsOf(start(Whoishere.class), 2));
		}
	}

	@Test
	public void placePostersOpenTheFullImageWhichTakesThePoster() {
		AppHost.openDashboard(0);
		PlacePosters screen = start(PlacePosters.class);
		ListView rows = rowsOf(screen, 1);
		assertEquals("Jazz Night", text(rows.getChildAt(0), R.id.toptext));
		assertEquals("by Test Cafe ", text(rows.getChildAt(0), R.id.bottomtext));
		assertEquals("You don't have it", text(rows.getChildAt(0), R.id.extratext1));

		rows.performItemClick(rows.getChildAt(0), 0, 0);
		// Tapping a row stores the chosen sign under "poster" before the full-screen viewer opens,
		// and the viewer reads it from there.
		assertEquals("Jazz Night", ((Sign) stored("poster")).getTitle());
		FullScreenImagePlacePosters full = started(screen, FullScreenImagePlacePosters.class);
		// The viewer toasts the poster's title when it opens.
		assertEquals("Jazz Night", ShadowToast.getTextOfLatestToast());
		waitUntil(() -> AppHost.shownBitmap((ImageView) full.findViewById(R.id.fullImage)) != null);
		assertNotNull(menuOf(full).findItem(R.id.takeplaceposter));

		shadowOf(full).clickMenuItem(R.id.takeplaceposter);
		waitUntil(() -> "The poster is yours now".equals(ShadowToast.getTextOfLatestToast()));
		shadowOf(full).clickMenuItem(R.id.takeplaceposter);
		// A second take is refused with the server's code 409, and this viewer puts the code in
		// its message.
		waitUntil(() -> "The poster could not be taken. Response code: 409".equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void placeActivitiesOpenTheCollectedPoster() throws Exception {
		AppHost.openDashboard(0);
		AppHost.createIdentity(cookie());
		AppHost.request("POST", "/places/1/signs/1/collect", cookie(), null);
		PlaceActivities screen = start(PlaceActivities.class);
		ListView rows = rowsOf(screen, 1);
		assertEquals("Ana Silva collected the poster Jazz Night ", text(rows.getChildAt(0), R.id.personatext));

		rows.performItemClick(rows.getChildAt(0), 0, 0);
		FullScreenImagePlacePosters full = started(screen, FullScreenImagePlacePosters.class);
		assertEquals("Jazz Night", ShadowToast.getTextOfLatestToast());
		waitUntil(() -> AppHost.shownBitmap((ImageView) full.findViewById(R.id.fullImage)) != null);
		// Opened from activities, the viewer shows no menu items, so the poster cannot be taken
		// from there.
		assertFalse(menuOf(full).hasVisibleItems());
	}

	@Test
	public void leavePosterLeavesACollectedPosterAtThePlace() throws Exception {
		// At the library, the poster collected at the cafe is offered to be left.
		AppHost.openDashboard(1);
		AppHost.request("POST", "/places/1/signs/1/collect", cookie(), null);
		LeavePoster screen = start(LeavePoster.class);
		ListView rows = rowsOf(screen, 1);
		assertEquals("You can leave it here", text(rows.getChildAt(0), R.id.extratext2));

		rows.performItemClick(rows.getChildAt(0), 0, 0);
		FullScreenImageLeavePoster full = started(screen, FullScreenImageLeavePoster.class);
		assertNotNull(menuOf(full).findItem(R.id.leaveposterplace));
		shadowOf(full).clickMenuItem(R.id.leaveposterplace);
		waitUntil(() -> "The poster now hangs here".equals(ShadowToast.getTextOfLatestToast()));
		// The library is place 2 on the server, and its signs now include the poster's title.
		assertTrue(AppHost.get("/places/2/signs", cookie()).contains("\"title\":\"Jazz Night\""));
	}

	@Test
	public void downloadedImagesAreShownFromTheCacheUntilItIsEmptied() throws Exception {
		AppHost.openDashboard(0);
		DatabaseHandler cache = new DatabaseHandler(RuntimeEnvironment.getApplication());
		// The dashboard's place image is written to the database cache in the background, so the
		// wait must finish before the server stops.
		waitUntil(() -> cache.getData(CAFE_IMAGE) != null);

		AppHost.stopServer();
		Whoishere offline = start(Whoishere.class);
		// With the server stopped, the image can only come from the database cache.
		assertNotNull(AppHost.shownBitmap((ImageView) offline.findViewById(R.id.imageViewPlace)));

		// Deleting all database entries empties the cache, so a screen opened afterwards shows no
		// image while the server is down.
		RobotronicUtilities.deleteAllDBEntries(RuntimeEnvironment.getApplication());
		assertNull(cache.getData(CAFE_IMAGE));
		Whoishere emptied = start(Whoishere.class);
		assertNull(AppHost.shownBitmap((ImageView) emptied.findViewById(R.id.imageViewPlace)));
	}
}
