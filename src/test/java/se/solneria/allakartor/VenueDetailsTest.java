/*
 * Drives the VenueDetails screen with Robolectric against the local venue service that TestSupport
 * starts, and checks the header fields, the review list, the options menu and the screens it
 * opens. open() builds the activity and then idles the main looper until the review list is
 * visible with the expected rows, so each test begins with a loaded venue. The picture and map
 * tests build PictureGrid, PictureDetails and VenueDetailsMap from the intents the details screen
 * starts. Location fixes come from VenueListTest's shadow helpers, and positions are compared in
 * microdegrees through VenueMapTest.e6.
 */
package se.solneria.allakartor;

import static android.location.LocationManager.NETWORK_PROVIDER;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static se.solneria.allakartor.TestSupport.column;
import static se.solneria.allakartor.TestSupport.waitUntil;
import static se.solneria.allakartor.VenueListTest.location;
import static se.solneria.allakartor.VenueListTest.locations;
import static se.solneria.allakartor.VenueMapTest.e6;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class VenueDetailsTest {

	/**
	 * Adds the venue id, grade and name extras to the site extras, matching the details intent
	 * that VenueListTest sees VenueList start; the grade is a string, such as "4.5".
	 */
	static Intent venue(String id, String grade, String name) {
		return TestSupport.site("badkartan", "Badkartan.se").putExtra("venue_id", id).putExtra("grade", grade).putExtra("name", name);
	}

	/** Opens the venue's details and waits until its reviews are listed below the header. */
	static VenueDetails open(Intent intent, int reviews) throws Exception {
		// This must run before the activity is built, because the system property it sets names
		// the service the app downloads from.
		TestSupport.useServer();
		VenueDetails details = Robolectric.buildActivity(VenueDetails.class, intent).setup().get();
		ListView list = (ListView) details.findViewById(R.id.review_list);
		// The header counts as one adapter row, so a venue with two reviews is ready at a count of
		// 3; the visibility check keeps the test waiting while the list is hidden during loading.
		waitUntil(() -> list.getVisibility() == View.VISIBLE && list.getAdapter().getCount() == reviews + 1);
		return details;
	}

	static String text(VenueDetails details, int id) {
		return ((TextView) details.findViewById(id)).getText().toString();
	}

	@Test
	public void showsTheVenueAndItsReviews() throws Exception {
		// Venue "1" on the local service has two reviews, so the test waits for three rows.
		VenueDetails details = open(venue("1", "4.5", "Bergshamra strandbad"), 2);
		assertEquals("Bergshamra strandbad", text(details, R.id.name));
		assertEquals("Strandvägen 3, Solna", text(details, R.id.street_address));
		assertTrue(text(details, R.id.description).startsWith("Liten sandstrand"));
		// This venue has no phone number, so the phone view is gone, and at the end of the test
		// the call item is disabled.
		assertEquals(View.GONE, details.findViewById(R.id.phone).getVisibility());
		assertEquals("Bilder (2 st)", text(details, R.id.number_of_pictures));
		// The rating shows the grade extra "4.5", not a value from the service.
		assertEquals(4.5f, ((RatingBar) details.findViewById(R.id.ratingbar2)).getRating(), 0.01f);
		ImageView picture = (ImageView) details.findViewById(R.id.venue_detail_picture);
		// The picture loads in the background, so the test waits until a bitmap replaces whatever
		// the view showed first.
		waitUntil(() -> picture.getDrawable() instanceof BitmapDrawable);

		ListView list = (ListView) details.findViewById(R.id.review_list);
		// column skips rows with no bottomtext view, which leaves out the header; the first two
		// entries are the reviewers' names.
		assertEquals(List.of("Anna Lindqvist", "Erik Nyström"), column(list, R.id.bottomtext).subList(0, 2));
		// Position 1 is the first review, because the header sits at 0.
		View review = list.getAdapter().getView(1, null, list);
		assertEquals(5f, ((RatingBar) review.findViewById(R.id.ratingbar3)).getRating(), 0.01f);
		// The tag holds the review picture's URL, which the image loader reads; it points at the
		// local server.
		assertTrue(((String) review.findViewById(R.id.review_list_picture).getTag()).startsWith("http://127.0.0.1:"));

		assertFalse(shadowOf(details).getOptionsMenu().findItem(R.id.call).isEnabled());
	}

	@Test
	public void mapAndPicturesWaitForTheVenue() {
		// Port 9 has no listener, so the venue never loads, and the test checks the menu right
		// after setup without waiting.
		TestSupport.useNoServer();
		VenueDetails details = Robolectric.buildActivity(VenueDetails.class, venue("1", "4.5", "Bergshamra strandbad")).setup().get();
		assertFalse(shadowOf(details).getOptionsMenu().findItem(R.id.view_map).isEnabled());
		assertFalse(shadowOf(details).getOptionsMenu().findItem(R.id.view_images).isEnabled());
	}

	@Test
	public void callDialsThePhoneDigits() throws Exception {
		VenueDetails details = open(venue("2", "2", "Ekhagens badplats"), 1);
		assertEquals("08-555 101 20", text(details, R.id.phone));
		assertTrue(shadowOf(details).getOptionsMenu().findItem(R.id.call).isEnabled());
		shadowOf(details).clickMenuItem(R.id.call);
		Intent dial = shadowOf(details).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		// Only the digits of the shown number reach the dial URI: "08-555 101 20" becomes
		// "tel:0855510120".
		assertEquals("tel:0855510120", dial.getDataString());
	}

	@Test
	public void picturesOpenInTheGridAndInFullSize() throws Exception {
		VenueDetails details = open(venue("1", "4.5", "Bergshamra strandbad"), 2);
		shadowOf(details).clickMenuItem(R.id.view_images);
		Intent gridIntent = shadowOf(details).getNextStartedActivity();
		assertEquals(PictureGrid.class.getName(), gridIntent.getComponent().getClassName());
		PictureGrid grid = Robolectric.buildActivity(PictureGrid.class, gridIntent).setup().get();
		GridView pictures = (GridView) grid.findViewById(R.id.picture_grid);
		// The grid's adapter stays null until the picture list has loaded.
		waitUntil(() -> pictures.getAdapter() != null);
		assertEquals(2, pictures.getAdapter().getCount());
		ImageView first = (ImageView) pictures.getAdapter().getView(0, null, pictures);
		// Each cell starts with the no_image_100 placeholder, so a drawable built from any other
		// resource means the download arrived.
		waitUntil(() -> shadowOf(first.getDrawable()).getCreatedFromResId() != R.drawable.no_image_100);

		// Clicking the second cell starts PictureDetails, passing the full-size URL in the "large"
		// extra.
		shadowOf(pictures).performItemClick(1);
		Intent full = shadowOf(grid).getNextStartedActivity();
		assertTrue(full.getStringExtra("large").startsWith("http://127.0.0.1:"));
		PictureDetails picture = Robolectric.buildActivity(PictureDetails.class, full).setup().get();
		ImageView image = (ImageView) picture.findViewById(R.id.picture_details);
		waitUntil(() -> image.getDrawable() != null);
	}

	@Test
	public void venueMapShowsTheVenueAndMyLocation() throws Exception {
		VenueDetails details = open(venue("2", "2", "Ekhagens badplats"), 1);
		shadowOf(details).clickMenuItem(R.id.view_map);
		Intent intent = shadowOf(details).getNextStartedActivity();
		VenueDetailsMap venueMap = Robolectric.buildActivity(VenueDetailsMap.class, intent).setup().get();
		MapView map = (MapView) venueMap.findViewById(R.id.mapview);
		// Venue "2" lies at 59.3712, 18.0585, and the map opens centred on it at zoom 17.
		assertEquals(new GeoPoint(e6(59.3712), e6(18.0585)), map.getMapCenter());
		assertEquals(17, map.getZoomLevel());

		assertTrue(venueMap.onOptionsItemSelected(shadowOf(venueMap).getOptionsMenu().findItem(R.id.my_location)));
		locations().simulateLocation(location(NETWORK_PROVIDER, 59.3795, 18.0952, 1000));
		// With a user fix, the map centres on the integer midpoint of the user and the venue in
		// microdegrees, about 59.37535, 18.07685.
		GeoPoint both = new GeoPoint((e6(59.3795) + e6(59.3712)) / 2, (e6(18.0952) + e6(18.0585)) / 2);
		waitUntil(() -> both.equals(map.getMapCenter()));
		// One overlay holds the venue and one holds the user.
		assertEquals(2, map.getOverlays().size());
		// The latitude span is the distance between the two points, so both fit on screen.
		assertEquals(e6(59.3795) - e6(59.3712), map.getLatitudeSpan());
	}
}
