/** Stand-in for the Google Maps ready callback (the Google Play services app isn't on these machines). */
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
