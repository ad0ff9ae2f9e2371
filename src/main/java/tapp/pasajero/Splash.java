/*
 * Runs the startup steps as nested callbacks, and each step starts the next only from the previous
 * step's callback. The order is parametros, ciudades, vehiculos, the passenger record, the
 * company, then the sistema node. modelo.uid is set first because the passenger read needs it. The
 * rest of the shared Modelo is filled along the way, so the home screen opens with all of it
 * loaded. A missing session, an unregistered passenger, full capacity, a mandatory update or a
 * failed sistema read stop the chain and leave the user on this screen.
 */
package tapp.pasajero;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.widget.TextView;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import tapp.pasajero.Clases.Modelo;
import tapp.pasajero.Clases.Pasajero;
import tapp.pasajero.Comandos.CmdEmpresa;
import tapp.pasajero.Comandos.CmdParams;
import tapp.pasajero.Comandos.ComandoCiudades;
import tapp.pasajero.Comandos.ComandoPasajero;
import tapp.pasajero.home.NewHomeNav;
import tapp.pasajero.sistema.Sistema;

/**
 * Launcher screen: takes the signed-in user, loads parameters, cities, vehicle types, the
 * passenger (with the saved draft) and the company one after the other, checks "sistema" and
 * then opens the home screen.
 */
public class Splash extends Activity {

    Modelo modelo = Modelo.getInstance();
    TextView mensaje;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        mensaje = findViewById(R.id.mensaje);

        // Without a signed-in user nothing is loaded at all.
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        if (user == null) {
            mostrarMensaje("No hay una sesión iniciada");
            return;
        }
        modelo.uid = user.getUid();

        CmdParams.getParametros(new CmdParams.OnCargoParams() {
            @Override
            public void cargoParams() {
                cargarCiudades();
            }
        });
    }

    private void cargarCiudades() {
        // The same listener takes the cities and then the vehicle types.
        ComandoCiudades.getCiudades(new ComandoCiudades.OnCiudadesChangeListener() {
            @Override
            public void cargoCiudades() {
                // Here this is the anonymous listener, not the activity, so the cargoVehiculos
                // below receives the second callback.
                ComandoCiudades.getVehiculos(this);
            }

            @Override
            public void cargoVehiculos() {
                cargarPasajero();
            }
        });
    }

    private void cargarPasajero() {
        ComandoPasajero.getPasajero(modelo.uid, new ComandoPasajero.OnPasajeroChangeListener() {
            @Override
            public void cargoPasajero(Pasajero pasajero) {
                // A null passenger means usuarios/{uid} does not exist. The chain stops here and
                // the company is never loaded.
                if (pasajero == null) {
                    mostrarMensaje("Pasajero no registrado");
                    return;
                }
                modelo.pasajero = pasajero;
                // The draft saved in usuarios/{uid}/currentService becomes the current service.
                if (pasajero.currentService != null) {
                    // Without a saved draft, the model keeps whatever currentService it already
                    // held.
                    modelo.currentService = pasajero.currentService;
                }
                CmdEmpresa.getEmpresa(new CmdEmpresa.OnEmpresaListener() {
                    @Override
                    public void cargoEmpresa() {
                        revisarSistema();
                    }
                });
            }
        });
    }

    /**
     * Full capacity or a mandatory update stop the start here; otherwise the home screen opens.
     */
    private void revisarSistema() {
        FirebaseDatabase.getInstance().getReference("sistema").addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                // A missing sistema node decodes to null, which skips both checks and opens the
                // home screen.
                final Sistema sistema = dataSnapshot.getValue(Sistema.class);
                if (sistema != null) {
                    // The Sistema getters read a flag missing in the database as false.
                    if (sistema.getCapacidadCopada()) {
                        mostrarMensaje("En este momento el servicio está a su máxima capacidad, por favor intenta más tarde");
                        return;
                    }
                    // Both conditions must hold to block startup. For example, remote version 1.2
                    // against versionName 1.1 blocks only when updateMandatorio is true. When
                    // getVersionApp returns 0, any positive remote version blocks.
                    if (sistema.getUpdateMandatorio() && sistema.getVersion() > getVersionApp()) {
                        mensaje.setText("Hay una nueva versión de la aplicación");
                        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(Splash.this);
                        alertDialogBuilder.setTitle("Actualización obligatoria");
                        // Back cannot dismiss this dialog, and its only button opens the link. The
                        // home screen is never started from this branch.
                        alertDialogBuilder
                                .setMessage("Hay una nueva versión de la aplicación, debes actualizarla para continuar")
                                .setCancelable(false)
                                .setPositiveButton("Actualizar", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        // The link is parsed as a URI and opened by whichever app
                                        // handles ACTION_VIEW for it.
                                        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(sistema.getLink()));
                                        startActivity(i);
                                    }
                                });
                        AlertDialog alertDialog = alertDialogBuilder.create();
                        alertDialog.show();
                        return;
                    }
                }
                Intent i = new Intent(Splash.this, NewHomeNav.class);
                startActivity(i);
                // finish removes the splash from the back stack, so pressing back on the home
                // screen does not return here.
                finish();
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {
                mostrarMensaje("No se pudo cargar la información, por favor intenta más tarde");
            }
        });
    }

    /**
     * The app's versionName ("1.0") as a number, 0 when it can't be read.
     */
    private double getVersionApp() {
        try {
            // versionName must parse as a plain decimal number. For example, "1.0" gives 1.0,
            // while "1.2.3" throws and the method returns 0.
            return Double.parseDouble(getPackageManager().getPackageInfo(getPackageName(), 0).versionName);
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Shows the text both on screen and in a dialog. The dialog's OK button only closes the
     * dialog, and the activity stays open.
     */
    private void mostrarMensaje(String texto) {
        mensaje.setText(texto);
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setTitle("Aviso");
        alertDialogBuilder
                .setMessage(texto)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });
        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }
}
