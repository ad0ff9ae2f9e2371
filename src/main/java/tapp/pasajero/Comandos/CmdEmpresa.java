/*
 * Reads the passenger's company record once, stores it in the shared Modelo, and then calls
 * OnEmpresaListener. The caller gets cargoEmpresa after a completed read and also when the
 * passenger has no company id, so it can go on in either case.
 */
package tapp.pasajero.Comandos;

import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import tapp.pasajero.Clases.Empresa;
import tapp.pasajero.Clases.Modelo;

/**
 * The passenger's company (empresas/{idEmpresa}).
 */
public class CmdEmpresa {

    /**
     * Loads the company into modelo.empresa (kept as is when absent), then cargoEmpresa().
     */
    public static void getEmpresa(final OnEmpresaListener listener) {
        final Modelo modelo = Modelo.getInstance();
        if (modelo.pasajero == null || modelo.pasajero.idEmpresa == null || modelo.pasajero.idEmpresa.equals("")) {
            // No company to read: answer later on the main thread, as a read would.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    listener.cargoEmpresa();
                }
            });
            return;
        }
        FirebaseDatabase.getInstance().getReference("empresas/" + modelo.pasajero.idEmpresa).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snap) {
                // A missing record leaves the previous modelo.empresa in place. Its defaults have
                // pedirYa true, so ordering at once stays allowed.
                if (snap.exists()) {
                    modelo.empresa = snap.getValue(Empresa.class);
                }
                listener.cargoEmpresa();
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {
            }
        });
    }

    public interface OnEmpresaListener {
        void cargoEmpresa();
    }
}
