/*
 * Tracks a passenger's cancellations and cancellation penalties in the Firebase Realtime Database,
 * all under usuarios/<uid>/cancelaciones for the uid held by the Modelo singleton. Two counters
 * are read, incremented and written back, and the new count is reported through OnCancel. Each
 * cancellation is logged under historial with a generated key, and a penalized one also stamps the
 * penalty date for the place where it happened. estoySancionado reads the whole node, reports
 * through OnSancion whether a penalty is still running, and clears the stored state of penalties
 * that have expired.
 */
package tapp.pasajero.Comandos;

import android.support.annotation.NonNull;

import com.firebase.client.ServerValue;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import tapp.pasajero.Clases.Modelo;
import tapp.pasajero.sistema.Utility;

/**
 * Stateless static helpers. Each method builds its own reference from Modelo.getInstance().uid at
 * call time, so the uid must already be set when any of them runs.
 */
public class CmdCancel {

    /**
     * Reads the search-cancellation counter once, adds one, writes the result back and passes it
     * to the listener. A missing node counts as 0, so the first call stores and reports 1.
     */
    public static void incremetarBusquedasCanceladas(OnCancel listener){

        final Modelo modelo = Modelo.getInstance();
        FirebaseDatabase database = FirebaseDatabase.getInstance();
        final DatabaseReference ref = database.getReference("usuarios/" + modelo.uid + "/cancelaciones/cantidadDeBusquedasCanceladas");

        ref.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snap) {
                int numero = 0;
                if (snap.getValue() != null) {
                    // The stored value is parsed from its string form, so a stored Long 3 gives 3,
                    // while a non-numeric value would throw NumberFormatException here.
                    numero = Integer.valueOf(snap.getValue().toString());
                }

                numero++;
                ref.setValue(numero);
                // The listener is called as soon as the write is queued, without waiting for it to
                // be confirmed.
                listener.cancelo(numero);

            }

            // On a read failure nothing is written and the listener is never called.
            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {
            }
        });
    }

    /**
     * Writes 0 directly without reading first. estoySancionado calls it when a maximum search
     * penalty has expired.
     */
    public static void resetContadorBusquedasCanceladas(){

        final Modelo modelo = Modelo.getInstance();
        FirebaseDatabase database = FirebaseDatabase.getInstance();
        final  DatabaseReference ref = database.getReference("usuarios/" + modelo.uid + "/cancelaciones/cantidadDeBusquedasCanceladas");
        ref.setValue(0);

    }

    /**
     * Same read, increment, write and report cycle as the search counter, but on the
     * assigned-service counter; a missing node also starts at 0.
     */
    public static void incremetarServiciosAsignadosCancelados(OnCancel listener){

        final Modelo modelo = Modelo.getInstance();
        FirebaseDatabase database = FirebaseDatabase.getInstance();
        final DatabaseReference ref = database.getReference("usuarios/" + modelo.uid + "/cancelaciones/cantidadDeServiciosAsignadosCancelados");

        ref.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snap) {
                int numero = 0;
                if (snap.getValue() != null) {
                    numero = Integer.valueOf(snap.getValue().toString());
                }

                numero++;
                ref.setValue(numero);
                listener.cancelo(numero);

            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {
            }
        });

    }

    /**
     * Writes 0 without reading; estoySancionado calls it when a maximum assigned-service penalty
     * has expired.
     */
    public static void resetContadorServiciosAsignadosCancelados(){

        final Modelo modelo = Modelo.getInstance();
        FirebaseDatabase database = FirebaseDatabase.getInstance();
        final DatabaseReference ref = database.getReference("usuarios/" + modelo.uid + "/cancelaciones/cantidadDeServiciosAsignadosCancelados");
        ref.setValue(0);
    }

    /**
     * Writes a boolean under cancelaciones/<parametro>. estoySancionado reads four such flags:
     * sancionMaxima and sancionMinima, each for Busqueda and ServicioAsignado.
     */
    public static void setSancion(String parametro, boolean valor){

        final Modelo modelo = Modelo.getInstance();
        FirebaseDatabase database = FirebaseDatabase.getInstance();
        final DatabaseReference ref = database.getReference("usuarios/" + modelo.uid + "/cancelaciones/" + parametro);
        ref.setValue(valor);

    }

    public static void addCancelacionToHistorico(String idServicio, String lugar, boolean aplicaSancion){

        final Modelo modelo = Modelo.getInstance();
        FirebaseDatabase database = FirebaseDatabase.getInstance();

        // push() only generates a unique key on the client; nothing is written at usuarios/
        // itself, and the key becomes the id of the history entry.
        DatabaseReference ref = database.getReference("usuarios/");
        DatabaseReference key = ref.push();
        String idCancelacion = key.getKey();

        ref = database.getReference("usuarios/" + modelo.uid + "/cancelaciones/historial/" + idCancelacion);
        Map<String, Object> dicc = new HashMap<>();
        dicc.put("aplicaSancion", aplicaSancion);
        dicc.put("canceladoEn", lugar);
        // fechaCancelacion is the formatted device time, while timestamp is a placeholder the
        // server replaces with its own epoch milliseconds when the write is applied.
        dicc.put("fechaCancelacion", Utility.getFechaHora());
        dicc.put("timestamp", ServerValue.TIMESTAMP);
        dicc.put("idServicio", idServicio);

        ref.setValue(dicc);

        // Cancellations without a penalty only leave the history entry.
        if(aplicaSancion == false) return;

        // lugar selects which penalty date is stamped. Only "BusquedaConductor" and
        // "ServicioAsignado" are recognized; any other value is logged in history with no date.
        // The flags themselves are not set here, only through setSancion.
        if(lugar.equals("BusquedaConductor")) {
            final DatabaseReference ref1 = database.getReference("usuarios/" + modelo.uid + "/cancelaciones/fechaSancionadoPorCancelarEnBusqueda");
            ref1.setValue(Utility.getFechaHora());
            return;
        }
        if(lugar.equals("ServicioAsignado")) {
            final DatabaseReference ref1 = database.getReference("usuarios/" + modelo.uid + "/cancelaciones/fechaSancionadoPorCancelarEnServicioAsignado");
            ref1.setValue(Utility.getFechaHora());
        }

    }

    /**
     * Reads the cancelaciones node once and calls the listener exactly once with the first penalty
     * still running, or with false if none is. Penalties found expired are cleared in the database
     * along the way.
     */
    public static void estoySancionado(OnSancion listener){

        final Modelo modelo = Modelo.getInstance();
        FirebaseDatabase database = FirebaseDatabase.getInstance();
        final DatabaseReference ref = database.getReference("usuarios/" + modelo.uid + "/cancelaciones");

        ref.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snap) {

                String fechaSancionadoPorCancelarEnBusqueda = null;
                String fechaSancionadoPorCancelarEnServicioAsignado = null;
                boolean sancionMaximaPorCancelarEnBusqueda = false;
                boolean sancionMaximaPorCancelarEnServicioAsignado = false;
                boolean sancionMinimaPorCancelarEnBusqueda = false;
                boolean sancionMinimaPorCancelarEnServicioAsignado = false;

                // Absent children keep the defaults above. Dates are kept as strings, and flags
                // are cast to boolean, so a stored non-boolean flag would throw
                // ClassCastException.
                if(snap.hasChild("fechaSancionadoPorCancelarEnBusqueda"))
                    fechaSancionadoPorCancelarEnBusqueda = snap.child("fechaSancionadoPorCancelarEnBusqueda").getValue().toString();
                if(snap.hasChild("fechaSancionadoPorCancelarEnServicioAsignado"))
                    fechaSancionadoPorCancelarEnServicioAsignado = snap.child("fechaSancionadoPorCancelarEnServicioAsignado").getValue().toString();
                if(snap.hasChild("sancionMaximaPorCancelarEnBusqueda"))
                    sancionMaximaPorCancelarEnBusqueda = (boolean) snap.child("sancionMaximaPorCancelarEnBusqueda").getValue();
                if(snap.hasChild("sancionMaximaPorCancelarEnServicioAsignado"))
                    sancionMaximaPorCancelarEnServicioAsignado = (boolean) snap.child("sancionMaximaPorCancelarEnServicioAsignado").getValue();
                if(snap.hasChild("sancionMinimaPorCancelarEnBusqueda"))
                    sancionMinimaPorCancelarEnBusqueda = (boolean) snap.child("sancionMinimaPorCancelarEnBusqueda").getValue();
                if(snap.hasChild("sancionMinimaPorCancelarEnServicioAsignado"))
                    sancionMinimaPorCancelarEnServicioAsignado = (boolean) snap.child("sancionMinimaPorCancelarEnServicioAsignado").getValue();

                // With no flag set the result is false at once, and any stored dates are left
                // untouched.
                if(! (sancionMaximaPorCancelarEnBusqueda || sancionMaximaPorCancelarEnServicioAsignado || sancionMinimaPorCancelarEnBusqueda || sancionMinimaPorCancelarEnServicioAsignado) ){
                    listener.tengoSancion(false, "");
                    return;
                }

                // Checks run in a fixed order: maximum for search, maximum for assigned service,
                // minimum for search, minimum for assigned service. The first one still running
                // reports and returns, so only one message is ever given; expired ones are cleared
                // and checking goes on.
                if(sancionMaximaPorCancelarEnBusqueda == true){

                        // A maximum penalty lasts 24 hours from its stamp, so one stamped at 10:00
                        // ends at 10:00 the next day. compareTo > 0 means that end is still in the
                        // future.
                        Date fvence = Utility.addHorasAFecha(Utility.convertStringConHoraMilisToDate(fechaSancionadoPorCancelarEnBusqueda), 24);     //Si se cambia el 24 modificar el string de abajo
                        Date ahora = Utility.convertStringConHoraToDate(Utility.getFechaHora());

                        if(fvence.compareTo(ahora) > 0){
                            listener.tengoSancion(true, "No podrás solicitar ningún servicio hasta mañana porque el " + fechaSancionadoPorCancelarEnBusqueda + " excediste la cantidad máxima de servicios que puedes cancelar al buscar un conductor");
                            return;
                        }
                        else{
                            // An expired maximum penalty clears both flags for its place, resets
                            // that counter and deletes the date. The local flags still hold the
                            // snapshot values, so the minimum check below runs again on the same
                            // date string.
                            setSancion("sancionMaximaPorCancelarEnBusqueda", false);
                            setSancion("sancionMinimaPorCancelarEnBusqueda", false);
                            resetContadorBusquedasCanceladas();

                            final DatabaseReference ref = database.getReference("usuarios/" + modelo.uid + "/cancelaciones/fechaSancionadoPorCancelarEnBusqueda");
                            ref.removeValue();
                        }

                }

                if(sancionMaximaPorCancelarEnServicioAsignado == true){

                        Date fvence = Utility.addHorasAFecha(Utility.convertStringConHoraMilisToDate(fechaSancionadoPorCancelarEnServicioAsignado), 24);     //Si se cambia el 24 modificar el string de abajo
                        Date ahora = Utility.convertStringConHoraToDate(Utility.getFechaHora());

                        if(fvence.compareTo(ahora) > 0){
                            listener.tengoSancion(true, "No podrás solicitar ningún servicio hasta mañana porque el " + fechaSancionadoPorCancelarEnServicioAsignado + " excediste la cantidad máxima de servicios que puedes cancelar después de haberte asignado un conductor");
                            return;
                        }
                        else{
                            // Same clearing as for search, applied to the assigned-service flags,
                            // counter and date.
                            setSancion("sancionMaximaPorCancelarEnServicioAsignado", false);
                            setSancion("sancionMinimaPorCancelarEnServicioAsignado", false);
                            resetContadorServiciosAsignadosCancelados();

                            final DatabaseReference ref = database.getReference("usuarios/" + modelo.uid + "/cancelaciones/fechaSancionadoPorCancelarEnServicioAsignado");
                            ref.removeValue();
                        }

                }

                if(sancionMinimaPorCancelarEnBusqueda == true){

                        // A minimum penalty lasts the configured number of minutes from its stamp,
                        // taken from modelo.params. For example, stamped at 10:00 with 30 it ends
                        // at 10:30, so a check at 10:20 still reports it.
                        Date fsancion = Utility.convertStringConHoraMilisToDate(fechaSancionadoPorCancelarEnBusqueda);
                        Date fvence = Utility.addMinutosAFechaActual(fsancion, modelo.params.parametroCancelacionMinutosSancionPorCancelarEnBusqueda);
                        Date ahora = Utility.convertStringConHoraToDate(Utility.getFechaHora());

                        if(fvence.compareTo(ahora) > 0){
                            listener.tengoSancion(true, "No podrás solicitar ningún servicio por " + modelo.params.parametroCancelacionMinutosSancionPorCancelarEnBusqueda  + " minutos a partir de " + fechaSancionadoPorCancelarEnBusqueda + " porque excediste la cantidad mínima de servicios que puedes cancelar al buscar un conductor");
                            return;
                        }
                        else{
                            // An expired minimum penalty clears only its flag and date; the
                            // counter is kept.
                            setSancion("sancionMinimaPorCancelarEnBusqueda", false);

                            final DatabaseReference ref = database.getReference("usuarios/" + modelo.uid + "/cancelaciones/fechaSancionadoPorCancelarEnBusqueda");
                            ref.removeValue();
                        }

                }

                if(sancionMinimaPorCancelarEnServicioAsignado == true){

                        // Same minute-based window as the search case, using the assigned-service
                        // parameter.
                        Date fsancion = Utility.convertStringConHoraMilisToDate(fechaSancionadoPorCancelarEnServicioAsignado);
                        Date fvence = Utility.addMinutosAFechaActual(fsancion, modelo.params.parametroCancelacionMinutosSancionPorCancelarEnServicioAsignado);
                        Date ahora = Utility.convertStringConHoraToDate(Utility.getFechaHora());

                        if(fvence.compareTo(ahora) > 0){
                            listener.tengoSancion(true, "No podrás solicitar ningún servicio por " + modelo.params.parametroCancelacionMinutosSancionPorCancelarEnServicioAsignado  + " minutos a partir de " + fechaSancionadoPorCancelarEnServicioAsignado + " porque excediste la cantidad mínima de servicios que puedes cancelar después de haberte asignado un conductor");
                            return;
                        }
                        else{
                            // Clears only the assigned-service minimum flag and date; the counter
                            // is kept.
                            setSancion("sancionMinimaPorCancelarEnServicioAsignado", false);

                            final DatabaseReference ref = database.getReference("usuarios/" + modelo.uid + "/cancelaciones/fechaSancionadoPorCancelarEnServicioAsignado");
                            ref.removeValue();
                        }

                }

                // Reached only when every flagged penalty had expired and was cleared.
                listener.tengoSancion(false, "");
            }

            // A read failure is reported as sancionado true, with the database error message as
            // the text.
            @Override
            public void onCancelled(@NonNull DatabaseError snap) {
                listener.tengoSancion(true, snap.getMessage());
            }
        });

    }

    /**
     * Receives the counter value after the increment.
     */
    public interface OnCancel{
        void cancelo(int cantidad);
    }

    /**
     * sancionado is true together with a message for the user, or false together with an empty
     * string.
     */
    public interface OnSancion{
        void tengoSancion(boolean sancionado, String mensaje);
    }
}
