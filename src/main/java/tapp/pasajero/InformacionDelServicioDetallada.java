/*
 * Shows one service's details and lets the passenger rate it. onCreate binds the views and takes
 * the service from the model, or from a one-off database read when the model lacks it. It then
 * paints the service with repintar. repintar refreshes the driver's name from the driver record
 * and loads the driver's photo. calificar builds a Calificacion from the rating bar and text
 * field, checks historial to choose the root to write under, stores the rating on the in-memory
 * service too and closes the screen.
 */
package tapp.pasajero;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import tapp.pasajero.Clases.Calificacion;
import tapp.pasajero.Clases.Conductor;
import tapp.pasajero.Clases.Modelo;
import tapp.pasajero.Clases.Servicio;
import tapp.pasajero.Comandos.CmdOrden;
import tapp.pasajero.Comandos.ComandoConductor;
import tapp.pasajero.sistema.Utility;

/**
 * Details of one service (extra "id") and its rating, saved with the service: under historial
 * when the service is already there, otherwise under ordenes.
 */
public class InformacionDelServicioDetallada extends Activity {

    /**
     * The service lookup and the uid used in the rating both come from this shared singleton.
     */
    Modelo modelo = Modelo.getInstance();
    String idServicio;
    /**
     * This stays null until the model lookup or the database read supplies it. calificar checks it
     * for null, while repintar expects it to be set.
     */
    Servicio serv;

    TextView titulo;
    TextView estado;
    TextView origen;
    TextView dirOrigen;
    TextView destino;
    TextView dirDestino;
    TextView fecha;
    TextView conductor;
    ImageView foto;
    RatingBar estrellas;
    EditText observacion;
    Button btnCalificar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_informacion_del_servicio_detallada);
        titulo = findViewById(R.id.titulo);
        estado = findViewById(R.id.estado);
        origen = findViewById(R.id.origen);
        dirOrigen = findViewById(R.id.dirOrigen);
        destino = findViewById(R.id.destino);
        dirDestino = findViewById(R.id.dirDestino);
        fecha = findViewById(R.id.fecha);
        conductor = findViewById(R.id.conductor);
        foto = findViewById(R.id.foto);
        estrellas = findViewById(R.id.estrellas);
        observacion = findViewById(R.id.observacion);
        btnCalificar = findViewById(R.id.btnCalificar);

        // The service key is used both to find the service and as the path segment of the rating
        // write.
        idServicio = getIntent().getStringExtra("id");

        // The model holds only the active services; a finished one is read from the database
        // (getUnaOrden also looks in the history).
        serv = modelo.getOrdenById(idServicio);
        if (serv == null) {
            CmdOrden.getUnaOrden(idServicio, new CmdOrden.OnCargoUnaOrden() {
                @Override
                public void cargo(Servicio orden) {
                    serv = orden;
                    // The service is painted only when the read returns, and until then the views
                    // keep the layout's text.
                    repintar();
                }
            });
        } else {
            repintar();
        }

        // The button is live before the service arrives, and calificar does nothing while serv is
        // null.
        btnCalificar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                calificar();
            }
        });
    }

    public void repintar() {
        titulo.setText("Servicio " + serv.cosecutivoOrden);
        estado.setText(serv.getEstadoLeible());
        origen.setText(serv.origen);
        dirOrigen.setText(serv.direccionOrigen);
        destino.setText(serv.destino);
        // An open service shows its duration in place of the destination address.
        if (serv.getDuracionCadena().equals("")) {
            dirDestino.setText(serv.direccionDestino);
        } else {
            dirDestino.setText(serv.getDuracionCadena());
        }
        fecha.setText("Recoger " + serv.fechaEnOrigen + " " + serv.horaEnOrigen);

        // Without an assigned driver the method stops here, so neither the driver read nor the
        // photo download runs.
        if (!serv.hasConductor()) {
            conductor.setText("Sin conductor asignado");
            return;
        }
        // This first paints whatever serv.conductor already holds. It paints again after
        // getConductorNew replaces that object with the stored record.
        conductor.setText("Conductor: " + serv.conductor.nombre + " " + serv.conductor.apellido);
        // The order keeps only the driver's id: the name is read from conductores/{id}.
        ComandoConductor.getConductorNew(serv, serv.idConductor, new ComandoConductor.OnCmdConductorNewListener() {
            @Override
            public void cargoConductor() {
                // This runs inside the database callback, after serv.conductor and possibly
                // serv.vehiculo have been overwritten.
                conductor.setText("Conductor: " + serv.conductor.nombre + " " + serv.conductor.apellido);
            }
        });
        // On failure the placeholder of the layout stays.
        new Conductor().getStorageRefFoto(serv.idConductor).getDownloadUrl().addOnSuccessListener(new OnSuccessListener<Uri>() {
            @Override
            public void onSuccess(Uri uri) {
                // Any exception thrown while starting the load is only printed, and the view keeps
                // its current image.
                try {
                    Glide.with(getApplicationContext())
                            .load(uri.toString())
                            .apply(RequestOptions.circleCropTransform())
                            .into(foto);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
            }
        });
    }

    public void calificar() {
        if (serv == null) {
            return;
        }
        // The rating is captured when the button is pressed, before the read below decides where
        // it is stored.
        final Calificacion calificacion = new Calificacion();
        calificacion.valor = estrellas.getRating();
        calificacion.obervacion = observacion.getText().toString();
        calificacion.fecha = Utility.getFechaHora();
        calificacion.pasajero = modelo.uid;
        // Both a formatted date string and a millisecond timestamp are stored with the rating.
        calificacion.timestamp = System.currentTimeMillis();

        // The historial node is read only to test whether it exists, and its contents are not
        // used.
        FirebaseDatabase.getInstance().getReference("historial/" + idServicio).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                // This is the default root. For example, a service with no historial/{id} node
                // gets its rating written to ordenes/{id}/calificacion.
                String raiz = "ordenes/";
                if (dataSnapshot.exists()) {
                    raiz = "historial/";
                }
                // setValue replaces any earlier rating at that path. The write is not awaited, so
                // the toast and finish follow at once.
                FirebaseDatabase.getInstance().getReference(raiz + idServicio + "/calificacion").setValue(calificacion);
                // This keeps the in-memory service in step with the write, since that service may
                // be the model's own object.
                serv.calificacion = calificacion;
                Toast.makeText(getApplicationContext(), "Gracias por tu calificación", Toast.LENGTH_LONG).show();
                finish();
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {
            }
        });
    }
}
