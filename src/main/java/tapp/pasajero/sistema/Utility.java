/*
 * Static helpers for the text date forms the app stores and for distances between two points. Each
 * call builds its own SimpleDateFormat in Locale.US, so no formatter is shared between calls.
 * Parsing is strict and returns null for null or unreadable text instead of throwing. Distances
 * use the haversine formula on a sphere.
 */
package tapp.pasajero.sistema;

import com.google.android.gms.maps.model.LatLng;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import tapp.pasajero.Clases.Ubicacion;

/**
 * Dates as the app stores them ("yyyy-MM-dd", "HH:mm", "yyyy-MM-dd HH:mm:ss") and distances.
 */
public class Utility {

    /**
     * Mean Earth radius in metres; every distance scales linearly with it.
     */
    private static final double RADIO_TIERRA_METROS = 6371000.0;

    public static String convertDateToString(Date fecha) {
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(fecha);
    }

    public static String getHora() {
        // Current local time in 24-hour form; 9:05 pm gives "21:05".
        return new SimpleDateFormat("HH:mm", Locale.US).format(new Date());
    }

    public static String getFechaHora() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
    }

    /**
     * Reads "yyyy-MM-dd HH:mm"; seconds after it (getFechaHora text) are ignored. Null when
     * unreadable.
     */
    public static Date convertStringConHoraToDate(String texto) {
        return leer(texto, "yyyy-MM-dd HH:mm");
    }

    /**
     * Reads "yyyy-MM-dd HH:mm:ss". Null when unreadable.
     */
    public static Date convertStringConHoraMilisToDate(String texto) {
        return leer(texto, "yyyy-MM-dd HH:mm:ss");
    }

    private static Date leer(String texto, String patron) {
        if (texto == null) {
            return null;
        }
        SimpleDateFormat formato = new SimpleDateFormat(patron, Locale.US);
        // Strict parsing rejects out-of-range fields such as month 13 or hour 25 instead of
        // rolling them into the next month or day.
        formato.setLenient(false);
        try {
            return formato.parse(texto);
        } catch (ParseException e) {
            return null;
        }
    }

    public static Date addHorasAFecha(Date fecha, int horas) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(fecha);
        // Calendar.add carries across midnight, so 22:00 plus 3 hours gives 01:00 on the next day;
        // negative hours go back in time.
        calendar.add(Calendar.HOUR_OF_DAY, horas);
        return calendar.getTime();
    }

    /**
     * Offsets the given date by the given minutes; negative values go back in time.
     */
    public static Date addMinutosAFechaActual(Date fecha, int minutos) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(fecha);
        calendar.add(Calendar.MINUTE, minutos);
        return calendar.getTime();
    }

    /**
     * Now plus the given minutes.
     */
    public static Date addMinutosAFechaActual(int minutos) {
        return addMinutosAFechaActual(new Date(), minutos);
    }

    /**
     * Great-circle distance in metres.
     */
    public static Float getDistancia(Ubicacion uno, Ubicacion dos) {
        return distancia(uno.latitud, uno.longitud, dos.latitud, dos.longitud);
    }

    /**
     * Great-circle distance in metres.
     */
    public static Float getDistancia(Ubicacion uno, LatLng dos) {
        return distancia(uno.latitud, uno.longitud, dos.latitude, dos.longitude);
    }

    private static Float distancia(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLon = Math.toRadians(lon2 - lon1);
        // a is the haversine of the central angle, and c is that angle in radians. For two points
        // one degree of latitude apart on the same meridian, c is about 0.017453, which gives
        // about 111195 m.
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2))
                * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
        // The result is narrowed to float, which keeps roughly metre precision up to about 10,000
        // km.
        return (float) (RADIO_TIERRA_METROS * c);
    }
}
