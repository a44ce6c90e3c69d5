/*
 * Builds the start screen, which lists the map sites the user has enabled and opens a venue list
 * for the one tapped. onCreate fills allSites with every known site and resets the stored filter
 * when SITES_VERSION has been raised. It then copies into enabledSites each site whose name
 * appears in the parsed filter. MainListAdapter and onListItemClick both index enabledSites, so a
 * list position means the same site when drawn and when tapped. The options menu opens Settings,
 * where the filter is changed, but enabledSites is only filled again when onCreate runs again.
 */
package se.solneria.allakartor;

import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

public class Main extends ListActivity {
		
	/**
	 * Stored by Settings.setSitesVersion on each creation. When the stored number is lower, e.g. 2
	 * against 3, the filter is reset to every site once; the next launch reads 3, the check fails,
	 * and the user's choice is kept.
	 */
	private static int SITES_VERSION = 3; // Increase number to force update.
	/**
	 * Every site the app knows, in display order; enabledSites holds a subset of these in that
	 * same order.
	 */
	private ArrayList<Site> allSites;
	private ArrayList<Site> enabledSites;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        allSites = new ArrayList<Site>();
        enabledSites = new ArrayList<Site>();
        
        // A site appears only if its getName() equals one of the stored filter values, so a site
        // added here stays hidden until the filter contains its name.
        allSites.add(new Site("Badkartan.se","badkartan", getResources().getDrawable(R.drawable.badkartan)));
        allSites.add(new Site("Cafekartan.se", "cafekartan", getResources().getDrawable(R.drawable.cafekartan)));
        allSites.add(new Site("Campingkartan.se","campingkartan",getResources().getDrawable(R.drawable.campingkartan)));
        allSites.add(new Site("Flygkartan.se", "flygkartan", getResources().getDrawable(R.drawable.flygkartan)));
        allSites.add(new Site("Gymnasiekartan.se","gymnasiekartan",getResources().getDrawable(R.drawable.gymnasiekartan)));
        allSites.add(new Site("Hotellkartan.se", "hotellkartan", getResources().getDrawable(R.drawable.hotellkartan)));
        allSites.add(new Site("Kyrkokartan.se","kyrkokartan",getResources().getDrawable(R.drawable.kyrkokartan)));
        allSites.add(new Site("Pizzakartan.se", "pizzakartan", getResources().getDrawable(R.drawable.pizzakartan)));
        allSites.add(new Site("Restaurangkartan.se", "restaurangkartan", getResources().getDrawable(R.drawable.restaurangkartan)));
        allSites.add(new Site("Sushikartan.se", "sushikartan", getResources().getDrawable(R.drawable.sushikartan)));
        allSites.add(new Site("Vandrarhemskartan.se","vandrarhemskartan",getResources().getDrawable(R.drawable.vandrarhemskartan)));
        allSites.add(new Site("Vintagekartan.se","vintagekartan", getResources().getDrawable(R.drawable.vintagekartan)));
        allSites.add(new Site("Wifikartan.se", "wifikartan", getResources().getDrawable(R.drawable.wifikartan)));
        
        // Set all sites as default in the settings if sites are not set or has changed.
        if (Settings.getFilterMainMenu(this) == "" || Settings.getSitesVersion(this) < SITES_VERSION) {
        	// This runs before setSitesVersion below; storing the new version first would make the
        	// version check false, and the reset would never happen.
        	Settings.setDefaultFilterMainMenu(this);
        }
        
        // Always need to set the sites version.
        Settings.setSitesVersion(this, SITES_VERSION);
                
        Log.d("Filter: ", Settings.getFilterMainMenu(this));
        // Outer loop walks allSites, so the list order follows allSites and not the order of names
        // in the stored filter.
        String[] activeMaps = ListPreferenceMultiSelect.parseStoredValue(Settings.getFilterMainMenu(this));
        for (int i=0; i<allSites.size(); i++) {
        	for (int j=0; j<activeMaps.length; j++) {
        		if (activeMaps[j].equals(allSites.get(i).getName())) {
                	enabledSites.add(allSites.get(i));
                	// Stopping at the first match means a name listed twice in the filter still
                	// adds its site only once.
                	break;
        		}        		
        	}       	
        }        
                
        // The adapter reads enabledSites, so the loops above must finish before it is set.
        setListAdapter(new MainListAdapter(this));
        
        // Allow the provider alert to be shown again.
        Settings.setShowProviderAlert(this, true);
    }

    @Override
    protected void onStart() {
       super.onStart();
       // Paired with the stop call in onStop, so each visible period of the screen is one logging
       // session.
       FlurryLogging.start(this);
    }
  
    @Override
    protected void onStop() {
       super.onStop();
       FlurryLogging.stop(this);
     }
    
    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
    	super.onListItemClick(l, v, position, id);

        // position indexes enabledSites, the same list the adapter draws from, so it picks the
        // tapped row's site.
        Site s = enabledSites.get(position);
        Intent i = new Intent(this, VenueList.class);
        // VenueList receives the site's name and title under these two keys.
        i.putExtra("map_name", s.getName());
        i.putExtra("map_title", s.getTitle());        
    	startActivity(i);    	
    }
      
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.main_menu, menu);
        return true;
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	// Stays false for any item not handled below, so the framework can handle it.
    	boolean retVal = false;
    	Intent intent;
        switch (item.getItemId()) {
        // Open the settings.
        case R.id.settings:
        	intent = new Intent(this, Settings.class);
        	startActivity(intent);
        	retVal = true;
            break;
        }                   
        return retVal;    	
    }
        
    /**
     * Draws one row per enabled site with its title and icon, reading the outer activity's
     * enabledSites directly; the Context passed to the constructor is not kept.
     */
    private class MainListAdapter extends BaseAdapter {
    	public MainListAdapter(Context c) {
    		
		}
    	
		public int getCount() {
			return enabledSites.size();
        }
        
        public Object getItem(int position) {
            // Returns the position itself rather than a Site, so getItem callers get an Integer.
            return position;
        }
        
        public long getItemId(int position) {
            return position;
        }
        
        public View getView(int position, View convertView, ViewGroup parent) {
        	View v = convertView;
            // A row is inflated only when no recycled view is given; a reused row has its title
            // and image overwritten below, so it never keeps the previous site.
            if (v == null) {
                LayoutInflater vi = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = vi.inflate(R.layout.main_row, null);
            }
            
            TextView title = (TextView) v.findViewById(R.id.main_title);
            ImageView iv = (ImageView) v.findViewById(R.id.main_icon);

            Site s = enabledSites.get(position);
            title.setText(s.getTitle());
            iv.setImageDrawable(s.getImage());
            
            return v;                                
        } 
    }    
}
