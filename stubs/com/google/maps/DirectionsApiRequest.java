/**
 * Working replacement for a Google Directions request (the served client refuses the app's
 * placeholder key and Google's service can't be reached), written from the app's callers.
 * The route is one straight segment between the two ends: great-circle metres, travelled at a
 * fixed urban speed of 25 km/h, drawn as both ends in Google's encoded polyline format. Mode and
 * departure time don't change it. Ends are "lat,lng" text (spaces allowed) or model.LatLng.
 */
package com.google.maps;

import com.google.maps.errors.ApiException;
import com.google.maps.model.DirectionsLeg;
import com.google.maps.model.DirectionsResult;
import com.google.maps.model.DirectionsRoute;
import com.google.maps.model.Distance;
import com.google.maps.model.Duration;
import com.google.maps.model.EncodedPolyline;
import com.google.maps.model.LatLng;
import com.google.maps.model.TravelMode;

import org.joda.time.ReadableInstant;

import java.io.IOException;
import java.util.Locale;

public class DirectionsApiRequest implements PendingResult<DirectionsResult> {

    private static final double RADIO_TIERRA_METROS = 6371009;
    private static final double VELOCIDAD_METROS_SEGUNDO = 25 / 3.6;

    private String origen;
    private String destino;

    DirectionsApiRequest() {
    }

    public DirectionsApiRequest mode(TravelMode mode) {
        return this;
    }

    public DirectionsApiRequest origin(String origin) {
        origen = origin;
        return this;
    }

    public DirectionsApiRequest origin(LatLng origin) {
        return origin(origin.lat + "," + origin.lng);
    }

    public DirectionsApiRequest destination(String destination) {
        destino = destination;
        return this;
    }

    public DirectionsApiRequest destination(LatLng destination) {
        return destination(destination.lat + "," + destination.lng);
    }

    public DirectionsApiRequest departureTime(ReadableInstant time) {
        return this;
    }

    public DirectionsResult await() throws ApiException, InterruptedException, IOException {
        LatLng a = leerPunto(origen);
        LatLng b = leerPunto(destino);

        double metros = metrosEntre(a, b);
        long segundos = Math.round(metros / VELOCIDAD_METROS_SEGUNDO);

        DirectionsLeg leg = new DirectionsLeg();
        leg.distance = new Distance();
        leg.distance.inMeters = Math.round(metros);
        leg.distance.humanReadable = leg.distance.inMeters < 1000 ? leg.distance.inMeters + " m"
                : String.format(Locale.US, "%.1f km", metros / 1000);
        leg.duration = new Duration();
        leg.duration.inSeconds = segundos;
        leg.duration.humanReadable = duracionLeible(segundos);

        DirectionsRoute route = new DirectionsRoute();
        route.legs = new DirectionsLeg[]{leg};
        route.overviewPolyline = new EncodedPolyline(codificar(a, b));

        DirectionsResult result = new DirectionsResult();
        result.routes = new DirectionsRoute[]{route};
        return result;
    }

    /**
     * As the served client, the callback is called on another thread than the caller's. The route
     * is computed at once, so the caller waits for that thread to end.
     */
    @Override
    public void setCallback(final Callback<DirectionsResult> callback) {
        Thread hilo = new Thread(new Runnable() {
            @Override
            public void run() {
                DirectionsResult result;
                try {
                    result = await();
                } catch (Exception e) {
                    callback.onFailure(e);
                    return;
                }
                callback.onResult(result);
            }
        });
        hilo.start();
        try {
            hilo.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private static LatLng leerPunto(String texto) throws ApiException {
        String[] partes = texto == null ? new String[0] : texto.split(",");
        if (partes.length == 2) {
            try {
                return new LatLng(Double.parseDouble(partes[0].trim()), Double.parseDouble(partes[1].trim()));
            } catch (NumberFormatException e) {
                // Falls through to the exception below.
            }
        }
        throw new ApiException("NOT_FOUND: not a \"lat,lng\" location: " + texto);
    }

    /** Haversine distance on a sphere of the Earth's mean radius. */
    private static double metrosEntre(LatLng a, LatLng b) {
        double lat1 = Math.toRadians(a.lat);
        double lat2 = Math.toRadians(b.lat);
        double sinLat = Math.sin((lat2 - lat1) / 2);
        double sinLng = Math.sin(Math.toRadians(b.lng - a.lng) / 2);
        double h = sinLat * sinLat + Math.cos(lat1) * Math.cos(lat2) * sinLng * sinLng;
        return 2 * RADIO_TIERRA_METROS * Math.asin(Math.min(1, Math.sqrt(h)));
    }

    /** "1 min", "25 mins", "1 hour 5 mins", "2 hours". */
    private static String duracionLeible(long segundos) {
        long minutos = Math.max(1, Math.round(segundos / 60.0));
        long horas = minutos / 60;
        minutos = minutos % 60;
        String texto = horas == 0 ? "" : horas + (horas == 1 ? " hour" : " hours");
        if (minutos > 0) {
            texto += (texto.isEmpty() ? "" : " ") + minutos + (minutos == 1 ? " min" : " mins");
        }
        return texto;
    }

    /** Google's encoded polyline format: rounded 1e-5 degree deltas in 5-bit chunks. */
    private static String codificar(LatLng... puntos) {
        StringBuilder sb = new StringBuilder();
        long latPrevia = 0;
        long lngPrevia = 0;
        for (LatLng punto : puntos) {
            long lat = Math.round(punto.lat * 1e5);
            long lng = Math.round(punto.lng * 1e5);
            codificar(lat - latPrevia, sb);
            codificar(lng - lngPrevia, sb);
            latPrevia = lat;
            lngPrevia = lng;
        }
        return sb.toString();
    }

    private static void codificar(long valor, StringBuilder sb) {
        valor = valor < 0 ? ~(valor << 1) : valor << 1;
        while (valor >= 0x20) {
            sb.append((char) ((0x20 | (valor & 0x1f)) + 63));
            valor >>= 5;
        }
        sb.append((char) (valor + 63));
    }
}
