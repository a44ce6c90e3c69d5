/*
 * Shows one venue's details and reviews, downloaded from a web API on a background thread and then
 * bound to a list on the UI thread. onCreate reads the venue id, names and grade from saved state
 * or the launching intent, builds a list whose header holds the venue fields and whose rows are
 * reviews, and starts getVenueDetails. That method fills m_venue and m_reviews and posts
 * returnRes, which copies them into the header and adapter, or shows a connection error when
 * m_venue is null. Menu items open the map, picture grid, review writing or dialer, or pick a
 * photo; a picked photo is uploaded on another thread, and uploadDone either reloads the venue or
 * shows an error text chosen by getErrorMessage.
 */
package se.solneria.allakartor;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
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

public class VenueDetails extends Activity {
	private String venue_id;
	private String name;
	private String mapName;
	private String mapTitle;
	private String grade;
	
	/**
	 * m_reviews and m_venue are written on the background thread and read on the UI thread only
	 * after runOnUiThread posts returnRes; m_venue stays null until a download parses, and the
	 * menu handlers treat null as not loaded.
	 */
	private ArrayList<Review> m_reviews = null;
	private ReviewAdapter m_adapter;
	private Venue m_venue = null;
	private Runnable viewVenue;
	private ListView m_list = null;
	private View m_header;
	/**
	 * Holds the upload answer's "result" value, written by uploadImage and read by uploadDone.
	 */
	private String result = "";
	private DrawableManager drawableManager;
	private ProgressDialog pd;
	private Runnable uploadImageThread;
	
    private ThumbnailAdapter thumbnailAdapter = null;
	
    /**
     * View ids inside each row whose tag the ThumbnailAdapter uses as an image address; getView
     * stores the reviewer's picture address in that view's tag.
     */
    private static final int[] IMAGE_IDS={
        R.id.review_list_picture
    };
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	// requestWindowFeature has to run before setContentView, or the window rejects it; it
    	// enables the title-bar spinner that is shown while a download runs.
    	requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.venue_details);
        
    	setProgressBarIndeterminateVisibility(false);
    	
        // Saved state wins over the intent, so a recreated activity keeps the same venue; the five
        // keys match those written in onSaveInstanceState.
        if (savedInstanceState != null) {
        	venue_id = savedInstanceState.getString("venue_id");
        	name = savedInstanceState.getString("name");
        	mapName = savedInstanceState.getString("map_name");
        	mapTitle = savedInstanceState.getString("map_title");
        	grade = savedInstanceState.getString("grade");
        	Log.d("VenueDetail:", venue_id);
        } else {
            Bundle extras = getIntent().getExtras();
            venue_id = extras.getString("venue_id");
            name = extras.getString("name");
            mapName = extras.getString("map_name");
            mapTitle = extras.getString("map_title");
            grade = extras.getString("grade");
            Log.d("VenueDetail:", venue_id);
        }
        
        setTitle(mapTitle + " - " + name);
        
        m_list = (ListView)findViewById(R.id.review_list);
		LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		m_header = inflater.inflate(R.layout.venue_details_header, null);
		// The header is added before setAdapter, which older ListView versions require; it takes
		// list position 0, so review rows start at 1.
		m_list.addHeaderView(m_header);

		m_adapter = new ReviewAdapter(this, R.layout.review_row, new ArrayList<Review>());
		// The ThumbnailAdapter wraps m_adapter, so rows still come from ReviewAdapter while
		// pictures are loaded into the IMAGE_IDS views through the application's shared image
		// cache; change notices go to this wrapper.
		thumbnailAdapter=new ThumbnailAdapter(this, m_adapter, ((ApplicationEx) getApplication()).getSimpleWebImageCache(), IMAGE_IDS);
		m_list.setAdapter(thumbnailAdapter);
		
    	drawableManager = new DrawableManager();
    	

        // The download runs off the UI thread; the spinner turned on below is turned off by
        // returnRes.
        viewVenue = new Runnable(){	@Override public void run() { getVenueDetails(); }	};		
        Thread thread =  new Thread(null, viewVenue, "BackgroundTask");
        thread.start(); 
        setProgressBarIndeterminateVisibility(true);
    }
    
    @Override
    protected void onStart() {
        super.onStart();		
		FlurryLogging.start(this);
		FlurryLogging.logVenueDetailsViewedEvent(mapTitle, name);
    }
    
    @Override
    protected void onStop() {
        super.onStop();	
        
		FlurryLogging.stop(this);
    }
    
	/**
	 * Runs on the UI thread after every getVenueDetails call, whether it succeeded or failed.
	 */
	private Runnable returnRes = new Runnable() {
		@Override
		public void run() {
			if(m_venue != null) {
				// Clearing first makes a reload replace the rows instead of appending, so reviews
				// are not duplicated after an upload.
				m_adapter.clear();
				thumbnailAdapter.notifyDataSetChanged();
				
				for(int i=0;i<m_reviews.size();i++)
		         m_adapter.add(m_reviews.get(i));
				
				TextView name = (TextView)m_header.findViewById(R.id.name);
				name.setText(m_venue.getName());
				
				TextView description = (TextView)m_header.findViewById(R.id.description);
				description.setText(m_venue.getDescription());

				TextView streetAddress = (TextView)m_header.findViewById(R.id.street_address);
				streetAddress.setText("" + m_venue.getStreetAddress());
				
				TextView phone = (TextView)m_header.findViewById(R.id.phone);
				// An empty phone hides the field; onPrepareOptionsMenu disables the call item in
				// the same case.
				if(!"".equals(m_venue.getPhone())) {
					phone.setText("" + m_venue.getPhone());
				} else {
					phone.setVisibility(View.GONE);
				}

				TextView numberOfPictures = (TextView)m_header.findViewById(R.id.number_of_pictures);
				numberOfPictures.setText("Bilder (" + m_venue.getNumberOfPictures() + " st)");
				numberOfPictures.setVisibility(View.VISIBLE);
				
				ImageView imageView = (ImageView)m_header.findViewById(R.id.venue_detail_picture);

				// With zero pictures a bundled placeholder is shown and no click handler is set;
				// otherwise the picture loads on DrawableManager's thread and a tap opens the
				// picture grid.
				if (m_venue.getNumberOfPictures() == 0) {
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.no_image_100));
				} else {
					drawableManager.fetchDrawableOnThread(m_venue.getPicture(), imageView);
					imageView.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							Intent i = new Intent(VenueDetails.this, PictureGrid.class);
			                i.putExtra("venue_id", m_venue.getId());
			                i.putExtra("name", m_venue.getName());
			                i.putExtra("map_name", mapName);
			                i.putExtra("map_title", mapTitle);
				    		startActivity(i);
						}
					});
				}
				imageView.setVisibility(View.VISIBLE);
				
				RatingBar rb = (RatingBar)m_header.findViewById(R.id.ratingbar2);
				// The grade comes from the extras, not from the download, and must parse as a
				// float: "3.5" gives three and a half stars, and a non-numeric value throws.
				rb.setRating(Float.parseFloat(grade));
				rb.setVisibility(View.VISIBLE);
				
				m_list.setVisibility(View.VISIBLE);
				// Rerunning onPrepareOptionsMenu enables the items that were disabled while
				// m_venue was null.
				invalidateOptionsMenu();
			} else if (!isDestroyed()) {
				new AlertDialog.Builder(VenueDetails.this)				
				.setTitle(getString(R.string.conn_error_header))
				.setMessage(getString(R.string.conn_error_message))			
				.setPositiveButton(getString(R.string.conn_error_button), new DialogInterface.OnClickListener() {				
					public void onClick(DialogInterface dialog, int whichButton) {		
						setResult(RESULT_OK);
						finish();
					}
				}).show();							
			}
			setProgressBarIndeterminateVisibility(false);
			thumbnailAdapter.notifyDataSetChanged();
		}

	};
	
	/**
	 * Row adapter for reviews; it reads from the same list that ArrayAdapter's add and clear
	 * change.
	 */
	private class ReviewAdapter extends ArrayAdapter<Review> {

        private ArrayList<Review> items;
        
        public ReviewAdapter(Context context, int textViewResourceId, ArrayList<Review> items) {
                super(context, textViewResourceId, items);
                this.items = items;
        }
        
        @Override
        public boolean isEnabled(int position) {
        	// Returning false for every position makes review rows neither clickable nor
        	// selectable.
        	return false;
        }
        
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
                View v = convertView;
                // A recycled row is reused as is; every field below is overwritten, so nothing
                // from the previous review remains.
                if (v == null) {
                    LayoutInflater vi = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    v = vi.inflate(R.layout.review_row, null);
                }
                Review o = items.get(position);
                
                if (o != null) {
                        TextView tt = (TextView) v.findViewById(R.id.toptext);
                        TextView bt = (TextView) v.findViewById(R.id.bottomtext);
                        TextView rd = (TextView) v.findViewById(R.id.review_date);
                        ImageView iv = (ImageView) v.findViewById(R.id.review_list_picture);
                        RatingBar rb = (RatingBar)v.findViewById(R.id.ratingbar3);
                        
                        if (tt != null)
                              	tt.setText(o.getDescription());
                        if(bt != null)
                              	bt.setText(o.getUserName());
                        if(rd != null)
                            	rd.setText("" + o.getDate());
                        if(rb != null)
                        		rb.setRating(Float.parseFloat(o.getGrade()));
                        // placeholder image; the thumbnail adapter loads the picture from the URL in the tag
                        iv.setImageResource(R.drawable.no_userimage);
                        // Placeholder first, then the address in the tag, so a reused row does not
                        // show the previous reviewer's picture while the new one loads.
                        iv.setTag(o.getUserPicture());
                }
                return v;
        }
	}
	
	/**
	 * Runs on a background thread and always ends by posting returnRes, even after an exception.
	 */
	private void getVenueDetails() {
		try {
			m_reviews = new ArrayList<Review>();
			String url = String.format("http://www.venuemaps.example/api/?key=YOUR_API_KEY&webpage=%s&venue=%s", mapName, venue_id);
	        Downloader downloader = new Downloader();
	        
			// A null answer adds no venue; on the first load m_venue is still null, so returnRes
			// shows the connection error.
			JSONObject jsonObject = downloader.GetObject(url);
			
			if(jsonObject != null) {
				m_venue = new Venue();
				m_venue.setId(venue_id);
				
				m_venue.setName(jsonObject.getString("name"));
				m_venue.setStreetAddress(jsonObject.getString("street_address"));
				m_venue.setPhone(jsonObject.getString("phone"));
				m_venue.setDescription(jsonObject.getString("description"));
				m_venue.setLatitude(jsonObject.getString("latitude"));
				m_venue.setLongitude(jsonObject.getString("longitude"));
				m_venue.setPicture(jsonObject.getString("picture"));

				// Only the first space-separated token is parsed, for example "12 x" gives 12; a
				// non-numeric token throws NumberFormatException, which the generic handler below
				// only logs.
				int numberOfPictures = Integer.parseInt(jsonObject.getString("number_of_pictures").split(" ")[0]); 

				m_venue.setNumberOfPictures(numberOfPictures);
				
				JSONArray reviews = jsonObject.getJSONArray("reviews");

				m_venue.setNumberOfReviews(reviews.length());
				
				m_reviews.clear();
				
				// Each review must have all six keys; a single missing key raises JSONException
				// and the whole venue is dropped.
				for (int i = 0; i < reviews.length(); i++) {
					Review r = new Review();

					r.setGrade(reviews.getJSONObject(i).getString("grade"));
					r.setDescription(reviews.getJSONObject(i).getString("description"));
					r.setUserId(reviews.getJSONObject(i).getString("user_id"));
					r.setUserName(reviews.getJSONObject(i).getString("user_name"));
					r.setDate(reviews.getJSONObject(i).getString("date"));
					r.setUserPicture(reviews.getJSONObject(i).getString("user_picture"));
					
					m_reviews.add(r);					
				}
			}
		} catch (JSONException e) {
			// A venue with a missing field is not shown; the error dialog is.
			m_venue = null;
			e.printStackTrace();
		} catch (Exception e) {
			Log.e("BACKGROUND_PROC", String.valueOf(e.getMessage()));
		} 
		runOnUiThread(returnRes);
	}
	
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		savedInstanceState.putString("venue_id", venue_id);
		savedInstanceState.putString("name", name);
		savedInstanceState.putString("map_name", mapName);
		savedInstanceState.putString("map_title", mapTitle);
		savedInstanceState.putString("grade", grade);
	    super.onSaveInstanceState(savedInstanceState);
	}
    
    @Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.venue_details_menu, menu);
		
		return true;
    }
    
    @Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		
	    MenuItem item = menu.findItem(R.id.call);
	    // The action bar prepares the menu before the venue has loaded; call, map and pictures stay
	    // off until then.
	    if (m_venue == null || "".equals(m_venue.getPhone())) {
	     	item.setEnabled(false);
	    }
	    if (m_venue == null) {
	    	menu.findItem(R.id.view_map).setEnabled(false);
	    	menu.findItem(R.id.view_images).setEnabled(false);
	    }

		return true;
    }
    
    @Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Intent i;
		
		// Handle item selection
		switch (item.getItemId()) {
		case R.id.settings:
			startActivity(new Intent(this, Settings.class));
			return true;
		// m_venue is non-null here because the item stays disabled until the venue has loaded.
		case R.id.view_map:
    		i = new Intent(this, VenueDetailsMap.class);
    		i.putExtra("latitude", m_venue.getLatitude());
    		i.putExtra("longitude", m_venue.getLongitude());
    		i.putExtra("name", m_venue.getName());
    		i.putExtra("map_name", mapName);
    		i.putExtra("map_title", mapTitle);
			startActivity(i);    		
			return true;
		case R.id.view_images:
			// With zero pictures the item is consumed but does nothing.
			if (m_venue.getNumberOfPictures() > 0) {
				i = new Intent(this, PictureGrid.class);
		        i.putExtra("venue_id", m_venue.getId());
		        i.putExtra("name", m_venue.getName());
		        i.putExtra("map_name", mapName);
		        i.putExtra("map_title", mapTitle);
	    		startActivity(i);
			}
    		return true;
		case R.id.write_review:
			// Both stored credentials must be present to write a review; otherwise the login
			// screen opens with the map identifiers.
			if(Settings.getUsername(this) != "" && Settings.getPassword(this) != ""){
	            i = new Intent(this, WriteReview.class);
	            i.putExtra("map_name", mapName);
	            i.putExtra("map_title", mapTitle);
	            i.putExtra("venue_id", venue_id);
	            i.putExtra("name", name);
	            i.putExtra("grade", grade);	            
	    		startActivity(i);
			} else {
				i = new Intent(this, Login.class);
				i.putExtra("map_name", mapName);
				i.putExtra("map_title", mapTitle);
	    		startActivity(i);
			}
			return true;
		case R.id.upload:
			if(Settings.getUsername(this) != "" && Settings.getPassword(this) != ""){
				Intent photoPickerIntent = new Intent(Intent.ACTION_PICK);
				photoPickerIntent.setType("image/*");
				// The chosen image comes back in onActivityResult under request code 1.
				startActivityForResult(photoPickerIntent, 1);
			} else {
				i = new Intent(this, Login.class);
				i.putExtra("map_name", mapName);
				i.putExtra("map_title", mapTitle);
	    		startActivity(i);    				
			}
			return true;
		case R.id.call:
			// Every non-digit is stripped, for example "08-123 45 67" becomes "tel:081234567";
			// ACTION_DIAL only fills in the dialer and does not place the call.
			startActivityForResult(new Intent(
					Intent.ACTION_DIAL,
					Uri.parse("tel:" + m_venue.getPhone().replaceAll("\\D", ""))), 1);

			return true;
		}		
		return false;
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
		// Only a RESULT_OK answer for code 1 starts an upload; data is expected to carry the
		// picked image's URI.
		if (requestCode == 1 && resultCode == RESULT_OK) {
			Log.i("PhotoPicker", "Got the result: " +data.getDataString());				
			
			Uri selectedImage = Uri.parse(data.getDataString());
			
			String path = null;
			String filename = null;

			String[] projection = {MediaStore.Images.ImageColumns.DATA, MediaStore.Images.ImageColumns.DISPLAY_NAME};
			// The content provider gives the file path and display name; when it returns no row
			// both stay null and are still passed to the upload.
			Cursor c = managedQuery(selectedImage, projection, null, null, null);
			if(c != null) {
				if(c.moveToFirst()) {
					path = c.getString(0);
					filename = c.getString(1);
				}
			}
			
			String username = Settings.getUsername(this);
			String password = Settings.getPassword(this);

			// The password is sent as the hex MD5 digest; a failure while hashing is only logged
			// and asHex is still used.
			MD5 md5 = new MD5();
			try {
				md5.Update(password, null);
			} catch (Exception e) {
				Log.e("BACKGROUND_PROC", String.valueOf(e.getMessage()));
			} 
			String MD5password = md5.asHex();
			
	        // The username is URL-encoded; the one-argument URLEncoder.encode uses the platform's
	        // default charset.
	        String url = String.format("https://www.venuemaps.example/api/?key=YOUR_API_KEY&action=upload_picture&venue_id=%s&useremail=%s&password=%s",
	        		venue_id, URLEncoder.encode(username), MD5password);

	    	// Final copies let the Runnable below capture the values.
	    	final String f_url = url;
	    	final String f_path = path;
	    	final String f_filename = filename;
			uploadImageThread = new Runnable(){
				@Override
				public void run() {
					uploadImage(f_url, f_path, f_filename);
				}
			};
			new Thread(null, uploadImageThread, "BackgroundTask").start();	
			// The dialog has no progress bar and cannot be cancelled; uploadDone dismisses it.
			pd = ProgressDialog.show(this, null, "Laddar upp bild...", true, false);
		}
    }
    
    /**
     * Runs on the UI thread after each upload; "ok" reloads the venue the same way onCreate does,
     * so the new picture count is shown.
     */
    private Runnable uploadDone = new Runnable() {
		public void run() {
			pd.dismiss();
			if (result.contentEquals("ok")) {
				FlurryLogging.logUploadVenueImageEvent(mapTitle, name);
				
				viewVenue = new Runnable(){	@Override public void run() { getVenueDetails(); }	};		
		        Thread thread =  new Thread(null, viewVenue, "BackgroundTask");
		        thread.start(); 		
		        setProgressBarIndeterminateVisibility(true);
			}else if (!isDestroyed()) {
				new AlertDialog.Builder(VenueDetails.this)				
				.setTitle("Ett fel intr\u00e4ffade")
				.setMessage(getErrorMessage(result))			
				.setPositiveButton("OK", new DialogInterface.OnClickListener() { 
					public void onClick(DialogInterface dialog, int whichButton) {		
						// OK only sets the result; unlike the connection error, the activity stays
						// open.
						setResult(RESULT_OK);
					}
				}).show();	
			}				
		}
	};
	
    private void uploadImage(String url, String path, String filename) {
        // No answer must not leave an earlier upload's result in place.
        result = "";
        Uploader uploader = new Uploader();
        
        JSONObject jsonObject = uploader.doFileUpload(url, path, filename);
        
		if(jsonObject != null) {
			try {
				// A missing "result" key leaves result empty, which uploadDone treats as an
				// unknown error.
				result = jsonObject.getString("result");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		runOnUiThread(uploadDone);
    }
    
	/**
	 * Maps the upload result codes to user-facing messages; any other code, including an empty
	 * string, gets the generic message.
	 */
	private String getErrorMessage(String resultCode) {
		if (resultCode.contentEquals("error_username_missing"))
			return "E-mail saknas";
		if (resultCode.contentEquals("error_password_missing"))
			return "L\u00f6senord saknas";
		if (resultCode.contentEquals("error_venue_id_missing"))
			return "Felaktigt st\u00e4lle";
		if (resultCode.contentEquals("error_no_picture_recieved"))
			return "Bild saknas";
		return "Ok\u00e4nt fel, f\u00f6rs\u00f6k igen";
	}
}
