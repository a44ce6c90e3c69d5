/*
 * Keeps the app's stored settings in the default shared preferences and shows the settings screen.
 * Each static getter reads one key and returns a fallback when the key is absent. Each setter
 * writes one key and commits it at once, so a read right afterwards sees the new value. The screen
 * builds its preference items from R.layout.settings. Main uses the site filter, the site version
 * and the provider-alert flag through these methods.
 */
package se.solneria.allakartor;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

public class Settings extends PreferenceActivity {
	
	@Override
	protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.layout.settings);
		CharSequence currentTitle = getTitle();
		// Appends a fixed label to the screen's current title, so the bar shows that title
		// followed by the settings label.
		setTitle(currentTitle+" - Inst\u00e4llningar");
	}
	
	public static String getUsername(Context context) {
		// The username is stored under the key useremail; an empty string comes back when none has
		// been stored.
		return PreferenceManager.getDefaultSharedPreferences(context).getString("useremail", "");
	}
	
    public static String getPassword(Context context) {
    	return PreferenceManager.getDefaultSharedPreferences(context).getString("password", "");
	}
    
    public static void setUsername(Context context, String username) {
    	SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
		editor.putString("useremail", username);
		editor.commit();
	}
    
    public static void setPassword(Context context, String password) {
    	SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
		editor.putString("password", password);
		editor.commit();
	}
    
    public static int getSitesVersion(Context context) {
    	// Returns 0 when never stored, which is below any positive SITES_VERSION, so Main resets
    	// the filter on the first launch.
    	return PreferenceManager.getDefaultSharedPreferences(context).getInt("sitesVersion", 0);
	}
    
    public static void setSitesVersion(Context context, int version) {
    	SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
		editor.putInt("sitesVersion", version);
		editor.commit();
	}
    
    public static String getFilterMainMenu(Context context) {
    	// Read under the same key that setDefaultFilterMainMenu writes; changing one key string
    	// without the other means the stored filter is no longer found.
    	return PreferenceManager.getDefaultSharedPreferences(context).getString("FilterMainMenu3", "");
	}
    
    public static void setDefaultFilterMainMenu(Context context) {   	
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
		// Stores all thirteen site names joined by one fixed separator token; this is the string
		// Main passes to parseStoredValue, so a name left out here hides that site after a reset.
		editor.putString("FilterMainMenu3", "badkartanOV=I=XseparatorX=I=VO" +
				"cafekartanOV=I=XseparatorX=I=VO" +
				"campingkartanOV=I=XseparatorX=I=VO" +
				"flygkartanOV=I=XseparatorX=I=VO" +
				"gymnasiekartanOV=I=XseparatorX=I=VO" +
				"hotellkartanOV=I=XseparatorX=I=VO" +
				"kyrkokartanOV=I=XseparatorX=I=VO" +
				"pizzakartanOV=I=XseparatorX=I=VO" +
				"restaurangkartanOV=I=XseparatorX=I=VO" +
				"sushikartanOV=I=XseparatorX=I=VO" +
				"vandrarhemskartanOV=I=XseparatorX=I=VO" +
				"vintagekartanOV=I=XseparatorX=I=VO" +
				"wifikartan");
		editor.commit();
	}
    
    public static boolean getGPSEnabled(Context context) {
    	// Returns true when the key was never stored.
    	return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("GPSEnabled", true);
    }
    
    public static boolean getShowProviderAlert(Context context) {
    	// Returns false when the key was never stored; Main sets it to true each time its screen
    	// is created.
    	return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("ShowProviderAlert", false);
    }
    
    public static void setShowProviderAlert(Context context, boolean show) {
    	SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
		editor.putBoolean("ShowProviderAlert", show);
		editor.commit();
	}
}
