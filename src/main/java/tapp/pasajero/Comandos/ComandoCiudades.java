/*
 * Loads the ciudades and vehiculos nodes once each into the shared Modelo lists, replacing
 * whatever those lists held. It signals through one listener interface that has a separate
 * callback for each list. The two reads are independent of each other. A caller that needs both,
 * as Splash does, starts the second read from the first callback.
 */
package tapp.pasajero.Comandos;

import android.support.annotation.NonNull;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import tapp.pasajero.Clases.Ciudad;
import tapp.pasajero.Clases.Modelo;
import tapp.pasajero.Clases.Vehiculos;

/**
 * Cities where the service runs (ciudades) and vehicle types (vehiculos).
 */
public class ComandoCiudades {

    public static void getCiudades(final OnCiudadesChangeListener listener) {
        FirebaseDatabase.getInstance().getReference("ciudades").addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snap) {
                Modelo modelo = Modelo.getInstance();
                // The list is cleared first, so a repeated load replaces the cities instead of
                // appending duplicates after the old ones.
                modelo.ciudades.clear();
                for (DataSnapshot hijo : snap.getChildren()) {
                    modelo.ciudades.add(hijo.getValue(Ciudad.class));
                }
                // This is called even when the node has no children, which leaves the list empty.
                listener.cargoCiudades();
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {
            }
        });
    }

    public static void getVehiculos(final OnCiudadesChangeListener listener) {
        FirebaseDatabase.getInstance().getReference("vehiculos").addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snap) {
                Modelo modelo = Modelo.getInstance();
                // This uses the same replace-then-fill steps as the cities, and each child becomes
                // one Vehiculos entry.
                modelo.vehiculos.clear();
                for (DataSnapshot hijo : snap.getChildren()) {
                    modelo.vehiculos.add(hijo.getValue(Vehiculos.class));
                }
                listener.cargoVehiculos();
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {
            }
        });
    }

    public interface OnCiudadesChangeListener {
        void cargoCiudades();

        void cargoVehiculos();
    }
}
