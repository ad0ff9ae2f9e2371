/*
 * Shows the vehicle types from Modelo in a grid and records the one tapped as the draft's vehicle
 * type, saving it at once. The starting mark comes from modelo.selectPosition, which is set before
 * the adapter is created. Later taps move the mark through adapter.setSelected.
 */
package tapp.pasajero.servicio;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;

import java.util.ArrayList;

import tapp.pasajero.Clases.Modelo;
import tapp.pasajero.Clases.Vehiculos;
import tapp.pasajero.Comandos.CmdOrden;
import tapp.pasajero.R;

/**
 * Grid of the vehicle types; the one tapped becomes the current service's tipoVehiculo.
 */
public class VehiculosActivity extends Activity {

    Modelo modelo = Modelo.getInstance();
    GridView grilla;
    Button btnListo;
    VehiculosGrillaAdapter adapter;
    ArrayList<Vehiculos> vehiculos;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vehiculos);
        grilla = findViewById(R.id.grilla);
        btnListo = findViewById(R.id.btnListo);

        vehiculos = modelo.getVehiculos();
        // The mark starts on the type the draft already has (none when it has none).
        modelo.selectPosition = -1;
        // The scan has no break, so if two types share an idNombre the last match wins; with no
        // match, selectPosition stays -1.
        for (int i = 0; i < vehiculos.size(); i++) {
            if (vehiculos.get(i).getIdNombre().equals(modelo.currentService.tipoVehiculo)) {
                modelo.selectPosition = i;
            }
        }
        adapter = new VehiculosGrillaAdapter(this, vehiculos);
        grilla.setAdapter(adapter);

        grilla.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                adapter.setSelected(position, true);
                // The stored value is idNombre, the same key the scan above matches, so reopening
                // the screen marks this type again.
                modelo.currentService.tipoVehiculo = vehiculos.get(position).getIdNombre();
                CmdOrden.saveCurrentService(false);
            }
        });

        btnListo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Done only closes the screen, because each tap has already been saved.
                finish();
            }
        });
    }
}
