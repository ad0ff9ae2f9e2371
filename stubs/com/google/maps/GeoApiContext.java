/**
 * Working replacement for the Google Maps web-services context (the served client refuses the
 * app's placeholder key and Google's service can't be reached), written from the app's callers.
 * Routes are computed locally (see DirectionsApiRequest), so the settings are accepted and unused.
 */
package com.google.maps;

import java.util.concurrent.TimeUnit;

public class GeoApiContext {

    public GeoApiContext setQueryRateLimit(int maxQps) {
        return this;
    }

    public GeoApiContext setApiKey(String apiKey) {
        return this;
    }

    public GeoApiContext setConnectTimeout(long timeout, TimeUnit unit) {
        return this;
    }

    public GeoApiContext setReadTimeout(long timeout, TimeUnit unit) {
        return this;
    }

    public GeoApiContext setWriteTimeout(long timeout, TimeUnit unit) {
        return this;
    }
}
