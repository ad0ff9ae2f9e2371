/**
 * Working replacement for the Google Maps web-services error (Google's service can't be reached
 * here; see com.google.maps.DirectionsApiRequest): thrown for an end that isn't "lat,lng".
 */
package com.google.maps.errors;

public class ApiException extends Exception {

    public ApiException(String message) {
        super(message);
    }
}
