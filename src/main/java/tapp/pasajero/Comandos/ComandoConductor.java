/*
 * Loads one driver record into a Servicio the caller already holds. It writes the driver and, when
 * present, the nested vehiculo child onto that object. It then notifies a listener with no
 * arguments, so the caller reads the results from the service itself.
 */
package tapp.pasajero.Comandos;

import android.support.annotation.NonNull;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import tapp.pasajero.Clases.Conductor;
import tapp.pasajero.Clases.Servicio;
import tapp.pasajero.Clases.Vehiculo;

public class ComandoConductor {

    /**
     * Fills serv.conductor and serv.vehiculo from conductores/{idConductor}, then cargoConductor().
     * Nothing happens when the id is empty or the driver doesn't exist.
     */
    public static void getConductorNew(final Servicio serv, String idConductor, final OnCmdConductorNewListener listener) {
        if (idConductor == null || idConductor.equals("")) {
            return;
        }
        FirebaseDatabase.getInstance().getReference("conductores/" + idConductor).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snap) {
                if (!snap.exists()) {
                    return;
                }
                serv.conductor = snap.getValue(Conductor.class);
                // When there is no vehiculo child, serv.vehiculo keeps its previous value instead
                // of being cleared.
                if (snap.hasChild("vehiculo")) {
                    serv.vehiculo = snap.child("vehiculo").getValue(Vehiculo.class);
                }
                // This runs inside the database callback after both fields are set. A cancelled
                // read never reaches it.
                listener.cargoConductor();
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {
            }
        });
    }

    public interface OnCmdConductorNewListener {
        void cargoConductor();
    }
}
