/*
 * Shows one picture full size, downloaded from the URL passed in as "large". onCreate takes that
 * URL, the venue name and the map title from saved state or from the launching intent. It then
 * starts a background thread that fetches and decodes the image into bm, and turns on the
 * title-bar spinner. When the thread finishes, including after a caught error, it posts returnRes
 * to the UI thread, which puts bm into the ImageView and turns the spinner off.
 * onSaveInstanceState writes the same three keys that onCreate reads.
 */
package se.solneria.allakartor;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;
import android.view.Window;
import android.widget.ImageView;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

public class PictureDetails extends Activity {
	
	private String large, name, mapTitle;
	private Bitmap bm;
	private Runnable viewPicture;

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Show the progress bar.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		// The progress feature is requested above, before super.onCreate and setContentView,
		// because Android refuses window features once content has been set.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.picture_details);
		setProgressBarIndeterminateVisibility(false);
		
		// Saved state takes precedence over the intent, so a recreated screen keeps the values it
		// was saved with.
		if (savedInstanceState != null) {
			large = savedInstanceState.getString("large");			
			name = savedInstanceState.getString("name");
			mapTitle = savedInstanceState.getString("map_title");
			Log.d("PictureDetails:", large);
		} else {
			Bundle extras = getIntent().getExtras();	        						
			large = extras.getString("large");
			name = extras.getString("name");
			mapTitle = extras.getString("map_title");
			Log.d("PictureDetails:", large);
		}
		
		setTitle(mapTitle + " - " + name);
		
		// Start a thread to get the picture.
		viewPicture = new Runnable() {
	        public void run() {
	            getPictureDetails(large);
	        }
	    };
	    Thread thread =  new Thread(null, viewPicture, "BackgroundTask");
	    thread.start();
	    		    	
		// Set progress true, will be set false when done.
	    setProgressBarIndeterminateVisibility(true);	    	    	    
	}
	
	/**
	 * Runs on the background thread so the network and decoding work stays off the UI thread. A
	 * caught failure leaves bm unchanged, null on first use.
	 */
	private void getPictureDetails(String large) {
		try {
			URL aURL = new URL(large);
			URLConnection conn = aURL.openConnection();
			conn.connect();
			InputStream is = conn.getInputStream();
			BufferedInputStream bis = new BufferedInputStream(is);
			bm = BitmapFactory.decodeStream(bis);
			bis.close();
			is.close();
		} catch (IOException e) {
			Log.e("DEBUGTAG", "Remtoe Image Exception", e);
		} catch (Exception e) {
			Log.e("BACKGROUND_PROC", String.valueOf(e.getMessage()));
        }
		// Posted after the try block, so the spinner is cleared even when the download or decode
		// failed with a caught exception.
		runOnUiThread(returnRes);
	}
	
	/**
	 * Assigned when the object is constructed, so it already exists when the thread started in
	 * onCreate reaches runOnUiThread.
	 */
	private Runnable returnRes = new Runnable() {
		public void run() {
			ImageView imageView = (ImageView) findViewById(R.id.picture_details);		
			imageView.setImageBitmap(bm);
			// Progress done, disable progress bar.
	        setProgressBarIndeterminateVisibility(false);
		}
	};
	
    @Override
	public void onSaveInstanceState(Bundle savedInstanceState) {		
		// Save UI state changes to the savedInstanceState.
		// This bundle will be passed to onCreate if the process is
		// killed and restarted.
		savedInstanceState.putString("large", large);		
		savedInstanceState.putString("name", name);
		savedInstanceState.putString("map_title", mapTitle);
		super.onSaveInstanceState(savedInstanceState);
	}
}
