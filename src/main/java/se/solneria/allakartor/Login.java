/*
 * Signs a user in for one map. The button handler starts a background thread running login, which
 * sends the email and a hashed password to the web service and records the outcome in loginResult
 * and result. login then posts returnRes to the UI thread, which closes the screen on success or
 * shows a Swedish error message. A second button passes the map name and title to CreateUser and
 * closes this screen.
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

import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

public class Login extends Activity {
	
    private String mapName;
    private String mapTitle;
    private Runnable loginThread;
    /**
     * Shared between the worker thread and returnRes. It is true only when the server returns ok
     * and echoes the hash that was sent.
     */
    private boolean loginResult=false;
    private String result="";
    
    private Runnable returnRes = new Runnable() {
    	
    	public void run() {
    		if (loginResult) {
    			finish();
    		}
    		else if (!isDestroyed()) {
                new AlertDialog.Builder(Login.this)
                .setTitle("Ett fel inträffade")
                .setMessage(getErrorMessage(result))
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                    	setResult(RESULT_OK);
                    }
                })
               .show();
    		}
    		setProgressBarIndeterminateVisibility(false);
    	}
    };
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
		// Requested before setContentView, as Android requires; the progress spinner starts
		// hidden.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login);
		setProgressBarIndeterminateVisibility(false);
		
        // Saved state takes priority over the intent extras, which keeps the map after recreation.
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
        
        setTitle(mapTitle + " - Logga in");
		
		Button launch = (Button)findViewById(R.id.login_button);
		Button createUser = (Button)findViewById(R.id.create_user_button2);
        
        EditText editText = (EditText) findViewById(R.id.txt_username);
        EditText editText2 = (EditText) findViewById(R.id.txt_password);

        
        // Prefills both fields from Settings, which CreateUser and a successful login both write.
        editText.setText(Settings.getUsername(this));
        editText2.setText(Settings.getPassword(this));
        
		launch.setOnClickListener(new View.OnClickListener() {
			public void onClick(View viewParam) {

            	EditText editText = (EditText) findViewById(R.id.txt_username);
            	EditText editText2 = (EditText) findViewById(R.id.txt_password);
            	final String sUserName = editText.getText().toString();
            	final String sPassword = editText2.getText().toString();
            
                loginThread = new Runnable() {
					public void run() {
						login(sUserName, sPassword);
					}
				};
				
                // The request runs on its own thread. returnRes hides the spinner again once the
                // request finishes.
                Thread thread =  new Thread(null, loginThread, "BackgroundTask");
                thread.start();
                
                setProgressBarIndeterminateVisibility(true);
            }
        });
		
		createUser.setOnClickListener(new View.OnClickListener() {
			public void onClick(View viewParam) {
		        Intent i = new Intent(Login.this, CreateUser.class);
		        i.putExtra("map_name", mapName);
		        i.putExtra("map_title", mapTitle);
		        startActivity(i);
		        // finish removes Login from the back stack, so going back from CreateUser does not
		        // return here.
		        finish();
			}
		});	
	}
	
    private void login(String username, String password) {

    	try {	
    		JSONObject jsonObject;
    		Downloader downloader = new Downloader();
    		
       		MD5 md5 = new MD5();
    		// Only the hex MD5 digest is sent, and the log lines mask it with asterisks.
    		md5.Update(password, null);
    		String MD5password=md5.asHex();
    		
    		// The entered name is URL-encoded and sent as useremail, matching the email that
    		// CreateUser saves as the user name.
    		String encodedUsername = URLEncoder.encode(username, "UTF-8");
    		String strUrl = String.format("https://www.mapservice.example/api/?key=YOUR_API_KEY&webpage=%s&action=login&useremail=%s&password=%s", mapName, encodedUsername, MD5password);
    		Log.d("Login: ", strUrl.replace(MD5password, "***"));
    		jsonObject = downloader.GetObject(strUrl);
    		
    		if(jsonObject != null) {
       			Log.d("Venue details: ", jsonObject.toString().replace(MD5password, "***"));

       			result  = jsonObject.getString("result");

       			String user_password=null;
       			
    			// Reading user_password only on ok means the && below never compares a null.
    			if(result.contentEquals("ok"))
       				user_password  = jsonObject.getString("user_password");

    			Log.d("Login result:", result);
       			
       			if(result.contentEquals("ok") && user_password.contentEquals(MD5password)) {
    					Settings.setUsername(this, username);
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
		runOnUiThread(returnRes);
    }

	 /**
	  * Exact match on the server's code. Anything else, including ok with a mismatched hash, gets
	  * the retry message.
	  */
	 private String getErrorMessage(String resultCode) {
		 
		 String message;
		 
		 if(resultCode.contentEquals("error_useremail_missing"))
		 {
			 message = "E-postadress saknas";
		 } else if(resultCode.contentEquals("error_password_missing"))
		 {
			 message = "Lösenord saknas";
		 } else if(resultCode.contentEquals("error_no_active_user"))
		 {
			 message = "Okänd användare";
		 } else if(resultCode.contentEquals("error_password_incorrect"))
		 {
			 message = "Felaktigt lösenord";
		 } else {
			 message = "Okänt fel, försök igen";
		 }
		 return message;
	 }
	 
	 /**
	  * Keeps the map values so onCreate can restore them after recreation.
	  */
	 public void onSaveInstanceState(Bundle savedInstanceState) {
		 savedInstanceState.putString("map_name", mapName);
		 savedInstanceState.putString("map_title", mapTitle);
		 super.onSaveInstanceState(savedInstanceState);
	 }
}
