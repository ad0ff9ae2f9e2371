package tapp.pasajero.Clases;

/**
 * The passenger's company (empresas/{idEmpresa}).
 */
public class Empresa {
    public String nombre = "";
    // "juridica" or "natural"
    public String tipoPersona = "";
    // Minutes before the pickup after which a scheduled service can no longer be cancelled.
    public double tiempoParaCancelar = 0;
    public boolean pedirYa = true;

    public boolean puedePedirYa() {
        return pedirYa;
    }
}
