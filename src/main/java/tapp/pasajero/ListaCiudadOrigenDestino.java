/*
 * Lists every city name from the shared model. When a name is tapped, it writes that name into the
 * origin or the destination of the model's current service. It records which side was set in
 * lastCiudad, saves the draft and closes the screen.
 */
package tapp.pasajero;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import tapp.pasajero.Clases.Ciudad;
import tapp.pasajero.Clases.Modelo;
import tapp.pasajero.Comandos.CmdOrden;

/**
 * List of the cities. The one tapped becomes the origin or the destination city of the current
 * service, as the extra "CIUDAD" ("ORIGEN" or "DESTINO") says.
 */
public class ListaCiudadOrigenDestino extends Activity {

    Modelo modelo = Modelo.getInstance();
    TextView titulo;
    ListView lista;
    String tipo;
    /**
     * The names are built once in onCreate in modelo.ciudades order, so a tapped list position is
     * also an index into this list.
     */
    ArrayList<String> nombres = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lista_ciudad_origen_destino);
        titulo = findViewById(R.id.titulo);
        lista = findViewById(R.id.lista);

        tipo = getIntent().getStringExtra("CIUDAD");
        // Any value other than "ORIGEN" is treated as the destination.
        if (tipo.equals("ORIGEN")) {
            titulo.setText("Ciudad de origen");
        } else {
            titulo.setText("Ciudad de destino");
        }

        for (Ciudad ciudad : modelo.ciudades) {
            nombres.add(ciudad.nombre);
        }
        lista.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, nombres));

        lista.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                String nombre = nombres.get(position);
                if (tipo.equals("ORIGEN")) {
                    modelo.currentService.origen = nombre;
                } else {
                    modelo.currentService.destino = nombre;
                }
                modelo.lastCiudad = tipo;
                // The flag passed is true after setting the origin and false after setting the
                // destination.
                CmdOrden.saveCurrentService(tipo.equals("ORIGEN"));
                finish();
            }
        });
    }
}
