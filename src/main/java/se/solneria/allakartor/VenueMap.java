/*
 * Shows a map of venues for the map named by the starting intent, and refreshes it when the device
 * location changes or the user searches for an address. Every refresh goes through
 * startViewVenuesThread, which starts a background thread that runs getVenues. That method
 * downloads JSON, builds fresh lists and posts them to the UI thread, where only the newest
 * thread's result is kept. returnRes then draws markers, opens the address list or shows an error
 * dialog. Location listening depends on searchMode: updates are registered outside search mode,
 * removed in onPause and when a search starts, and registered again when the user goes back to
 * their own location.
 */
package se.solneria.allakartor;

import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.Window;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.google.android.maps.OverlayItem;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity is its own LocationListener, so onLocationChanged receives both network and GPS
 * fixes. Every registration asks for at least 30000 ms and 10 m between updates.
 */
public class VenueMap extends MapActivity implements LocationListener{
	
	private String mapName;
	private String mapTitle;
	
	private MapView mapView;
	private List<Overlay> mapOverlays;
	
	private ItemizedOverlay venuesOverlay;
	private ItemizedOverlay locationOverlay;
	
	private MapController mc;
	
	private LocationManager mgr;
	/**
	 * Provider whose fixes onLocationChanged accepts and that later re-registrations use. It
	 * starts as whichever provider has the newer last known fix.
	 */
	private String best;
	private Location location;
	/**
	 * Set when the GPS reports its first fix while GPS is enabled in Settings. From then on, a
	 * network fix no longer switches best back to the network provider.
	 */
	private boolean firstFix = false;
	
	private Runnable viewVenues;
	/**
	 * Thread started by the most recent startViewVenuesThread call; results posted by any other
	 * thread are ignored.
	 */
	private Thread newestDownload;
	private boolean downloadSuccessful = false;
	private boolean searchMode = false;
	private String errorMessage = null;
	private String queryStr = null;
	/**
	 * When true, the next venue result may zoom the map and, when a location is known, recenter
	 * it. Set again by a new search, a chosen address or the my-location menu item.
	 */
	private boolean updateMap = true;
    
    private ArrayList<Venue> m_venues;
    private ArrayList<String> m_addresses;
    
    /**
     * On the first GPS fix, best switches to GPS only if GPS is enabled in Settings; the other
     * events are only logged.
     */
    private final GpsStatus.Listener onGpsStatusChange = new GpsStatus.Listener() {

    	public void onGpsStatusChanged(int event) {
    		switch (event){
    		case GpsStatus.GPS_EVENT_STARTED:
    			Log.d("GPS", "GPS_EVENT_STARTED");
    			break;
    		case GpsStatus.GPS_EVENT_STOPPED:
    			Log.d("GPS", "GPS_EVENT_STOPPED");
    			break;
    		case GpsStatus.GPS_EVENT_FIRST_FIX:
    			Log.d("GPS", "GPS_EVENT_FIRST_FIX");
    			if(!Settings.getGPSEnabled(VenueMap.this))
    				break;
    			Log.d("Best provider:", "gps");
    			best = LocationManager.GPS_PROVIDER;
    			firstFix = true;
    			break;
    		default:
    				break;
    		}
    	}   
    };
    
    /**
     * Runs on the UI thread after each accepted download and picks one outcome: draw venues if
     * there are any, else open SearchResult with the address list, else possibly show an error
     * dialog.
     */
    private Runnable returnRes = new Runnable() {

        public void run() {
            if (m_venues != null && m_venues.size() > 0){
            	venuesOverlay.clearOverlays();
                // Coordinates arrive as strings and are scaled to microdegrees for GeoPoint; for
                // example, latitude 59.5 becomes 59500000. A string that is not a number makes
                // parseDouble throw here.
                for(int i=0;i<m_venues.size();i++){
            		String strLat = m_venues.get(i).getLatitude();
            		String strLng = m_venues.get(i).getLongitude();
            		double lat = Double.parseDouble(strLat);
            		double lng = Double.parseDouble(strLng);
                	GeoPoint p = new GeoPoint((int)(lat * 1E6), (int)(lng * 1E6));         	
                	OverlayItem overlayitem = new OverlayItem(p, "", m_venues.get(i).getName());
                	venuesOverlay.addOverlay(overlayitem);
                }
                
                // The own-position marker is redrawn only outside search mode, so during a search
                // it disappears and the map follows the venues alone.
                locationOverlay.clearOverlays();
                if(searchMode == false && location != null){
                	double lat = location.getLatitude();
                	double lng = location.getLongitude();
                	
                	GeoPoint p = new GeoPoint((int)(lat * 1E6), (int)(lng * 1E6));         	
                	OverlayItem overlayitem = new OverlayItem(p, "", "");
                	locationOverlay.addOverlay(overlayitem);
                	if(updateMap){
                		// Recentering waits for updateMap, so a routine location refresh leaves
                		// the view where the user put it.
                		mc.animateTo(venuesOverlay.getCenter(p));
                	}
                }
                else{
                	// In search mode, or before any location is known, the map recenters on the
                	// venues on every result, whatever updateMap says.
                	mc.animateTo(venuesOverlay.getCenter());
                }    

        		if(updateMap){
	                mc.zoomToSpan(venuesOverlay.getLatSpan(), venuesOverlay.getLonSpan());
        		}
                
                mapView.invalidate();
                // Cleared after a venue result, so later location-driven refreshes only move
                // markers.
                updateMap = false;
            } 
            else{
            	// Display result of address search
                if (m_addresses != null && m_addresses.size() > 0){
                	// Request code 1: onActivityResult reads the chosen address back and searches
                	// with it.
                	Intent i = new Intent(VenueMap.this, SearchResult.class);
                	i.putExtra("map_title", mapTitle);
                	i.putExtra("map_name", mapName);
                	i.putStringArrayListExtra("addresses", m_addresses);
                    startActivityForResult(i, 1);
            	}
            	else{
            		// Shown when the downloader reported failure, and OK finishes this activity.
            		// The isDestroyed check keeps a dialog from being built for an activity that
            		// is already gone.
            		if(downloadSuccessful == false && !isDestroyed()){
            			new AlertDialog.Builder(VenueMap.this)
            				.setTitle(getString(R.string.conn_error_header))
            				.setMessage(getString(R.string.conn_error_message))
            				.setPositiveButton(getString(R.string.conn_error_button), 
            							new DialogInterface.OnClickListener() {
            								public void onClick(DialogInterface dialog, int whichButton) {
            									setResult(RESULT_OK);
            									finish();
            								}
            								})
            				.show();
            		}
            		else if(errorMessage != null){
            			// A search with no hits is recognised by its error text. OK leaves search
            			// mode, resumes location updates on best and reloads venues around the
            			// stored location.
            			if(errorMessage.contains("No matching addresses") && !isDestroyed()){
            				new AlertDialog.Builder(VenueMap.this)
	            				.setTitle("Inga träffar")
	            				.setMessage("Försök att söka på något annat")
	            				.setPositiveButton("OK", 
	            							new DialogInterface.OnClickListener() {
	            								public void onClick(DialogInterface dialog, int whichButton) {
	            									setResult(RESULT_OK);
	            									searchMode = false;
	            									mgr.requestLocationUpdates(best, 30000, 10, VenueMap.this);
	            									startViewVenuesThread(null);
	            								}
	            								})
	            				.show();
            			}
            		}
            	}
            }
            
            // Reached by every branch above, so the spinner stops for venues, addresses and errors
            // alike.
            setProgressBarIndeterminateVisibility(false);
        }
    };
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Must come before super.onCreate and setContentView, because window features can only be
        // requested before content is added.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
    	super.onCreate(savedInstanceState);
        setContentView(R.layout.venue_map);

        // Restored state wins over the intent extras, so recreation keeps the current search mode
        // and query. On a first start, the starting intent must carry extras.
        if(savedInstanceState != null){
        	mapName = savedInstanceState.getString("map_name");
        	mapTitle = savedInstanceState.getString("map_title");
        	searchMode = savedInstanceState.getBoolean("search_mode");
        	queryStr = savedInstanceState.getString("query");
        }
        else{
	        Bundle extras = getIntent().getExtras();
	    	mapName = extras.getString("map_name");
	    	mapTitle = extras.getString("map_title");
	    	searchMode = extras.getBoolean("search_mode");
	    	queryStr = extras.getString("query");
        }
    	setTitle(mapTitle);

        mapView = (MapView) findViewById(R.id.venue_mapview);
        mapView.setBuiltInZoomControls(true);
        mc = mapView.getController();
        
        mapOverlays = mapView.getOverlays();
        // The venue overlay gets this activity as an extra argument and the location overlay does
        // not. Both are added once here and afterwards only cleared and refilled in returnRes.
        venuesOverlay = new ItemizedOverlay(this.getResources().getDrawable(R.drawable.marker), this);
        locationOverlay = new ItemizedOverlay(this.getResources().getDrawable(R.drawable.mylocation));
        mapOverlays.add(venuesOverlay);
        mapOverlays.add(locationOverlay);
        
        // Aquire a reference to the system Location Manager
        mgr = (LocationManager) getSystemService(LOCATION_SERVICE);
        
        firstFix = false;
        
        // Compare time for last known location of each provider
    	long gpsTime = 0;
    	long networkTime = 0;
    	Location gpsLastKnown = mgr.getLastKnownLocation(LocationManager.GPS_PROVIDER);
    	Location networkLastKnown = mgr.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
    	
    	if(networkLastKnown != null)
    		networkTime = networkLastKnown.getTime();
    	
    	if(gpsLastKnown != null && Settings.getGPSEnabled(VenueMap.this))
    		gpsTime = gpsLastKnown.getTime();
    	
    	if(gpsTime > networkTime){
    		Log.d("Best location:", LocationManager.GPS_PROVIDER);
    		best = LocationManager.GPS_PROVIDER;
    	}
    	else{
    		Log.d("Best location:", LocationManager.NETWORK_PROVIDER);
    		best = LocationManager.NETWORK_PROVIDER;
		}     
        
        // In search mode nothing is requested, so an incoming fix cannot replace the search
        // result.
        if(Settings.getGPSEnabled(this) && searchMode == false)
        	mgr.requestLocationUpdates(LocationManager.GPS_PROVIDER, 30000, 10, this);
		if(searchMode == false)
			mgr.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 30000, 10, this);
        // Added whatever the mode, and removed only in onDestroy.
        mgr.addGpsStatusListener(onGpsStatusChange);

        // Update map for last known location
        location = mgr.getLastKnownLocation(best);
        
        // queryStr is null unless a search was passed in. If one was, the first download is an
        // address search instead of a nearby search.
        startViewVenuesThread(queryStr);
    }
    
	/**
	 * Search requests arrive here when this activity is reused. Any other intent only stops the
	 * spinner.
	 */
	public void onNewIntent(Intent intent) {
    	super.onNewIntent(intent);

        String queryAction = intent.getAction();
        
    	setProgressBarIndeterminateVisibility(false);
        // If the Action is Search
        if (Intent.ACTION_SEARCH.equals(queryAction)) {
    		String queryString = intent.getStringExtra(SearchManager.QUERY);
    		Log.d("Search: ", queryString);
    		queryStr = queryString;
    		// A new search should move the map to its results.
    		updateMap = true;
    		startViewVenuesThread(queryString);
        }      
    }
    
    /**
     * Stores the same four keys that onCreate reads back.
     */
    public void onSaveInstanceState(Bundle savedInstanceState){
    	savedInstanceState.putString("map_name", mapName);
    	savedInstanceState.putString("map_title", mapTitle);
    	savedInstanceState.putBoolean("search_mode", searchMode);
    	savedInstanceState.putString("query", queryStr);
    	super.onSaveInstanceState(savedInstanceState);
    }
    
    @Override
    protected boolean isRouteDisplayed() {
        return false;
    }
    
	@Override
	protected void onResume() {
		super.onResume();

		// Same registration as in onCreate, so a screen left in search mode stays without location
		// updates after it resumes.
		if(searchMode == false){
			if(Settings.getGPSEnabled(this))
				mgr.requestLocationUpdates(LocationManager.GPS_PROVIDER, 30000, 10, this);
			mgr.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 30000, 10, this);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();

		// Drops both providers' registrations; onResume adds them back.
		mgr.removeUpdates(this);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		mgr.removeGpsStatusListener(onGpsStatusChange);
	}
	
	@Override
	protected void onStart() {
	   super.onStart();
	   // The analytics session follows onStart and onStop, and each start also logs one view of
	   // this map.
	   FlurryLogging.start(this);
	   
		FlurryLogging.logVenueMapViewedEvent(mapName);
	}
	
	@Override
	protected void onStop() {
	   super.onStop();
	   FlurryLogging.stop(this);
	}
	
	/**
	 * Until GPS has had its first fix, any network fix makes network the best provider. A GPS
	 * choice made in onCreate from an older last fix therefore gives way to live network fixes.
	 * Only fixes from best are stored and trigger a reload, so after firstFix a network fix is
	 * dropped.
	 */
	public void onLocationChanged(Location location) {
		// Don't update with network provider if first fix is from gps provider
		if(!firstFix && location.getProvider().equals(LocationManager.NETWORK_PROVIDER)){
			best = LocationManager.NETWORK_PROVIDER;
			Log.d("Best location:", LocationManager.NETWORK_PROVIDER);
		}
		
    	// Each accepted fix starts a new download. updateMap is left alone, so the view moves only
    	// if a move was already requested.
    	if(location.getProvider().equals(best)){
    		this.location = location;
    		startViewVenuesThread(null);
    	}
	}
    
	public void onProviderDisabled(String provider) {
	}

	public void onProviderEnabled(String provider) {
	}

	public void onStatusChanged(String provider, int status, Bundle extras) {
	}
    
    /**
     * Runs on a background thread. A null query asks for venues near the stored location; any
     * other query asks the server to match it as an address.
     */
    private void getVenues(String query){
        // Each call fills its own lists, which replace the fields on the UI thread.
        final ArrayList<Venue> venueList = new ArrayList<Venue>();
        final ArrayList<String> addressList = new ArrayList<String>();
        final Downloader dl = new Downloader();
        try{
        	// Fixed fallback coordinates, used while no location is known.
        	double longitude = 18.097916;
        	double latitude = 59.377638;
        	
        	if(location != null){
        		Log.d("Location", location.toString());
        		longitude = location.getLongitude();
        		latitude = location.getLatitude();
        	}
        	
    		String longitudeString = String.valueOf(longitude);
    		String latitudeString = String.valueOf(latitude);    
    		String url;
    		
    		if(query != null){
    			// The query is URL-encoded as UTF-8, while mapName and the coordinates go into the
    			// URL unencoded.
    			String encodedQuery = URLEncoder.encode(query, "UTF-8");
    			url = String.format("http://www.mapsite.example/api/?key=YOUR_API_KEY&webpage=%s&address=%s", mapName, encodedQuery);
    		}
    		else{
    			url = String.format("http://www.mapsite.example/api/?key=YOUR_API_KEY&webpage=%s&lat=%s&long=%s", mapName, latitudeString, longitudeString);
    		}
    		JSONObject jsono = dl.GetObject(url);
    		    		            		
    		// A response carries either venues or matching addresses, and venues are checked
    		// first. A null or different response leaves both lists empty, which sends returnRes
    		// to its error branch.
    		if(jsono != null && jsono.has("venues")){
	    		JSONArray jArr = jsono.getJSONArray("venues");

                venueList.clear();
                for(int i=0;i<jArr.length();i++){
                	Venue v = new Venue();
                	v.setId(jArr.getJSONObject(i).getString("venue_id"));
                	v.setName(jArr.getJSONObject(i).getString("name"));
                	v.setLatitude(jArr.getJSONObject(i).getString("latitude"));
                	v.setLongitude(jArr.getJSONObject(i).getString("longitude"));
                    venueList.add(v);
                }            	
            }
    		else if(jsono != null && jsono.has("matching_addresses")){
	    		JSONArray jArr = jsono.getJSONArray("matching_addresses");

                addressList.clear();
                for(int i=0;i<jArr.length();i++){
                	// The word Municipality is removed from each address name before it is listed.
                	addressList.add(jArr.getJSONObject(i).getString("name").replace("Municipality", ""));
                }            	
            }
            
        } catch (JSONException e) {
        	// After a parse or network error, whatever entries were already added stay in the
        	// lists, and a result is still posted, so the spinner stops.
        	e.printStackTrace();
		} catch (Exception e) {
			Log.e("BACKGROUND_PROC", String.valueOf(e.getMessage()));
        }
        // Captured here because the Runnable below runs on the UI thread, where currentThread
        // would be a different thread.
        final Thread download = Thread.currentThread();
        runOnUiThread(new Runnable() {
            public void run() {
                // Only the newest download's answer is shown; an older one that ends later is dropped.
                if (download != newestDownload)
                	return;
                m_venues = venueList;
                m_addresses = addressList;
                // Success flag and error text come from this call's own downloader, so they belong
                // to the same download as the lists.
                downloadSuccessful = dl.getDownloadSuccessful();
                errorMessage = dl.getErrorMessage();
                returnRes.run();
            }
        });
    }
 
    /**
     * Result from SearchResult. A positive result code carries the picked address, which is
     * searched with recentering allowed. Any other code leaves search mode and resumes updates on
     * best.
     */
    protected void onActivityResult(int requestCode,int resultCode, Intent data) {
		if(resultCode > 0){
			String address = data.getExtras().getString("address");
			queryStr = address;
			updateMap = true;
    		startViewVenuesThread(address);
    		Log.d("address: ", address);
		}
		else{
			searchMode = false;
			mgr.requestLocationUpdates(best, 30000, 10, this);
		}
	}
    
    @Override
    public boolean onSearchRequested() {
    	// Stops location updates so incoming fixes cannot replace the coming search result;
    	// searchMode also keeps onResume from registering them again.
    	super.onSearchRequested();
    	
    	searchMode = true;
        mgr.removeUpdates(this);
        return true;
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.venue_map_menu, menu);
        return true;
    }
    
    public boolean onOptionsItemSelected(MenuItem item)
    {
      boolean handled = false;

      switch (item.getItemId()) {
      case R.id.search:
        onSearchRequested ();
        handled = true;
        break;
      case R.id.my_location:
    	  // Leaves search mode, listens again on best only, and reloads around the stored location
    	  // with recentering allowed.
    	  searchMode = false;
		  mgr.requestLocationUpdates(best, 30000, 10, this);
		  updateMap = true;
    	  startViewVenuesThread(null);
    	  handled = true;
        break;
      case R.id.settings:
    	  Intent intent = new Intent(this, Settings.class);  
    	  startActivity(intent);
          handled = true;
        break;
      }

      return handled;
    }
    
    /**
     * Each call replaces newestDownload before the thread starts, so the check in getVenues drops
     * results from any earlier thread that is still running.
     */
    private void startViewVenuesThread(final String query){
        viewVenues = new Runnable() {
            public void run() {
            	getVenues(query);
            }
        };
        Thread threadGet = new Thread(null, viewVenues, "BackgroundTask");
        newestDownload = threadGet;
        threadGet.start();
        setProgressBarIndeterminateVisibility(true); 
    }
}
