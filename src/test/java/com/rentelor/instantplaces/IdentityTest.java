/*
 * Robolectric tests drive the create-identity and activate-persona screens against the local test
 * server, signing in before each test so that direct server calls can use the session cookie.
 * Helpers build a screen through its lifecycle, fill its EditText fields, clear earlier toasts and
 * press OK; the test then waits for the outcome as a toast, a success AlertDialog, or the screen
 * finishing. Server state such as an identity, a persona or a check-in is set up with direct
 * AppHost calls so that each test reaches the reply it checks, and the server's own listings
 * confirm what changed.
 */
package com.rentelor.instantplaces;

import static com.rentelor.instantplaces.AppHost.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.widget.EditText;

import com.rentelor.instantplaces.activities.ActivatePersona;
import com.rentelor.instantplaces.activities.CreateIdentity;
import com.rentelor.instantplaces.activities.Dashboard;

import instant.Places.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Creating an identity and activating a persona, for a signed-in user. */
@RunWith(RobolectricTestRunner.class)
public class IdentityTest {
	/**
	 * Session cookie from signIn in setUp, reused by the direct server calls that set up and check
	 * state.
	 */
	private String	cookie;

	@Before
	public void setUp() throws Exception {
		AppHost.startServer(AppHost.TEST_DATA, "1.0");
		AppHost.bindServices();
		cookie = AppHost.signIn();
	}

	@After
	public void tearDown() throws Exception {
		AppHost.stopServer();
	}

	/**
	 * Builds the screen through its full lifecycle, then passes an always-true condition to
	 * waitUntil once before returning, the same step taken after building CreateIdentity from the
	 * dashboard's intent.
	 */
	private static <T extends Activity> T start(Class<T> screen) {
		T activity = Robolectric.buildActivity(screen).setup().get();
		waitUntil(() -> true);
		return activity;
	}

	private static void type(Activity activity, int field, String text) {
		((EditText) activity.findViewById(field)).setText(text);
	}

	/**
	 * Types all three fields, resets ShadowToast so that an earlier toast can't satisfy the next
	 * wait, then presses OK and returns the screen for isFinishing checks.
	 */
	private static CreateIdentity submitIdentity(String name, String surname, String email) {
		CreateIdentity screen = start(CreateIdentity.class);
		type(screen, R.id.cilName, name);
		type(screen, R.id.cilSurname, surname);
		type(screen, R.id.cilEmail, email);
		ShadowToast.reset();
		screen.findViewById(R.id.cilOkButton).performClick();
		return screen;
	}

	/**
	 * The same pattern for the single nickname field of ActivatePersona.
	 */
	private static ActivatePersona submitNickname(String nickname) {
		ActivatePersona screen = start(ActivatePersona.class);
		type(screen, R.id.aplNickname, nickname);
		ShadowToast.reset();
		screen.findViewById(R.id.aplOkButton).performClick();
		return screen;
	}

	private static void pressOkOnTheSuccessDialog(String message) {
		// A ProgressDialog is also an AlertDialog and appears while the request runs, so the wait
		// skips past it to the reply dialog; the tests then wait for the screen to finish after
		// its positive button is pressed.
		waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
		AlertDialog success = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(message, shadowOf(success).getMessage().toString());
		success.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	/**
	 * End to end: check-in without an identity, then button1 in the dialog starts CreateIdentity,
	 * that intent builds the form, the form succeeds, and the same dashboard can then check in.
	 */
	@Test
	public void anIdentityCreatedFromTheDashboardLetsTheUserCheckIn() {
		Dashboard dashboard = AppHost.openDashboard();
		dashboard.findViewById(R.id.buttonViewCheckin).performClick();
		waitUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.createnewid) != null);
		ShadowDialog.getLatestDialog().findViewById(R.id.button1).performClick();

		CreateIdentity screen = Robolectric.buildActivity(CreateIdentity.class, shadowOf(dashboard).getNextStartedActivity()).setup().get();
		waitUntil(() -> true);
		type(screen, R.id.cilName, "Ana");
		type(screen, R.id.cilSurname, "Silva");
		type(screen, R.id.cilEmail, "ana@example.org");
		screen.findViewById(R.id.cilOkButton).performClick();
		pressOkOnTheSuccessDialog("Success");
		waitUntil(screen::isFinishing);

		dashboard.findViewById(R.id.buttonViewCheckin).performClick();
		waitUntil(() -> "Check-in done".equals(ShadowToast.getTextOfLatestToast()));
	}

	/**
	 * A missing surname draws the fill-every-field toast and keeps the screen open; once an
	 * identity exists, a second submission draws the already-have-one toast and closes the screen.
	 */
	@Test
	public void theServersRefusalsShowTheirMessages() throws Exception {
		CreateIdentity missing = submitIdentity("Ana", "", "ana@example.org");
		waitUntil(() -> "Please fill in every field".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(missing.isFinishing());

		AppHost.createIdentity(cookie);
		CreateIdentity twice = submitIdentity("Ana", "Silva", "ana@example.org");
		waitUntil(() -> "You already have an identity".equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(twice.isFinishing());
	}

	@Test
	public void cancelClosesTheScreen() {
		CreateIdentity screen = start(CreateIdentity.class);
		screen.findViewById(R.id.cilCancelButton).performClick();
		assertTrue(screen.isFinishing());
	}

	/**
	 * After activation the nickname takes the place of the identity's name in the place's situated
	 * identities.
	 */
	@Test
	public void activatingAPersonaMakesTheNicknameTheUsersName() throws Exception {
		AppHost.createIdentity(cookie);
		ActivatePersona screen = submitNickname("Nick");
		pressOkOnTheSuccessDialog("Your persona is active.");
		waitUntil(screen::isFinishing);

		// Check-in is posted directly with the cookie so that the listing below includes this
		// user.
		AppHost.request("POST", "/places/1/situation/events/checkin", cookie, null);
		assertTrue(AppHost.get("/places/1/situation/situatedIdentities?since=now", cookie).contains("\"name\":\"Nick\""));
	}

	@Test
	public void anEmptyNicknameLeavesTheScreenOpen() throws Exception {
		AppHost.createIdentity(cookie);
		ActivatePersona screen = submitNickname("");
		waitUntil(() -> "Please fill in every field".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(screen.isFinishing());
	}

	/**
	 * Posting a persona first makes the screen's own request get refused; that reply's toast is
	 * the same one used for having no identity, and the screen closes.
	 */
	@Test
	public void anAlreadyActivatedPersonaClosesTheScreen() throws Exception {
		AppHost.createIdentity(cookie);
		AppHost.request("POST", "/persona", cookie, "\"Nick\"");
		ActivatePersona screen = submitNickname("Other");
		waitUntil(() -> "No identity yet, or your persona is already active".equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(screen.isFinishing());
	}

	/**
	 * With the server stopped, the request can't connect; unlike the dashboard's No network
	 * connection, this screen toasts Request refused and stays open.
	 */
	@Test
	public void aFailedRequestShowsRefusedAndLeavesTheScreenOpen() throws Exception {
		AppHost.stopServer();
		ActivatePersona screen = submitNickname("Lobo");
		waitUntil(() -> "Request refused".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(screen.isFinishing());
	}
}
