// Stand-in for Google Maps v1 MapView: a plain renderer without map tiles; it keeps a centre, a zoom level and overlays, and draws a plain background with its overlays placed by a Mercator projection around the centre.
package com.google.android.maps;

import java.util.ArrayList;
import java.util.List;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.View;

public class MapView extends View {

	/** Width in pixels of the whole world at zoom level 0. */
	private static final int TILE_SIZE = 256;
	private static final int BACKGROUND_COLOR = Color.rgb(0xe8, 0xe4, 0xd8);

	private final MapController mController = new MapController(this);
	private final List<Overlay> mOverlays = new ArrayList<Overlay>();
	private GeoPoint mCenter = new GeoPoint(0, 0);
	private int mZoom = 1;

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MapController getController() {
		return mController;
	}

	public List<Overlay> getOverlays() {
		return mOverlays;
	}

	void setCenter(GeoPoint center) {
		mCenter = center;
		invalidate();
	}

	void setZoom(int zoom) {
		mZoom = zoom;
		invalidate();
	}

	/** Gives the pixel of this view at which the point lies. */
	void toPixels(GeoPoint point, Point out) {
		double worldSize = TILE_SIZE * Math.pow(2, mZoom);
		out.x = (int) Math.round(getWidth() / 2.0 + (worldX(point) - worldX(mCenter)) * worldSize);
		out.y = (int) Math.round(getHeight() / 2.0 + (worldY(point) - worldY(mCenter)) * worldSize);
	}

	/** Longitude as a fraction of the world's width, from 0 at 180 W to 1 at 180 E. */
	private static double worldX(GeoPoint point) {
		return (point.getLongitudeE6() / 1E6 + 180) / 360;
	}

	/** Latitude as a fraction of the world's height in the Mercator projection, 0 at the top. */
	private static double worldY(GeoPoint point) {
		double sin = Math.sin(Math.toRadians(point.getLatitudeE6() / 1E6));
		return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.drawColor(BACKGROUND_COLOR);
		for (Overlay overlay : mOverlays)
			overlay.draw(canvas, this, false);
	}
}
