/*
 * Exercises what a signed-in user can contribute: writing a review, refusals carrying the
 * service's message, screens closed while their requests are still pending, and uploading a
 * picture picked from the media store. Before each test, credentials are written straight into
 * Settings, skipping the login screen, and requests are sent to the test server. Results are
 * checked by opening VenueDetails or PictureGrid with the intent that the finishing screen
 * started.
 */
package se.solneria.allakartor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;
import static se.solneria.allakartor.TestSupport.waitUntil;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.content.ContentValues;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.RatingBar;

import java.io.File;
import java.io.InputStream;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class ContributionTest {

	@Before
	public void signIn() {
		// Runs before every test; the Login screen is never used here.
		TestSupport.useServer();
		Settings.setUsername(RuntimeEnvironment.getApplication(), "anna@example.se");
		Settings.setPassword(RuntimeEnvironment.getApplication(), "hemligt1");
	}

	/**
	 * Fills the text, sets a rating of 4 and submits, returning at once without waiting for the
	 * answer.
	 */
	static WriteReview review(String id, String text) {
		Intent intent = VenueDetailsTest.venue(id, "0", "Kaffestugan vid viken");
		WriteReview write = Robolectric.buildActivity(WriteReview.class, intent).setup().get();
		((EditText) write.findViewById(R.id.write_review_description)).setText(text);
		((RatingBar) write.findViewById(R.id.ratingbar)).setRating(4);
		write.findViewById(R.id.review_button).performClick();
		return write;
	}

	@Test
	public void writtenReviewShowsInTheDetails() throws Exception {
		VenueDetails details = VenueDetailsTest.open(VenueDetailsTest.venue("5", "0", "Kaffestugan vid viken"), 0);
		shadowOf(details).clickMenuItem(R.id.write_review);
		assertEquals(WriteReview.class.getName(), shadowOf(details).getNextStartedActivity().getComponent().getClassName());

		String text = "Mysigt café med utsikt, kanelbullarna är riktigt goda.";
		WriteReview write = review("5", text);
		// After posting, the screen finishes and starts the details again; that intent is reused
		// to open the details with the new review.
		waitUntil(write::isFinishing);
		VenueDetails again = VenueDetailsTest.open(shadowOf(write).getNextStartedActivity(), 1);
		ListView reviews = (ListView) again.findViewById(R.id.review_list);
		// The new review is the first row; its bottom line shows the reviewer's display name
		// rather than the email.
		assertEquals(text, TestSupport.column(reviews, R.id.toptext).get(0));
		assertEquals("Anna Lindqvist", TestSupport.column(reviews, R.id.bottomtext).get(0));
	}

	@Test
	public void tooShortReviewIsRefusedWithItsMessage() throws Exception {
		// A text under the minimum length comes back as the service's refusal message in a dialog.
		assertEquals("Recensionen är för kort, min 30 tecken", AccountTest.outcome(review("5", "Gott kaffe.")));
	}

	@Test
	public void reviewerWithAPlusInTheEmailIsKnown() throws Exception {
		// A '+' left unencoded in a query string is read as a space, so this checks that an email
		// containing one reaches the service intact, both when creating the account and when
		// posting with it.
		assertEquals("closed", AccountTest.outcome(AccountTest.form("Per Fikasson", "per+fika@example.se", "17165", "hemligt2")));
		assertEquals("closed", AccountTest.outcome(review("4", "Trevlig personal och gott kaffe, kommer gärna tillbaka.")));
	}

	@Test
	public void closedScreensShowNoLateErrorDialog() throws Exception {
		Intent intent = VenueDetailsTest.venue("5", "0", "Kaffestugan vid viken");
		// A service that takes the requests and answers them only by closing, once both screens are gone.
		try (ServerSocket silent = new ServerSocket(0)) {
			// Port 0 lets the system pick a free port, and the property sends every service URL
			// there.
			System.setProperty(Downloader.SERVICE_PROPERTY, "http://127.0.0.1:" + silent.getLocalPort());
			ActivityController<WriteReview> write = Robolectric.buildActivity(WriteReview.class, intent).setup();
			write.get().findViewById(R.id.review_button).performClick();
			// Both screens are destroyed while their requests are still waiting for an answer.
			write.pause().stop().destroy();
			Robolectric.buildActivity(PictureGrid.class, intent).setup().pause().stop().destroy();
		}
		// Waits for every thread named BackgroundTask to end, then drains the main looper so that
		// any dialog those threads posted would already exist when checked.
		waitUntil(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.getName().equals("BackgroundTask")));
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void uploadedPictureShowsInTheGrid() throws Exception {
		VenueDetails details = VenueDetailsTest.open(VenueDetailsTest.venue("6", "0", "Bageri Solrosen"), 0);
		// A venue without pictures shows a count of zero.
		assertEquals("Bilder (0 st)", VenueDetailsTest.text(details, R.id.number_of_pictures));
		shadowOf(details).clickMenuItem(R.id.upload);
		// The upload item must ask for a picked image and expect a result back.
		ShadowActivity.IntentForResult pick = shadowOf(details).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
		assertEquals("image/*", pick.intent.getType());

		// A media row gives only a path in its DATA column; the file at that path is then created
		// from a test resource, so the upload has real bytes to send.
		ContentValues row = new ContentValues();
		row.put(MediaStore.Images.ImageColumns.DISPLAY_NAME, "bulle.png");
		row.put(MediaStore.Images.ImageColumns.MIME_TYPE, "image/png");
		Uri picked = details.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, row);
		Cursor media = details.getContentResolver().query(picked, new String[] {MediaStore.Images.ImageColumns.DATA}, null, null, null);
		media.moveToFirst();
		File image = new File(media.getString(0));
		image.getParentFile().mkdirs();
		try (InputStream in = getClass().getResourceAsStream("/venueservice/pictures/cafe1.png")) {
			Files.copy(in, image.toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
		// Returning the picked row's URI as the result starts the upload; the count text changes
		// only once the service has accepted it.
		shadowOf(details).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(picked));
		waitUntil(() -> VenueDetailsTest.text(details, R.id.number_of_pictures).equals("Bilder (1 st)"));

		shadowOf(details).clickMenuItem(R.id.view_images);
		PictureGrid grid = Robolectric.buildActivity(PictureGrid.class, shadowOf(details).getNextStartedActivity()).setup().get();
		GridView pictures = (GridView) grid.findViewById(R.id.picture_grid);
		// The adapter is set only after the picture list has arrived, which happens off the main
		// thread.
		waitUntil(() -> pictures.getAdapter() != null);
		assertEquals(1, pictures.getAdapter().getCount());
	}
}
