/*
 * Shows a list of venues for one map, fetched from a web API either near the device's position or
 * for a searched address. Location updates come from the network provider and, when Settings
 * allows, from GPS. Each update goes to onLocationChanged, which keeps fixes only from the
 * provider in best and starts a download. Each download runs getVenues on its own thread and posts
 * its lists to the UI thread. There only the thread last stored in newestDownload is accepted, and
 * returnRes fills the list, opens an address chooser or shows a dialog. A search stops location
 * updates until the user goes back to their own location or the chooser is cancelled.
 */
package se.solneria.allakartor;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.app.SearchManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.commonsware.cwac.thumbnail.ThumbnailAdapter;

import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VenueList extends ListActivity implements LocationListener {

	/**
	 * Holds the shown venues, but the list's adapter is thumbnailAdapter, which wraps it, so
	 * change notices go through thumbnailAdapter.
	 */
	private VenueAdapter m_adapter;
	private ArrayList<Venue> m_venues;
	private ArrayList<String> m_addresses;
	private Runnable viewVenues;
	/**
	 * Written by startViewVenuesThread and read in the callback that getVenues posts, both on the
	 * UI thread.
	 */
	private Thread newestDownload;
	private String mapName;
	private String mapTitle;
	/**
	 * True while search results are shown. onResume then skips re-registering for location
	 * updates, so a new fix cannot start a position download over the results.
	 */
	private boolean searchMode = false;
	private Location location;
	private LocationManager mgr;
	private boolean downloadSuccessful = false;
	private String errorMessage = null;
	/**
	 * Set once GPS reports its first fix. Until then, any network fix switches best back to the
	 * network provider.
	 */
	private boolean firstFix = false;
	/**
	 * The provider whose fixes onLocationChanged accepts; fixes from the other provider are
	 * ignored.
	 */
	private String best;
	private String queryStr = null;
	/**
	 * Row view ids handed to ThumbnailAdapter; getView stores each venue's picture value as the
	 * tag on this view.
	 */
	private static final int[] IMAGE_IDS={R.id.venue_list_picture};
	private ThumbnailAdapter thumbnailAdapter = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Must come before super.onCreate and setContentView, because window features can only be
		// requested before content is added.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.venue_list);
		setProgressBarIndeterminateVisibility(false);
		this.m_adapter = new VenueAdapter(this, R.layout.venue_row, new ArrayList<Venue>());
		thumbnailAdapter = new ThumbnailAdapter(this, m_adapter, ((ApplicationEx) getApplication()).getSimpleWebImageCache(),IMAGE_IDS);
		setListAdapter(thumbnailAdapter);
		
        // On recreation the saved bundle is used instead of the launching intent;
        // onSaveInstanceState writes the same two keys.
        if (savedInstanceState != null) {
        	mapName = savedInstanceState.getString("map_name");
        	mapTitle =  savedInstanceState.getString("map_title");
        } else {
        	// A fresh start needs the launching intent to carry extras; otherwise getExtras() is
        	// null and this throws.
        	mapName = getIntent().getExtras().getString("map_name");
        	mapTitle = getIntent().getExtras().getString("map_title");
        }

        setTitle(mapTitle);

		mgr = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		firstFix = false;
		
		// The alert appears at most once, because the setting is cleared as soon as the alert is
		// shown, whatever the user answers.
		if (Settings.getShowProviderAlert(this))
			if (!mgr.isProviderEnabled(LocationManager.GPS_PROVIDER) && !mgr.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
				buildAlertMessageNoProvider();
				Settings.setShowProviderAlert(this, false);
			}
		
		// Determine which provider to use...
		Location gpsLoc = mgr.getLastKnownLocation(LocationManager.GPS_PROVIDER);
		Location networkLoc = mgr.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
		// Zero means no fix, and a GPS fix counts only when GPS is enabled in Settings. Example: a
		// network fix at time 1000 and a GPS fix at 2000 picks gps; with GPS disabled, gpsTime
		// stays 0 and network wins. A tie, including both zero, picks network.
		long gpsTime = 0, netTime = 0;
		if (networkLoc != null)
			netTime = networkLoc.getTime();
		if (gpsLoc != null)
			if (Settings.getGPSEnabled(this))
				gpsTime = gpsLoc.getTime();
		
		if (gpsTime > netTime) {
			Log.d("Best location:", "gps");
			best = LocationManager.GPS_PROVIDER;
		} else {
			Log.d("Best location:", "network");
			best = LocationManager.NETWORK_PROVIDER;
		}
		// Start listener for GPS, if enabled...
		if (Settings.getGPSEnabled(this))
			mgr.requestLocationUpdates(LocationManager.GPS_PROVIDER, 30000, 10, this);
				
		// Start network listener
		mgr.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 30000, 10, this);
		// Added once here and removed in onDestroy, unlike location updates, which onPause and
		// onResume switch off and on.
		mgr.addGpsStatusListener(onGpsStatusChange);
		// May stay null, in which case getVenues falls back to its default coordinates.
		location = mgr.getLastKnownLocation(best);
		// The first download starts at once with whatever position is known, without waiting for a
		// fresh fix.
		startViewVenuesThread(null);
	}
	
	/**
	 * The positive button starts a system settings activity as a new task; the negative button
	 * just closes the dialog.
	 */
	private void buildAlertMessageNoProvider() {
	    AlertDialog.Builder builder = new AlertDialog.Builder(this);
	    builder.setMessage("Varken GPS- eller nätpositionering är aktivt. Vill du aktivera någon av dem nu?")
	           .setCancelable(false)
	           .setPositiveButton("Ja", new DialogInterface.OnClickListener() {
	               public void onClick(final DialogInterface dialog, final int id) {
	            	    ComponentName c = new ComponentName("com.android.settings", "com.android.settings.SecuritySettings");
						Intent i = new Intent("location");
						i.addCategory(Intent.CATEGORY_LAUNCHER);
						i.setComponent(c);
						i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						startActivity(i);
	               }
	           })
	           .setNegativeButton("Nej", new DialogInterface.OnClickListener() {
	               public void onClick(final DialogInterface dialog, final int id) {
	                    dialog.cancel();
	               }
	           });
	    final AlertDialog alert = builder.create();
	    alert.show();
	}

	@Override
	protected void onNewIntent(Intent intent) {
	    super.onNewIntent(intent);
	    String queryAction = intent.getAction();
	    setProgressBarIndeterminateVisibility(false);
	    
	    // Any other action only hides the progress indicator.
	    if (Intent.ACTION_SEARCH.equals(queryAction)) {
	    	String queryString = intent.getStringExtra(SearchManager.QUERY);
	        Log.d("Search: ", queryString);
	        queryStr = queryString;
	        startViewVenuesThread(queryString);
	    }
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		if (!searchMode) {
			if (Settings.getGPSEnabled(this))
				mgr.requestLocationUpdates(LocationManager.GPS_PROVIDER, 30000, 10, this);
			mgr.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 30000, 10, this);
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// Removes every location update registration, whatever search mode is.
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
		// The logging session follows onStart and onStop, and each start logs one view of this
		// map's list.
		FlurryLogging.start(this);
		FlurryLogging.logVenueListViewedEvent(mapTitle);
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		FlurryLogging.stop(this);
	}
	
	/**
	 * Before GPS reports its first fix, a network fix makes network the accepted provider again,
	 * undoing a gps choice made in onCreate. Each accepted fix starts a new download, limited by
	 * the 30 s and 10 m update settings.
	 */
	public void onLocationChanged(Location location) {
		if (!firstFix)
			if (location.getProvider().equals(LocationManager.NETWORK_PROVIDER)) {
				best = LocationManager.NETWORK_PROVIDER;
				Log.d("Best location:", "network");
			}
		if (location.getProvider().equals(best)) {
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
	
	@Override  
    public void onSaveInstanceState(Bundle savedInstanceState) {  
        // Only the map identity is saved. Venues, search mode and query are not kept, so a
        // recreated activity reloads by position.
        savedInstanceState.putString("map_name", mapName);
        savedInstanceState.putString("map_title", mapTitle);
        super.onSaveInstanceState(savedInstanceState);  
    }
	
	/**
	 * Runs on a background thread. The result is always handed to returnRes on the UI thread, even
	 * after an exception. Each call fills its own lists, which replace the fields on the UI thread.
	 */
	private void getVenues(String query) {
		// Each call gets fresh lists, so a thread that loses to a newer one never touches the
		// activity's fields.
		final ArrayList<Venue> venueList = new ArrayList<Venue>();
		final ArrayList<String> addressList = new ArrayList<String>();
		final Downloader d = new Downloader();
		try {	
			// Default location
			double longitude = 18.097916;
			double latitude = 59.377638;
			
			if (location != null) {
				Log.d("Location", location.toString());
				longitude = location.getLongitude();
				latitude = location.getLatitude();
			}
			
	        String longitudeString = String.valueOf(longitude);  
			String latitudeString = String.valueOf(latitude);
			String url;
			// A null mapName is formatted into the URL as the text "null".
			String webpage = mapName == null ? null : URLEncoder.encode(mapName, "UTF-8");
			
			// A query searches by address; without one, the request is by latitude and longitude.
			if (query != null) {
				String s = URLEncoder.encode(query, "UTF-8");
				url = String.format("https://www.venue-maps.example/api/?key=API_KEY&webpage=%s&address=%s", webpage, s);
			} else {
				url = String.format("https://www.venue-maps.example/api/?key=API_KEY&webpage=%s&lat=%s&long=%s", webpage, latitudeString, longitudeString);
			}
			JSONObject result = d.GetObject(url);
			
			// A response with "venues" takes precedence over "matching_addresses". "distance" is
			// optional, but any other missing key throws JSONException and leaves venueList partly
			// filled.
			if (result != null && result.has("venues")) {
				JSONArray venues = result.getJSONArray("venues");
				venueList.clear();
				
				for (int i=0; i < venues.length(); i++) {
					Venue v = new Venue();
					v.setId(venues.getJSONObject(i).getString("venue_id"));
					v.setName(venues.getJSONObject(i).getString("name"));
		    		if (venues.getJSONObject(i).has("distance"))
		    			v.setDistance(venues.getJSONObject(i).getString("distance"));
					v.setGrade(venues.getJSONObject(i).getString("grade"));
					v.setPicture(venues.getJSONObject(i).getString("picture"));
					venueList.add(v);
				}
			} else if (result != null && result.has("matching_addresses")) {
				JSONArray addresses = result.getJSONArray("matching_addresses");
				addressList.clear();
				
				for (int i = 0; i < addresses.length(); i++) {
					// Removes the word from each name, e.g. "Solna Municipality" becomes "Solna "
					// with its trailing space kept.
					addressList.add(addresses.getJSONObject(i).getString("name").replace("Municipality", ""));
				}
			}

		} catch (JSONException je) {
			je.printStackTrace();
		} catch (Exception e) {
			Log.e("BACKGROUND_PROC", String.valueOf(e.getMessage()));
		}
		// Captured on the worker thread, so the UI callback can compare it with newestDownload.
		final Thread download = Thread.currentThread();
		runOnUiThread(new Runnable() {
			public void run() {
				// Only the newest download's answer is shown; an older one that ends later is dropped.
				if (download != newestDownload)
					return;
				m_venues = venueList;
				m_addresses = addressList;
				// The Downloader's status is copied along with the lists, so returnRes sees the
				// state of a single download.
				downloadSuccessful = d.getDownloadSuccessful();
				errorMessage = d.getErrorMessage();
				returnRes.run();
			}
		});
	}

	/**
	 * A download already running is not stopped; it finishes and its answer is dropped, because
	 * newestDownload now names the new thread. The indicator turned on here is turned off in
	 * returnRes.
	 */
	private void startViewVenuesThread(final String query){
		viewVenues = new Runnable(){
			public void run() {
				getVenues(query);
			}
		};
		Thread thread = new Thread(null, viewVenues, "BackgroundTask");
		newestDownload = thread;
		thread.start();
		setProgressBarIndeterminateVisibility(true);
	}

	@Override
	public boolean onSearchRequested() {
		super.onSearchRequested();
		searchMode = true;
		mgr.removeUpdates(this);
		return true;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
	    MenuInflater inflater = getMenuInflater();
	    inflater.inflate(R.menu.venue_list_menu, menu);
	    return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    switch (item.getItemId()) {
	    case R.id.venue_map:
	    	Intent intent = new Intent(VenueList.this, VenueMap.class);
	    	intent.putExtra("map_name", mapName);
	    	intent.putExtra("map_title", mapTitle);
	    	// Passes on the same search state and last query this list is using.
	    	intent.putExtra("search_mode", searchMode);
	    	intent.putExtra("query", queryStr);
			startActivity(intent);
			return true;
	    case R.id.settings:
			startActivity(new Intent(this, Settings.class));
	        return true;
	    // Leaves search mode and re-registers only the best provider. It then downloads at once
	    // for the last known position, without waiting for a fix.
	    case R.id.my_location:
	    	searchMode = false;
    		mgr.requestLocationUpdates(best, 30000, 10, this);
    		startViewVenuesThread(null);
	    	return true;
	    case R.id.search:
	    	onSearchRequested();
	    	return true;
	    default:
	        return false;
	    }
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		// The tapped row is the adapter's, which keeps showing its venues through searches.
		if (m_adapter.getCount() > position) {
			Venue o = m_adapter.getItem(position);
			Intent i = new Intent(this, VenueDetails.class);
			i.putExtra("venue_id", o.getId());
			i.putExtra("grade", o.getGrade());
			i.putExtra("name", o.getName());
			i.putExtra("map_name", mapName);
			i.putExtra("map_title", mapTitle);
			startActivity(i);
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only a positive result code is read as carrying an address in its extras. Zero (cancel)
		// or a negative code, which includes RESULT_OK (-1), leaves search mode instead.
		if (resultCode > 0) {
			String address = data.getExtras().getString("address");
			queryStr = address;
			startViewVenuesThread(address);
			Log.d("address: ", address);
		} else {
			searchMode = false;
			mgr.requestLocationUpdates(best, 30000, 10, this);
		}
	}
	
	/**
	 * Only the first-fix event changes state; the other events are logged or ignored.
	 */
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
					// The GPS provider is beginning to deliver reliable
					// results, so prefer it from now on, unless GPS is off in the settings.
					if (!Settings.getGPSEnabled(VenueList.this))
						break;
					Log.d("Best provider:", "gps");
					// Because firstFix is now true, later network fixes no longer switch
					// onLocationChanged back to network.
					best = LocationManager.GPS_PROVIDER;
					firstFix = true;
					break;
				case GpsStatus.GPS_EVENT_SATELLITE_STATUS:
					break;
			}
		}
	};
	
	/**
	 * Tries the cases in order: venues replace the list; else addresses open the chooser for a
	 * result; else a failed download shows an error whose button finishes the activity; else a "No
	 * matching addresses" error offers to return to position mode. A successful but empty answer
	 * without that message leaves the old list in place.
	 */
	private Runnable returnRes = new Runnable() {
		public void run() {
			if(m_venues != null && m_venues.size() > 0) {
				// The list is cleared and announced before the refill, and thumbnailAdapter is
				// notified again at the end once the new venues are in.
				m_adapter.clear();
				thumbnailAdapter.notifyDataSetChanged();
				for(int i = 0; i < m_venues.size(); i++)
					m_adapter.add(m_venues.get(i));
			} else if (m_addresses != null && m_addresses.size() > 0) {
				Intent intent = new Intent(VenueList.this, SearchResult.class);
				intent.putExtra("map_title", mapTitle);
				intent.putExtra("map_name", mapName);
				intent.putStringArrayListExtra("addresses", m_addresses);
		    	startActivityForResult(intent, 1);
			} else if (!downloadSuccessful && !isDestroyed()) {
				new AlertDialog.Builder(VenueList.this)
				.setTitle(getString(R.string.conn_error_header))
				.setMessage(getString(R.string.conn_error_message))
				.setPositiveButton(getString(R.string.conn_error_button), new DialogInterface.OnClickListener() {
					 public void onClick(DialogInterface dialog, int whichButton) {
				       setResult(RESULT_OK);
				       finish();
					 }
				 })
				 .show();
			} else if (errorMessage != null && errorMessage.contains("No matching addresses") && !isDestroyed()) {
				new AlertDialog.Builder(VenueList.this)
				.setTitle("Inga träffar")
				.setMessage("Försök att söka på något annat")
				.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					 public void onClick(DialogInterface dialog, int whichButton) {
						 setResult(RESULT_OK);
						 searchMode = false;
				    	 mgr.requestLocationUpdates(best, 30000, 10, VenueList.this);
				    	 // Starts a position download at once instead of waiting for the next fix.
				    	 startViewVenuesThread(null);
					 }
				 })
				 .show();
			}
			setProgressBarIndeterminateVisibility(false);
			thumbnailAdapter.notifyDataSetChanged();
		}
	};
	
	/**
	 * Keeps the list it hands to ArrayAdapter, and getView reads venues from it by position.
	 */
	private class VenueAdapter extends ArrayAdapter<Venue> {

		private ArrayList<Venue> items;

		public VenueAdapter(Context context, int textViewResourceId, ArrayList<Venue> items) {
			super(context, textViewResourceId, items);
			this.items = items;
		}
		
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			// Reuses a recycled row when one is offered, and inflates venue_row only otherwise.
			if (v == null) {
				LayoutInflater vi = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(R.layout.venue_row, null);
			}
			Venue o = items.get(position);
			if (o != null) {
				TextView tt = (TextView) v.findViewById(R.id.toptext);
				TextView btl = (TextView) v.findViewById(R.id.bottomtext_left);
				RatingBar rb = (RatingBar) v.findViewById(R.id.ratingbar1);
				ImageView iv = (ImageView) v.findViewById(R.id.venue_list_picture);
				if (tt != null) {
					tt.setText(o.getName());                            
				}
				if(btl != null){
					btl.setText(o.getDistance());
				}
				if (rb != null) {
					// The grade must parse as a float, e.g. "3.5" gives three and a half stars; a
					// non-numeric grade throws NumberFormatException here.
					rb.setRating(Float.parseFloat(o.getGrade()));
				}
				// Resetting to the placeholder first keeps a recycled row from showing the
				// previous venue's picture before the new one is set.
				iv.setImageResource(R.drawable.no_image_50);
				iv.setTag(o.getPicture());
			}
			return v;
		}
	}
	
}
