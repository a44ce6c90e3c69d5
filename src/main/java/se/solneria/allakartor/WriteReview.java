/*
 * Lets the signed-in user submit a text review and a star rating for one venue, then returns to
 * that venue's details. The button handler reads the form on the UI thread and runs writeReview on
 * a new thread. That method sends the stored username and the MD5 helper's hex output of the
 * password along with the review, records the server's result in fields, and posts returnRes back
 * to the UI thread. On success returnRes opens VenueDetails and closes this screen. Otherwise it
 * re-enables the button and shows the message chosen by getErrorMessage.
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
import android.widget.Button;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.TextView;

import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

public class WriteReview extends Activity{
	private String mapName;
	private String mapTitle;
	private String venue_id;
	private String name;
	/**
	 * Not sent with the review; only saved and passed on to VenueDetails.
	 */
	private String grade;
	
	/**
	 * Written on the background thread and read in returnRes; true only when the server's result
	 * was exactly ok.
	 */
	private boolean loginResult = false;
	/**
	 * Server result code of the last attempt. It keeps its previous value when no JSON arrives; on
	 * a first attempt that value is empty, which gets the generic message.
	 */
	private String result = "";
	
	private Runnable writeReviewThread;
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.write_review);
        
        // Restored state takes precedence over the intent extras, so the same venue is kept across
        // recreation.
        if(savedInstanceState != null){
        	mapName = savedInstanceState.getString("map_name");
        	mapTitle = savedInstanceState.getString("map_title");
        	name = savedInstanceState.getString("name");
        	venue_id = savedInstanceState.getString("venue_id");
        	grade = savedInstanceState.getString("grade");
        }
        else{
        	Bundle extras = getIntent().getExtras();
        	mapName = extras.getString("map_name");
        	mapTitle = extras.getString("map_title");
        	name = extras.getString("name");
        	venue_id = extras.getString("venue_id");
        	grade = extras.getString("grade");
        }
        setTitle(mapTitle + " - " + name);

        TextView writeReviewHeader = (TextView) findViewById(R.id.write_review_header);
        writeReviewHeader.append(" " + name);
    	
    	Button writeReviewButton = (Button)findViewById(R.id.review_button);
    	writeReviewButton.setOnClickListener(new Button.OnClickListener() {
			  public void onClick(View v) {
					// One request at a time; the button comes back when the review is refused.
					v.setEnabled(false);
					EditText description = (EditText)findViewById(R.id.write_review_description);
					RatingBar rating = (RatingBar)findViewById(R.id.ratingbar);
					final String sDescription = description.getText().toString();
					// The rating is truncated to a whole number; for example, 3.5 stars is sent as
					// 3.
					int fRating = (int)rating.getRating();
					final String sRating = Integer.toString(fRating);
					
					writeReviewThread = new Runnable() {
						  public void run() {
							  writeReview(sDescription, sRating);
						  }
					};
					
					Thread thread =  new Thread(null, writeReviewThread, "BackgroundTask");
					thread.start();
					// The spinner is switched off in returnRes after either outcome.
					setProgressBarIndeterminateVisibility(true);
			  }
			  });
    }
	
	@Override
	protected void onStart() {
	   super.onStart();
	   FlurryLogging.start(this);
	}
	
	@Override
	protected void onStop() {
	   super.onStop();
	   FlurryLogging.stop(this);
	}
	
	/**
	 * Runs off the UI thread and ends by posting returnRes even after an exception, so the spinner
	 * and button are always handled.
	 */
	private void writeReview(String description, String rating){
	       try {
	    	   // Get username and password
       		   String username = Settings.getUsername(WriteReview.this);
       		   String password = Settings.getPassword(WriteReview.this);
       		   
	    	   MD5 md5 = new MD5();
	    	   md5.Update(password, null);
	    	   String MD5password = md5.asHex();
	    		   
  			   String reviewText = URLEncoder.encode(description, "UTF-8");
  			   // Description and username are URL-encoded, while mapName, the venue id, the
  			   // password digest and the rating go into the URL as they are.
  			   String url = String.format("https://www.mapsite.example/api/?key=YOUR_API_KEY&webpage=%s&review=%s&useremail=%s&password=%s&review_text=%s&review_grade=%s", 
	  					mapName, venue_id, URLEncoder.encode(username, "UTF-8"), MD5password, reviewText, rating);
	  			Log.d("Write review: ", String.valueOf(venue_id));
	  		  
	  			Downloader dl = new Downloader();
	  		    JSONObject jsono = dl.GetObject(url);
	  		  
				if (jsono != null){
					Log.d("Venue details: ", jsono.toString());
					result = jsono.getString("result");
					
					// Any result other than the exact text ok leaves loginResult false.
					if(result.contentEquals("ok")){
						loginResult = true;
					}
					else{
						loginResult = false;
					}
					Log.d("Login result:", result);
				}
			} catch (JSONException e) {
	        	e.printStackTrace();
			} catch (Exception e) {
				Log.e("BACKGROUND_PROC", String.valueOf(e.getMessage()));
	        }
	        runOnUiThread(returnRes);
	}

	/**
	 * Maps a server result code to a user-facing message. Unknown codes, including an empty
	 * result, fall back to the generic message set first.
	 */
	private String getErrorMessage(String resultCode){
		String errorMessage = "Okänt fel, försök igen";
		
		if(resultCode.contentEquals("error_username_missing")){
			errorMessage = "E-mail saknas";
		}
		else if(resultCode.contentEquals("error_password_missing")){
			errorMessage = "Lösenord saknas";
		}
		else if(resultCode.contentEquals("error_no_active_user")){
			errorMessage = "Okänd användare";
		}
		else if(resultCode.contentEquals("error_password_incorrect")){
			errorMessage = "Felaktigt lösenord";
		}
		else if(resultCode.contentEquals("error_with_id")){
			errorMessage = "Felaktigt ställe";
		}
		else if(resultCode.contentEquals("error_with_grade")){
			errorMessage = "Felaktigt betyg";
		}
		else if(resultCode.contentEquals("error_review_too_short")){
			errorMessage = "Recensionen är för kort, min 30 tecken";
		}
		else if(resultCode.contentEquals("error_review_too_long")){
			errorMessage = "Recensionen är för lång, max 900 tecken";
		}
		else if(resultCode.contentEquals("error_review_incorrect_text")){
			errorMessage = "Recensionen innehåller felaktiga tecken";
		}
		
		return errorMessage;
	}
     
    /**
     * Stores the five values that onCreate reads back.
     */
    public void onSaveInstanceState(Bundle savedInstanceState){
    	savedInstanceState.putString("map_name", mapName);
    	savedInstanceState.putString("map_title", mapTitle);
    	savedInstanceState.putString("name", name);
    	savedInstanceState.putString("venue_id", venue_id);
    	savedInstanceState.putString("grade", grade);
    	super.onSaveInstanceState(savedInstanceState);
    }
	
	private Runnable returnRes = new Runnable() {
	       public void run() {
	    	       
	    	   setProgressBarIndeterminateVisibility(false);
	    	   
	    	   // On success, VenueDetails opens with the same venue extras and this form finishes,
	    	   // so Back does not return to it.
	    	   if(loginResult){
	    		   
	    		   FlurryLogging.logWriteVenueReviewEvent(mapTitle, name);
	    		   
	    	   		Intent intent = new Intent();
	  				intent.setClass(WriteReview.this, VenueDetails.class);
	  				intent.putExtra("map_name", mapName);
	  				intent.putExtra("map_title", mapTitle);
	  				intent.putExtra("venue_id", venue_id);
	  				intent.putExtra("name", name);
	  				intent.putExtra("grade", grade);
	  				
	  				startActivity(intent);
	  				finish();	    	   
	    	   }
	    	   else if(!isDestroyed()){
	    		   findViewById(R.id.review_button).setEnabled(true);
	    		   new AlertDialog.Builder(WriteReview.this)
	    		   		.setTitle("Ett fel inträffade")
	    				.setMessage(getErrorMessage(result))
	    				.setPositiveButton("OK", 
	    							new DialogInterface.OnClickListener() {
	    								public void onClick(DialogInterface dialog, int whichButton) {
	    									setResult(RESULT_OK);
	    								}
	    								})
	    				.show();
	    	   }
	       }
	};
}
