/*
 * Lists the passenger's services held in modelo.servicios. While the screen is visible, onResume
 * registers a CmdOrden listener whose three callbacks only redraw the rows, and onPause stops it
 * through modelo.pararListeners. A tap chooses the follow-up screen from the service's pedirYa
 * flag and passes its id as IDSERVICIO.
 */
package tapp.pasajero.servicio.listados;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import tapp.pasajero.Clases.Modelo;
import tapp.pasajero.Clases.Servicio;
import tapp.pasajero.Comandos.CmdOrden;
import tapp.pasajero.R;
import tapp.pasajero.auto.UbicacionConductorDos;
import tapp.pasajero.servicio.UbicacionConductor;

/**
 * The passenger's active services (modelo.servicios, kept by CmdOrden.getOrdenesPasajero). A tap
 * opens the follow-up screen of the service.
 */
public class ListaServicios extends Activity {

    Modelo modelo = Modelo.getInstance();
    ListView lista;
    ServiciosAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lista_servicios);
        lista = findViewById(R.id.lista);
        // With zero services, the ListView hides itself and the "vacio" view shows in its place.
        lista.setEmptyView(findViewById(R.id.vacio));

        adapter = new ServiciosAdapter();
        lista.setAdapter(adapter);

        lista.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position indexes modelo.servicios directly; this is valid because the adapter
                // builds its rows from the same list in the same order.
                Servicio serv = modelo.servicios.get(position);
                // Services asked for "now" are followed on the immediate screen, scheduled ones on
                // the other.
                Intent i;
                if (serv.pedirYa) {
                    i = new Intent(ListaServicios.this, UbicacionConductorDos.class);
                } else {
                    i = new Intent(ListaServicios.this, UbicacionConductor.class);
                }
                // The stored service id is passed, not the position, so the follow-up screen does
                // not depend on the list's order.
                i.putExtra("IDSERVICIO", serv.id);
                startActivity(i);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registering again on every resume pairs with the stop in onPause, so returning from a
        // follow-up screen starts listening anew.
        CmdOrden.getOrdenesPasajero(new CmdOrden.OnOrdenesListener() {
            @Override
            public void nueva(String idServ) {
                // Every callback ignores its arguments and redraws all rows from modelo.servicios,
                // whatever that list holds by then.
                adapter.notifyDataSetChanged();
            }

            @Override
            public void modificada(String idServicio, boolean cambioEstado) {
                adapter.notifyDataSetChanged();
            }

            @Override
            public void eliminada() {
                adapter.notifyDataSetChanged();
            }
        });
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The listener registered in onResume is stopped here and registered again on the next
        // onResume.
        modelo.pararListeners();
    }

    /**
     * Rows read modelo.servicios each time, so a refresh is enough after it changes.
     */
    private class ServiciosAdapter extends BaseAdapter {

        public int getCount() {
            return modelo.servicios.size();
        }

        public Object getItem(int i) {
            return modelo.servicios.get(i);
        }

        public long getItemId(int i) {
            return i;
        }

        public View getView(int i, View view, ViewGroup viewGroup) {
            // Recycled rows are reused; simple_list_item_2 provides text1 and text2, and both are
            // refilled on every call.
            if (view == null) {
                view = LayoutInflater.from(ListaServicios.this).inflate(android.R.layout.simple_list_item_2, viewGroup, false);
            }
            Servicio serv = modelo.servicios.get(i);
            TextView texto1 = view.findViewById(android.R.id.text1);
            TextView texto2 = view.findViewById(android.R.id.text2);
            // The title is the order's consecutive number, for example "Servicio 12".
            texto1.setText("Servicio " + serv.cosecutivoOrden);
            // The second view holds three lines: the route as "origin -> destination", then the
            // pickup date and HH:mm time, then the readable state.
            texto2.setText(serv.origen + " -> " + serv.destino + "\n"
                    + serv.fechaEnOrigen + " " + serv.horaEnOrigen + "\n"
                    + serv.getEstadoLeible());
            return view;
        }
    }
}
