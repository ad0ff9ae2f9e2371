/** Stand-in for the fused location callback (the Google Play services app isn't on these machines). */
package com.google.android.gms.location;

public abstract class LocationCallback {

    public void onLocationResult(LocationResult result) {
    }
}
