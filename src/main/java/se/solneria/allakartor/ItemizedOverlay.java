/*
 * Keeps a list of map markers for the Google Maps overlay and computes the bounding box around
 * them, so callers can center and zoom the map. getCenter stores the box edges in fields that
 * getLatSpan and getLonSpan read. As a result, the spans reflect only the most recent getCenter
 * call.
 */
package se.solneria.allakartor;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.widget.Toast;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.OverlayItem;

import java.util.ArrayList;

public class ItemizedOverlay extends com.google.android.maps.ItemizedOverlay {
	
	private ArrayList<OverlayItem> mOverlays = new ArrayList<OverlayItem>();
	private Context context;
	private int minLat;
	private int maxLat;
	private int minLon;
	private int maxLon;
	
	
	/**
	 * With this constructor there is no context, so taps are ignored.
	 */
	public ItemizedOverlay(Drawable defaultMarker) {
		
	  super(boundCenterBottom(defaultMarker));
	  context = null;
	}
	
	public ItemizedOverlay(Drawable defaultMarker, Context context) {
		
	  super(boundCenterBottom(defaultMarker));
	  this.context = context;
	}
	
	@Override
	protected OverlayItem createItem(int i) {
	  return(mOverlays.get(i));
	}
	
	/**
	 * Seeds the box with the user position so that it stays inside the result. For example, a user
	 * at latitude 59,000,000 (E6) and one item at 60,000,000 give a center latitude of 59,500,000
	 * and a span of 1,000,000.
	 */
	GeoPoint getCenter( GeoPoint myLocation)
	{
		 // Center of the bounding box around the user position and all overlay items
		
		 minLat = myLocation.getLatitudeE6();
		 maxLat = minLat;
		 minLon = myLocation.getLongitudeE6();
		 maxLon = minLon;
		 
		 for( int i = 0; i < mOverlays.size(); i++ ) {
			 
			 GeoPoint p = mOverlays.get(i).getPoint();
			 
			 int lat = p.getLatitudeE6();
			 int lon = p.getLongitudeE6();
			 
			 if(lat > maxLat) {
				 maxLat = lat;
			 } else if(lat < minLat) {
				 minLat = lat;
			 }
			 
			 if(lon > maxLon) {
				 maxLon = lon;
			 } else if(lon < minLon) {
				 minLon = lon;
			 }
		 }
		 
		 // E6 coordinates stay within 180,000,000 in magnitude, so the sum fits in an int; the
		 // division truncates.
		 GeoPoint c = new GeoPoint((maxLat + minLat)/2, (maxLon + minLon)/2);

		 return c;
	}
	
	/**
	 * Seeds from the first item, so calling this on an empty list throws
	 * IndexOutOfBoundsException.
	 */
	public GeoPoint getCenter() {
		 minLat = mOverlays.get(0).getPoint().getLatitudeE6();
		 maxLat = minLat;
		 minLon = mOverlays.get(0).getPoint().getLongitudeE6();
		 maxLon = minLon;
		 
		 for( int i = 0; i < mOverlays.size(); i++ ) {
			 
			 GeoPoint p = mOverlays.get(i).getPoint();
			 
			 int lat = p.getLatitudeE6();
			 int lon = p.getLongitudeE6();
			 
			 if(lat > maxLat) {
				 maxLat = lat;
			 } else if(lat < minLat) {
				 minLat = lat;
			 }
			 
			 if(lon > maxLon) {
				 maxLon = lon;
			 } else if(lon < minLon) {
				 minLon = lon;
			 }
		 }
		 
		 GeoPoint c = new GeoPoint((maxLat + minLat)/2, (maxLon + minLon)/2);

		 return c;
	}
	
	@Override
	protected boolean onTap(int index) {
		
		if(context == null)
			return false;

		Log.d("Tapped on: ", Integer.toString(index));
		
		// Shows the item's snippet as a short toast; false is returned in every case.
		Toast.makeText(context, mOverlays.get(index).getSnippet(), Toast.LENGTH_SHORT).show();

	  return(false);
	}
	
	int getLatSpan()
	{
		return (maxLat - minLat);
	}
	
	int getLonSpan()
	{
		return (maxLon - minLon);
	}
	
	public int size() {
	  return(mOverlays.size());
	}
	
	public void addOverlay(OverlayItem overlay) {
	  mOverlays.add(overlay);
	  // populate makes the base class rebuild its items through size and createItem, so it follows
	  // each add.
	  populate();
	}
	
	public void clearOverlays() {
	  mOverlays.clear();
	}
	
}
