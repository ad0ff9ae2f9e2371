package tapp.pasajero;

import android.location.Address;
import android.location.Geocoder;
import android.location.Location;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

/**
 * Plays the device's geocoder for runs and tests (Android's own asks a service that isn't here):
 * a small table of addresses. Text "street number, city, country" gives the row with that street
 * and city; a point gives the nearest rows within 2 km, nearest first.
 */
@Implements(Geocoder.class)
public class ShadowGeocoderTabla {

    private static final List<Address> tabla = new ArrayList<>();

    static {
        reiniciar();
    }

    /** Back to the built-in rows (tests call it before adding their own). */
    public static void reiniciar() {
        tabla.clear();
        agregar("Bogotá", "Carrera 7", "32-16", 4.6166, -74.0686);
        agregar("Bogotá", "Calle 26", "68-35", 4.6581, -74.1001);
        agregar("Bogotá", "Avenida El Dorado", "103-09", 4.6972, -74.1409);
        agregar("Ibagué", "Calle 10", "3-76", 4.4389, -75.2322);
        agregar("Medellín", "Carrera 43A", "1-50", 6.2088, -75.5679);
        // a rural point: no street, so its text can't be looked up again
        agregar("Bogotá", null, null, 4.5000, -74.2000);
    }

    public static void agregar(String ciudad, String calle, String numero, double lat, double lng) {
        Address dir = new Address(new Locale("es", "CO"));
        dir.setLocality(ciudad);
        dir.setThoroughfare(calle);
        dir.setSubThoroughfare(numero);
        dir.setCountryName("Colombia");
        dir.setLatitude(lat);
        dir.setLongitude(lng);
        tabla.add(dir);
    }

    @Implementation
    protected static boolean isPresent() {
        return true;
    }

    @Implementation
    protected List<Address> getFromLocationName(String texto, int maxResults) {
        List<Address> encontradas = new ArrayList<>();
        String[] partes = texto.split(",");
        if (partes.length < 2) {
            return encontradas;
        }
        for (Address dir : tabla) {
            if (dir.getThoroughfare() == null) {
                continue;
            }
            String calle = dir.getThoroughfare() + " " + dir.getSubThoroughfare();
            if (calle.equalsIgnoreCase(partes[0].trim()) && dir.getLocality().equalsIgnoreCase(partes[1].trim())
                    && encontradas.size() < maxResults) {
                encontradas.add(dir);
            }
        }
        return encontradas;
    }

    @Implementation
    protected List<Address> getFromLocation(final double lat, final double lng, int maxResults) {
        List<Address> cerca = new ArrayList<>();
        for (Address dir : tabla) {
            if (distancia(dir, lat, lng) < 2000) {
                cerca.add(dir);
            }
        }
        Collections.sort(cerca, new Comparator<Address>() {
            @Override
            public int compare(Address a, Address b) {
                return Float.compare(distancia(a, lat, lng), distancia(b, lat, lng));
            }
        });
        return new ArrayList<>(cerca.subList(0, Math.min(maxResults, cerca.size())));
    }

    private static float distancia(Address dir, double lat, double lng) {
        float[] metros = new float[1];
        Location.distanceBetween(dir.getLatitude(), dir.getLongitude(), lat, lng, metros);
        return metros[0];
    }
}
