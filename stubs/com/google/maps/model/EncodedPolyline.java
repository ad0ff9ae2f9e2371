/**
 * Working replacement for the Google Maps web-services model (Google's service can't be reached
 * here; see com.google.maps.DirectionsApiRequest).
 */
package com.google.maps.model;

public class EncodedPolyline {

    private final String points;

    public EncodedPolyline(String encodedPoints) {
        points = encodedPoints;
    }

    public String getEncodedPath() {
        return points;
    }
}
