/*
 * Reads two Firebase Realtime Database nodes once each and reports the result through callback
 * interfaces. getParametros decodes a Params object and adds every child of tablasTaximetro to it
 * as a Taximetro. It then stores the Params in the shared Modelo singleton before signalling.
 * getConductor passes the decoded Conductor straight to its listener and leaves the model
 * untouched. Both reads are single-value events, so each listener fires at most once per call.
 */
package tapp.pasajero.Comandos;

import android.support.annotation.NonNull;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import tapp.pasajero.Clases.Conductor;
import tapp.pasajero.Clases.Modelo;
import tapp.pasajero.Clases.Params;
import tapp.pasajero.Clases.Taximetro;

/**
 * The company's parameters (parametros, with its taximeter tables under
 * parametros/tablasTaximetro/{id}) and drivers.
 */
public class CmdParams {

    /**
     * Loads parametros into modelo.params (kept as is when absent), then cargoParams().
     */
    public static void getParametros(final OnCargoParams listener) {
        FirebaseDatabase.getInstance().getReference("parametros").addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snap) {
                if (snap.exists()) {
                    Params params = snap.getValue(Params.class);
                    for (DataSnapshot hijo : snap.child("tablasTaximetro").getChildren()) {
                        Taximetro tabla = hijo.getValue(Taximetro.class);
                        // The child key is the table's id. getValue fills only the fields stored
                        // under the child, so the key is copied in by hand before the table is
                        // added.
                        tabla.id = hijo.getKey();
                        params.adicionarTablaTax(tabla);
                    }
                    Modelo.getInstance().params = params;
                }
                // This is called whether or not parametros exists, so a caller's chain goes on
                // even when the node is empty. A cancelled read calls no listener method.
                listener.cargoParams();
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {
            }
        });
    }

    /**
     * Reads conductores/{id}; cargoConductor is called only when the driver exists.
     */
    public static void getConductor(String idConductor, final OnCargoConductor listener) {
        // A null or empty id ends the call with no database read and no callback.
        if (idConductor == null || idConductor.equals("")) {
            return;
        }
        FirebaseDatabase.getInstance().getReference("conductores/" + idConductor).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snap) {
                if (snap.exists()) {
                    listener.cargoConductor(snap.getValue(Conductor.class));
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {
            }
        });
    }

    public interface OnCargoParams {
        void cargoParams();
    }

    public interface OnCargoConductor {
        void cargoConductor(Conductor conductor);
    }
}
