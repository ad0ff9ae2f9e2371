package tapp.pasajero.Clases;

/**
 * A message attached to an order.
 */
public class Mensaje {
    public String texto = "";
    public String fecha = "";
}
