/*
 * Reads the passenger record for a uid once. It also keeps a standing listener on that passenger's
 * estado field and maps every change to one of two callbacks. The standing listener takes its uid
 * from the shared Modelo, so modelo.uid must be set before escucharEstado is called. It writes the
 * latest state into modelo.pasajero only when a passenger is already loaded.
 */
package tapp.pasajero.Comandos;

import android.support.annotation.NonNull;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import tapp.pasajero.Clases.Modelo;
import tapp.pasajero.Clases.Pasajero;

/**
 * The passenger (usuarios/{uid}).
 */
public class ComandoPasajero {

    /**
     * Reads usuarios/{uid}; cargoPasajero(null) when it doesn't exist.
     */
    public static void getPasajero(String uid, final OnPasajeroChangeListener listener) {
        // This is a single read, so cargoPasajero runs once per call when the read completes.
        FirebaseDatabase.getInstance().getReference("usuarios/" + uid).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snap) {
                if (!snap.exists()) {
                    listener.cargoPasajero(null);
                    return;
                }
                listener.cargoPasajero(snap.getValue(Pasajero.class));
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {
            }
        });
    }

    /**
     * Follows the passenger's approval state ("aprobado" -> aprobado(), anything else ->
     * pendiente()) and keeps it in modelo.pasajero.estado. Not stopped by Modelo.pararListeners.
     */
    public static void escucharEstado(final OnCambioEstado listener) {
        final Modelo modelo = Modelo.getInstance();
        // Without a uid no path can be built, so the method returns without registering a listener
        // or calling back.
        if (modelo.uid == null) {
            return;
        }
        // A value listener also fires once with the current value right after registration, so one
        // of the two callbacks runs straight away.
        FirebaseDatabase.getInstance().getReference("usuarios/" + modelo.uid + "/estado").addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snap) {
                // A missing estado reads as the empty string and so leads to pendiente(). For
                // example, null becomes "" and then pendiente() is called.
                String estado = snap.getValue() == null ? "" : snap.getValue().toString();
                if (modelo.pasajero != null) {
                    modelo.pasajero.estado = estado;
                }
                if (estado.equals("aprobado")) {
                    listener.aprobado();
                } else {
                    listener.pendiente();
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {
            }
        });
    }

    public interface OnCambioEstado {
        void aprobado();

        void pendiente();
    }

    public interface OnPasajeroChangeListener {
        void cargoPasajero(Pasajero pasajero);
    }
}
