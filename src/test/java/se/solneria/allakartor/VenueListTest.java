/*
 * Tests the VenueList screen: its rows and their order by distance, how it chooses between the
 * last known GPS and network fixes, the GPS status listeners that the three location screens
 * register, and the dialogs shown when the service is down and no provider is enabled. locations()
 * and location() build fixes through Robolectric's shadow location manager, and the other tests
 * reuse them. Downloads run in the background, so each check goes through TestSupport.waitUntil,
 * which idles the main looper between tries.
 */
package se.solneria.allakartor;

import static android.location.LocationManager.GPS_PROVIDER;
import static android.location.LocationManager.NETWORK_PROVIDER;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static se.solneria.allakartor.TestSupport.site;
import static se.solneria.allakartor.TestSupport.waitUntil;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLocationManager;

@RunWith(RobolectricTestRunner.class)
public class VenueListTest {

	/**
	 * Returns the shadow of the application's location manager; fixes and last known locations set
	 * here reach every activity the test builds.
	 */
	static ShadowLocationManager locations() {
		return shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE));
	}

	/**
	 * The time is in milliseconds, and the GPS test compares it to decide which fix is newer.
	 */
	static Location location(String provider, double latitude, double longitude, long time) {
		Location location = new Location(provider);
		location.setLatitude(latitude);
		location.setLongitude(longitude);
		location.setTime(time);
		return location;
	}

	/**
	 * Row 0 holds the nearest venue, so this waits for the first row and returns its name.
	 */
	static String nearest(ListView list) throws Exception {
		waitUntil(() -> list.getAdapter().getCount() > 0);
		return ((Venue) list.getAdapter().getItem(0)).getName();
	}

	/**
	 * A new fix re-sorts the list in the background, so the test polls until the expected venue is
	 * first.
	 */
	static void waitForNearest(ListView list, String name) throws Exception {
		waitUntil(() -> list.getAdapter().getCount() > 0 && name.equals(((Venue) list.getAdapter().getItem(0)).getName()));
	}

	@Test
	public void listsVenuesNearThePhoneAndFollowsItsMoves() throws Exception {
		TestSupport.useServer();
		VenueList activity = Robolectric.buildActivity(VenueList.class, site("badkartan", "Badkartan.se")).setup().get();
		ListView list = activity.getListView();
		waitUntil(() -> list.getAdapter().getCount() == 3);
		// This is the order before any fix is simulated.
		assertEquals(List.of("Bergshamra strandbad", "Ekhagens badplats", "Solna simhall"), TestSupport.column(list, R.id.toptext));
		View row = list.getAdapter().getView(0, null, list);
		assertTrue(((TextView) row.findViewById(R.id.bottomtext_left)).getText().toString().endsWith(" m"));
		assertEquals(4.5f, ((RatingBar) row.findViewById(R.id.ratingbar1)).getRating(), 0.01f);
		ImageView thumbnail = (ImageView) row.findViewById(R.id.venue_list_picture);
		// Each thumbnail starts as the no_image_50 placeholder, and the test then waits for the
		// downloaded image to replace it.
		assertEquals(R.drawable.no_image_50, shadowOf(thumbnail.getDrawable()).getCreatedFromResId());
		waitUntil(() -> shadowOf(thumbnail.getDrawable()).getCreatedFromResId() != R.drawable.no_image_50);

		// This fix lies closest to Solna simhall, so that venue moves to row 0.
		locations().simulateLocation(location(NETWORK_PROVIDER, 59.3603, 18.0008, 1000));
		waitForNearest(list, "Solna simhall");

		// Row 0 is now Solna simhall, so the details intent carries its id "3" and grade "0", and
		// passes on the site extras.
		shadowOf(list).performItemClick(0);
		Intent details = shadowOf(activity).getNextStartedActivity();
		assertEquals(VenueDetails.class.getName(), details.getComponent().getClassName());
		assertEquals("3", details.getStringExtra("venue_id"));
		assertEquals("0", details.getStringExtra("grade"));
		assertEquals("Solna simhall", details.getStringExtra("name"));
		assertEquals("badkartan", details.getStringExtra("map_name"));
		assertEquals("Badkartan.se", details.getStringExtra("map_title"));

		shadowOf(activity).clickMenuItem(R.id.venue_map);
		Intent map = shadowOf(activity).getNextStartedActivity();
		assertEquals(VenueMap.class.getName(), map.getComponent().getClassName());
		assertEquals("badkartan", map.getStringExtra("map_name"));
		// The default here is true, so a false result shows the extra was set to false.
		assertFalse(map.getBooleanExtra("search_mode", true));
		shadowOf(activity).clickMenuItem(R.id.settings);
		assertEquals(Settings.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void gpsIsChosenOnlyWhenEnabledAndStrictlyNewer() throws Exception {
		TestSupport.useServer();
		// Both fixes are stamped 5000. GPS is not strictly newer, so the network fix wins and
		// Bergshamra strandbad is nearest.
		locations().setLastKnownLocation(NETWORK_PROVIDER, location(NETWORK_PROVIDER, 59.3795, 18.0952, 5000));
		locations().setLastKnownLocation(GPS_PROVIDER, location(GPS_PROVIDER, 59.3603, 18.0008, 5000));
		Intent intent = site("badkartan", "Badkartan.se");
		assertEquals("Bergshamra strandbad", nearest(Robolectric.buildActivity(VenueList.class, intent).setup().get().getListView()));

		// At 5001 the GPS fix is strictly newer, so its position near Solna simhall is used.
		locations().setLastKnownLocation(GPS_PROVIDER, location(GPS_PROVIDER, 59.3603, 18.0008, 5001));
		assertEquals("Solna simhall", nearest(Robolectric.buildActivity(VenueList.class, intent).setup().get().getListView()));

		// With the GPSEnabled preference off, the network fix is used again even though the GPS
		// fix is newer; commit writes it before the next activity reads it.
		android.preference.PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putBoolean("GPSEnabled", false).commit();
		assertEquals("Bergshamra strandbad", nearest(Robolectric.buildActivity(VenueList.class, intent).setup().get().getListView()));
	}

	@Test
	public void gpsStatusListenersEndWithTheirScreens() {
		TestSupport.useServer();
		// Extracts the test's own shadow, whose set records each GpsStatus listener added and
		// removed.
		ShadowGpsStatusLocationManager gps = Shadow.extract(RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE));
		// One intent carries the site, position and name extras, so the same intent can start all
		// three screens.
		Intent intent = site("badkartan", "Badkartan.se").putExtra("latitude", "59.37").putExtra("longitude", "18.09").putExtra("name", "Kafé Ett");
		List<ActivityController<?>> screens = List.of(Robolectric.buildActivity(VenueList.class, intent).setup(),
				Robolectric.buildActivity(VenueMap.class, intent).setup(), Robolectric.buildActivity(VenueDetailsMap.class, intent).setup());
		// Three screens give three listeners; the set counts a listener that is added twice only
		// once.
		assertEquals(3, gps.gpsStatusListeners.size());
		for (ActivityController<?> screen : screens)
			screen.pause().stop().destroy();
		assertEquals(0, gps.gpsStatusListeners.size());
	}

	@Test
	public void serviceDownShowsTheErrorDialogAndNoProviderAlertShowsOnce() throws Exception {
		TestSupport.useNoServer();
		// With both providers off, VenueList shows its no-provider alert while it is set up.
		locations().setProviderEnabled(GPS_PROVIDER, false);
		locations().setProviderEnabled(NETWORK_PROVIDER, false);
		Robolectric.setupActivity(Main.class);
		VenueList activity = Robolectric.buildActivity(VenueList.class, site("badkartan", "Badkartan.se")).setup().get();
		List<Dialog> shown = ShadowDialog.getShownDialogs();
		// The alert is shown during setup, so it is the first dialog, before the failed download
		// finishes.
		assertTrue(shadowOf((AlertDialog) shown.get(0)).getMessage().toString().startsWith("Varken GPS- eller nätpositionering"));
		// Once the alert has been shown, its setting is off, so it does not appear again.
		assertFalse(Settings.getShowProviderAlert(activity));

		// The connection error dialog appears only after the download fails, as the second dialog
		// shown.
		waitUntil(() -> shown.size() == 2);
		AlertDialog error = (AlertDialog) shown.get(1);
		assertEquals(activity.getString(R.string.conn_error_message), shadowOf(error).getMessage().toString());
		// Pressing the positive button finishes the activity.
		error.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitUntil(activity::isFinishing);
	}
}
