package tapp.pasajero.Clases;

import android.location.Location;

import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Shared state of the app: what the commands loaded and the database listeners to stop later.
 */
public class Modelo {

    private static Modelo instance;

    public static Modelo getInstance() {
        if (instance == null) {
            instance = new Modelo();
        }
        return instance;
    }

    public String uid;
    public Params params = new Params();
    // The service being prepared on the map screen (the draft).
    public Servicio currentService = new Servicio();
    public Empresa empresa = new Empresa();
    public Pasajero pasajero = new Pasajero();
    // The passenger's active orders, kept by CmdOrden.getOrdenesPasajero.
    public ArrayList<Servicio> servicios = new ArrayList<>();
    public ArrayList<Ciudad> ciudades = new ArrayList<>();
    public ArrayList<Vehiculos> vehiculos = new ArrayList<>();
    // "ORIGEN" or "DESTINO": which city the city list was last opened for.
    public String lastCiudad = "ORIGEN";
    public String lastIdCancelado;
    public double latitud;
    public double longitud;
    public Location cLoc;
    public Location posActaul;
    public String pais = "Colombia";
    public boolean yaEstaPidiendoServicio = false;
    public int selectPosition = -1;
    public boolean selectImge = false;

    private final ArrayList<Registro> listeners = new ArrayList<>();
    private final ArrayList<Registro> listenersConductor = new ArrayList<>();

    private Modelo() {
    }

    public Servicio getOrdenById(String id) {
        if (id == null) {
            return null;
        }
        for (Servicio serv : servicios) {
            if (id.equals(serv.id)) {
                return serv;
            }
        }
        return null;
    }

    public void deleteServicioEnModelo(Servicio serv) {
        if (serv == null) {
            return;
        }
        Iterator<Servicio> itr = servicios.iterator();
        while (itr.hasNext()) {
            Servicio s = itr.next();
            if (s == serv || (s.id != null && s.id.equals(serv.id))) {
                itr.remove();
            }
        }
    }

    public int getNumeroServicios() {
        return servicios.size();
    }

    /**
     * True when the name is one of the cities in ciudades, ignoring case.
     */
    public boolean ciudadEsValida(String ciudad) {
        if (ciudad == null) {
            return false;
        }
        for (Ciudad c : ciudades) {
            if (c.nombre != null && c.nombre.equalsIgnoreCase(ciudad)) {
                return true;
            }
        }
        return false;
    }

    public ArrayList<Vehiculos> getVehiculos() {
        return vehiculos;
    }

    /**
     * The nombre of the vehicle type whose idNombre or nombre is the given text (the name its
     * picture is stored under), or the text itself when no type matches.
     */
    public String getOldNameOfVehicule(String texto) {
        for (Vehiculos v : vehiculos) {
            if ((v.idNombre != null && v.idNombre.equals(texto)) || (v.nombre != null && v.nombre.equals(texto))) {
                return v.nombre;
            }
        }
        return texto;
    }

    /**
     * Attaches the listener to the query and remembers it for pararListeners.
     */
    public void agregarListener(Query query, ValueEventListener listener) {
        query.addValueEventListener(listener);
        listeners.add(new Registro(query, listener, null));
    }

    /**
     * Attaches the listener to the query and remembers it for pararListeners.
     */
    public void agregarListener(Query query, ChildEventListener listener) {
        query.addChildEventListener(listener);
        listeners.add(new Registro(query, null, listener));
    }

    /**
     * Attaches a driver-position listener and remembers it for pararUbicacionConductor.
     */
    public void agregarListenerConductor(Query query, ValueEventListener listener) {
        query.addValueEventListener(listener);
        listenersConductor.add(new Registro(query, listener, null));
    }

    public void pararListeners() {
        for (Registro registro : listeners) {
            registro.quitar();
        }
        listeners.clear();
    }

    public void pararUbicacionConductor() {
        for (Registro registro : listenersConductor) {
            registro.quitar();
        }
        listenersConductor.clear();
    }

    /**
     * A listener attached to a query.
     */
    private static class Registro {
        private final Query query;
        private final ValueEventListener valor;
        private final ChildEventListener hijos;

        Registro(Query query, ValueEventListener valor, ChildEventListener hijos) {
            this.query = query;
            this.valor = valor;
            this.hijos = hijos;
        }

        void quitar() {
            if (valor != null) {
                query.removeEventListener(valor);
            }
            if (hijos != null) {
                query.removeEventListener(hijos);
            }
        }
    }
}
