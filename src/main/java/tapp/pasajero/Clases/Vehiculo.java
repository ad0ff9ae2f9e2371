package tapp.pasajero.Clases;

/**
 * Car of an order or of a driver (conductores/{id}/vehiculo).
 */
public class Vehiculo {
    public String placa = "";
    public String marca = "";
    public String referencia = "";
    public String color = "";
}
