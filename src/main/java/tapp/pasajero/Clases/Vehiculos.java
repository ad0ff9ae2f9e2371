package tapp.pasajero.Clases;

/**
 * A vehicle type the passenger can choose (vehiculos/{key}). Its picture is stored as
 * vehiculos/<nombre lowercased without spaces>.png.
 */
public class Vehiculos {
    public String idNombre = "";
    public String nombre = "";

    public String getIdNombre() {
        return idNombre;
    }

    public String getNombre() {
        return nombre;
    }
}
