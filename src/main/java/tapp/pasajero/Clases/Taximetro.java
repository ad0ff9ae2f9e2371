/*
 * Fare table for one city with whole-number amounts starting at zero; Params stores these by id
 * and finds them by ciudad.
 */
package tapp.pasajero.Clases;

public class Taximetro {
    public int banderazo = 0;
    public int caidaPorMetro = 0;
    public int caidaPorSegundo = 0;
    public int carreraMinima = 0;
    public int costoCaidaPorMetro = 0;
    public int costoCaidaPorSegundo = 0;
    public int recargoAeropuerto = 0;
    public int recargoDominicalFestivo = 0;
    /**
     * Each surcharge has its own flag, so an amount can be set while its flag stays false.
     */
    public boolean recargoDominicalFestivoActivado = false;
    public int recargoNocturno = 0;
    public boolean recargoNocturnoActivado = false;
    public int recargoPuertaAPuerta = 0;
    public int servicioPorHora = 0;
    public String id  = "";
    public boolean aplicarTaximetro = false;
    public String ciudad  = "";

}
