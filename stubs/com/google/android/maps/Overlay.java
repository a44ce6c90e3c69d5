// Stand-in for the map library's Overlay: a layer of the map that may take a tap.
package com.google.android.maps;

public abstract class Overlay {
	/** The map offers a tap at a point to its overlays, the top one first, until one takes it. */
	public boolean onTap(GeoPoint p, MapView mapView) {
		return false;
	}
}
