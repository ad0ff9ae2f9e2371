/*
 * Turns the chosen date and 24-hour time into the two pickup text fields the draft keeps, and
 * marks the service as scheduled rather than immediate. It then saves the draft and replaces
 * itself with ConfirmarServicio, passing "CURRENT" as IDSERVICIO so that screen works on the
 * draft.
 */
package tapp.pasajero.servicio;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.TimePicker;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import tapp.pasajero.Clases.Modelo;
import tapp.pasajero.Comandos.CmdOrden;
import tapp.pasajero.R;
import tapp.pasajero.sistema.Utility;

/**
 * Date and time of a scheduled service; then the confirmation of the current service.
 */
public class ProgramarServicio extends Activity {

    Modelo modelo = Modelo.getInstance();
    DatePicker fecha;
    TimePicker hora;
    Button btnContinuar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_programar_servicio);
        fecha = findViewById(R.id.fecha);
        hora = findViewById(R.id.hora);
        btnContinuar = findViewById(R.id.btnContinuar);

        hora.setIs24HourView(true);

        btnContinuar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Calendar calendar = Calendar.getInstance();
                // Calendar months are zero-based like DatePicker.getMonth, so the values pass
                // straight through; March arrives as 2 on both sides. Milliseconds stay at their
                // current value, which is harmless because only the date and HH:mm are stored.
                calendar.set(fecha.getYear(), fecha.getMonth(), fecha.getDayOfMonth(),
                        hora.getCurrentHour(), hora.getCurrentMinute(), 0);
                // The date part is stored as "yyyy-MM-dd" under Locale.US.
                modelo.currentService.fechaEnOrigen = Utility.convertDateToString(calendar.getTime());
                // Same "HH:mm" text as Utility.getHora gives for the current time.
                modelo.currentService.horaEnOrigen = new SimpleDateFormat("HH:mm", Locale.getDefault()).format(calendar.getTime());
                // With pedirYa false, ListaServicios follows this service on UbicacionConductor
                // instead of the immediate screen.
                modelo.currentService.pedirYa = false;
                CmdOrden.saveCurrentService(false);

                Intent i = new Intent(ProgramarServicio.this, ConfirmarServicio.class);
                i.putExtra("IDSERVICIO", "CURRENT");
                startActivity(i);
                // Finishing here means that going back from the confirmation skips this picker.
                finish();
            }
        });
    }
}
