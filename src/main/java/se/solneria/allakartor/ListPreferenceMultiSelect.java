package se.solneria.allakartor;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.preference.ListPreference;
import android.util.AttributeSet;

import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

/**
 * A list preference whose dialog lets several entries be checked. The checked values are stored
 * joined by SEPARATOR.
 */
public class ListPreferenceMultiSelect extends ListPreference {
	private static final String SEPARATOR = "OV=I=XseparatorX=I=VO";
	private boolean[] checkedEntries;

	public ListPreferenceMultiSelect(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/** Splits a stored value into its names; an empty value gives none. */
	public static String[] parseStoredValue(String value) {
		if (value == null || value.length() == 0)
			return new String[0];
		return value.split(Pattern.quote(SEPARATOR));
	}

	@Override
	protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
		CharSequence[] entryValues = getEntryValues();
		List<String> stored = Arrays.asList(parseStoredValue(getValue()));
		checkedEntries = new boolean[entryValues.length];
		for (int i = 0; i < entryValues.length; i++)
			checkedEntries[i] = stored.contains(entryValues[i].toString());
		builder.setMultiChoiceItems(getEntries(), checkedEntries, new DialogInterface.OnMultiChoiceClickListener() {
			public void onClick(DialogInterface dialog, int which, boolean isChecked) {
				checkedEntries[which] = isChecked;
			}
		});
	}

	@Override
	protected void onDialogClosed(boolean positiveResult) {
		// ListPreference's own handling would store its single choice, so it is not called.
		if (!positiveResult)
			return;
		CharSequence[] entryValues = getEntryValues();
		StringBuilder value = new StringBuilder();
		for (int i = 0; i < entryValues.length; i++) {
			if (checkedEntries[i]) {
				if (value.length() > 0)
					value.append(SEPARATOR);
				value.append(entryValues[i]);
			}
		}
		if (callChangeListener(value.toString()))
			setValue(value.toString());
	}
}
