/*
 * Drives the list screen that the dashboard's icons open, and the poster viewer it leads to, under
 * Robolectric against a local test server that is started before each test and stopped after it.
 * The helpers chain together: dashboardWithIdentity opens a dashboard and creates an identity,
 * checkInAndOpen checks in and builds the list activity the icon started, rowsOf waits for the
 * rows to be drawn, tap builds the viewer from the intent the row started, and waitForImage proves
 * that the viewer shows the right bitmap. Tests that need exact server replies use openAtTheCafe,
 * which writes the stored cookie and place directly while AppHost.answer serves one canned reply.
 * Work runs in the background, so each step waits for a toast or a view state instead of asserting
 * at once.
 */
package com.rentelor.instantplaces;

import static com.rentelor.instantplaces.AppHost.cookie;
import static com.rentelor.instantplaces.AppHost.menuOf;
import static com.rentelor.instantplaces.AppHost.stored;
import static com.rentelor.instantplaces.AppHost.text;
import static com.rentelor.instantplaces.AppHost.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.rentelor.instantplaces.activities.Dashboard;
import com.rentelor.instantplaces.activities.MainActivity;
import com.rentelor.instantplaces.bitmap.ui.ImageDetailActivity;
import com.rentelor.instantplaces.bitmap.ui.ImageListActivity;
import com.rentelor.instantplaces.structure.ImageURL;
import com.rentelor.instantplaces.structure.Link;
import com.rentelor.instantplaces.structure.Place;
import com.rentelor.instantplaces.structure.PlaceLocation;
import com.rentelor.instantplaces.structure.Sign;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.TimeZone;

import instant.Places.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** The lists the dashboard's icons open (ImageListFragment), and the poster viewer. */
@RunWith(RobolectricTestRunner.class)
public class PlaceListsTest {
	/**
	 * waitForImage looks the viewer's bitmap up in the memory cache under this key, so it must
	 * equal the URL the app downloads character for character.
	 */
	private static final String	JAZZ_NIGHT	= AppHost.SERVER + "/images/poster/1/medium.png";

	@Before
	public void setUp() throws Exception {
		// With "1.0" the place list shows no newer-version dialog, while "9.9" brings it up, as
		// SingleScreensTest checks.
		AppHost.startServer(AppHost.TEST_DATA, "1.0");
		AppHost.bindServices();
	}

	@After
	public void tearDown() throws Exception {
		AppHost.stopServer();
	}

	/** Taps place number position (0 the cafe, 1 the library) in the place list; the user gets an identity. */
	private static Dashboard dashboardWithIdentity(int position) throws Exception {
		Dashboard dashboard = AppHost.openDashboard(position);
		// The identity is created with the cookie left after opening the dashboard, so later
		// requests that carry cookie() act as the same user.
		AppHost.createIdentity(cookie());
		return dashboard;
	}

	/** Checks in on the dashboard and taps one of its icons. */
	private static ImageListActivity checkInAndOpen(Dashboard dashboard, int icon) {
		// The check-in toast must appear before the icon is tapped; a list opened earlier could
		// load before the server knows the user is at the place.
		dashboard.findViewById(R.id.buttonViewCheckin).performClick();
		waitUntil(() -> "Check-in done".equals(ShadowToast.getTextOfLatestToast()));
		dashboard.findViewById(icon).performClick();
		// Robolectric records an intent but launches nothing, so the started intent is replayed
		// into a new controller and taken through setup.
		return Robolectric.buildActivity(ImageListActivity.class, shadowOf(dashboard).getNextStartedActivity()).setup().get();
	}

	private static ListView rowsOf(ImageListActivity list, int count) {
		ListView rows = (ListView) list.findViewById(R.id.listViewFragment);
		// The wait is on laid-out children rather than on the adapter count, because callers read
		// child views straight after.
		waitUntil(() -> rows.getChildCount() == count);
		return rows;
	}

	private static ImageDetailActivity tap(ImageListActivity list, ListView rows, int position) {
		// The position doubles as the row id; the list's click handling only receives these
		// values.
		rows.performItemClick(rows.getChildAt(position), position, position);
		return Robolectric.buildActivity(ImageDetailActivity.class, shadowOf(list).getNextStartedActivity()).setup().get();
	}

	/** Waits for the viewer's page to show the image at url. */
	private static void waitForImage(ImageDetailActivity detail, String url) {
		ViewPager pager = (ViewPager) detail.findViewById(R.id.pager);
		// Both a single page and a decoded bitmap are needed; the page can exist while its image
		// is still loading.
		waitUntil(() -> pager.getChildCount() == 1
				&& AppHost.shownBitmap((ImageView) pager.getChildAt(0).findViewById(R.id.imageView)) != null);
		// Bitmap does not override equals, so this asserts that the page shows the very object
		// cached under url, and not a placeholder or another image.
		assertEquals(AppHost.shownBitmap((ImageView) pager.getChildAt(0).findViewById(R.id.imageView)),
				com.rentelor.instantplaces.bitmap.util.ImageCache.findOrCreateCache(detail, "images").getBitmapFromMemCache(url));
	}

	/** Opens list lvo of the test cafe, stored as the dashboard stores it, without the stand-in. */
	private static ImageListActivity openAtTheCafe(int lvo) {
		// No check-in or identity is made, so the list loads only what AppHost.answer or the
		// test's own server sends.
		AppHost.store("cookieinternal", "IPSESSION=abc; Path=/");
		// The id 1 matters: anActivitysTimeIsToldInItsLargestWholeUnit serves only /activities/1.
		AppHost.store("actualplace", new Place("", "", 1, "Test Cafe", "Cafe", new PlaceLocation(0, 0, 0, 0), null,
				new ImageURL(null, null, null), new ArrayList<Link>()));
		Intent i = new Intent(RuntimeEnvironment.getApplication(), ImageListActivity.class);
		i.putExtra("fgo", 2);
		// The lvo values map to the lists whose empty toasts emptyListsToastAndTheMenuSignsOut
		// checks: 0 place posters, 2 who is here, 3 activities, 4 posters to leave.
		i.putExtra("lvo", lvo);
		return Robolectric.buildActivity(ImageListActivity.class, i).setup().get();
	}

	@Test
	public void placePostersCanBeViewedAndTaken() throws Exception {
		// Position 0 of the place list is the cafe, whose one poster is not yet collected.
		ImageListActivity list = checkInAndOpen(dashboardWithIdentity(0), R.id.imageViewPlacePosters);
		assertEquals("Test Cafe", text(list.findViewById(android.R.id.content), R.id.frtextViewPlace));
		ListView rows = rowsOf(list, 1);
		View row = rows.getChildAt(0);
		assertEquals("Jazz Night", text(row, R.id.toptext));
		// The row adds a trailing space after the publisher's name, so "by " plus "Test Cafe" plus
		// " " gives this text.
		assertEquals("by Test Cafe ", text(row, R.id.bottomtext));
		assertEquals("You don't have it", text(row, R.id.extratext1));
		// The header image is checked as well as the row icon, because the two load separately.
		waitUntil(() -> AppHost.shownBitmap((ImageView) row.findViewById(R.id.icon)) != null
				&& AppHost.shownBitmap((ImageView) list.findViewById(R.id.frimageViewPlace)) != null);

		ImageDetailActivity detail = tap(list, rows, 0);
		// Tapping the row stores the chosen sign under "poster" before the viewer opens, and the
		// viewer reads it from there.
		assertEquals("Jazz Night", ((Sign) stored("poster")).getTitle());
		waitForImage(detail, JAZZ_NIGHT);
		assertNotNull(menuOf(detail).findItem(R.id.takeplaceposter));
		shadowOf(detail).clickMenuItem(R.id.takeplaceposter);
		waitUntil(() -> "The poster is yours now".equals(ShadowToast.getTextOfLatestToast()));
		// After the take, the server's signs for place 1 contain the collected marker, which shows
		// that the request reached the server.
		assertTrue(AppHost.get("/places/1/signs", cookie()).contains("sign-collected-delete"));

		// The toast is reset so that the wait below sees the toast from the second click only.
		ShadowToast.reset();
		shadowOf(detail).clickMenuItem(R.id.takeplaceposter);
		// Taking the same poster a second time is refused, and the viewer reports that the poster
		// could not be taken.
		waitUntil(() -> "The poster could not be taken".equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void whoIsHereListsThePeopleCheckedIn() throws Exception {
		ImageListActivity list = checkInAndOpen(dashboardWithIdentity(0), R.id.imageViewWhoisHere);
		View row = rowsOf(list, 1).getChildAt(0);
		assertEquals("Ana Silva", text(row, R.id.namepersona));
		for (int unknown : new int[] { R.id.genderpersona, R.id.agepersona, R.id.years, R.id.from, R.id.hometownpersona,
				R.id.countrypersona }) {
			// The test person has none of these fields set, so each view collapses to height 0
			// instead of showing an empty label.
			assertEquals(0, row.findViewById(unknown).getHeight());
		}
	}

	@Test
	public void placeActivitiesTellWhatHappenedAndOpenThePoster() throws Exception {
		Dashboard dashboard = dashboardWithIdentity(0);
		// Of the four actions, only three rows come back, newest first: the check-in done by
		// checkInAndOpen, then the approval, then the collect at place 1.
		AppHost.request("POST", "/places/1/signs/1/collect", cookie(), null);
		AppHost.request("POST", "/places/3/signs/2/collect", cookie(), null);
		AppHost.request("POST", "/posters/1/2", cookie(), null);
		ImageListActivity list = checkInAndOpen(dashboard, R.id.imageViewActivities);

		ListView rows = rowsOf(list, 3);
		assertEquals("Ana Silva checked in", text(rows.getChildAt(0), R.id.personatext));
		assertEquals("right now", text(rows.getChildAt(0), R.id.publishedtext));
		ImageView actor = (ImageView) rows.getChildAt(0).findViewById(R.id.personaStreamRow);
		// An actor without a photo gets the built-in persona drawable.
		assertEquals(R.drawable.persona, shadowOf(actor.getDrawable()).getCreatedFromResId());
		assertEquals("Ana Silva approved at Test Cafe the poster Book Fair ", text(rows.getChildAt(1), R.id.personatext));
		assertEquals("Ana Silva collected the poster Jazz Night ", text(rows.getChildAt(2), R.id.personatext));
		assertEquals(View.VISIBLE, rows.getChildAt(2).findViewById(R.id.posterStreamRow).getVisibility());

		// Tapping the collect row opens the viewer on the collected poster's image.
		waitForImage(tap(list, rows, 2), JAZZ_NIGHT);
	}

	@Test
	public void aCollectedPosterCanBeLeftAtAnotherPlace() throws Exception {
		// Position 1 is the library; the poster is collected at the cafe first, so it can be left
		// here.
		Dashboard dashboard = dashboardWithIdentity(1);
		AppHost.request("POST", "/places/1/signs/1/collect", cookie(), null);
		ImageListActivity list = checkInAndOpen(dashboard, R.id.imageViewLeavePoster);
		View row = rowsOf(list, 1).getChildAt(0);
		assertEquals("Jazz Night", text(row, R.id.toptext));
		assertEquals("You can leave it here", text(row, R.id.extratext2));

		// rowsOf is called again to wait on the same list before the tap.
		ImageDetailActivity detail = tap(list, rowsOf(list, 1), 0);
		waitForImage(detail, JAZZ_NIGHT);
		assertNotNull(menuOf(detail).findItem(R.id.leaveposterplace));
		shadowOf(detail).clickMenuItem(R.id.leaveposterplace);
		waitUntil(() -> "The poster now hangs here".equals(ShadowToast.getTextOfLatestToast()));
		// The library is place 2 on the server, and its signs now include the poster's title.
		assertTrue(AppHost.get("/places/2/signs", cookie()).contains("\"title\":\"Jazz Night\""));
	}

	/** A poster without a publisher, and one that may be left though another link follows. */
	@Test
	public void postersToLeaveShowWhatTheServerGives() throws Exception {
		// The canned reply is served while the socket is open; try-with-resources closes it even
		// when an assertion fails.
		try (ServerSocket server = AppHost.answer(AppHost.POSTER)) {
			View row = rowsOf(openAtTheCafe(4), 1).getChildAt(0);
			// The poster in this reply has no publisher, so the row shows "by", the empty name and
			// the trailing space.
			assertEquals("by  ", text(row, R.id.bottomtext));
			assertEquals("You can leave it here", text(row, R.id.extratext2));
		}
	}

	/** An approval without a target is told at this place; a time with fractions of a second shows the error mark. */
	@Test
	public void placeActivitiesShowWhatTheServerGives() throws Exception {
		try (ServerSocket server = AppHost.answer(AppHost.ACTIVITIES)) {
			ListView rows = rowsOf(openAtTheCafe(3), 2);
			assertEquals("Ana Silva approved at Test Cafe the poster Jazz Night ", text(rows.getChildAt(0), R.id.personatext));
			// The timestamp carries fractions of a second, so it fails to parse and the row shows
			// "ERROR" instead of a relative time.
			assertEquals("ERROR", text(rows.getChildAt(1), R.id.publishedtext));
		}
	}

	/** A row shown again for another person shows that person's fields and photo. */
	@Test
	public void whoIsHereRowsShownAgainShowTheNextPerson() throws Exception {
		try (ServerSocket server = AppHost.answer(AppHost.TWO_PEOPLE)) {
			AppHost.assertARowShownAgainShowsTheNextPerson(rowsOf(openAtTheCafe(2), 2));
		}
	}

	@Test
	public void emptyListsToastAndTheMenuSignsOut() throws Exception {
		// Without an identity or a check-in, every list at the library comes back empty.
		AppHost.openDashboard(1);
		// The toasts are indexed by lvo. Entry 1 is null and is never read, because equals is
		// called on toasts[lvo] and would throw on null.
		String[] toasts = { "No posters at this place", null, "Nobody is checked in here", "No activities at this place",
				"You have no posters" };
		for (int lvo : new int[] { 0, 2, 3, 4 }) {
			Intent i = new Intent(RuntimeEnvironment.getApplication(), ImageListActivity.class);
			i.putExtra("fgo", 2);
			i.putExtra("lvo", lvo);
			ActivityController<ImageListActivity> controller = Robolectric.buildActivity(ImageListActivity.class, i).setup();
			ImageListActivity list = controller.get();
			waitUntil(() -> toasts[lvo].equals(ShadowToast.getTextOfLatestToast()));
			assertEquals(0, ((ListView) list.findViewById(R.id.listViewFragment)).getAdapter().getCount());
			// The sign-out menu is tried once, on the last screen, which still has the menu after
			// an empty load.
			if (lvo == 4) {
				assertTrue(shadowOf(list).clickMenuItem(R.id.signout));
				// Signing out writes "SIGNOUT" in place of the cookie instead of removing the key.
				assertEquals("SIGNOUT", stored("cookieinternal"));
				assertEquals(MainActivity.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());
			}
			// Each screen is destroyed before the next is built, so only one list screen is live
			// at a time.
			controller.pause().stop().destroy();
		}
	}

	@Test
	public void anActivitysTimeIsToldInItsLargestWholeUnit() throws Exception {
		// The shared server is stopped so that this test's own HttpServer can bind port 8765.
		AppHost.stopServer();
		// The first value maps to "right now". 30 seconds plus the delay before drawing is matched
		// as 30 to 39. 45 days becomes 1 month, 400 days 1 year and 800 days 2 years, so each age
		// is told in its largest whole unit, rounded down.
		long[] secondsAgo = { 5, 30, 60, 5 * 60, 3 * 3600, 86400, 3 * 86400, 45 * 86400, 400 * 86400, 800 * 86400 };
		// A few seconds pass before the rows are drawn.
		String[] told = { "right now", " 3\\d seconds ago", " 1 minute ago", " 5 minutes ago", " 3 hours ago", " 1 day ago", " 3 days ago",
				" 1 month ago", " 1 year ago", " 2 years ago" };
		// Whole seconds with a literal Z in UTC: a timestamp with fractions of a second would show
		// "ERROR" instead of a relative time.
		SimpleDateFormat utc = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
		utc.setTimeZone(TimeZone.getTimeZone("UTC"));
		StringBuilder items = new StringBuilder();
		for (long ago : secondsAgo) {
			items.append(items.length() == 0 ? "" : ",").append("{\"published\":\"")
					.append(utc.format(new Date(System.currentTimeMillis() - ago * 1000))).append("\",\"verb\":\"checkin\",\"actor\":{\"displayName\":\"Ana\"}}");
		}
		// With the ten ages the body is {"totalItems":10,"items":[...]}, and each item is a
		// check-in whose published time is that many seconds ago.
		byte[] activities = ("{\"totalItems\":" + secondsAgo.length + ",\"items\":[" + items + "]}").getBytes(StandardCharsets.UTF_8);
		// A backlog of 0 leaves the queue length to the system default.
		HttpServer server = HttpServer.create(new InetSocketAddress(8765), 0);
		server.createContext("/activities/1", exchange -> {
			// The exact byte count is sent as the content length before the body is written, and
			// close ends the exchange.
			exchange.sendResponseHeaders(200, activities.length);
			exchange.getResponseBody().write(activities);
			exchange.close();
		});
		server.start();
		try {
			ListView rows = (ListView) openAtTheCafe(3).findViewById(R.id.listViewFragment);
			// The wait uses the adapter count because all ten rows need not be laid out on screen.
			waitUntil(() -> rows.getAdapter().getCount() == told.length);
			for (int k = 0; k < told.length; k++) {
				// getView with a null convertView builds each row afresh, so rows that are off
				// screen are checked too.
				String shown = text(rows.getAdapter().getView(k, null, rows), R.id.publishedtext);
				// The shown text goes in as the failure message, so a mismatch reports what was
				// actually displayed.
				assertTrue(shown, shown.matches(told[k]));
			}
		} finally {
			// Stopping in finally frees the port even when an assertion fails.
			server.stop(0);
		}
	}
}
