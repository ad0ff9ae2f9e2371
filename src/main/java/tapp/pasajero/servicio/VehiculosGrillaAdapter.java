/*
 * Backs a grid of vehicle types, where each cell shows the vehicle's name, an image and a
 * selection mark. The image path is built from the name looked up in Modelo. The URL is fetched
 * asynchronously from Firebase Storage and loaded into the cell with Glide. The selected position
 * lives in the shared Modelo singleton. setSelected writes it and forces every visible cell to be
 * rebound, so the mark moves. Views are recycled through a ViewHolder stored in each view's tag.
 */
package tapp.pasajero.servicio;

import android.content.Context;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;

import java.util.ArrayList;

import tapp.pasajero.Clases.Modelo;
import tapp.pasajero.Clases.Vehiculos;
import tapp.pasajero.R;

public class VehiculosGrillaAdapter extends BaseAdapter {
    private final Context mContext;
    /**
     * The list is held by reference, so its changes appear only after notifyDataSetChanged.
     */
    private ArrayList<Vehiculos> carros;
    private Modelo modelo =	Modelo.getInstance();
    private final LayoutInflater layoutInflater;

    public VehiculosGrillaAdapter(Context context, ArrayList<Vehiculos> carros) {

        mContext = context;
        this.carros = carros;
        layoutInflater = LayoutInflater.from(mContext);
    }

    public int getCount() {
        return carros.size();
    }

    public Object getItem(int i) {
        return carros.get(i);
    }

    /**
     * The position doubles as the item id.
     */
    public long getItemId(int i) {
        return i;
    }

    /**
     * A new view is inflated and filled, and its holder is attached as the tag. Every call, new or
     * recycled, then fills the text, mark and image again through that holder.
     */
    public View getView(final int i, View view, ViewGroup viewGroup) {
        final Vehiculos car = carros.get(i);
        if (view==null){
            view = layoutInflater.inflate(R.layout.item_grilla_carros, null);
            final ImageView carro = view.findViewById(R.id.imagen);
            TextView texto = view.findViewById(R.id.texto);
            FrameLayout marca = view.findViewById(R.id.marca);
            texto.setText(car.getIdNombre());

            // The file name is the old vehicle name with all whitespace removed and lowercased. If
            // getOldNameOfVehicule returns "Van Grande", the path is vehiculos/vangrande.png.
            String idNombre = modelo.getOldNameOfVehicule(car.getIdNombre());
            String nombreArchivo =idNombre.replaceAll("\\s","");
            nombreArchivo = nombreArchivo.toLowerCase();
            if (modelo.selectPosition==i){
                marca.setVisibility(View.VISIBLE);
            }else{
                marca.setVisibility(View.GONE);
            }
            FirebaseStorage storage = FirebaseStorage.getInstance();
            StorageReference storageRef =storage.getReference().child("vehiculos/"+nombreArchivo+".png");
            // The URL lookup is asynchronous and failures are ignored, so the cell keeps whatever
            // image its ImageView already had.
            storageRef.getDownloadUrl().addOnSuccessListener(new OnSuccessListener<Uri>() {
                @Override
                public void onSuccess(Uri uri) {
                    String imageURL = uri.toString();
                    try{
                        Glide.with(mContext).load(imageURL).into(carro);

                    }catch (Exception e){
                        e.printStackTrace();
                    }
                }
            }).addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(@NonNull Exception exception) {
                }
            });

            ViewHolder viewHolder = new ViewHolder(texto,carro,marca);
            view.setTag(viewHolder);

        }
        final ViewHolder viewHolder = (ViewHolder)	view.getTag();
        viewHolder.texto.setText(car.getIdNombre());
        String idNombre = modelo.getOldNameOfVehicule(car.getIdNombre());
        String nombreArchivo =idNombre.replaceAll("\\s","");
        nombreArchivo = nombreArchivo.toLowerCase();

        // Only the cell whose position equals modelo.selectPosition shows the mark.
        if (modelo.selectPosition==i){
            viewHolder.marca.setVisibility(View.VISIBLE);
        }else{
            viewHolder.marca.setVisibility(View.GONE);
        }
        final FirebaseStorage storage = FirebaseStorage.getInstance();
        StorageReference storageRef =storage.getReference().child("vehiculos/"+nombreArchivo+".png");
        storageRef.getDownloadUrl().addOnSuccessListener(new OnSuccessListener<Uri>() {
            @Override
            public void onSuccess(Uri uri) {
                String imageURL = uri.toString();
                try{
                    // Errors thrown while starting the Glide load are printed and leave the cell
                    // without a new image.
                    Glide.with(mContext).load(imageURL).into(viewHolder.imagen);

                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception exception) {
            }
        });

        return view;
    }

    /**
     * The position and flag are stored in Modelo rather than in the adapter, so they persist
     * across adapter instances that read the same singleton.
     */
    public void setSelected(int pos, boolean estado) {
        modelo.selectPosition =pos;
        modelo.selectImge = estado;
        notifyDataSetChanged(); // reload the view
    }

    /**
     * Holds the three child views of a cell so recycled views skip findViewById.
     */
    private class ViewHolder {
        private final TextView texto;
        private final ImageView imagen;
        private final FrameLayout marca;

        public ViewHolder(TextView texto, ImageView imagen, FrameLayout marca) {
            this.texto = texto;
            this.imagen = imagen;
            this.marca = marca;
        }
    }
}
