package com.lorrofen.ecarelink.position;

import android.location.LocationManager;

/**
 * The fused location source. No location library of Play services is served, so it uses the
 * platform's fused provider.
 */
public class GooglePlayLocationListener extends GPSListener {

	public GooglePlayLocationListener() {
		super(LocationManager.FUSED_PROVIDER, "GOOGLE");
	}
}
