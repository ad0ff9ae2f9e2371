/*
 * Reads, watches, creates and moves the passenger's orders in the realtime database, and copies
 * them into the shared Modelo. Live listeners are registered through Modelo.agregarListener or
 * agregarListenerConductor, so a screen can stop them later with pararListeners or
 * pararUbicacionConductor. OyenteOrdenes turns child events on the passenger's orders into added,
 * changed and removed calls. It remembers each order's last state so it can tell a change of state
 * from any other edit; escucharMisServicios and getOrdenesPasajero each react to these calls in
 * their own way. trySetEstado reads the current state before it writes, and orders that end are
 * copied to historial and then removed from ordenes.
 */
package tapp.pasajero.Comandos;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.firebase.client.ServerValue;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.ToNumberPolicy;
import com.google.gson.reflect.TypeToken;

import java.util.HashMap;
import java.util.Map;

import tapp.pasajero.Clases.Modelo;
import tapp.pasajero.Clases.Servicio;
import tapp.pasajero.Clases.Ubicacion;
import tapp.pasajero.sistema.Utility;

/**
 * Orders of the passenger: ordenes/{id} while active, historial/{id} once finished or cancelled.
 */
public class CmdOrden {

    /**
     * Reads the order from ordenes, else from historial. cargo is called only when it is found.
     */
    public static void getUnaOrden(final String idServicio, final OnCargoUnaOrden listener) {
        // Without an id nothing is read, and the listener is never called.
        if (idServicio == null || idServicio.equals("")) {
            return;
        }
        final FirebaseDatabase database = FirebaseDatabase.getInstance();
        database.getReference("ordenes/" + idServicio).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snap) {
                if (snap.exists()) {
                    listener.cargo(leerServicio(snap));
                    return;
                }
                // historial is read only when the order is not in ordenes, so an order found in
                // both places comes from ordenes.
                database.getReference("historial/" + idServicio).addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot snapHistorial) {
                        if (snapHistorial.exists()) {
                            listener.cargo(leerServicio(snapHistorial));
                        }
                    }

                    @Override
                    public void onCancelled(@NonNull DatabaseError databaseError) {
                    }
                });
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {
            }
        });
    }

    /**
     * Follows the passenger's orders: a new one -> nuevo(serv, false), a change of state ->
     * nuevo(serv, true), any other change -> modificada(serv, false), removed ->
     * eliminadoOFinalizadoOBorrado(). Stopped by Modelo.pararListeners.
     */
    public static void escucharMisServicios(final OnCambioMiEspera listener) {
        escucharOrdenesPasajero(new OyenteOrdenes() {
            @Override
            void agregada(Servicio serv) {
                // The first time an order is seen, it is reported with cambioEstado false.
                listener.nuevo(serv, false);
            }

            @Override
            void cambiada(Servicio serv, boolean cambioEstado) {
                if (cambioEstado) {
                    // A change of state goes through nuevo with true, so the caller can handle it
                    // like a new order. Any other edit goes through modificada.
                    listener.nuevo(serv, true);
                } else {
                    listener.modificada(serv, false);
                }
            }

            @Override
            void quitada(String idServicio) {
                // The removed id is not passed on, so the caller only learns that some order left.
                listener.eliminadoOFinalizadoOBorrado();
            }
        });
    }

    /**
     * Follows one order: present -> modificada(serv, its state changed since the last event),
     * absent -> eliminadoOFinalizadoOBorrado(). Stopped by Modelo.pararListeners.
     */
    public static void escuharElServicio(String idServicio, final OnCambioMiEspera listener) {
        if (idServicio == null || idServicio.equals("")) {
            return;
        }
        // A one-element array lets the anonymous listener keep the state between events. It starts
        // as null, so the first event never counts as a change of state.
        final String[] estadoAnterior = {null};
        Query query = FirebaseDatabase.getInstance().getReference("ordenes/" + idServicio);
        Modelo.getInstance().agregarListener(query, new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snap) {
                if (!snap.exists()) {
                    listener.eliminadoOFinalizadoOBorrado();
                    return;
                }
                Servicio serv = leerServicio(snap);
                // For example, events with NoAsignado, NoAsignado and then Asignado give false,
                // false and true.
                boolean cambioEstado = estadoAnterior[0] != null && !iguales(estadoAnterior[0], serv.estado);
                estadoAnterior[0] = serv.estado;
                listener.modificada(serv, cambioEstado);
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {
            }
        });
    }

    /**
     * NoAsignado -> NoAtendido, only when nobody took the order meanwhile.
     */
    public static void trySetEstadoNoAtendido(Servicio serv, OnCambiarEstado listener) {
        trySetEstado(serv, "NoAtendido", new String[]{"NoAsignado"}, listener);
    }

    /**
     * -> CanceladoPorUsuario, only while no driver holds the order.
     */
    public static void trySetEstadoCanceladoPorUsuario(Servicio serv, OnCambiarEstado listener) {
        // Any other state, such as Asignado or later, is refused, and the listener gets
        // cambioFallido with the state it found.
        trySetEstado(serv, "CanceladoPorUsuario", new String[]{"SinConfirmar", "NoAsignado", "NoAtendido", "Cotizar"}, listener);
    }

    private static void trySetEstado(final Servicio serv, final String nuevoEstado, final String[] permitidos, final OnCambiarEstado listener) {
        // Only the state child is read. A missing order therefore gives null, which matches no
        // allowed state and ends in cambioFallido(null).
        final DatabaseReference ref = FirebaseDatabase.getInstance().getReference("ordenes/" + serv.id + "/estado");
        ref.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snap) {
                String estado = snap.getValue() == null ? null : snap.getValue().toString();
                for (String permitido : permitidos) {
                    if (permitido.equals(estado)) {
                        ref.setValue(nuevoEstado);
                        // The local object is updated right away, so the caller sees the new state
                        // without waiting for a listener event.
                        serv.estado = nuevoEstado;
                        listener.cambioExistoso();
                        return;
                    }
                }
                listener.cambioFallido(estado);
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {
            }
        });
    }

    /**
     * Stores modelo.currentService as the passenger's draft.
     */
    public static void saveCurrentService(boolean forzar) {
        Modelo modelo = Modelo.getInstance();
        if (modelo.uid == null) {
            return;
        }
        // The whole draft replaces whatever was stored under currentService.
        FirebaseDatabase.getInstance().getReference("usuarios/" + modelo.uid + "/currentService").setValue(modelo.currentService);
    }

    public static void deleteCurrenteService() {
        Modelo modelo = Modelo.getInstance();
        if (modelo.uid == null) {
            return;
        }
        FirebaseDatabase.getInstance().getReference("usuarios/" + modelo.uid + "/currentService").removeValue();
    }

    public static void setEstado(Servicio serv) {
        FirebaseDatabase.getInstance().getReference("ordenes/" + serv.id + "/estado").setValue(serv.estado);
    }

    /**
     * Adds an entry to the order's log of state changes.
     */
    public static void setEstadoFechaCambioEstado(String idServicio, boolean porConductor, String estado) {
        Map<String, Object> cambio = new HashMap<>();
        cambio.put("estado", estado);
        // Each entry gets its own push key, so the log keeps every change in the order the changes
        // were added.
        cambio.put("fecha", Utility.getFechaHora());
        cambio.put("porConductor", porConductor);
        FirebaseDatabase.getInstance().getReference("ordenes/" + idServicio + "/cambiosEstado").push().setValue(cambio);
    }

    /**
     * Copies the order to historial with the given state, then removes it from ordenes.
     */
    public static void moverServicioAHistorico(final String idServicio, final String estado) {
        final FirebaseDatabase database = FirebaseDatabase.getInstance();
        final DatabaseReference ref = database.getReference("ordenes/" + idServicio);
        ref.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snap) {
                // A missing order gives null, which is not a Map, so nothing is copied or removed.
                if (!(snap.getValue() instanceof Map)) {
                    return;
                }
                @SuppressWarnings("unchecked")
                Map<String, Object> datos = new HashMap<>((Map<String, Object>) snap.getValue());
                datos.put("estado", estado);
                database.getReference("historial/" + idServicio).setValue(datos);
                // The removal is sent right after the write to historial, without waiting for that
                // write's result.
                ref.removeValue();
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {
            }
        });
    }

    /**
     * Keeps modelo.servicios equal to the passenger's orders and reports each change. Stopped by
     * Modelo.pararListeners.
     */
    public static void getOrdenesPasajero(final OnOrdenesListener listener) {
        escucharOrdenesPasajero(new OyenteOrdenes() {
            @Override
            void agregada(Servicio serv) {
                // The model is updated before the caller is told, so the caller can look the order
                // up by id in modelo.servicios.
                ponerEnModelo(serv);
                listener.nueva(serv.id);
            }

            @Override
            void cambiada(Servicio serv, boolean cambioEstado) {
                ponerEnModelo(serv);
                listener.modificada(serv.id, cambioEstado);
            }

            @Override
            void quitada(String idServicio) {
                Modelo modelo = Modelo.getInstance();
                // The removed order may not be in the model; the caller is told in either case.
                Servicio serv = modelo.getOrdenById(idServicio);
                if (serv != null) {
                    modelo.deleteServicioEnModelo(serv);
                }
                listener.eliminada();
            }
        });
    }

    /**
     * Registers the listener on the passenger's orders (ordenes with idPasajero = uid), to be
     * stopped by Modelo.pararListeners. Nothing without a signed-in passenger.
     */
    private static void escucharOrdenesPasajero(OyenteOrdenes oyente) {
        Modelo modelo = Modelo.getInstance();
        if (modelo.uid == null) {
            return;
        }
        // Only orders whose idPasajero equals the signed-in uid match this query, so only the
        // passenger's own orders produce events.
        Query query = FirebaseDatabase.getInstance().getReference("ordenes").orderByChild("idPasajero").equalTo(modelo.uid);
        modelo.agregarListener(query, oyente);
    }

    /**
     * Child listener on the passenger's orders that reads each order and tells whether a change
     * was a change of state.
     */
    private abstract static class OyenteOrdenes implements ChildEventListener {
        /**
         * Holds the last known state for each order id. An entry is added on add, updated on
         * change and dropped on removal, so onChildChanged always has something to compare with
         * for orders it has seen.
         */
        private final Map<String, String> estados = new HashMap<>();

        abstract void agregada(Servicio serv);

        abstract void cambiada(Servicio serv, boolean cambioEstado);

        abstract void quitada(String idServicio);

        @Override
        public void onChildAdded(@NonNull DataSnapshot snap, @Nullable String previousChildName) {
            Servicio serv = leerServicio(snap);
            estados.put(serv.id, serv.estado);
            agregada(serv);
        }

        @Override
        public void onChildChanged(@NonNull DataSnapshot snap, @Nullable String previousChildName) {
            Servicio serv = leerServicio(snap);
            // put returns the previous state. For example, a stored NoAsignado and an event with
            // Asignado give cambioEstado true, and an edit of observaciones with the same state
            // gives false.
            String anterior = estados.put(serv.id, serv.estado);
            cambiada(serv, !iguales(anterior, serv.estado));
        }

        @Override
        public void onChildRemoved(@NonNull DataSnapshot snap) {
            // The entry is dropped, so an order added again under the same id starts without a
            // previous state.
            estados.remove(snap.getKey());
            quitada(snap.getKey());
        }

        @Override
        public void onChildMoved(@NonNull DataSnapshot snap, @Nullable String previousChildName) {
        }

        @Override
        public void onCancelled(@NonNull DatabaseError databaseError) {
        }
    }

    /**
     * Watches historial/{id}: once the order is there, the model's copy (if any) is replaced with
     * it and nueva(id) is called. Stopped by Modelo.pararListeners.
     */
    public static void getOrdenenPasajeroByIdEnHistorial(final String idServicio, final OnOrdenesListener listener) {
        if (idServicio == null || idServicio.equals("")) {
            return;
        }
        final Modelo modelo = Modelo.getInstance();
        Query query = FirebaseDatabase.getInstance().getReference("historial/" + idServicio);
        modelo.agregarListener(query, new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snap) {
                if (!snap.exists()) {
                    return;
                }
                Servicio serv = leerServicio(snap);
                // An order already in the model is replaced; an order not in the model is not
                // added. nueva is called either way.
                if (modelo.getOrdenById(serv.id) != null) {
                    ponerEnModelo(serv);
                }
                listener.nueva(serv.id);
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {
            }
        });
    }

    /**
     * Follows conductores/{idConductor}/ubicacion. Stopped by Modelo.pararUbicacionConductor.
     */
    public static void escucharPosConductor(Servicio serv, final OnNuevaPosListener listener) {
        // A service with no driver has no position to follow, so no listener is registered.
        if (serv.idConductor == null || serv.idConductor.equals("")) {
            return;
        }
        Query query = FirebaseDatabase.getInstance().getReference("conductores/" + serv.idConductor + "/ubicacion");
        Modelo.getInstance().agregarListenerConductor(query, new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snap) {
                // A position that lacks either coordinate is skipped, so it never reaches
                // nuevaPos.
                if (!snap.hasChild("latitud") || !snap.hasChild("longitud")) {
                    return;
                }
                Ubicacion ubi = snap.getValue(Ubicacion.class);
                listener.nuevaPos(new LatLng(ubi.latitud, ubi.longitud));
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {
            }
        });
    }

    /**
     * The passenger cancels the order. With moverAHistorico it goes to the history at once (no
     * driver holds it); otherwise it stays in ordenes for the assigned driver to see.
     */
    public static void cancelarOrden(String idServicio, boolean moverAHistorico) {
        // The state is first set in ordenes and then logged with porConductor false. With
        // moverAHistorico, the move reads the order again and stores it in historial with the same
        // state.
        FirebaseDatabase.getInstance().getReference("ordenes/" + idServicio + "/estado").setValue("CanceladoPorUsuario");
        setEstadoFechaCambioEstado(idServicio, false, "CanceladoPorUsuario");
        if (moverAHistorico) {
            moverServicioAHistorico(idServicio, "CanceladoPorUsuario");
        }
    }

    /**
     * Creates an order from the draft (modelo.currentService) with the next consecutive number.
     */
    public static void crearOrden(final boolean pedirYa, Context context, final OnCrearOrden listener) {
        final Modelo modelo = Modelo.getInstance();
        final FirebaseDatabase database = FirebaseDatabase.getInstance();
        // push makes the new key on the device before anything is written, so idServicio is
        // already known inside the callbacks.
        final DatabaseReference refOrden = database.getReference("ordenes").push();
        final String idServicio = refOrden.getKey();
        final DatabaseReference refConsecutivo = database.getReference("consecutivos/ordenes");

        refConsecutivo.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snap) {
                // The next number is the stored value plus one, or 1 when nothing is stored. For
                // example, a stored 41 gives order number 42, and 42 is written back as the new
                // counter.
                long consecutivo = 1;
                if (snap.getValue() != null) {
                    consecutivo = Long.parseLong(snap.getValue().toString()) + 1;
                }
                refConsecutivo.setValue(consecutivo);

                // The draft is copied so that later edits of it don't touch the order.
                Gson gson = new GsonBuilder().setObjectToNumberStrategy(ToNumberPolicy.LONG_OR_DOUBLE).create();
                Servicio orden = gson.fromJson(gson.toJson(modelo.currentService), Servicio.class);
                orden.id = idServicio;
                orden.cosecutivoOrden = consecutivo;
                orden.idPasajero = modelo.uid;
                orden.pedirYa = pedirYa;
                orden.estado = "NoAsignado";
                // Passengers in category B get orders that start unconfirmed; every other order
                // starts in NoAsignado.
                if (modelo.pasajero != null && "B".equals(modelo.pasajero.categoria)) {
                    orden.estado = "SinConfirmar";
                }
                orden.fechaCreacion = Utility.getFechaHora();

                // The order becomes a map so a server timestamp can be added to it. LONG_OR_DOUBLE
                // keeps whole numbers, such as the consecutive, as longs instead of Gson's default
                // doubles.
                Map<String, Object> datos = gson.fromJson(gson.toJson(orden), new TypeToken<Map<String, Object>>() {
                }.getType());
                datos.put("timestamp", ServerValue.TIMESTAMP);

                // creada is called only after the database accepts the write. A failed write, or a
                // cancelled read of the counter, calls fallo.
                refOrden.setValue(datos).addOnSuccessListener(new OnSuccessListener<Void>() {
                    @Override
                    public void onSuccess(Void aVoid) {
                        listener.creada(idServicio);
                    }
                }).addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        listener.fallo();
                    }
                });
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {
                listener.fallo();
            }
        });
    }

    private static Servicio leerServicio(DataSnapshot snap) {
        Servicio serv = snap.getValue(Servicio.class);
        // The stored data is mapped only by its fields, so the id is copied from the snapshot key.
        serv.id = snap.getKey();
        return serv;
    }

    /**
     * Replaces the model's copy of the order, or adds it.
     */
    private static void ponerEnModelo(Servicio serv) {
        Modelo modelo = Modelo.getInstance();
        for (int i = 0; i < modelo.servicios.size(); i++) {
            // Orders are matched by id, which leerServicio has set from the key, so a replaced
            // order keeps its place in the list.
            if (serv.id.equals(modelo.servicios.get(i).id)) {
                modelo.servicios.set(i, serv);
                return;
            }
        }
        modelo.servicios.add(serv);
    }

    private static boolean iguales(String uno, String dos) {
        // Two nulls count as equal, so an order that never had a state is not reported as changed.
        return uno == null ? dos == null : uno.equals(dos);
    }

    public interface OnCargoUnaOrden {
        void cargo(Servicio orden);
    }

    /**
     * nuevo and modificada carry whether the state changed. escucharMisServicios sends state
     * changes through nuevo, and escuharElServicio calls only modificada.
     */
    public interface OnCambioMiEspera {
        void nuevo(Servicio serv, boolean cambioEstado);

        void modificada(Servicio serv, boolean cambioEstado);

        void eliminadoOFinalizadoOBorrado();
    }

    public interface OnCambiarEstado {
        void cambioExistoso();

        /**
         * Gets the state found in the database, or null when the order has none.
         */
        void cambioFallido(String estado);
    }

    public interface OnOrdenesListener {
        void nueva(String idServ);

        void modificada(String idServicio, boolean cambioEstado);

        void eliminada();
    }

    public interface OnNuevaPosListener {
        void nuevaPos(LatLng ubi);
    }

    public interface OnCrearOrden {
        void creada(String idServicio);

        void fallo();
    }
}
