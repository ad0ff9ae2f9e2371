/*
 * Plain cost-center record whose id and name start as empty strings, not null.
 */
package tapp.pasajero.Clases;

public class CentroCostos {
    public String id ="";
    public String nombre ="";
}
