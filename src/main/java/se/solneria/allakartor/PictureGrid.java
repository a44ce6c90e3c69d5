/*
 * Shows a grid of a venue's pictures and opens one full size when tapped. onCreate takes the venue
 * id, venue name, map name and map title from saved state or the intent. A background thread then
 * runs getPictures, which fetches JSON for that map and venue and turns each element of its
 * "pictures" array into a Picture in m_pictures. The thread posts returnRes to the UI thread,
 * which fills the grid or, when no pictures came back, shows a connection-error dialog whose
 * button closes the screen. onStart and onStop bracket a logging session and record that this
 * venue's pictures were viewed.
 */
package se.solneria.allakartor;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.GridView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PictureGrid extends Activity {
		
	/**
	 * Written by the background thread and read by returnRes on the UI thread once it is posted;
	 * null until getPictures begins.
	 */
	private ArrayList<Picture> m_pictures = null;
	private Runnable viewPictures;	
	private String venue_id, name, mapName, mapTitle;	
	
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	// Show the progress bar.
    	requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.picture_grid);
        setProgressBarIndeterminateVisibility(false);
        
    	if (savedInstanceState != null) {
    		venue_id = savedInstanceState.getString("venue_id");
    		name = savedInstanceState.getString("name");
    		mapName  = savedInstanceState.getString("map_name");
    		mapTitle = savedInstanceState.getString("map_title");
    		Log.d("VenueDetail:", venue_id);
    	} else {
    		Bundle extras = getIntent().getExtras();	        						
    		venue_id = extras.getString("venue_id");
    		name = extras.getString("name");
    		mapName  = extras.getString("map_name");
    		mapTitle = extras.getString("map_title");
    		Log.d("VenueDetail:", venue_id);    		
    	}    
    	    	
    	setTitle(mapTitle + " - " + name);    	
    	
	    viewPictures = new Runnable() {
	        public void run() {
	            getPictures();
	        }
	    };
	    Thread thread =  new Thread(null, viewPictures, "BackgroundTask");
	    // The spinner is switched on after the thread starts, and returnRes switches it off
	    // whether or not pictures arrived.
	    thread.start();
	    
	    // Set progress true, will be set false when done.
	    setProgressBarIndeterminateVisibility(true);	    
    }
    
    @Override
    protected void onStart() {
       // mapTitle and name are set in onCreate, which runs before onStart, so the logged event
       // carries both.
       super.onStart();
       // Log start of session.
       FlurryLogging.start(this);
       // Log an event.
       FlurryLogging.logVenueImagesViewedEvent(mapTitle, name);
    }    

    @Override
    protected void onStop() {
       super.onStop();
       FlurryLogging.stop(this);
     }
    
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {		
    	// Save UI state changes to the savedInstanceState.
    	// This bundle will be passed to onCreate if the process is
    	// killed and restarted.
		savedInstanceState.putString("venue_id", venue_id);
		savedInstanceState.putString("name", name);
		savedInstanceState.putString("map_name", mapName);
		savedInstanceState.putString("map_title", mapTitle);
		super.onSaveInstanceState(savedInstanceState);
	}
    
    private void getPictures() {
        try {
        	m_pictures = new ArrayList<Picture>();
        	// Get the pictures.                                                
        	String url = String.format("http://api.mapsite.example/api/?key=YOUR_API_KEY&webpage=%s&pictures=%s", mapName, venue_id);
        	Downloader downloader = new Downloader();
			JSONObject jsonObject = downloader.GetObject(url);
			// A null result from Downloader leaves m_pictures empty, which returnRes treats as a
			// failure.
			if (jsonObject != null) {
				JSONArray pictures = jsonObject.getJSONArray("pictures");
				m_pictures.clear();
				// If an element lacks one of the six keys, getString throws a JSONException and
				// the loop stops. Pictures parsed before that element stay in m_pictures and are
				// still shown, e.g. two of three when the third has no date.
				for (int i = 0; i < pictures.length(); i++) {
					Picture p = new Picture();
					p.setMedium(pictures.getJSONObject(i).getString("picture_medium"));
					p.setLarge(pictures.getJSONObject(i).getString("picture_large"));
					p.setDescription(pictures.getJSONObject(i).getString("picture_description"));
					p.setUserId(pictures.getJSONObject(i).getString("user_id"));
					p.setUserName(pictures.getJSONObject(i).getString("user_name"));
					p.setDate(pictures.getJSONObject(i).getString("date"));
					
					m_pictures.add(p);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (Exception e) {
			Log.e("BACKGROUND_PROC", String.valueOf(e.getMessage()));
        }
		// Posted after both kinds of caught failure, so the spinner is cleared and, with no
		// pictures, the error dialog appears.
		runOnUiThread(returnRes);
    }
    
    private Runnable returnRes = new Runnable() {
		public void run() {
			GridView gridview = (GridView) findViewById(R.id.picture_grid);
			// An empty list covers both a failed download and a venue with no pictures, and both
			// cases get the error dialog.
			if(m_pictures != null && m_pictures.size() > 0 ){
				gridview.setAdapter(new ImageAdapter(PictureGrid.this, m_pictures));
				gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
						Intent i = new Intent(v.getContext(), PictureDetails.class);
						// These are the keys PictureDetails reads; large is the full-size URL of
						// the tapped picture, found by its grid position in m_pictures.
						i.putExtra("large", m_pictures.get(position).getLarge());
						i.putExtra("name", name);
						i.putExtra("map_title", mapTitle);
						startActivity(i);						
						Log.d("onClick", "position [" + position + "]");
					}
				});
			} else if (!isDestroyed()) {
				// Failed to get the pictures, alert the user, unless the screen is gone.
				new AlertDialog.Builder(PictureGrid.this)
				.setTitle(getString(R.string.conn_error_header))
				.setMessage(getString(R.string.conn_error_message))
				.setPositiveButton(getString(R.string.conn_error_button), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
					// Sets RESULT_OK for any caller before closing, since the screen has nothing
					// to show.
					setResult(RESULT_OK);
					finish();
	                }
				}).show();
			}
			// Progress done, disable progress bar.
	        setProgressBarIndeterminateVisibility(false);
		}
	};
}
