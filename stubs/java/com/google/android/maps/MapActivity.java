// Stand-in for Google Maps v1 MapActivity: the activity base of screens that show a map, which say whether they display a route.
package com.google.android.maps;

import android.app.Activity;

public abstract class MapActivity extends Activity {

	protected abstract boolean isRouteDisplayed();
}
