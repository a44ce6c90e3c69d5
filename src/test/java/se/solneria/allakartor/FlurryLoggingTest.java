/*
 * Checks that VenueDetailsMap reports, in order, a session start, one viewed event carrying the
 * map title and venue name from its intent extras, and a session end. These reports are read back
 * as messages logged under the FlurryAgent tag. Only create, start and stop are run.
 */
package se.solneria.allakartor;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class FlurryLoggingTest {

	@Test
	public void screenStartAndStopReachTheAnalyticsService() {
		Intent intent = new Intent(Intent.ACTION_MAIN).putExtra("latitude", "59.37").putExtra("longitude", "18.09")
				.putExtra("name", "Kafé Ett").putExtra("map_title", "Cafekartan.se");
		Robolectric.buildActivity(VenueDetailsMap.class, intent).create().start().stop();
		List<String> logged = new ArrayList<String>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("FlurryAgent"))
			logged.add(item.msg);
		assertEquals(List.of("start session VenueDetailsMap",
				"event VenueDetailsMapViewed {MapName=Cafekartan.se, VenueName=Kafé Ett}",
				"end session VenueDetailsMap"), logged);
	}
}
