// Stand-in for Google Play services' MapView, which no registry here serves: a plain view that
// renders no map and holds one GoogleMap whose camera stays where it starts.
package com.google.android.gms.maps;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.View;

public class MapView extends View {
	private GoogleMap map = new GoogleMap();

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void onCreate(Bundle savedInstanceState) {
	}

	public void onResume() {
	}

	public void onPause() {
	}

	public GoogleMap getMap() {
		return map;
	}
}
