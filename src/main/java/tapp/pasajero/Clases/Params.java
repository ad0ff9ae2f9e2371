/*
 * Holds app configuration with defaults that apply until replaced: feature flags, cancellation
 * limits and sanction minutes, a registration mode, and per-city taximeter tables. The three
 * tipoRegitro methods compare tipoRegistro with fixed mode strings, adicionarTablaTax keeps table
 * ids unique, and getTablaTax finds a table by city.
 */
package tapp.pasajero.Clases;

import java.util.ArrayList;
import java.util.Iterator;

public class Params {

    public String terminos;
    public int precioKilometro = 1500;
    public String tiempoRespuestaMinutos = "50";
    public int horasRespuestaGenerico = 1;
    public boolean hasObservaciones = true;
    public boolean hasParadasServicio = true;
    public boolean hasPasajerosAdicionales = true;
    public boolean hasRegistroInmediato = true;
    public boolean hasServiciosAbiertos = true;
    public boolean hasSubastas = true;
    public boolean hasTiposVehiculos = true;
    /**
     * Only the three strings tested below make a tipoRegitro method return true; a null value
     * throws in each check.
     */
    public String tipoRegistro = "registroInmediato";
    public boolean mostrarTarifaEstimada = true;
    public boolean esDestinoOpcional = false;
    public boolean mostrarServiciosProgramados = true;
    public boolean aplicarTaximetro = false;
    public boolean aplicarSancionAPasajero = false;
    public int parametroCancelacionCantidadMaximaParaCancelarEnBusqueda = 50;
    public int parametroCancelacionCantidadMaximaParaCancelarEnServicioAsignado = 50;
    public int parametroCancelacionCantidadMinimaParaCancelarEnBusqueda = 0;
    public int parametroCancelacionCantidadMinimaParaCancelarEnServicioAsignado = 0;
    public int parametroCancelacionMinutosSancionPorCancelarEnBusqueda = 30;
    public int parametroCancelacionMinutosSancionPorCancelarEnServicioAsignado = 60;
    public Taximetro taximetro = new Taximetro();
    public ArrayList<Taximetro> tablas = new  ArrayList<Taximetro>();

    public boolean tipoRegitroDeUna(){
        if(tipoRegistro.equals("registroInmediato"))
            return true;
        return false;
    }

    public boolean tipoRegitroConNitYAprobacion(){
        if(tipoRegistro.equals("conNitConValidacionDeDatos"))
            return true;
        return false;
    }

    public boolean tipoRegitroSinNitYAprobacion(){
        if(tipoRegistro.equals("conNitSinValidacionDeDatos"))
            return true;
        return false;
    }

    /**
     * Removes every table with the same id before appending, so adding id "bog" twice leaves one
     * entry, the latest, at the end; an existing table with a null id throws during the
     * comparison.
     */
    public void adicionarTablaTax(Taximetro tabla) {
        Iterator<Taximetro> itr = tablas.iterator();
        while (itr.hasNext()) {
            Taximetro tax = itr.next();
            if(tax.id.equals(tabla.id)) {
                itr.remove();
            }
        }
        tablas.add(tabla);
    }

    /**
     * Returns the first table whose city matches exactly, or null when none does, so callers must
     * handle a missing city.
     */
    public Taximetro getTablaTax(String ciudad) {
        for (Taximetro tabla:tablas) {
            if(tabla.ciudad.equals(ciudad)) {
                return tabla;
            }
        }
        return null;
    }
}
