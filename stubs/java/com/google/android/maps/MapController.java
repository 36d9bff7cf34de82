// Stand-in for Google Maps v1 MapController: sets the centre and zoom of its MapView.
package com.google.android.maps;

public class MapController {

	private final MapView mMapView;

	MapController(MapView mapView) {
		mMapView = mapView;
	}

	public void setCenter(GeoPoint point) {
		mMapView.setCenter(point);
	}

	public void setZoom(int zoomLevel) {
		mMapView.setZoom(zoomLevel);
	}
}
