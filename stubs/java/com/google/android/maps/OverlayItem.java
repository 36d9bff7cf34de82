// Stand-in for Google Maps v1 OverlayItem: one item of an ItemizedOverlay, a point; its title and snippet are not shown here.
package com.google.android.maps;

public class OverlayItem {

	protected final GeoPoint mPoint;

	public OverlayItem(GeoPoint point, String title, String snippet) {
		mPoint = point;
	}

	public GeoPoint getPoint() {
		return mPoint;
	}
}
