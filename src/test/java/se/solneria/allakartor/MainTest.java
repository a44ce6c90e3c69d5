/*
 * Checks the site list in Main. A fresh install lists all sites in a fixed order, and a stored
 * multi-select filter narrows that list. Tapping a row starts VenueList with the site's name and
 * title. A filter stored under an older sites version is ignored.
 */
package se.solneria.allakartor;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.ListView;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainTest {

	static List<String> titles(ListView list) {
		// Reads the title text of every row, in list order.
		return TestSupport.column(list, R.id.main_title);
	}

	/** Stores the site filter as a given version of Main left it. */
	static void storeFilter(int sitesVersion, String filter) {
		// Both values are written before Main starts, because Main reads them when it is created.
		Settings.setSitesVersion(RuntimeEnvironment.getApplication(), sitesVersion);
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("FilterMainMenu3", filter).commit();
	}

	@Test
	public void freshInstallListsAllSitesInOrder() {
		Main main = Robolectric.setupActivity(Main.class);
		List<String> titles = titles(main.getListView());
		assertEquals(13, titles.size());
		assertEquals("Badkartan.se", titles.get(0));
		assertEquals("Pizzakartan.se", titles.get(7));
		assertEquals("Wifikartan.se", titles.get(12));
	}

	@Test
	public void narrowedFilterListsThoseSitesAndTapOpensVenueList() {
		// The names are joined with the multi-select separator. An unknown name is skipped, and
		// the rows keep the site order rather than the order of the filter.
		storeFilter(3, "wifikartanOV=I=XseparatorX=I=VOcafekartanOV=I=XseparatorX=I=VOnone");
		Main main = Robolectric.setupActivity(Main.class);
		ListView list = main.getListView();
		assertEquals(List.of("Cafekartan.se", "Wifikartan.se"), titles(list));

		shadowOf(list).performItemClick(1);
		Intent next = shadowOf(main).getNextStartedActivity();
		assertEquals(VenueList.class.getName(), next.getComponent().getClassName());
		assertEquals("wifikartan", next.getStringExtra("map_name"));
		assertEquals("Wifikartan.se", next.getStringExtra("map_title"));
	}

	@Test
	public void olderSitesVersionResetsTheFilter() {
		// A stored version lower than 3 makes Main drop the filter and list all 13 sites.
		storeFilter(2, "wifikartan");
		assertEquals(13, titles(Robolectric.setupActivity(Main.class).getListView()).size());
	}
}
