/** Stand-in for the fused location listener (the Google Play services app isn't on these machines). */
package com.google.android.gms.location;

import android.location.Location;

public interface LocationListener {
    void onLocationChanged(Location location);
}
