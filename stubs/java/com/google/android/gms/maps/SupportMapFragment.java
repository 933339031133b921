// Stand-in for Google Play services' maps API (com.google.android.gms.maps) so the app runs under Robolectric; not the real library.
package com.google.android.gms.maps;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class SupportMapFragment extends Fragment {

	private final GoogleMap map = new GoogleMap();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		map.view = new FrameLayout(inflater.getContext());
		return map.view;
	}

	/**
	 * Never null, unlike the real one before its view exists.
	 */
	public final GoogleMap getMap() {
		return map;
	}
}
