/** Stand-in for the location settings answer (the Google Play services app isn't on these machines). */
package com.google.android.gms.location;

public class LocationSettingsResponse {

    LocationSettingsResponse() {
    }
}
