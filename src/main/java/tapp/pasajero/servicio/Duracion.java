/*
 * Lets the passenger pick the length of an open service in whole hours. The screen shows the
 * current duration text and seeds the picker from the draft. Save writes the picker value into the
 * shared draft, saves it and closes the screen.
 */
package tapp.pasajero.servicio;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.NumberPicker;
import android.widget.TextView;

import tapp.pasajero.Clases.Modelo;
import tapp.pasajero.Comandos.CmdOrden;
import tapp.pasajero.R;

/**
 * Hours of an open service (1 to 12), saved into the current service.
 */
public class Duracion extends Activity {

    Modelo modelo = Modelo.getInstance();
    TextView duracionActual;
    NumberPicker horas;
    Button btnGuardar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_duracion);
        duracionActual = findViewById(R.id.duracionActual);
        horas = findViewById(R.id.horas);
        btnGuardar = findViewById(R.id.btnGuardar);

        String cadena = modelo.currentService.getDuracionCadena();
        // An empty duration text is shown as undefined instead of leaving a bare label.
        if (cadena.equals("")) {
            duracionActual.setText("Duración: sin definir");
        } else {
            duracionActual.setText("Duración: " + cadena);
        }

        horas.setMinValue(1);
        horas.setMaxValue(12);
        // A stored value outside 1..12, such as 0 on a draft with no duration yet, starts the
        // picker at 1.
        if (modelo.currentService.duracion >= 1 && modelo.currentService.duracion <= 12) {
            horas.setValue(modelo.currentService.duracion);
        } else {
            horas.setValue(1);
        }

        btnGuardar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only this button writes to the draft: backing out of the screen leaves the
                // stored duration as it was.
                modelo.currentService.duracion = horas.getValue();
                CmdOrden.saveCurrentService(false);
                finish();
            }
        });
    }
}
