/*
 * Checks that the site filter preference is a multi-select list. The dialog starts with the stored
 * sites checked, and after one more site is checked, the stored value and Main's list both follow.
 * The filter is first stored under the current sites version so that Main keeps it.
 */
package se.solneria.allakartor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.widget.ListView;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

	@Test
	public void checkedSitesAreStoredAndListedByMain() {
		// Version 3 is current, so this filter is not reset.
		MainTest.storeFilter(3, "cafekartan");
		Settings settings = Robolectric.setupActivity(Settings.class);
		assertTrue(((CheckBoxPreference) settings.findPreference("GPSEnabled")).isChecked());
		Preference filter = settings.findPreference("FilterMainMenu3");
		assertTrue(filter instanceof ListPreferenceMultiSelect);

		ListView rows = settings.getListView();
		// Finds the filter's row by identity rather than by a fixed position, then clicks it to
		// open the dialog.
		for (int i = 0; i < rows.getAdapter().getCount(); i++)
			if (rows.getAdapter().getItem(i) == filter)
				shadowOf(rows).performItemClick(i);
		// Runs the posted work so the dialog is showing before it is read.
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		ListView choices = dialog.getListView();
		assertEquals(13, choices.getAdapter().getCount());
		// Row 1 is checked because its value is in the stored filter.
		assertTrue(choices.isItemChecked(1));
		shadowOf(choices).performItemClick(9); // Sushikartan.se
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();

		// Checked values are stored in entry order, joined by the separator.
		assertEquals("cafekartanOV=I=XseparatorX=I=VOsushikartan", Settings.getFilterMainMenu(settings));
		assertEquals(List.of("Cafekartan.se", "Sushikartan.se"), MainTest.titles(Robolectric.setupActivity(Main.class).getListView()));
	}
}
