/*
 * Edits the free-text observations on the shared draft. The field starts with the stored text, and
 * Save writes it back, saves the draft and closes. Backing out leaves the draft unchanged.
 */
package tapp.pasajero.servicio;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import tapp.pasajero.Clases.Modelo;
import tapp.pasajero.Comandos.CmdOrden;
import tapp.pasajero.R;

/**
 * Observations for the driver, saved into the current service.
 */
public class SetObservaciones extends Activity {

    Modelo modelo = Modelo.getInstance();
    EditText observaciones;
    Button btnGuardar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_set_observaciones);
        observaciones = findViewById(R.id.observaciones);
        btnGuardar = findViewById(R.id.btnGuardar);

        observaciones.setText(modelo.currentService.observaciones);

        btnGuardar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The text is stored exactly as typed, without trimming; an empty field stores an
                // empty string.
                modelo.currentService.observaciones = observaciones.getText().toString();
                CmdOrden.saveCurrentService(false);
                finish();
            }
        });
    }
}
