package se.solneria.allakartor;

import static android.location.LocationManager.NETWORK_PROVIDER;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static se.solneria.allakartor.TestSupport.site;
import static se.solneria.allakartor.TestSupport.waitUntil;
import static se.solneria.allakartor.VenueListTest.location;
import static se.solneria.allakartor.VenueListTest.locations;

import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.DialogInterface;
import android.content.Intent;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class VenueMapTest {

	/**
	 * The cast truncates toward zero rather than rounding.
	 */
	static int e6(double degrees) {
		return (int) (degrees * 1E6);
	}

	@Test
	public void marksTheVenuesAndTheUserAndZoomsOnThem() throws Exception {
		TestSupport.useServer();
		// The fix is set before setup, so the user marker has a point from the start.
		locations().setLastKnownLocation(NETWORK_PROVIDER, location(NETWORK_PROVIDER, 59.3603, 18.0008, 1000));
		ActivityController<VenueMap> controller = Robolectric.buildActivity(VenueMap.class, site("pizzakartan", "Pizzakartan.se")).setup();
		MapView map = (MapView) controller.get().findViewById(R.id.venue_mapview);
		// The venue overlay is at index 0 and the user overlay at index 1.
		ItemizedOverlay venues = (ItemizedOverlay) map.getOverlays().get(0);
		ItemizedOverlay user = (ItemizedOverlay) map.getOverlays().get(1);
		waitUntil(() -> venues.size() == 3);
		assertEquals("Pizzeria Napoli Nord", venues.createItem(0).getSnippet());
		assertEquals(new GeoPoint(e6(59.3603), e6(18.0008)), user.createItem(0).getPoint());
		// The box around the venues (59.3338..59.3802, 18.0015..18.0991) and the user (18.0008).
		assertEquals(new GeoPoint((e6(59.3802) + e6(59.3338)) / 2, (e6(18.0991) + e6(18.0008)) / 2), map.getMapCenter());
		// The box runs from the southmost venue to the northmost one. In longitude the user's
		// 18.0008 lies west of every venue, so it sets the western edge in place of 18.0015.
		assertEquals(e6(59.3802) - e6(59.3338), map.getLatitudeSpan());
		assertEquals(e6(18.0991) - e6(18.0008), map.getLongitudeSpan());

		// The stub overlay finds the item whose point equals the tapped one and calls onTap(2),
		// which toasts that item's snippet.
		map.getOverlays().get(0).onTap(venues.createItem(2).getPoint(), map);
		assertEquals(venues.createItem(2).getSnippet(), ShadowToast.getTextOfLatestToast());

		// The new fix makes a different pizzeria the first item.
		locations().simulateLocation(location(NETWORK_PROVIDER, 59.3795, 18.0952, 2000));
		waitUntil(() -> "Pizzeria Bella Vista".equals(venues.createItem(0).getSnippet()));

		shadowOf(controller.get()).clickMenuItem(R.id.search);
		// A search intent with an address puts the map in search mode: the user marker goes away,
		// and the box falls back to the venues alone, with 18.0015 as its western edge.
		controller.newIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "Storgatan 10, Sundbyberg"));
		waitUntil(() -> user.size() == 0);
		assertEquals("Pizzeria Napoli Nord", venues.createItem(0).getSnippet());
		assertEquals(new GeoPoint((e6(59.3802) + e6(59.3338)) / 2, (e6(18.0991) + e6(18.0015)) / 2), map.getMapCenter());

		// Recreation builds a new map and new overlays, so the test waits on the new venue
		// overlay.
		controller.recreate();
		ItemizedOverlay again = (ItemizedOverlay) ((MapView) controller.get().findViewById(R.id.venue_mapview)).getOverlays().get(0);
		waitUntil(() -> again.size() == 3);
		assertEquals("Pizzeria Napoli Nord", again.createItem(0).getSnippet());
	}

	@Test
	public void serviceDownShowsTheErrorDialog() throws Exception {
		TestSupport.useNoServer();
		VenueMap activity = Robolectric.buildActivity(VenueMap.class, site("pizzakartan", "Pizzakartan.se")).setup().get();
		// The dialog appears only after the download to port 9 fails, so the test waits for it.
		waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(activity.getString(R.string.conn_error_header), shadowOf(error).getTitle().toString());
		error.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitUntil(activity::isFinishing);
	}
}
