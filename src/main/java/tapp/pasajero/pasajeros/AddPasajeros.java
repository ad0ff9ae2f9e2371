/*
 * Edits the list of extra passenger names held on the shared current service draft. The ListView
 * adapter wraps that same list, so each add or remove changes the draft in place. Each change then
 * refreshes the adapter and saves the draft through CmdOrden. The done button only closes the
 * screen, because nothing is left pending.
 */
package tapp.pasajero.pasajeros;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import tapp.pasajero.Clases.Modelo;
import tapp.pasajero.Comandos.CmdOrden;
import tapp.pasajero.R;

/**
 * Names of the additional passengers of the current service: added with the button, removed by
 * tapping them. Every change is saved.
 */
public class AddPasajeros extends Activity {

    Modelo modelo = Modelo.getInstance();
    EditText nombre;
    Button btnAgregar;
    ListView lista;
    Button btnListo;
    ArrayAdapter<String> adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_pasajeros);
        nombre = findViewById(R.id.nombre);
        btnAgregar = findViewById(R.id.btnAgregar);
        lista = findViewById(R.id.lista);
        btnListo = findViewById(R.id.btnListo);

        // The adapter shows the draft's own list, so it only needs a refresh after each change.
        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, modelo.currentService.pasajeros);
        lista.setAdapter(adapter);

        btnAgregar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Surrounding spaces are trimmed, so blank or whitespace-only input adds nothing;
                // for example "  ab " is stored as "ab".
                String texto = nombre.getText().toString().trim();
                if (texto.equals("")) {
                    return;
                }
                // Duplicates are allowed. The add must come before notifyDataSetChanged, because
                // the adapter reads this same list.
                modelo.currentService.pasajeros.add(texto);
                nombre.setText("");
                adapter.notifyDataSetChanged();
                // The draft is saved after every single edit, so the stored copy follows the list
                // without waiting for the done button.
                CmdOrden.saveCurrentService(false);
            }
        });

        lista.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position indexes the draft's list directly because the adapter shows that list
                // in order; a tap on one of two equal names removes exactly that row.
                modelo.currentService.pasajeros.remove(position);
                adapter.notifyDataSetChanged();
                CmdOrden.saveCurrentService(false);
            }
        });

        btnListo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }
}
