package tapp.pasajero.Clases;

/**
 * The signed-in passenger (usuarios/{uid}).
 */
public class Pasajero {
    public String nombre = "";
    public String apellido = "";
    public String celular = "";
    public String correo = "";
    // "aprobado" or a pending state such as "pendiente"
    public String estado = "";
    // "B" means the company's coordinator validates each order
    public String categoria = "";
    public String idEmpresa = "";
    public String token = "";
    // The saved draft of the service being prepared; null when none was saved.
    public Servicio currentService;
}
