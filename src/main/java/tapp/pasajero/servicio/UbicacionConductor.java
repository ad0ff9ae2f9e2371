/*
 * Shows one passenger service on a map with its origin, destination, pickup time, driver and
 * state, and lets the passenger cancel, call the driver or open details. onCreate wires the views,
 * builds two scaled marker icons and loads the service named by the "IDSERVICIO" extra from the
 * shared Modelo. onMapReady and onStart both call repintar, which fills the texts and button
 * visibility for the current state and then redraws the map through repintarMapStuff. The CmdOrden
 * listener registered in onStart reloads serv on each order event and repaints. While the state is
 * "En Camino", driver positions drive a Directions request whose route addPolyline draws. onStop
 * stops the driver-position updates.
 */
package tapp.pasajero.servicio;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.maps.DirectionsApi;
import com.google.maps.GeoApiContext;
import com.google.maps.PendingResult;
import com.google.maps.android.PolyUtil;
import com.google.maps.model.DirectionsResult;
import com.google.maps.model.TravelMode;

import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.joda.time.DateTime;

import tapp.pasajero.Clases.Modelo;
import tapp.pasajero.Clases.Servicio;
import tapp.pasajero.Comandos.CmdOrden;
import tapp.pasajero.Comandos.ComandoConductor;
import tapp.pasajero.InformacionDelServicioDetallada;
import tapp.pasajero.R;
import tapp.pasajero.Splash;
import tapp.pasajero.sistema.Utility;

public class UbicacionConductor extends FragmentActivity implements OnMapReadyCallback {

    /**
     * Null until onMapReady runs; repintarMapStuff does no map work while it is null.
     */
    public GoogleMap mMap;
    Modelo modelo = Modelo.getInstance();
    TextView origen;
    TextView destino;
    TextView dirOrigen;
    TextView dirDestino;
    TextView titulo;
    TextView estado;
    TextView recoger;
    TextView conductor;
    FrameLayout apagar;
    String idServicio;
    /**
     * Replaced by each listener callback in onStart with a fresh lookup from modelo, and it can
     * become null there.
     */
    Servicio serv;
    FrameLayout textoIniciar;
    Marker mDestino;
    Marker mOrigen = null;
    /**
     * Last driver position, written only by the position listener while the state is "En Camino";
     * while it is null the route branch of repintarMapStuff is not taken.
     */
    LatLng ubiConductor = null;
    FrameLayout btnCancelar;
    BitmapDescriptor bitmapConductor;
    BitmapDescriptor bitmapRecogida;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ubicacion_conductor);
        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map2);
        mapFragment.getMapAsync(this);
        origen = findViewById(R.id.origen);
        destino = findViewById(R.id.destino);
        dirOrigen = findViewById(R.id.dirOrigen);
        dirDestino = findViewById(R.id.dirDestino);
        titulo = findViewById(R.id.titulo);
        estado = findViewById(R.id.estado);
        recoger = findViewById(R.id.recoger);
        conductor = findViewById(R.id.chofer);
        apagar = findViewById(R.id.apagar);
        textoIniciar = findViewById(R.id.textoIniciar);
        btnCancelar = findViewById(R.id.btnCancelar);
        imgEstado = findViewById(R.id.img_estados);
        // onSaveInstanceState always stores a key, so a recreated activity gets a non-null bundle;
        // it then hands off to Splash and finishes before the icons, the service and the cancel
        // listener are set up.
        if (savedInstanceState != null) {
            Intent i = new Intent(getApplicationContext(), Splash.class);
            startActivity(i);
            finish();
            return;
        }
        // Both pin drawables are scaled to 62x88 pixels with filtering off before being turned
        // into marker descriptors.
        BitmapDrawable bitmapdraw=(BitmapDrawable)getResources().getDrawable(R.drawable.img_pin_conductor);
        Bitmap smallMarker = Bitmap.createScaledBitmap(bitmapdraw.getBitmap(), 62, 88, false);
        bitmapConductor = BitmapDescriptorFactory.fromBitmap(smallMarker);

        BitmapDrawable bitmapdraw2=(BitmapDrawable)getResources().getDrawable(R.drawable.img_pin_destino);
        Bitmap b=bitmapdraw2.getBitmap();
        Bitmap smallMarker2 = Bitmap.createScaledBitmap(b, 62, 88, false);
        bitmapRecogida = BitmapDescriptorFactory.fromBitmap(smallMarker2);
        idServicio = getIntent().getStringExtra("IDSERVICIO");

        // If the id is unknown, an empty Servicio is used, so serv is non-null when onCreate ends.
        serv = modelo.getOrdenById(idServicio);
        if (serv==null){
            serv = new Servicio();
        }
        btnCancelar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Cancelling is allowed only while the pickup time is later than now plus
                // tiempoParaCancelar minutes. With a limit of 30 and a time of 10:00, the cutoff
                // is 10:30: a 10:20 pickup gets the refusal dialog, and an 11:00 pickup gets the
                // confirmation. The pickup date is parsed from fechaEnOrigen and horaEnOrigen
                // joined by a space.
                Date fechaLimite = Utility.addMinutosAFechaActual((int)modelo.empresa.tiempoParaCancelar);
                Date fechaEnOrigen = Utility.convertStringConHoraToDate(serv.fechaEnOrigen+" "+serv.horaEnOrigen);
                if (fechaLimite.after(fechaEnOrigen)){
                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(UbicacionConductor.this);
                    alertDialogBuilder.setTitle("Lo sentimos");
                    alertDialogBuilder
                            .setMessage("Ya no puedes Cancelar éste servicio")
                            .setPositiveButton("OK",new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,int id) {
                                }
                            });
                    AlertDialog alertDialog = alertDialogBuilder.create();
                    alertDialog.show();
                }else{
                    final AlertDialog.Builder builder = new AlertDialog.Builder(UbicacionConductor.this);
                    builder.setTitle("Confirmación")
                            .setMessage("¿Estás seguro(a) de cancelar el servicio?")
                            .setCancelable(false)
                            .setPositiveButton("Si", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    // finish runs right after cancelarOrden returns, together with
                                    // the toast; nothing here waits for a result.
                                    CmdOrden.cancelarOrden(idServicio,true);
                                    Toast.makeText(getApplicationContext(),"Se canceló el servicio", Toast.LENGTH_LONG).show();
                                    finish();
                                }
                            })
                            .setNegativeButton("No", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    // "No" only dismisses the dialog and sends nothing.
                                    dialog.cancel();
                                }
                            });
                    final AlertDialog alert = builder.create();
                    alert.show();
                }


            }
        });
    }
    /**
     * A new context is built for each route request, with at most 3 queries per second and
     * 30-second connect, read and write timeouts.
     */
    private GeoApiContext getGeoContext() {
        return new GeoApiContext()
                .setQueryRateLimit(3)
                .setApiKey("YOUR_GOOGLE_MAPS_API_KEY")
                .setConnectTimeout(30, TimeUnit.SECONDS)
                .setReadTimeout(30, TimeUnit.SECONDS)
                .setWriteTimeout(30, TimeUnit.SECONDS);
    }
    ImageView imgEstado;
    /**
     * repintar depends on serv.conductor and serv.estado being non-null. Each estado string is
     * matched with equals, so a value outside the listed ones keeps the icon, texts and visibility
     * from the previous call.
     */
    public void repintar(){
        if (serv==null){
            return;
        }
        origen.setText(serv.origen);
        destino.setText(serv.destino);
        dirOrigen.setText(serv.direccionOrigen);
        recoger.setText("Recoger "+serv.fechaEnOrigen+" - "+serv.horaEnOrigen);
        conductor.setText(serv.conductor.nombre+" "+serv.conductor.apellido+" | "+serv.matricula);

        // When a duration string is available, it takes the place of the destination address.
        if (serv.getDuracionCadena().equals("")){
            dirDestino.setText(serv.direccionDestino);
        }else{
            dirDestino.setText(serv.getDuracionCadena());
        }

        // These three states all show "No Asignado", and the driver line set above is overwritten
        // with "Sin Asignar".
        if (serv.estado.equals("SinConfirmar") || serv.estado.equals("NoAsignado") || serv.estado.equals("Cotizar")){
            imgEstado.setImageResource(R.drawable.estado_sin_confirmar_blanco);
            conductor.setText("Sin Asignar");
            apagar.setVisibility(View.VISIBLE);
            textoIniciar.setVisibility(View.VISIBLE);
            estado.setText("No Asignado");
            btnCancelar.setVisibility(View.VISIBLE);
        }
        if (serv.estado.equals("Asignado")){
            imgEstado.setImageResource(R.drawable.estado_confirmado_i5);
            apagar.setVisibility(View.VISIBLE);
            textoIniciar.setVisibility(View.VISIBLE);
            btnCancelar.setVisibility(View.VISIBLE);
            estado.setText("Asignado");
        }
        // On the way to pickup, apagar and textoIniciar are hidden while cancelling stays
        // possible.
        if (serv.estado.equals("En Camino")){
            imgEstado.setImageResource(R.drawable.estado_en_camino_i5);
            apagar.setVisibility(View.GONE);
            textoIniciar.setVisibility(View.GONE);
            btnCancelar.setVisibility(View.VISIBLE);
            estado.setText("En Camino");
        }
        // From "Transportando" on, the cancel button is hidden.
        if (serv.estado.equals("Transportando")){
            imgEstado.setImageResource(R.drawable.estado_transportando_i5);
            apagar.setVisibility(View.VISIBLE);
            textoIniciar.setVisibility(View.GONE);
            btnCancelar.setVisibility(View.GONE);
            estado.setText("Transportando");
        }
        if (serv.estado.equals("Finalizado")){
            imgEstado.setImageResource(R.drawable.estado_finalizado_i5);
            apagar.setVisibility(View.VISIBLE);
            textoIniciar.setVisibility(View.GONE);
            btnCancelar.setVisibility(View.GONE);
            estado.setText("Finalizado");
        }
        // Both "Anulado" and "Cancelado" are shown as "Cancelado".
        if (serv.estado.equals("Anulado") || serv.estado.equals("Cancelado")){
            imgEstado.setImageResource(R.drawable.estado_cancelado_i5);
            apagar.setVisibility(View.VISIBLE);
            textoIniciar.setVisibility(View.GONE);
            btnCancelar.setVisibility(View.GONE);
            estado.setText("Cancelado");
        }
        titulo.setText("Servicio "+serv.cosecutivoOrden);
        repintarMapStuff();


    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // The stored value keeps the saved bundle non-null on recreation, which is the signal
        // onCreate checks.
        outState.putString("OPT","RECARGAR");
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {

        // Until the service location is known, a destination marker sits at a fixed coordinate
        // with zoom 15 and a 45° tilt. The repintar call then replaces it if serv.ubiOrigen is
        // set.
        mMap = googleMap;
        LatLng punto = new LatLng(4.597014, -74.0728759);
        mDestino = mMap.addMarker(new MarkerOptions().position(punto).title("Destino"));
        mDestino.setIcon(bitmapRecogida);

        CameraPosition camera = new CameraPosition.Builder()
                .target(punto)
                .zoom(15f)
                .bearing(0f)
                .tilt(45f)
                .build();
        mMap.moveCamera(CameraUpdateFactory.newCameraPosition(camera));
        repintar();
    }

    /**
     * The map is cleared and then drawn in one of two modes. In the first, with "En Camino" and a
     * known driver position, the camera frames both points and the route is fetched
     * asynchronously. Otherwise a single pickup marker is placed with the camera centred on it.
     */
    private void repintarMapStuff(){

        if (serv==null){
            return;
        }
        // With no map yet nothing is drawn; onMapReady calls repintar once the map exists.
        if (mMap==null){

        }else{
            if (serv.ubiOrigen==null){
                return;
            }

            mMap.clear();
            LatLng puntoRecogida = new LatLng(serv.ubiOrigen.latitud, serv.ubiOrigen.longitud);
            // This branch runs on every driver position update, so each update starts a new
            // Directions request.
            if (serv.estado.equals("En Camino") && ubiConductor!=null){

                LatLng centro = getCentroMapa();
                int zoom = getZoomMapa();

                CameraPosition cameraPosition = new CameraPosition.Builder()
                        .target(centro)
                        .zoom(zoom)
                        .bearing(0f)
                        .tilt(0f)
                        .build();
                CameraUpdate cameraUpdate = CameraUpdateFactory.newCameraPosition(cameraPosition);
                mMap.animateCamera(cameraUpdate);

                DateTime now = new DateTime();
                // The request runs off the main thread and the route is drawn back on it.
                DirectionsApi.newRequest(getGeoContext())
                        .mode(TravelMode.DRIVING)
                        .origin(new com.google.maps.model.LatLng(ubiConductor.latitude,ubiConductor.longitude))
                        .destination(new com.google.maps.model.LatLng(puntoRecogida.latitude,puntoRecogida.longitude)).departureTime(now)
                        .setCallback(new PendingResult.Callback<DirectionsResult>() {
                            @Override
                            public void onResult(final DirectionsResult result) {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        addPolyline(result, mMap);
                                    }
                                });
                            }

                            @Override
                            public void onFailure(Throwable e) {
                                // Failures are only printed. The map cleared above keeps no
                                // markers until a later update draws the route.
                                e.printStackTrace();
                            }
                        });

            }else{
                mDestino = mMap.addMarker(new MarkerOptions().position(puntoRecogida).title("Destino"));
                mDestino.setIcon(bitmapRecogida);
                CameraPosition camera = new CameraPosition.Builder()
                        .target(puntoRecogida)
                        .zoom(15f)
                        .bearing(0f)
                        .tilt(45f)
                        .build();
                mMap.moveCamera(CameraUpdateFactory.newCameraPosition(camera));
            }

        }
    }

    /**
     * The centre is the plain average of the two latitudes and the two longitudes; for example,
     * 4.60 and 4.70 give 4.65. Both serv.ubiOrigen and ubiConductor must be non-null, which the
     * "En Camino" branch checks.
     */
    public LatLng getCentroMapa(){
        Double lat = (serv.ubiOrigen.latitud+ubiConductor.latitude)/2;
        Double lon = (serv.ubiOrigen.longitud+ubiConductor.longitude)/2;
        return new LatLng(lat,lon);
    }
    /**
     * With d the value from Utility.getDistancia, scale = d/2·1.35/500 and zoom = 16 −
     * log2(scale), truncated. d=1000 gives scale 1.35, log2 ≈ 0.43, so zoom 15. d=4000 gives 5.4,
     * log2 ≈ 2.43, so zoom 13. A zero distance gives infinity, which the int cast turns into
     * Integer.MAX_VALUE.
     */
    public int getZoomMapa(){
        Float distacia = Utility.getDistancia(serv.ubiOrigen,ubiConductor);
        double scale = (distacia/2)*1.35/500;
        return (int) (16 - Math.log(scale) / Math.log(2));
    }
    /**
     * With no routes the map is left as it is. Otherwise only the first route's overview polyline
     * is used, and the driver and pickup icons are placed at its first and last decoded points,
     * not at the raw positions.
     */
    private void addPolyline(DirectionsResult results, GoogleMap mMap) {
        if (results.routes.length==0){
            return;
        }
        mMap.clear();
        List<LatLng> decodedPath = PolyUtil.decode(results.routes[0].overviewPolyline.getEncodedPath());
        LatLng inicio = decodedPath.get(0);
        LatLng finall = decodedPath.get(decodedPath.size()-1);
        mOrigen = mMap.addMarker(new MarkerOptions().position(inicio).title(""));
        mOrigen.setIcon(bitmapConductor);
        mDestino = mMap.addMarker(new MarkerOptions().position(finall).title("Punto de recogida"));
        mDestino.setIcon(bitmapRecogida);
        mMap.addPolyline(new PolylineOptions().addAll(decodedPath).width(5).color(getResources().getColor(R.color.verdeLima)));
    }


    @Override
    protected void onStart() {
        super.onStart();
        repintar();

        CmdOrden.getOrdenesPasajero(new CmdOrden.OnOrdenesListener() {
            @Override
            public void nueva(String idServ) {
                // The service is reloaded by this screen's own id, whatever idServ the event
                // names.
                serv = modelo.getOrdenById(idServicio);
                // Services that are missing or have no mensajes are skipped, so the screen keeps
                // its last state.
                if (serv==null||serv.mensajes==null){
                    return;
                }
                // The previous driver-position listener is stopped before a new one is registered,
                // so at most one feeds this screen. onStop stops it too.
                modelo.pararUbicacionConductor();
                CmdOrden.escucharPosConductor(serv, new CmdOrden.OnNuevaPosListener() {
                    @Override
                    public void nuevaPos(LatLng ubi) {
                        // serv is read when each update arrives, so positions stop moving the map
                        // once the reloaded state leaves "En Camino".
                        if (!serv.estado.equals("En Camino")) {
                            return;
                        }
                        ubiConductor = ubi;
                        repintarMapStuff();
                    }
                });
                // Driver details load asynchronously, and cargoConductor repaints once they are
                // in.
                ComandoConductor.getConductorNew(serv, serv.idConductor, new ComandoConductor.OnCmdConductorNewListener() {
                    @Override
                    public void cargoConductor() {
                        repintar();
                    }
                });
                repintar();
                ComandoConductor.getConductorNew(serv, serv.idConductor, new ComandoConductor.OnCmdConductorNewListener() {
                    @Override
                    public void cargoConductor() {
                        repintar();
                    }
                });
            }

            @Override
            public void modificada(final String idServ, boolean cambioEstado) {
                // Changes to other services are ignored.
                if (!idServicio.equals(idServ)){
                    return;
                }
                serv = modelo.getOrdenById(idServicio);
                if (serv==null||serv.mensajes==null){
                    return;
                }
                ComandoConductor.getConductorNew(serv, serv.idConductor, new ComandoConductor.OnCmdConductorNewListener() {
                    @Override
                    public void cargoConductor() {
                        repintar();
                    }
                });
                repintar();

                // On a state change the service is read again. On "Finalizado", OK opens the
                // detail screen with the id under "id" and closes this one.
                if (cambioEstado){

                    final Servicio servicio = modelo.getOrdenById(idServicio);
                    if (servicio==null){
                        return;
                    }
                    if (servicio.estado.equals("Finalizado")){
                        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(UbicacionConductor.this);
                        alertDialogBuilder.setTitle("Servicio Finalizado");
                        alertDialogBuilder
                                .setMessage("El servicio "+servicio.cosecutivoOrden+" ha terminado, por favor dale una calificación para poder mejorar el servicio")
                                .setPositiveButton("OK",new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog,int id) {
                                        Intent i = new Intent(UbicacionConductor.this, InformacionDelServicioDetallada.class);
                                        i.putExtra("id", idServicio);
                                        startActivity(i);
                                        finish();
                                    }
                                });
                        AlertDialog alertDialog = alertDialogBuilder.create();
                        // Any exception from show is swallowed, so a dialog that cannot be
                        // displayed does not break the callback.
                        try {
                            alertDialog.show();
                        }catch (Exception e){

                        }
                    }
                }

            }

            @Override
            public void eliminada() {
                // If the service is gone, the screen keeps showing what it last drew.
                serv = modelo.getOrdenById(idServicio);
                if (serv==null||serv.mensajes==null){
                    return;
                }
                repintar();
            }



        });
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Position updates run only while the screen is visible; the next onStart event registers
        // them again.
        modelo.pararUbicacionConductor();

    }
    /**
     * Opens ConfirmarServicio with the current service id under "IDSERVICIO".
     */
    public void didTapVerDetalles(View view){
        Intent intent = new Intent(getApplicationContext(),ConfirmarServicio.class);
        intent.putExtra("IDSERVICIO",serv.id);
        startActivity(intent);
    }
    public void didTapLlamar(View view){
        // Does nothing without a non-empty driver number. ACTION_DIAL opens the dialer with the
        // number filled in and does not place the call.
        if (serv==null||serv.conductor==null||serv.conductor.celular==null||serv.conductor.celular.equals("")){
            return;
        }

        Intent intent = new Intent(Intent.ACTION_DIAL);
        intent.setData(Uri.parse("tel:"+serv.conductor.celular));
        startActivity(intent);
    }
}
