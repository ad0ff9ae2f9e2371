/*
 * Adapter that fills a ListView with Mensaje objects, with every row built in code and no layout
 * resource. Each row is a vertical LinearLayout holding a 15sp text view above a 12sp date view. A
 * ViewHolder stored in the row's tag lets a recycled row be refilled without building it again.
 * setDatos swaps the backing list; callers must still call notifyDataSetChanged themselves.
 */
package tapp.pasajero.servicio;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

import tapp.pasajero.Clases.Mensaje;

/**
 * Messages of an order: one row per message with its text and, below it, its date.
 */
public class ListaMensajesAdapter extends BaseAdapter {

    private final Context mContext;
    private ArrayList<Mensaje> mensajes;

    public ListaMensajesAdapter(Context context, ArrayList<Mensaje> mensajes) {
        mContext = context;
        setDatos(mensajes);
    }

    /**
     * A null list becomes an empty one, so getCount returns 0 instead of failing. The list is kept
     * by reference, so later changes to it show after the next notify.
     */
    public void setDatos(ArrayList<Mensaje> mensajes) {
        if (mensajes == null) {
            mensajes = new ArrayList<>();
        }
        this.mensajes = mensajes;
    }

    @Override
    public int getCount() {
        return mensajes.size();
    }

    @Override
    public Object getItem(int i) {
        return mensajes.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The position doubles as the id, so ids shift whenever the list changes.
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        ViewHolder holder;
        // A recycled view that carries no ViewHolder tag is rebuilt rather than cast.
        if (view == null || !(view.getTag() instanceof ViewHolder)) {
            LinearLayout fila = new LinearLayout(mContext);
            fila.setOrientation(LinearLayout.VERTICAL);
            // This is 8 dp in pixels; at density 2.0 the row gets 16 px of side padding and 8 px
            // at the top and bottom.
            int margen = (int) (8 * mContext.getResources().getDisplayMetrics().density);
            fila.setPadding(margen, margen / 2, margen, margen / 2);

            TextView texto = new TextView(mContext);
            texto.setTextSize(15);
            TextView fecha = new TextView(mContext);
            fecha.setTextSize(12);
            fila.addView(texto);
            fila.addView(fecha);

            holder = new ViewHolder(texto, fecha);
            fila.setTag(holder);
            view = fila;
        } else {
            holder = (ViewHolder) view.getTag();
        }

        Mensaje mensaje = mensajes.get(i);
        holder.texto.setText(mensaje.texto);
        holder.fecha.setText(mensaje.fecha);
        return view;
    }

    private static class ViewHolder {
        private final TextView texto;
        private final TextView fecha;

        ViewHolder(TextView texto, TextView fecha) {
            this.texto = texto;
            this.fecha = fecha;
        }
    }
}
