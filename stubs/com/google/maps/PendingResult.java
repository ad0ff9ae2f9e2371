/**
 * Working replacement for the Google Maps web-services pending result (see DirectionsApiRequest),
 * written from the app's callers: only the callback form.
 */
package com.google.maps;

public interface PendingResult<T> {

    void setCallback(Callback<T> callback);

    interface Callback<T> {
        void onResult(T result);

        void onFailure(Throwable e);
    }
}
