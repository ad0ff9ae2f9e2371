/**
 * Working replacement for the Google Maps web-services model (Google's service can't be reached
 * here; see com.google.maps.DirectionsApiRequest).
 */
package com.google.maps.model;

public class DirectionsResult {
    public DirectionsRoute[] routes;
}
