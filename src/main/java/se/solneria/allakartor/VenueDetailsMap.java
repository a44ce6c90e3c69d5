/*
 * Shows one venue as a marker on a map and, once the user asks for it, the device position as
 * well. onCreate reads the coordinates and names from saved state or the intent, picks the
 * provider whose last known fix is newer (GPS only when the setting allows it), places the venue
 * marker and centres on it at zoom 17. Location updates start only after the my_location menu
 * item; onResume requests them again and onPause removes them. A GPS status listener makes GPS the
 * preferred provider on its first fix, and onLocationChanged draws only fixes from the preferred
 * provider, moving the camera just for the first one.
 */
package se.solneria.allakartor;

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

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.google.android.maps.OverlayItem;

import java.util.List;

public class VenueDetailsMap extends MapActivity implements LocationListener  {
	String latitude;
	String longitude;
	String name;
	String mapTitle;
	List<Overlay> mapOverlays;
	private ItemizedOverlay venuesOverlay;
	private ItemizedOverlay locationOverlay;
	MapController mc;
	MapView mapView;	
	private LocationManager mgr;
	private String best;
	/**
	 * firstFix is set by the GPS listener; until then, network fixes take the preferred provider
	 * back. updateMap lets only the first drawn fix move the camera, and showMyLocation records
	 * that the user asked for their position.
	 */
	private boolean firstFix = false;
	private boolean updateMap = true;
	private boolean showMyLocation = false;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.venue_details_map);
        
        if(savedInstanceState != null) {
        	latitude = savedInstanceState.getString("latitude");
        	longitude = savedInstanceState.getString("longitude");
        	name = savedInstanceState.getString("name");
            mapTitle = savedInstanceState.getString("map_title");
        } else {
            Bundle extras = getIntent().getExtras();
            latitude = extras.getString("latitude");
            longitude = extras.getString("longitude");
            name = extras.getString("name");
            mapTitle = extras.getString("map_title");
        }
        
        setTitle(mapTitle + " - " + name);
        
        mapView = (MapView) findViewById(R.id.mapview);
        mapView.setBuiltInZoomControls(true);
        mapOverlays = mapView.getOverlays();
        venuesOverlay = new ItemizedOverlay(
        		this.getResources().getDrawable(R.drawable.marker), this);
        locationOverlay = new ItemizedOverlay(
        		this.getResources().getDrawable(R.drawable.mylocation));
        mapOverlays.add(venuesOverlay);

        mc = mapView.getController();
        
        mgr = (LocationManager) getSystemService(LOCATION_SERVICE);
		
        firstFix = false;
        Location gpsLocation = mgr.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        Location networkLocation = mgr.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        
        // A missing fix keeps time 0 and counts as oldest, and a tie goes to network: with GPS
        // turned off in settings, gpsTime stays 0 and network is chosen.
        long networkTime = 0;
        long gpsTime = 0;
        
        if(networkLocation != null)
        	networkTime = networkLocation.getTime();
        
        if(gpsLocation != null && Settings.getGPSEnabled(this)) 
        	gpsTime = gpsLocation.getTime();
        
        if(gpsTime > networkTime) {
        	Log.d("Best location:", LocationManager.GPS_PROVIDER);
        	best = LocationManager.GPS_PROVIDER;
        } else {
        	Log.d("Best location:", LocationManager.NETWORK_PROVIDER);
        	best = LocationManager.NETWORK_PROVIDER;
        }
    	
        // The listener is removed in onDestroy.
        mgr.addGpsStatusListener(onGpsStatusChange);
        
		double lat = Double.parseDouble(latitude);
		double lng = Double.parseDouble(longitude);
        // GeoPoint takes integer microdegrees: 59.33 becomes 59330000, and the cast truncates
        // toward zero.
        GeoPoint p = new GeoPoint((int) (lat * 1E6), (int) (lng * 1E6));
        OverlayItem venueOverlayItem = new OverlayItem(p, "", name);
        venuesOverlay.addOverlay(venueOverlayItem);
  
        mc.animateTo(venuesOverlay.getCenter());
        mc.setZoom(17);

		mapView.invalidate();       
	}

	@Override
	protected boolean isRouteDisplayed() {
		return false;
	}
	
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		savedInstanceState.putString("latitude", latitude);
		savedInstanceState.putString("longitude", longitude);
		savedInstanceState.putString("name", name);
		savedInstanceState.putString("map_title", mapTitle);
	    super.onSaveInstanceState(savedInstanceState);
	}

	private final GpsStatus.Listener onGpsStatusChange = new GpsStatus.Listener() {
		public void onGpsStatusChanged(int event) {
			switch (event) {
			case GpsStatus.GPS_EVENT_STARTED:
				Log.d("GPS", "GPS_EVENT_STARTED");
				break;
			case GpsStatus.GPS_EVENT_STOPPED:
				Log.d("GPS", "GPS_EVENT_STOPPED");
				break;
			case GpsStatus.GPS_EVENT_FIRST_FIX:
				Log.d("GPS", "GPS_EVENT_FIRST_FIX");
				// With GPS turned off in settings the first fix is ignored, so best is not
				// switched to a provider that gets no update requests.
				if(!Settings.getGPSEnabled(VenueDetailsMap.this))
					break;
	        	Log.d("Best provider:", LocationManager.GPS_PROVIDER);
	        	best = LocationManager.GPS_PROVIDER;
	        	firstFix = true;
				break;
			}
		}
	};
	
	@Override 
	protected void onResume() { 
		super.onResume();
		// Updates resume only if the user has already asked for their position.
		if(showMyLocation) {
			if(Settings.getGPSEnabled(this))
				mgr.requestLocationUpdates(LocationManager.GPS_PROVIDER, 30000, 10, this); 
			mgr.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 30000, 10, this); 			
		}
	} 
	
    @Override
    protected void onStart() {
        super.onStart();		
		FlurryLogging.start(this);
		FlurryLogging.logVenueDetailsMapViewedEvent(mapTitle, name);
    }
    
    @Override
    protected void onStop() {
        super.onStop();	
        
		FlurryLogging.stop(this);
    }
    
	@Override 
	protected void onPause() { 
		super.onPause(); 
		// Removes every update request this listener holds, so no location work runs while the map
		// is hidden.
		mgr.removeUpdates(this); 
	} 
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		mgr.removeGpsStatusListener(onGpsStatusChange);
	}

	public void onLocationChanged(Location location) {
		// Use the network provider until the GPS has reported a first fix
		if(!firstFix && location.getProvider().equals(LocationManager.NETWORK_PROVIDER)) {
        	best = LocationManager.NETWORK_PROVIDER;
        	Log.d("Best location:", LocationManager.NETWORK_PROVIDER);			
		}
		
		if(location.getProvider().equals(best)) {
			// Fixes from the other provider are ignored; clearing first keeps a single position
			// marker.
			locationOverlay.clearOverlays();
			double myLat = location.getLatitude();
			double myLng = location.getLongitude();
	        GeoPoint myLocation = new GeoPoint( 
	        		(int) (myLat * 1E6), (int) (myLng * 1E6)); 
	        OverlayItem myOverlayItem = new OverlayItem(myLocation, "", "");  
	        locationOverlay.addOverlay(myOverlayItem);
			// The camera moves only for the first drawn fix, so later fixes do not undo the user's
			// panning or zooming.
			if(updateMap) {
				mc.animateTo(venuesOverlay.getCenter(myLocation));
				mc.zoomToSpan(venuesOverlay.getLatSpan(), venuesOverlay.getLonSpan());
			}
			updateMap = false;
			mapView.invalidate();    		
		}
	} 

	public void onProviderDisabled(String provider) {}
	public void onProviderEnabled(String provider) {}
	public void onStatusChanged(String provider, int status, Bundle extras) {}
	
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.venue_details_map_menu, menu);
        return true;
    }

    public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {
		case R.id.settings:
			startActivity(new Intent(this, Settings.class));
			return true;
		case R.id.my_location:
			// The guard keeps the overlay and the update requests from being added twice when the
			// item is chosen again.
			if(!showMyLocation) {
				mapOverlays.add(locationOverlay);

				if(Settings.getGPSEnabled(this))
					mgr.requestLocationUpdates(LocationManager.GPS_PROVIDER, 30000, 10, this); 				
				mgr.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 30000, 10, this); 				
			}
			showMyLocation = true;
			return true;
		}		
		return false;
   }
}
