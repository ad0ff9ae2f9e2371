/*
 * Shows the signed-in passenger's full name and company name from the shared Modelo singleton. It
 * lets only an approved passenger reach the services list: any other estado gets an information
 * dialog and stays on this screen.
 */
package tapp.pasajero.menu;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import tapp.pasajero.Clases.Modelo;
import tapp.pasajero.R;
import tapp.pasajero.servicio.listados.ListaServicios;

/**
 * Menu: the passenger and the company, and the way to the list of services.
 */
public class Menu extends Activity {

    /**
     * The same singleton other screens read and write; its pasajero and empresa must already be
     * loaded when onCreate runs, because their fields are read with no null checks.
     */
    Modelo modelo = Modelo.getInstance();
    TextView nombre;
    TextView empresa;
    Button btnServicios;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_menu);
        nombre = findViewById(R.id.nombre);
        empresa = findViewById(R.id.empresa);
        btnServicios = findViewById(R.id.btnServicios);

        // Name and surname are joined with a single space.
        nombre.setText(modelo.pasajero.nombre + " " + modelo.pasajero.apellido);
        empresa.setText(modelo.empresa.nombre);

        btnServicios.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The map screen's rule: the list is only for approved passengers.
                if (modelo.pasajero.estado.equals("aprobado")) {
                    Intent i = new Intent(Menu.this, ListaServicios.class);
                    startActivity(i);
                } else {
                    // The OK button has no listener, so it only closes the dialog and nothing else
                    // happens.
                    new AlertDialog.Builder(Menu.this)
                            .setTitle("Registro en validación")
                            .setMessage("Sus datos están siendo validados por el responsable de la empresa. Si tiene dudas, se puede comunicar con ellos para más información")
                            .setPositiveButton("OK", null)
                            .show();
                }
            }
        });
    }
}
