/**
 * Working replacement for the Google Directions API entry point (the served client refuses the
 * app's placeholder key and Google's service can't be reached), written from the app's callers.
 */
package com.google.maps;

public class DirectionsApi {

    private DirectionsApi() {
    }

    public static DirectionsApiRequest newRequest(GeoApiContext context) {
        return new DirectionsApiRequest();
    }
}
