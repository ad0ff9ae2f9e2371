/*
 * Plain city record pairing a name with its departamento; both start null.
 */
package tapp.pasajero.Clases;

public class Ciudad {
    public String nombre;
    public String departamento;
}
