/** Stand-in for the Google Maps polyline options (the Google Play services app isn't on these machines). */
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class PolylineOptions {

    private final List<LatLng> points = new ArrayList<>();

    public PolylineOptions addAll(Iterable<LatLng> points) {
        for (LatLng punto : points) {
            this.points.add(punto);
        }
        return this;
    }

    /** The map draws nothing, so width and colour aren't kept. */
    public PolylineOptions width(float width) {
        return this;
    }

    public PolylineOptions color(int color) {
        return this;
    }

    public List<LatLng> getPoints() {
        return points;
    }
}
