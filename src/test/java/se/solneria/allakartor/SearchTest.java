/*
 * Covers address search on the venue list. A query that matches one address moves the list to the
 * venues near it. Several matches open SearchResult, and the chosen address is handed back as an
 * activity result. No match shows a dialog, and after it is dismissed a new location fix drives
 * the list again. The search intent is delivered the way the manifest routes it, to the running
 * VenueList.
 */
package se.solneria.allakartor;

import static android.location.LocationManager.NETWORK_PROVIDER;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static se.solneria.allakartor.TestSupport.site;
import static se.solneria.allakartor.TestSupport.waitUntil;
import static se.solneria.allakartor.VenueListTest.location;
import static se.solneria.allakartor.VenueListTest.locations;
import static se.solneria.allakartor.VenueListTest.nearest;
import static se.solneria.allakartor.VenueListTest.waitForNearest;

import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.widget.ListView;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class SearchTest {

	/** Opens the search as the menu does; the query comes back as the manifest routes it. */
	static void search(ActivityController<VenueList> controller, String query) throws Exception {
		// Checks the manifest first. Single-top launch makes a search reach the running activity
		// through onNewIntent instead of starting a new one, and the searchable metadata names the
		// search configuration.
		Context app = RuntimeEnvironment.getApplication();
		ComponentName component = new ComponentName(app, VenueList.class);
		ActivityInfo info = app.getPackageManager().getActivityInfo(component, PackageManager.GET_META_DATA);
		assertEquals(ActivityInfo.LAUNCH_SINGLE_TOP, info.launchMode);
		assertEquals(R.xml.searchable, info.metaData.getInt("android.app.searchable"));
		Intent search = new Intent(Intent.ACTION_SEARCH).setPackage(app.getPackageName());
		// At least one activity in the package must answer ACTION_SEARCH, and it must be
		// VenueList.
		assertTrue(app.getPackageManager().queryIntentActivities(search, 0).stream().anyMatch(r -> r.activityInfo.name.equals(VenueList.class.getName())));
		shadowOf(controller.get()).clickMenuItem(R.id.search);
		// Delivers the query as a new intent to the existing activity, as the system would after
		// the search menu item is used.
		controller.newIntent(new Intent(search).setComponent(component).putExtra(SearchManager.QUERY, query));
	}

	@Test
	public void oneOrSeveralMatchingAddressesGiveTheVenuesNearThem() throws Exception {
		TestSupport.useServer();
		ActivityController<VenueList> controller = Robolectric.buildActivity(VenueList.class, site("badkartan", "Badkartan.se")).setup();
		VenueList activity = controller.get();
		ListView list = activity.getListView();
		// Before any search, the first row is the venue nearest the simulated location.
		assertEquals("Bergshamra strandbad", nearest(list));

		search(controller, "Bergshamra");
		// A single matching address moves the list at once.
		waitForNearest(list, "Ekhagens badplats");

		search(controller, "Storgatan");
		// Several matches start SearchResult for a result. The test builds that screen from the
		// started intent, picks the second address, and passes its result code and intent back to
		// the list.
		waitUntil(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
		ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
		SearchResult result = Robolectric.buildActivity(SearchResult.class, started.intent).setup().get();
		assertEquals(List.of("Storgatan 1, Solna ", "Storgatan 10, Sundbyberg "), TestSupport.column(result.getListView(), android.R.id.text1));
		shadowOf(result.getListView()).performItemClick(1);
		shadowOf(activity).receiveResult(started.intent, shadowOf(result).getResultCode(), shadowOf(result).getResultIntent());
		waitForNearest(list, "Solna simhall");
	}

	@Test
	public void noMatchingAddressGoesBackToTheVenuesNearTheUser() throws Exception {
		TestSupport.useServer();
		ActivityController<VenueList> controller = Robolectric.buildActivity(VenueList.class, site("badkartan", "Badkartan.se")).setup();
		ListView list = controller.get().getListView();
		assertEquals("Bergshamra strandbad", nearest(list));

		search(controller, "Kungsgatan");
		// No match shows a dialog, while the list still holds the earlier venues and stays usable.
		waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog noMatch = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Inga träffar", shadowOf(noMatch).getTitle().toString());
		shadowOf(list).performItemClick(0);
		assertEquals("Bergshamra strandbad", shadowOf(controller.get()).getNextStartedActivity().getStringExtra("name"));
		noMatch.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitUntil(() -> !noMatch.isShowing());
		// After the dialog is dismissed, a new network fix moves the list to the venues near it.
		locations().simulateLocation(location(NETWORK_PROVIDER, 59.3603, 18.0008, 2000));
		waitForNearest(list, "Solna simhall");
	}
}
