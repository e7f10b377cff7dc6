/*
 * Shared helpers for the app's Robolectric tests. They start a local place server as a separate
 * Java process, or replace it with a socket server that gives a fixed answer. They bind
 * JSONService and LocationService by hand, because Robolectric does not create bound services, and
 * they fake a network location fix. They also drive the app's screens from sign-in through the
 * place list to a dashboard. waitUntil links the app's background threads to the test: it runs
 * queued main-thread work and polls a condition until it holds or 15 seconds pass.
 */
package com.rentelor.instantplaces;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.rentelor.instantplaces.activities.Dashboard;
import com.rentelor.instantplaces.activities.MainActivity;
import com.rentelor.instantplaces.bitmap.ui.ImageListActivity;
import com.rentelor.instantplaces.services.JSONService;
import com.rentelor.instantplaces.services.LocationService;
import com.rentelor.instantplaces.structure.RWObject;

import instant.Places.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;

/**
 * What the host does for the app in the tests: it runs the place server stand-in, binds the app's
 * services, gives the device a location and waits for the app's background work.
 */
public final class AppHost {
	/**
	 * All requests, from the app and from connect, go to this port on localhost; startServer and
	 * answer both listen on it, so only one of them can run at a time.
	 */
	public static final String	SERVER		= "http://localhost:8765";
	public static final String	TEST_DATA	= "src/test/resources/server/places.txt";

	/** A point between the two test places near each other. */
	public static final double	LATITUDE	= 41.5510, LONGITUDE = -8.4220;

	/**
	 * The running server process, or null; being static, it outlives a single test until
	 * stopServer is called.
	 */
	private static Process		server;

	/** Starts the stand-in afresh, as the README starts it, with this data and version. */
	public static void startServer(String dataFile, String version) throws Exception {
		// Stopping first frees the port, so two servers never compete for it.
		stopServer();
		server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/server/PlaceServer.java", "8765", dataFile, version)
				.redirectErrorStream(true).redirectOutput(new File("target/placeserver.log")).start();
		// Tries a plain socket connect every 50 ms for up to 30 seconds, and gives up early if the
		// process has exited; its output is in target/placeserver.log.
		long end = System.currentTimeMillis() + 30000;
		while (true) {
			try (Socket s = new Socket("localhost", 8765)) {
				return;
			} catch (IOException e) {
				if (System.currentTimeMillis() > end || !server.isAlive()) {
					fail("the place server stand-in did not start");
				}
				Thread.sleep(50);
			}
		}
	}

	public static void stopServer() throws InterruptedException {
		if (server != null) {
			server.destroy();
			// Waiting for the process to exit frees the port before the next server binds it.
			server.waitFor();
			server = null;
		}
	}

	/** What the version check needs in an answer(), for the app's version: no update. */
	public static final String	NO_UPDATE	= "\"name\":\"Instant Places\",\"version\":\"1.0\",\"publicationdate\":\"2026-12-01\","
			+ "\"downloadurl\":\"\",\"highlightedfeatures-en\":\"\",\"highlightedfeatures-pt\":\"\"";

	/**
	 * In place of the stand-in, a server that answers every request with 200 and this JSON, for
	 * answers the stand-in never gives; with null it hangs up on every request. Close it to stop it.
	 */
	public static ServerSocket answer(String json) throws Exception {
		// The process is stopped first, since this socket takes the same port.
		stopServer();
		ServerSocket socket = new ServerSocket(8765);
		// Handles one connection at a time: each is read, answered and closed before the next
		// accept.
		new Thread(() -> {
			while (!socket.isClosed()) {
				try (Socket s = socket.accept()) {
					BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
					// Reads the header lines up to the blank line, so the reply follows the
					// request head. With null json nothing is read and the socket closes at once,
					// which the app sees as a dropped connection.
					for (String line = in.readLine(); json != null && line != null && !line.isEmpty(); line = in.readLine()) {
						// the request's head; its body is not read
					}
					if (json != null) {
						byte[] body = json.getBytes(StandardCharsets.UTF_8);
						// Content-Length and Connection: close tell the client where the body
						// ends.
						s.getOutputStream().write(("HTTP/1.1 200 OK\r\nContent-Type: application/json\r\nContent-Length: " + body.length
								+ "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.UTF_8));
						s.getOutputStream().write(body);
					}
				} catch (IOException e) {
					// closed by the test, or the app went away
				}
			}
		}).start();
		// Closing this socket makes accept throw, which ends the loop.
		return socket;
	}

	/** A place as the place server lists it, with its address as a JSON object or null. */
	public static String placeItem(int id, String name, String address) {
		// address is inserted as raw JSON, so callers pass an object literal or the text null;
		// every place gets the same location, 10 m away.
		return "{\"id\":" + id + ",\"name\":\"" + name + "\",\"shortName\":\"" + name + "\",\"description\":\"\",\"creationDate\":\"\","
				+ "\"address\":" + address + ",\"imageUrl\":{\"small\":\"\",\"medium\":\"\",\"large\":\"\"},\"links\":[],"
				+ "\"location\":{\"distance\":10,\"latitude\":41.5503,\"longitude\":-8.4215,\"radius\":1000}}";
	}

	/** Who is here: a person with no fields but a photo, then Rui Costa with every field and no photo. */
	public static final String	TWO_PEOPLE	= "{\"totalItems\":2,\"items\":[{\"name\":null,\"gender\":null,\"age\":0,\"hometown\":null,"
			+ "\"country\":null,\"imageUrl\":{\"small\":\"file://" + new File("src/main/res/drawable/star.png").getAbsolutePath()
			+ "\",\"medium\":\"\",\"large\":\"\"}},{\"name\":\"Rui Costa\",\"gender\":\"M\",\"age\":30,\"hometown\":\"Braga\","
			+ "\"country\":\"Portugal\",\"imageUrl\":null}]}";

	/** A poster without a publisher that may be left here, though another link follows its leave link. */
	public static final String	POSTER		= "{\"totalItems\":1,\"items\":[{\"title\":\"Jazz Night\",\"imageUrl\":{\"small\":\"\","
			+ "\"medium\":\"\",\"large\":\"\"},\"links\":[{\"href\":\"" + SERVER + "/posters/1/1\",\"rel\":\"sign-leave\","
			+ "\"mediaType\":\"\"},{\"href\":\"" + SERVER + "/signs/1\",\"rel\":\"self\",\"mediaType\":\"\"}]}]}";

	/** An approval without a target, then a check-in whose time has fractions of a second. */
	public static final String	ACTIVITIES	= "{\"items\":[{\"published\":\"2026-12-16T10:00:00Z\",\"verb\":\"approveSign\","
			+ "\"actor\":{\"displayName\":\"Ana Silva\"},\"object\":{\"url\":\"\",\"objectType\":\"sign\",\"displayName\":"
			+ "\"Jazz Night\",\"image\":{\"small\":\"\",\"medium\":\"\",\"large\":\"\"}}},{\"published\":"
			+ "\"2026-12-16T10:00:00.250Z\",\"verb\":\"checkin\",\"actor\":{\"displayName\":\"Rui Costa\"}}]}";

	/**
	 * Shows the first person's row of TWO_PEOPLE, once its photo is in, again for the second: it
	 * must show all of Rui Costa's fields and the default photo.
	 */
	public static void assertARowShownAgainShowsTheNextPerson(ListView rows) {
		// Works on the first child row, which the getView call below recycles for the second
		// person.
		View row = rows.getChildAt(0);
		ImageView photo = (ImageView) row.findViewById(R.id.photopersona);
		// The download is in: ImageWorker takes its task off the tag, ThreadHandler leaves the URL there.
		waitUntil(() -> (photo.getTag() == null || photo.getTag() instanceof String) && shownBitmap(photo) != null
				&& shadowOf(photo.getDrawable()).getCreatedFromResId() != R.drawable.persona);

		// Passing the same row as convertView makes the adapter reuse it; that reuse is where a
		// hidden field or an old photo would carry over.
		rows.getAdapter().getView(1, row, rows);
		assertEquals(R.drawable.persona, shadowOf(photo.getDrawable()).getCreatedFromResId());
		// A max height or width of 0 would mean the field is still hidden from the first person.
		for (int field : new int[] { R.id.namepersona, R.id.genderpersona, R.id.agepersona, R.id.years, R.id.from, R.id.hometownpersona,
				R.id.countrypersona }) {
			TextView view = (TextView) row.findViewById(field);
			assertTrue(view.getMaxHeight() != 0 && view.getMaxWidth() != 0);
		}
		assertEquals("Rui Costa", text(row, R.id.namepersona));
	}

	/** Robolectric creates no service on bindService; the host binds the app's own ones. */
	public static void bindServices() {
		// Each service is created once through Robolectric and its binder is registered on the
		// application's shadow, so a later bindService from the app connects to these instances.
		Application app = RuntimeEnvironment.getApplication();
		bind(app, Robolectric.buildService(JSONService.class, new Intent(app, JSONService.class)).create().get());
		bind(app, Robolectric.buildService(LocationService.class, new Intent(app, LocationService.class)).create().get());
	}

	private static void bind(Application app, Service service) {
		Intent i = new Intent(app, service.getClass());
		// The registration is keyed by this intent, which names the service class just as the
		// app's own bind intent does.
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(i, new ComponentName(app, service.getClass()), service.onBind(i));
	}

	/** The network provider knows where the device is; GPS is off. */
	public static void setLocation(double latitude, double longitude, float accuracy) {
		LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		// With GPS disabled, the network provider is the only enabled one, and its last known fix
		// is the one set below.
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		Location l = new Location(LocationManager.NETWORK_PROVIDER);
		l.setLatitude(latitude);
		l.setLongitude(longitude);
		l.setAccuracy(accuracy);
		// Stamped with the current time, as a fresh fix would be.
		l.setTime(System.currentTimeMillis());
		shadowOf(lm).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, l);
	}

	/** Runs the main looper until the condition holds, while background threads do their work. */
	public static void waitUntil(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 15000;
		while (true) {
			// Idling the main looper runs what background threads posted, such as broadcasts and
			// image results; without it the condition could never become true.
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				fail("timed out waiting for the app");
			}
			try {
				// A short sleep gives the background threads time to run between polls.
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	public static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	/** A screen's options menu, as its window builds it. */
	public static Menu menuOf(Activity screen) {
		// RoboMenu lets onCreateOptionsMenu fill a menu with no window behind it.
		Menu menu = new RoboMenu(screen);
		screen.onCreateOptionsMenu(menu);
		return menu;
	}

	public static String cookie() {
		// This is the key CreateIdentity reads its cookie from.
		return (String) stored("cookieinternal");
	}

	public static Object stored(String key) {
		return new RWObject(RuntimeEnvironment.getApplication()).readFromObject(key);
	}

	public static void store(String key, Object value) {
		new RWObject(RuntimeEnvironment.getApplication()).writeFromObject(key, value);
	}

	/** The bitmap an image view shows, through a fade-in too; null when it shows none. */
	public static Bitmap shownBitmap(ImageView view) {
		Drawable d = view.getDrawable();
		if (d instanceof TransitionDrawable) {
			// Layer 1 of the fade-in transition is the bitmap; layer 0 is the transparent start.
			d = ((TransitionDrawable) d).getDrawable(1);
		}
		return d instanceof BitmapDrawable ? ((BitmapDrawable) d).getBitmap() : null;
	}

	/** Signs in through the launcher as a user does, and returns the cookie the app stored. */
	public static String signIn() {
		// setup takes the activity through create, start and resume, as launching it would.
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		((Button) main.findViewById(R.id.buttonsignin)).performClick();
		// Waits for the launcher to finish, which is taken as the end of the sign-in.
		waitUntil(main::isFinishing);
		// Takes the started activity off the queue, so later getNextStartedActivity calls see only
		// newer ones.
		shadowOf(main).getNextStartedActivity();
		return (String) stored("cookieinternal");
	}

	/** Signs in and opens the place list, as sign-in does. */
	public static ImageListActivity openPlaceList() {
		signIn();
		return placeList();
	}

	/** Opens the place list as sign-in does, with the cookie already stored. */
	public static ImageListActivity placeList() {
		Intent i = new Intent(RuntimeEnvironment.getApplication(), ImageListActivity.class);
		i.putExtra("fgo", 1);
		i.putExtra("lvo", 1);
		return Robolectric.buildActivity(ImageListActivity.class, i).setup().get();
	}

	/** Opens the place list near the test point and taps its first place, the test cafe. */
	public static Dashboard openDashboard() {
		return openDashboard(0);
	}

	/** Opens the place list near the test point and taps a place: 0 the cafe, 1 the library. */
	public static Dashboard openDashboard(int position) {
		// Set before the list opens, so its first location lookup finds this fix.
		setLocation(LATITUDE, LONGITUDE, 50);
		ImageListActivity list = openPlaceList();
		ListView rows = (ListView) list.findViewById(R.id.listViewFragment);
		// Two rows means the places near the test point have loaded.
		waitUntil(() -> rows.getChildCount() == 2);
		rows.performItemClick(rows.getChildAt(position), position, position);
		// The dashboard is built from the intent the row click started, since Robolectric does not
		// start activities by itself.
		return Robolectric.buildActivity(Dashboard.class, shadowOf(list).getNextStartedActivity()).setup().get();
	}

	/** Sends a request to the stand-in as the signed-in user; returns the status. */
	public static int request(String method, String path, String cookie, String json) throws IOException {
		// getResponseCode sends the request and returns the status without throwing on 4xx or 5xx
		// codes.
		return connect(method, path, cookie, json).getResponseCode();
	}

	/** The body the stand-in answers to a GET. */
	public static String get(String path, String cookie) throws IOException {
		// getInputStream throws on an error status, so this is only for requests expected to
		// succeed.
		try (InputStream in = connect("GET", path, cookie, null).getInputStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	private static HttpURLConnection connect(String method, String path, String cookie, String json) throws IOException {
		HttpURLConnection c = (HttpURLConnection) new URL(SERVER + path).openConnection();
		c.setRequestMethod(method);
		c.setRequestProperty("Cookie", cookie);
		if (json != null) {
			// setDoOutput must come before getOutputStream; writing the body sends it before the
			// status is read.
			c.setDoOutput(true);
			try (OutputStream out = c.getOutputStream()) {
				out.write(json.getBytes(StandardCharsets.UTF_8));
			}
		}
		return c;
	}

	/** Gives the signed-in user an identity on the stand-in, as CreateIdentity does. */
	public static void createIdentity(String cookie) throws IOException {
		// These are the fields CreateIdentity collects, sent as JSON with firstName, lastName and
		// email.
		request("POST", "/identity", cookie, "{\"firstName\":\"Ana\",\"lastName\":\"Silva\",\"email\":\"ana@example.org\"}");
	}
}
