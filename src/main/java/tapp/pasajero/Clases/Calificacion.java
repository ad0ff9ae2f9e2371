/*
 * Holds one rating record as public fields, with getters and setters for id, observation,
 * passenger and timestamp; valor and fecha have no accessors and are used only as fields.
 */
package tapp.pasajero.Clases;

public class Calificacion {
    public String id;
    public float valor;
    public String obervacion;
    public String fecha;
    public String pasajero;
    /**
     * Boxed Long, so it stays null until set.
     */
    public Long timestamp;

    public void setId(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public void setObervacion(String obervacion) {
        this.obervacion = obervacion;
    }

    public String getObervacion() {
        return obervacion;
    }

    public void setPasajero(String pasajero) {
        this.pasajero = pasajero;
    }

    public String getPasajero() {
        return pasajero;
    }

    public void setTimestamp(Long timestamp) {
        this.timestamp = timestamp;
    }

    public Long getTimestamp() {
        return timestamp;
    }
}
