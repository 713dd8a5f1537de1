// Stand-in for Google Play services' GoogleMap: the camera of a map that nobody moves, on the
// point 0,0 at zoom 2.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

public final class GoogleMap {
	private CameraPosition camera = new CameraPosition(new LatLng(0, 0), 2);

	public CameraPosition getCameraPosition() {
		return camera;
	}
}
