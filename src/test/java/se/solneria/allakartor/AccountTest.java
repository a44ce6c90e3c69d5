/*
 * Drives the login and account-creation screens in Robolectric against the test server that
 * TestSupport.useServer starts. Each attempt ends either with the screen finishing or with an
 * alert dialog, and outcome reads which one happened. Stored credentials are checked through
 * Settings from a freshly started Main. The last test follows a signed-out user from a venue's
 * review menu to Login and then on to CreateUser.
 */
package se.solneria.allakartor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static se.solneria.allakartor.TestSupport.site;
import static se.solneria.allakartor.TestSupport.waitUntil;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class AccountTest {

	static void type(Activity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	/** Waits until the screen closes, or returns the message of the error dialog it shows. */
	static String outcome(Activity activity) throws Exception {
		// Polls because the request runs off the main thread. Either ending stops the wait, so a
		// refused attempt does not hang and a quick close is not missed.
		waitUntil(() -> activity.isFinishing() || ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// The latest dialog anywhere in the process is read, not one tied to this activity, so
		// callers reset ShadowAlertDialog between attempts.
		return dialog == null ? "closed" : shadowOf(dialog).getMessage().toString();
	}

	static String login(String email, String password) throws Exception {
		TestSupport.useServer();
		// Without this reset, a dialog left by an earlier attempt would be read as this attempt's
		// result.
		ShadowAlertDialog.reset();
		Login login = Robolectric.buildActivity(Login.class, site("badkartan", "Badkartan.se")).setup().get();
		type(login, R.id.txt_username, email);
		type(login, R.id.txt_password, password);
		login.findViewById(R.id.login_button).performClick();
		return outcome(login);
	}

	@Test
	public void signInStoresTheAccount() throws Exception {
		assertEquals("closed", login("anna@example.se", "hemligt1"));
		// Each check starts a new Main and reads the stored account; the password reads back
		// exactly as typed.
		assertEquals("anna@example.se", Settings.getUsername(Robolectric.setupActivity(Main.class)));
		assertEquals("hemligt1", Settings.getPassword(Robolectric.setupActivity(Main.class)));
	}

	@Test
	public void failedSignInShowsTheServiceMessage() throws Exception {
		// Both failures show the service's own message text, and neither stores a username.
		assertEquals("Felaktigt lösenord", login("anna@example.se", "fel"));
		assertEquals("Okänd användare", login("ingen@example.se", "hemligt1"));
		// After failed attempts the stored username reads as an empty string, not null.
		assertEquals("", Settings.getUsername(Robolectric.setupActivity(Main.class)));
	}

	/**
	 * Fills a fixed name and email, leaving the zip code and the repeated password to the caller.
	 */
	static CreateUser form(String zip, String repeatedPassword) {
		return form("Per Persson", "per@example.se", zip, repeatedPassword);
	}

	/**
	 * Fills every field, submits, and returns the screen without waiting, so the caller decides
	 * how to read the outcome.
	 */
	static CreateUser form(String name, String email, String zip, String repeatedPassword) {
		CreateUser create = Robolectric.buildActivity(CreateUser.class, site("badkartan", "Badkartan.se")).setup().get();
		type(create, R.id.txt_username, name);
		type(create, R.id.txt_city, "Solna");
		type(create, R.id.txt_zip, zip);
		type(create, R.id.txt_description, "Gillar pizza");
		type(create, R.id.txt_useremail, email);
		type(create, R.id.txt_password, "hemligt2");
		type(create, R.id.txt_repeat_password, repeatedPassword);
		create.findViewById(R.id.create_user_button).performClick();
		return create;
	}

	@Test
	public void createdAccountSignsIn() throws Exception {
		TestSupport.useServer();
		// A three-digit zip is refused with a message. The reset that follows keeps this dialog
		// from being read as the outcome of the next form.
		assertEquals("Postnummret måste vara 5 siffror långt", outcome(form("171", "hemligt2")));
		ShadowAlertDialog.reset();
		assertEquals("closed", outcome(form("17165", "hemligt2")));
		// A successful creation logs the CreateUser analytics event and stores the new email as
		// the username, after which that account can sign in.
		assertTrue(ShadowLog.getLogsForTag("FlurryAgent").stream().anyMatch(item -> item.msg.equals("event CreateUser")));
		assertEquals("per@example.se", Settings.getUsername(Robolectric.setupActivity(Main.class)));
		assertEquals("closed", login("per@example.se", "hemligt2"));
	}

	@Test
	public void differentRepeatedPasswordIsRefusedAtOnce() {
		// No server is used and no waiting is done: the mismatch dialog must already be showing
		// when the click returns, before any request is sent.
		TestSupport.useNoServer();
		form("17165", "hemligt3");
		assertEquals("Lösenordet stämmer inte", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	@Test
	public void signedOutUserIsSentToLogin() throws Exception {
		VenueDetails details = VenueDetailsTest.open(VenueDetailsTest.venue("2", "2", "Ekhagens badplats"), 1);
		// With no stored account, the review menu item starts Login instead of WriteReview.
		shadowOf(details).clickMenuItem(R.id.write_review);
		Intent next = shadowOf(details).getNextStartedActivity();
		assertEquals(Login.class.getName(), next.getComponent().getClassName());
		Login login = Robolectric.buildActivity(Login.class, next).setup().get();
		login.findViewById(R.id.create_user_button2).performClick();
		assertEquals(CreateUser.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
	}
}
