/*
 * Edits the stops of the shared model's current service using two lists, one of the stops and one
 * of all city names. Both click handlers change modelo.currentService.paradas directly, refresh
 * the stops adapter and save the draft with saveCurrentService(false). The done button only closes
 * the screen.
 */
package tapp.pasajero;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;

import java.util.ArrayList;

import tapp.pasajero.Clases.Ciudad;
import tapp.pasajero.Clases.Modelo;
import tapp.pasajero.Comandos.CmdOrden;

/**
 * Additional stops of the current service: tapping a city adds it at the end, tapping a stop
 * removes it. Every change is saved.
 */
public class ListaCiudadRutas extends Activity {

    Modelo modelo = Modelo.getInstance();
    ListView listaParadas;
    ListView listaCiudades;
    Button btnListo;
    ArrayAdapter<String> adapterParadas;
    /**
     * The names are built once in modelo.ciudades order, so a tapped position maps directly to a
     * city name.
     */
    ArrayList<String> nombres = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lista_ciudad_rutas);
        listaParadas = findViewById(R.id.listaParadas);
        listaCiudades = findViewById(R.id.listaCiudades);
        btnListo = findViewById(R.id.btnListo);

        // The adapter shows the draft's own list, so it only needs a refresh after each change.
        adapterParadas = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, modelo.currentService.paradas);
        listaParadas.setAdapter(adapterParadas);

        for (Ciudad ciudad : modelo.ciudades) {
            nombres.add(ciudad.nombre);
        }
        listaCiudades.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, nombres));

        listaCiudades.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // A city is appended even if it is already a stop, so the same city can appear
                // more than once.
                modelo.currentService.paradas.add(nombres.get(position));
                adapterParadas.notifyDataSetChanged();
                // The draft is saved after every single change, not when btnListo is pressed.
                CmdOrden.saveCurrentService(false);
            }
        });

        listaParadas.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // This removes by the tapped position, so when a city appears twice only the
                // tapped entry goes.
                modelo.currentService.paradas.remove(position);
                adapterParadas.notifyDataSetChanged();
                CmdOrden.saveCurrentService(false);
            }
        });

        btnListo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // No save is needed here because each change was saved when it was made.
                finish();
            }
        });
    }
}
