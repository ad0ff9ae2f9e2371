/*
 * Coordinate pair starting at 0.0, 0.0; convertToLatLan unboxes both into a Maps LatLng, so a null
 * field throws.
 */
package tapp.pasajero.Clases;

import com.google.maps.model.LatLng;

public class Ubicacion {


    public Double latitud= 0.0;
    public Double longitud = 0.0;

    public LatLng convertToLatLan(){
        return new LatLng(latitud, longitud);
    }
}
