/*
 * Collects sign-up fields for one map, checks that the two password entries match, then sends the
 * account request on a background thread. The worker createUser writes its outcome into the
 * loginResult and result fields and posts returnRes to the UI thread. returnRes either logs the
 * event and closes the screen, or shows the server's result code mapped to a Swedish message. The
 * map name and title arrive as intent extras and are kept across recreation through
 * onSaveInstanceState.
 */
package se.solneria.allakartor;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;

import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

public class CreateUser extends Activity {
	private String mapTitle;
	private String mapName;
    private Runnable createUserThread;
    /**
     * Written by the worker thread and read by returnRes on the UI thread. It becomes true only
     * when the server says ok and echoes the same password hash.
     */
    private boolean loginResult=false;
    private String result="";
    
    private Runnable returnRes = new Runnable() {
    	
    	public void run() {
    		if (loginResult) {
    			FlurryLogging.logCreateUserEvent();
    			finish();
    		}
    		else if (!isDestroyed()) {
                new AlertDialog.Builder(CreateUser.this)
                .setTitle("Ett fel inträffade")
                .setMessage(getErrorMessage(result))
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                    	setResult(RESULT_OK);
                    }
                })
               .show();
    		}
    		// Runs on both paths, so the spinner started by the button handler always stops.
    		setProgressBarIndeterminateVisibility(false);
    	}
    };	
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
		// Must come before setContentView, because Android requires window features to be
		// requested first; the spinner then starts hidden.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.create_user);
		setProgressBarIndeterminateVisibility(false);
		
        // Saved state is used when present. Otherwise the launching intent's extras supply the
        // map, and if there are no extras, getExtras returns null and the next line throws.
        if(savedInstanceState != null) {
    	   mapName = savedInstanceState.getString("map_name");
    	   mapTitle = savedInstanceState.getString("map_title");
        }
        else
        {
           Bundle extras = getIntent().getExtras();
           mapName = extras.getString("map_name");
           mapTitle = extras.getString("map_title");
        }
        
        setTitle(mapTitle + " - Skapa konto");
        
        Button launch = (Button)findViewById(R.id.create_user_button);
        
        EditText editText = (EditText) findViewById(R.id.txt_username);
        EditText editText2 = (EditText) findViewById(R.id.txt_password);        

        // Prefills the user name and password fields with the values Settings returns.
        editText.setText(Settings.getUsername(this));
        editText2.setText(Settings.getPassword(this));
        
        launch.setOnClickListener(new View.OnClickListener() {
            public void onClick(View viewParam) {
            	// The views are looked up again at click time so the current text is read.
            	EditText editText = (EditText) findViewById(R.id.txt_username);
            	EditText editText2 = (EditText) findViewById(R.id.txt_city);
            	EditText editText3 = (EditText) findViewById(R.id.txt_zip);
                EditText editText4 = (EditText) findViewById(R.id.txt_description);
            	EditText editText5 = (EditText) findViewById(R.id.txt_useremail);
            	EditText editText6 = (EditText) findViewById(R.id.txt_password);
            	EditText editText7 = (EditText) findViewById(R.id.txt_repeat_password);
            	
            	final String sUserName = editText.getText().toString();
            	final String sCity = editText2.getText().toString();          	
            	final String sZip = editText3.getText().toString();
            	final String sDescription = editText4.getText().toString();
            	final String sUserEmail = editText5.getText().toString();
            	final String sPassword = editText6.getText().toString();
            	final String sRepeatPassword = editText7.getText().toString();
            	
            	// Mismatched passwords never reach the server; only the error dialog is shown.
            	if(sPassword.contentEquals(sRepeatPassword)) {
            
	                createUserThread = new Runnable() {
	                	public void run() {
	                		createUser(sUserName, sCity, sZip, sDescription, sUserEmail, sPassword);
	                	}
	                };
	                
	                // The network call runs off the UI thread. The spinner is turned on right
	                // after the thread starts and turned off by returnRes.
	                Thread thread =  new Thread(null, createUserThread, "BackgroundTask");
	                thread.start();
	                
	                setProgressBarIndeterminateVisibility(true);  
            	}
            	else {
                    new AlertDialog.Builder(CreateUser.this)
                    .setTitle("Ett fel inträffade")
                    .setMessage("Lösenordet stämmer inte")
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                        	setResult(RESULT_OK);
                        }
                    })
                   .show();
            	}
            }
        });

	}
    protected void onStart(){
    	super.onStart();
    	FlurryLogging.start(this);
    }

    protected void onStop(){
    	super.onStop();
    	FlurryLogging.stop(this);
    }
    
	private void createUser(String username, String city, String zip, String description, String useremail, String password) {
    	try {	
    		JSONObject jsonObject;
    		Downloader downloader = new Downloader();
    		
    		MD5 md5 = new MD5();
    		// Only the hex MD5 digest of the password goes into the URL, and both log lines
    		// replace it with asterisks.
    		md5.Update(password, null);
    		String MD5password=md5.asHex();
    		
    		// Each free-text field is URL-encoded as UTF-8, while mapName and the hash are
    		// inserted as they are.
    		String encodedUsername = URLEncoder.encode(username, "UTF-8");
    		String encodedCity = URLEncoder.encode(city, "UTF-8");
    		String encodedZip = URLEncoder.encode(zip, "UTF-8");
    		String encodedDescription = URLEncoder.encode(description, "UTF-8");
    		String encodedUseremail = URLEncoder.encode(useremail, "UTF-8");
    		String strUrl = String.format("https://www.mapservice.example/api/?key=YOUR_API_KEY&webpage=%s&action=create_user&username=%s&user_city=%s&user_zip_code=%s&user_desciption=%s&useremail=%s&password=%s", mapName, encodedUsername, encodedCity, encodedZip, encodedDescription, encodedUseremail, MD5password);
    		Log.d("Create user: ", strUrl.replace(MD5password, "***"));
    		jsonObject = downloader.GetObject(strUrl);
    		
    		if(jsonObject != null) {
       			Log.d("JSON result: ", jsonObject.toString().replace(MD5password, "***"));

       			result  = jsonObject.getString("result");

       			String user_password=null;
       			
    			// user_password is read only for an ok result, so the && below never compares a
    			// null value.
    			if(result.contentEquals("ok"))
       				user_password  = jsonObject.getString("user_password");

    			Log.d("Create user result:", result);
       			
       			// Success also needs the server to echo the same hash. For example, ok with a
       			// different hash leaves loginResult false, and getErrorMessage("ok") falls to the
       			// generic text.
       			if(result.contentEquals("ok") && user_password.contentEquals(MD5password)) {
       				// The email is saved as the user name; Login prefills from it and sends it as
       				// the useremail parameter.
       				Settings.setUsername(this, useremail);
       				Settings.setPassword(this, password);
    					
       				loginResult = true;
       			}
       			else {
       				loginResult = false;
       			}
    		}	
    		
    	} catch (JSONException e) {
			e.printStackTrace();
		}
       	catch(Exception e) {
            Log.e("BACKGROUND_PROC", String.valueOf(e.getMessage()));
        }
    	
		// Must be posted to the UI thread because returnRes touches views and dialogs.
		runOnUiThread(returnRes);
	}
	
	 /**
	  * Maps a server result code to a Swedish message by exact match. Any code not listed,
	  * including ok, gets the last branch.
	  */
	 private String getErrorMessage(String resultCode) {
		 
		 String message;
		 
		 if(resultCode.contentEquals("error_username_missing"))
		 {
			 message = "Användarnamn saknas";
		 } else if(resultCode.contentEquals("error_username_too_short"))
		 {
			 message = "Användarnamnet är för kort, min 7 tecken";
		 } else if(resultCode.contentEquals("error_username_too_long"))
		 {
			 message = "Användarnamnet är för långt, max 30 tecken";
		 } else if(resultCode.contentEquals("error_username_characters"))
		 {
			 message = "Avändarnamnet innehåller felaktiga tecken";
		 } else if(resultCode.contentEquals("error_city_too_short"))
		 {
			 message = "Staden är för kort, minst 2 tecken";
		 } else if(resultCode.contentEquals("error_city_too_long"))
		 {
			 message = "Staden är för lång, max 60 tecken";
		 } else if(resultCode.contentEquals("error_zip_code"))
		 {
			 message = "Postnummret måste vara 5 siffror långt";
		 } else if(resultCode.contentEquals("error_description_too_long"))
		 {
			 message = "Beskrivningen är för lång, max 30 tecken";
		 } else if(resultCode.contentEquals("error_description"))
		 {
			 message = "Beskrivningen innehåller felaktiga tecken";
		 } else if(resultCode.contentEquals("error_email_too_short"))
		 {
			 message = "E-postadressen är för kort, min 7 tecken";
		 } else if(resultCode.contentEquals("error_email_too_long"))
		 {
			 message = "E-postadressen är för lång, max 60 tecken";
		 } else if(resultCode.contentEquals("error_email"))
		 {
			 message = "E-postadressen är felaktigt angiven";
		 } else if(resultCode.contentEquals("error_password_missing"))
		 {
			 message = "Lösenord saknas";
		 } else if(resultCode.contentEquals("error_username_in_use"))
		 {
			 message = "Användarnamnet är upptaget";
		 } else if(resultCode.contentEquals("error_email_in_use"))
		 {
			 message = "E-postadressen är upptagen";
		 } else {
			 message = "Okänt fel";
		 }
		 return message;
	 }
	 
	 /**
	  * Saves both map values so that onCreate can restore them after recreation.
	  */
	 public void onSaveInstanceState(Bundle savedInstanceState) {
		 savedInstanceState.putString("map_name", mapName);
		 savedInstanceState.putString("map_title", mapTitle);
		 super.onSaveInstanceState(savedInstanceState);
	 }
}
