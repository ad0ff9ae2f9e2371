/**
 * Stand-in for the fused location client (the Google Play services app isn't on these machines),
 * written from the app's callers and backed by android.location.LocationManager: the GPS and
 * network providers take the place of the fused provider. Fixes arrive on the main looper.
 */
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class FusedLocationProviderClient {

    private static final String[] PROVEEDORES = {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER};

    private final LocationManager lm;
    private final Map<LocationCallback, Registro> registros = new HashMap<>();

    FusedLocationProviderClient(Context context) {
        lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    /** The newest last known fix of the GPS and network providers, or null. */
    public Task<Location> getLastLocation() {
        Location ultima = null;
        for (String proveedor : PROVEEDORES) {
            Location loc = lm.getLastKnownLocation(proveedor);
            if (loc != null && (ultima == null || loc.getTime() > ultima.getTime())) {
                ultima = loc;
            }
        }
        return Tasks.forResult(ultima);
    }

    /**
     * Listens on the enabled providers until request.setNumUpdates fixes arrived. Registering a
     * callback again replaces its earlier registration. The looper is ignored: fixes always
     * arrive on the main looper, each as a LocationResult of one Location. Every fix is passed on
     * (no interval throttling).
     */
    public Task<Void> requestLocationUpdates(LocationRequest request, LocationCallback callback, Looper looper) {
        removeLocationUpdates(callback);
        Registro registro = new Registro(request.numUpdates, callback);
        registros.put(callback, registro);
        for (String proveedor : PROVEEDORES) {
            if (lm.isProviderEnabled(proveedor)) {
                lm.requestLocationUpdates(proveedor, 0, 0, registro, Looper.getMainLooper());
            }
        }
        return Tasks.forResult(null);
    }

    public Task<Void> removeLocationUpdates(LocationCallback callback) {
        Registro registro = registros.remove(callback);
        if (registro != null) {
            lm.removeUpdates(registro);
        }
        return Tasks.forResult(null);
    }

    private class Registro implements android.location.LocationListener {

        private final LocationCallback callback;
        private int restantes;

        Registro(int numUpdates, LocationCallback callback) {
            this.restantes = numUpdates;
            this.callback = callback;
        }

        @Override
        public void onLocationChanged(Location location) {
            if (registros.get(callback) != this) {
                return;
            }
            // Unregistered before the callback runs, so the callback may register again.
            if (--restantes <= 0) {
                removeLocationUpdates(callback);
            }
            callback.onLocationResult(LocationResult.create(Collections.singletonList(location)));
        }
    }
}
