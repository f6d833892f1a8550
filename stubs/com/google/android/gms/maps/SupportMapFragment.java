// Stand-in for Google Play services maps (draws nothing).
package com.google.android.gms.maps;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class SupportMapFragment extends Fragment {
	private View mapView;
	private GoogleMap map;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mapView = new FrameLayout(getActivity());
		if (map != null) {
			map.mapView = mapView;
		}
		return mapView;
	}

	public GoogleMap getMap() {
		// Makes a map even before onCreateView; the library's getMap returns null until the view
		// is ready.
		if (map == null) {
			map = new GoogleMap();
			map.mapView = mapView;
		}
		return map;
	}
}
