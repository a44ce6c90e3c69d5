/*
 * Wraps the Flurry analytics agent in static methods, so activities can open and close sessions
 * and record named events without touching the agent directly. start and stop pair with an
 * activity's onStart and onStop, as CreateUser does. Each map or venue event builds a fresh map
 * keyed by the MapName and VenueName constants. It sends that map with the event name and echoes
 * the values to the debug log.
 */
package se.solneria.allakartor;

import android.content.Context;
import android.util.Log;

import com.flurry.android.FlurryAgent;

import java.util.HashMap;
import java.util.Map;

public class FlurryLogging {
	/**
	 * Passed to the agent on each session start.
	 */
	final static private String FLURRY_API_KEY = "YOUR_FLURRY_API_KEY";
	
	final static private String EVENT_CREATE_USER = "CreateUser";
	final static private String EVENT_VENUE_LIST_VIEWED = "VenueListViewed";
	final static private String EVENT_VENUE_MAP_VIEWED = "VenueMapViewed";
	final static private String EVENT_VENUE_DETAILS_MAP_VIEWED = "VenueDetailsMapViewed";
	final static private String EVENT_VENUE_IMAGES_VIEWED = "VenueImagesViewed";
	final static private String EVENT_WRITE_VENUE_REVIEW = "WriteVenueReview";
	final static private String EVENT_UPLOAD_VENUE_IMAGE = "UploadVenueImage";
	final static private String EVENT_VENUE_DETAILS_VIEWED = "VenueDetailsViewed";
	
	/**
	 * Parameter keys shared by every event that takes arguments, so all such events report under
	 * the same names.
	 */
	final static private String EVENT_PARAMETER_MAP_NAME = "MapName";
	final static private String EVENT_PARAMETER_VENUE_NAME = "VenueName";
	
	static public void start(Context context) {
		FlurryAgent.onStartSession(context, FLURRY_API_KEY);
	}

	static public void stop(Context context) {
		FlurryAgent.onEndSession(context);
	}
	
	/**
	 * Sent with no parameters; CreateUser calls it only after a confirmed account creation.
	 */
	static public void logCreateUserEvent() {
		FlurryAgent.onEvent(EVENT_CREATE_USER);
	}

	/**
	 * Only the map name is attached, and the same value goes to the debug log under the
	 * FlurryLogging tag.
	 */
	static public void logVenueListViewedEvent(String mapName) {
		Map<String, String> params = new HashMap<String,String>();
		params.put(EVENT_PARAMETER_MAP_NAME, mapName);
		
		FlurryAgent.onEvent(EVENT_VENUE_LIST_VIEWED, params);
		Log.d("FlurryLogging", mapName);
	}
	
	static public void logVenueMapViewedEvent(String mapName) {
		Map<String, String> params = new HashMap<String,String>();
		params.put(EVENT_PARAMETER_MAP_NAME, mapName);

		FlurryAgent.onEvent(EVENT_VENUE_MAP_VIEWED, params);
		Log.d("FlurryLogging", mapName);
	}
	
	/**
	 * Puts both the venue name and the map name in the map. The other two-argument events follow
	 * the same pattern with their own event name.
	 */
	static public void logVenueDetailsMapViewedEvent(String mapName, String venueName) {
		Map<String, String> params = new HashMap<String,String>();
		params.put(EVENT_PARAMETER_VENUE_NAME, venueName);
		params.put(EVENT_PARAMETER_MAP_NAME, mapName);
		
		FlurryAgent.onEvent(EVENT_VENUE_DETAILS_MAP_VIEWED, params);
		Log.d("FlurryLogging", mapName + ", " + venueName);
	}
	
	static public void logVenueImagesViewedEvent(String mapName, String venueName) {
		Map<String, String> params = new HashMap<String,String>();
		params.put(EVENT_PARAMETER_VENUE_NAME, venueName);
		params.put(EVENT_PARAMETER_MAP_NAME, mapName);
		
		FlurryAgent.onEvent(EVENT_VENUE_IMAGES_VIEWED, params);
		Log.d("FlurryLogging", mapName + ", " + venueName);
	}
	
	static public void logWriteVenueReviewEvent(String mapName, String venueName) {
		Map<String, String> params = new HashMap<String,String>();
		params.put(EVENT_PARAMETER_VENUE_NAME, venueName);
		params.put(EVENT_PARAMETER_MAP_NAME, mapName);
		
		FlurryAgent.onEvent(EVENT_WRITE_VENUE_REVIEW, params);
		Log.d("FlurryLogging", mapName + ", " + venueName);
	}
	
	static public void logUploadVenueImageEvent(String mapName, String venueName) {
		Map<String, String> params = new HashMap<String,String>();
		params.put(EVENT_PARAMETER_VENUE_NAME, venueName);
		params.put(EVENT_PARAMETER_MAP_NAME, mapName);
		
		FlurryAgent.onEvent(EVENT_UPLOAD_VENUE_IMAGE, params);
		Log.d("FlurryLogging", mapName + ", " + venueName);
	}
	
	static public void logVenueDetailsViewedEvent(String mapName, String venueName) {
		Map<String, String> params = new HashMap<String,String>();
		params.put(EVENT_PARAMETER_VENUE_NAME, venueName);
		params.put(EVENT_PARAMETER_MAP_NAME, mapName);
		
		FlurryAgent.onEvent(EVENT_VENUE_DETAILS_VIEWED, params);
		Log.d("FlurryLogging", mapName + ", " + venueName);		
	}
}
