/*
 * Lists the addresses handed in by the caller and returns the one the user taps. The addresses,
 * map name and map title come from saved state when the screen is recreated, and otherwise from
 * the intent extras. They are saved under the same keys. A tap puts the chosen address in the
 * result intent under "address" and closes the screen.
 */
package se.solneria.allakartor;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;

public class SearchResult extends ListActivity {
	private ArrayList<String> addresses;
	private String mapName, mapTitle;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);	
        
        if (savedInstanceState != null) {
        	mapTitle = savedInstanceState.getString("map_title");
        	mapName = savedInstanceState.getString("map_name");
        	addresses = savedInstanceState.getStringArrayList("addresses");
        } else {
    		Bundle extras = getIntent().getExtras();
    		mapTitle = extras.getString("map_title");
        	mapName = extras.getString("map_name");
        	addresses = extras.getStringArrayList("addresses");
        }

		setTitle(mapTitle);
        // simple_list_item_1 shows each address as one line of text; positions match the addresses
        // list, which onListItemClick relies on.
        setListAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, addresses));		
    }
	
	@Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
    	super.onListItemClick(l, v, position, id);
        
    	// position indexes addresses directly because the adapter was built on this same list.
    	String address = addresses.get(position);
        Intent data = new Intent();
        data.putExtra("address", address);
        // RESULT_FIRST_USER and not RESULT_OK, so the caller takes any positive code as a choice.
        setResult(RESULT_FIRST_USER, data);
        finish();
    }
	
	@Override
    protected void onDestroy() {
		super.onDestroy();
    }
	
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {		
		// Save UI state changes to the savedInstanceState.
		// This bundle will be passed to onCreate if the process is
		// killed and restarted.
		savedInstanceState.putString("map_name", mapName);
		savedInstanceState.putString("map_title", mapTitle);
		// The address list is saved as well, so a recreated screen shows the same entries without
		// needing the intent again.
		savedInstanceState.putStringArrayList("addresses", addresses);
		super.onSaveInstanceState(savedInstanceState);
	}
}
