/*
 * Shows one passenger order on a map screen: the driver's name, vehicle, photo, fare and a status
 * banner, plus either the pickup point or, while the driver is on the way, a driving route from
 * the driver's live position to the pickup. The order is taken from the shared Modelo singleton or
 * fetched by id. repintar redraws the panel and then the map through repintarMapStuff, which may
 * fire an asynchronous Directions request whose result addPolyline draws on the UI thread.
 * onResume subscribes to order changes, driver positions and the order's history entry, and
 * onPause stops them.
 */
package tapp.pasajero.auto;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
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
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import com.google.maps.DirectionsApi;
import com.google.maps.GeoApiContext;
import com.google.maps.PendingResult;
import com.google.maps.android.PolyUtil;
import com.google.maps.model.DirectionsResult;
import com.google.maps.model.TravelMode;

import java.util.List;
import java.util.concurrent.TimeUnit;

import org.joda.time.DateTime;

import tapp.pasajero.Clases.Modelo;
import tapp.pasajero.Clases.Servicio;
import tapp.pasajero.Comandos.CmdCancel;
import tapp.pasajero.Comandos.CmdOrden;
import tapp.pasajero.Comandos.ComandoConductor;
import tapp.pasajero.InformacionDelServicioDetallada;
import tapp.pasajero.R;
import tapp.pasajero.Splash;
import tapp.pasajero.servicio.ConfirmarServicio;
import tapp.pasajero.sistema.Utility;

//Esta activity tiene dos utilidades, mostrar el conductor en el mapa y el servicio
public class UbicacionConductorDos extends FragmentActivity implements OnMapReadyCallback
{
    /**
     * Stays null until onMapReady runs, so every map drawing path checks it first.
     */
    public GoogleMap mMap;
    /**
     * Id of the order this screen follows, read from the IDSERVICIO extra; listeners use it to
     * look the order up again in the model.
     */
    String idServicio;
    /**
     * Current copy of the order; it is replaced whenever a listener reloads it from the model, and
     * it may be null until the asynchronous fetch in onCreate returns.
     */
    Servicio serv;
    Modelo modelo = Modelo.getInstance();
    /**
     * Marker for the driver's end of the route; it is only set inside addPolyline.
     */
    Marker mOrigen = null;
    /**
     * Marker for the pickup point, recreated after each mMap.clear().
     */
    Marker mDestino;
    TextView titulo,nombre,marca,placa,tarifa,recargo,recuerda,rellenoTarifa;
    /**
     * Both marker icons are built once in onCreate and reused for every redraw.
     */
    BitmapDescriptor bitmapConductor;
    BitmapDescriptor bitmapRecogida;
    ImageView imgEstado;
    ImageView foto;

    /**
     * Last driver position received while the order is "En Camino"; null until the first update,
     * which keeps the route branch of repintarMapStuff off.
     */
    LatLng ubiConductor = null;

    /**
     * Builds a new Directions client on each call, limited to 3 queries per second and with
     * 30-second connect, read and write timeouts, so a slow response waits up to that long before
     * onFailure.
     */
    private GeoApiContext getGeoContext()
    {
        return new GeoApiContext().setQueryRateLimit(3)
                .setApiKey("YOUR_API_KEY")
                .setConnectTimeout(30, TimeUnit.SECONDS)
                .setReadTimeout(30, TimeUnit.SECONDS)
                .setWriteTimeout(30, TimeUnit.SECONDS);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ubicacion_conductor_dos);
        // The map is requested before the recreation check below, and onMapReady calls repintar,
        // which returns early while serv is still null.
        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
        mapFragment.getMapAsync(this);
        Log.i("KKK","Ubicar Conductor Dos");

        // onSaveInstanceState always adds an entry, so any non-null bundle here means the activity
        // is being rebuilt by the system rather than opened by an intent.
        if(savedInstanceState!=null)
        {
            //Si la actividad se recrea, se vuelve a empezar desde Splash
            Intent intent=new Intent(getApplicationContext(), Splash.class);
            startActivity(intent);
            finish();
            return;
        }
        titulo=findViewById(R.id.titulo);
        nombre=findViewById(R.id.nombre);
        marca=findViewById(R.id.marca);
        placa=findViewById(R.id.placa);
        tarifa=findViewById(R.id.tarifa);
        recargo=findViewById(R.id.recargos);
        recuerda=findViewById(R.id.recuerda);
        rellenoTarifa=findViewById(R.id.rellenoTarifa);
        imgEstado=findViewById(R.id.img_estado);
        foto=findViewById(R.id.foto);

        // Fare and surcharge views start hidden; pintarTarifa decides later whether to show them.
        tarifa.setVisibility(View.GONE);
        recargo.setVisibility(View.GONE);
        recuerda.setVisibility(View.GONE);

        BitmapDrawable bitmapdraw1=(BitmapDrawable)getResources().getDrawable(R.drawable.img_pin_conductor);
        // Both pins are scaled to 72 by 94 pixels without filtering before being turned into
        // marker icons.
        Bitmap smallMarker1 = Bitmap.createScaledBitmap(bitmapdraw1.getBitmap(), 72, 94, false);
        bitmapConductor = BitmapDescriptorFactory.fromBitmap(smallMarker1);
        BitmapDrawable bitmapdraw=(BitmapDrawable)getResources().getDrawable(R.drawable.img_pin_destino);
        Bitmap b=bitmapdraw.getBitmap();
        Bitmap smallMarker = Bitmap.createScaledBitmap(b, 72, 94, false);
        bitmapRecogida = BitmapDescriptorFactory.fromBitmap(smallMarker);
        idServicio=getIntent().getStringExtra("IDSERVICIO");
        // If the model already holds the order, the panel is painted later by onMapReady or
        // onResume rather than here.
        serv=modelo.getOrdenById(idServicio);
        if(serv==null)
        {
            // Fetches the order asynchronously when the model does not have it; the callback
            // stores it and then paints the panel and the photo.
            CmdOrden.getUnaOrden(idServicio, new CmdOrden.OnCargoUnaOrden()
            {
                @Override
                public void cargo(Servicio orden)
                {
                    serv=orden;
                    repintar();
                    pintarFoto();
                }
            });
        }
        // Runs right away for an order already in the model; when serv is still null it returns
        // and the fetch callback paints the photo instead.
        pintarFoto();
    }

    /**
     * Resolves the driver's profile picture in Firebase Storage at
     * conductores/propios/<idConductor>/fotoperfil and loads it with Glide, cropped to a circle,
     * into the foto view; failures are only printed.
     */
    public void pintarFoto(){
        if(serv==null)
            return;

        FirebaseStorage storage = FirebaseStorage.getInstance();
        StorageReference storageRef = storage.getReference().child("conductores/propios/" + serv.idConductor + "/fotoperfil");
        storageRef.getDownloadUrl().addOnSuccessListener(new OnSuccessListener<Uri>()
        {
            @Override
            public void onSuccess(Uri uri) {
                String imageURL = uri.toString();
                try {
                    // Exceptions thrown by Glide, for example when the target view can no longer
                    // be used, are caught and printed so the callback does not crash the app.
                    Glide.with(getBaseContext())
                            .load(imageURL)
                            .apply(RequestOptions.circleCropTransform())
                            .into(foto);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e)
            {
                e.printStackTrace();
            }
        });
    }

    /**
     * Repaints the text panel from serv and then the map; it does nothing until serv is known,
     * which matters because onMapReady and onResume can call it before the order has loaded.
     */
    public void repintar()
    {
        if(serv==null)
        {
            return;
        }
        // pintarTarifa reads serv without its own null check, so it relies on the guard above.
        pintarTarifa();
        // Reads conductor and vehiculo directly, so an order reaching this point is expected to
        // carry both.
        nombre.setText(serv.conductor.nombre+" "+serv.conductor.apellido);
        placa.setText("Placa: "+serv.vehiculo.placa);
        // The brand line is written only when a non-empty marca exists; otherwise the view keeps
        // its previous text.
        if(serv.vehiculo.marca!=null && !serv.vehiculo.marca.equals(""))
            marca.setText(serv.vehiculo.marca+" "+serv.vehiculo.referencia+"  |  "+serv.vehiculo.color);

        //Esto ps se pone visible solamente cuando el conductor en camino ha mandado el msj "llegue"
        recuerda.setVisibility(View.GONE);

        // The state checks are independent ifs on exact strings; a state matching none of them
        // leaves the image and title unchanged.
        if(serv.estado.equals("SinConfirmar") || serv.estado.equals("NoAsignado") || serv.estado.equals("Cotizar"))
        {
            imgEstado.setImageResource(R.drawable.estado_sin_confirmar_blanco);
            // Overwrites the driver name set a few lines above, so an unassigned order shows "Sin
            // Asignar" even if a name is present.
            nombre.setText("Sin Asignar");
            titulo.setText("No Asignado");
        }
        if(serv.estado.equals("Asignado"))
        {
            imgEstado.setImageResource(R.drawable.estado_confirmado_i5);
            titulo.setText("Asignado");
        }
        if(serv.estado.equals("En Camino"))
        {
            imgEstado.setImageResource(R.drawable.estado_en_camino_i5);
            titulo.setText("¡Tu servicio ya está en camino!");
            // Once the driver has sent the pickup-point message the title switches to the arrival
            // text and the reminder is shown; otherwise it stays hidden from the reset above.
            if(serv.envioPuntoRecogida)
            {
                titulo.setText("¡Tu conductor ha llegado!");
                recuerda.setVisibility(View.VISIBLE);
            }
        }
        if(serv.estado.equals("Transportando"))
        {
            imgEstado.setImageResource(R.drawable.estado_transportando_i5);
            titulo.setText("¡Ya vamos a tu destino!");
        }
        if(serv.estado.equals("Finalizado"))
        {
            imgEstado.setImageResource(R.drawable.estado_finalizado_i5);
            titulo.setText("Has llegado a tu destino");
        }
        if(serv.estado.equals("Anulado") || serv.estado.equals("CanceladoPorConductor"))
        {
            imgEstado.setImageResource(R.drawable.estado_cancelado_i5);
            titulo.setText("Conductor canceló servicio");
            // For a cancelled order the plate line is replaced with a searching text.
            placa.setText("Buscando...");
        }

        // The map is redrawn last so it uses the same serv the panel was painted from.
        repintarMapStuff();
    }

    /**
     * Chooses how the fare is shown from the global parameters and the company type. With
     * mostrarTarifaEstimada off, all fare views are hidden. With immediate registration and a
     * non-empty estimate, both the fare and the meter text for the origin are shown. Otherwise the
     * fare shows only when the estimate is non-empty and the company's tipoPersona is not
     * "juridica".
     */
    public void pintarTarifa()
    {
        if(!modelo.params.mostrarTarifaEstimada)
        {
            tarifa.setVisibility(View.GONE);
            recargo.setVisibility(View.GONE);
            rellenoTarifa.setVisibility(View.GONE);
            return;
        }
        // An empty string from getValorAproximado means there is no estimate, and each branch
        // below treats it that way.
        String valor=serv.getValorAproximado();
        if(modelo.params.hasRegistroInmediato && !valor.equals(""))
        {
            tarifa.setVisibility(View.VISIBLE);
            tarifa.setText(valor);
            recargo.setVisibility(View.VISIBLE);
            recargo.setText(serv.getValorTextoTaximetro(serv.origen));
            return;
        }
        if(valor.equals("") || modelo.empresa.tipoPersona.equals("juridica"))
        {
            tarifa.setVisibility(View.GONE);
            recargo.setVisibility(View.GONE);
        }else
        {
            tarifa.setVisibility(View.VISIBLE);
            tarifa.setText(valor);
        }
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // Puts a value into the bundle so that onCreate sees a non-null savedInstanceState after
        // recreation and restarts from Splash.
        outState.putString("OPT","RECARGAR");
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        // Places an initial destination marker and a tilted camera at a fixed point; once serv has
        // an origin, repintarMapStuff clears them and draws the real pickup.
        mMap = googleMap;
        LatLng punto=new LatLng(4.597014, -74.0728759);
        mDestino = mMap.addMarker(new MarkerOptions().position(punto).title("Destino"));
        mDestino.setIcon(bitmapRecogida);
        CameraPosition camera=new CameraPosition.Builder().target(punto).zoom(15).bearing(0).tilt(45).build();
        mMap.moveCamera(CameraUpdateFactory.newCameraPosition(camera));
        repintar();
    }


    /**
     * Clears the map and then takes one of two paths. If the order is "En Camino" and a driver
     * position is known, it animates the camera to fit both points and asks the Directions API for
     * a driving route, drawn later by addPolyline. Otherwise it places the pickup marker and moves
     * the camera straight to it. It returns without drawing until the map, the order and its
     * origin all exist.
     */
    private void repintarMapStuff()
    {
        if(serv==null || mMap==null || serv.ubiOrigen==null)
            return;
        // Clearing first keeps markers and lines from earlier redraws from piling up; in the route
        // branch the map then stays empty until the route arrives.
        mMap.clear();
        LatLng puntoRecogida=new LatLng(serv.ubiOrigen.latitud,serv.ubiOrigen.longitud);
        if(serv.estado.equals("En Camino") && ubiConductor!=null)
        {
            //Dibuja la ruta del conductor al punto de recogida
            LatLng centro = getCentroMapa();
            // getCentroMapa and getZoomMapa both read ubiConductor, which the condition above
            // guarantees is non-null.
            int zoom=getZoomMapa();
            CameraPosition cameraPosition =
                    new CameraPosition.Builder().target(centro)
                            .zoom(zoom)
                            .bearing(0)
                            .tilt(0)
                            .build();
            CameraUpdate cameraUpdate = CameraUpdateFactory.newCameraPosition(cameraPosition);
            mMap.animateCamera(cameraUpdate);

            // Departure time is the current moment, so each redraw asks for a route under current
            // conditions.
            DateTime now = new DateTime();
            // The request runs off the main thread and the route is drawn back on it. On failure
            // nothing is drawn, so the map stays cleared.
            DirectionsApi.newRequest(getGeoContext())
                    .mode(TravelMode.DRIVING).origin(new com.google.maps.model.LatLng(
                            ubiConductor.latitude,ubiConductor.longitude))
                    .destination(new com.google.maps.model.LatLng(
                            puntoRecogida.latitude,puntoRecogida.longitude))
                    .departureTime(now)
                    .setCallback(new PendingResult.Callback<DirectionsResult>()
                    {
                        @Override
                        public void onResult(final DirectionsResult result)
                        {
                            // Directions callbacks do not run on the main thread, so the drawing
                            // is posted to the UI thread before it touches the map.
                            runOnUiThread(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    addPolyline(result, mMap);
                                }
                            });
                        }

                        @Override
                        public void onFailure(Throwable e)
                        {
                            e.printStackTrace();
                        }
                    });
            // Returns here so the pickup-marker branch is not also drawn.
            return;
        }else
        {
            mDestino = mMap.addMarker(new MarkerOptions().position(puntoRecogida).title("Destino"));
            mDestino.setIcon(bitmapRecogida);
            CameraPosition camera = new CameraPosition.Builder().target(puntoRecogida).zoom(15).bearing(0).tilt(45).build();
            mMap.moveCamera(CameraUpdateFactory.newCameraPosition(camera));
        }
    }

    /**
     * Returns the plain average of the two latitudes and the two longitudes. For example, an
     * origin at (10.0, 20.0) and a driver at (10.2, 20.4) give a center of (10.1, 20.2).
     */
    public LatLng getCentroMapa(){
        Double lat=(serv.ubiOrigen.latitud+ubiConductor.latitude)/2;
        Double lon=(serv.ubiOrigen.longitud+ubiConductor.longitude)/2;

        return new LatLng(lat,lon);
    }

    /**
     * Derives a zoom level from the distance between origin and driver, in whatever unit
     * Utility.getDistancia returns: scale is half the distance times 1.35 divided by 500, and the
     * zoom is 16 minus log2(scale), truncated to an int. For a distance of 2000, scale is 2.7,
     * log2 is about 1.43, and the zoom becomes 14; for 500, scale is 0.675, log2 is about -0.57,
     * and the zoom becomes 16.
     */
    public int getZoomMapa()
    {
        Float distacia=Utility.getDistancia(serv.ubiOrigen,ubiConductor);
        Double scale=(distacia/2.0f)*1.35/500.0;
        return (int)(16.0-Math.log(scale)/Math.log(2.0));
    }

    /**
     * Draws the first route of a Directions result: it decodes the route's overview polyline into
     * points, puts the driver icon on the first point and the pickup icon on the last, and joins
     * them with a 5-pixel line in the polyline color. A result with no routes leaves the map as it
     * was.
     */
    private void addPolyline(DirectionsResult results, GoogleMap mMap)
    {
        if(results.routes.length==0)
            return;

        // Clears again because several requests can be in flight while positions arrive, and only
        // the latest drawn route should remain.
        mMap.clear();
        List<com.google.android.gms.maps.model.LatLng> decodedPath =
                PolyUtil.decode(results.routes[0].overviewPolyline.getEncodedPath());
        com.google.android.gms.maps.model.LatLng inicio=decodedPath.get(0);
        com.google.android.gms.maps.model.LatLng finall=decodedPath.get(decodedPath.size()-1);

        mOrigen = mMap.addMarker(new MarkerOptions().position(inicio).title(""));
        mOrigen.setIcon(bitmapConductor);
        mDestino = mMap.addMarker(new MarkerOptions().position(finall).title("Punto de recogida"));
        mDestino.setIcon(bitmapRecogida);

        mMap.addPolyline(new PolylineOptions().addAll(decodedPath).width(5).color(getResources().getColor(R.color.polyline)));
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        Log.i("KKK","Ubicar Conductor Dos en start");
        // Paints with whatever serv holds at this point before the listeners below deliver fresh
        // data.
        repintar();
        //CS escuha orden en asignada para ver si le cambia el estado
        CmdOrden.getOrdenesPasajero(new CmdOrden.OnOrdenesListener() {
            @Override
            public void nueva(String idServ)
            {
                serv=modelo.getOrdenById(idServicio);
                if(serv==null || serv.mensajes==null)
                    return;
                // Any earlier driver-position subscription is stopped before a new one starts for
                // the reloaded order.
                modelo.pararUbicacionConductor();
                CmdOrden.escucharPosConductor(serv, new CmdOrden.OnNuevaPosListener()
                {
                    @Override
                    public void nuevaPos(LatLng ubi)
                    {
                        // Positions are used only while the order is "En Camino"; each accepted
                        // update stores the position and triggers a new route request through
                        // repintarMapStuff.
                        if(serv==null || !serv.estado.equals("En Camino")) {
                            return;
                        }
                        ubiConductor=ubi;
                        repintarMapStuff();
                    }
                });
                repintar();
                // Loads the driver's data for the order and repaints again once it is ready, so
                // the name and vehicle fill in after the first repintar.
                ComandoConductor.getConductorNew(serv, serv.idConductor, new ComandoConductor.OnCmdConductorNewListener() {
                    @Override
                    public void cargoConductor() {
                        repintar();
                    }
                });
                // When the driver has cancelled, the passenger is asked whether to search for a
                // new driver.
                if(serv.estado.equals("CanceladoPorConductor"))
                    reaccionarACancelacionConductor();
                if(serv.estado.equals("Transportando"))
                {
                }
            }
            @Override
            public void modificada(String idServ, boolean cambioEstado) {
                // Changes to other orders of the passenger are ignored.
                if(!idServicio.equals(idServ))
                    return;
                serv=modelo.getOrdenById(idServicio);
                if(serv==null || serv.mensajes==null)
                    return;
                ComandoConductor.getConductorNew(serv, serv.idConductor, new ComandoConductor.OnCmdConductorNewListener() {
                    @Override
                    public void cargoConductor() {
                        repintar();
                    }
                });
                repintar();
            }

            @Override
            public void eliminada() {
                serv=modelo.getOrdenById(idServicio);
                if(serv==null || serv.mensajes==null)
                    return;
                repintar();
            }
        });

        // Watches this order's history entry; when it shows up as "Finalizado", a dialog sends the
        // passenger to the detailed service screen and closes this one.
        CmdOrden.getOrdenenPasajeroByIdEnHistorial(idServicio, new CmdOrden.OnOrdenesListener() {
            @Override
            public void nueva(String idSer)
            {
                final Servicio servicio=modelo.getOrdenById(idServicio);
                if(servicio==null)
                    return;
                if(servicio.estado.equals("Finalizado"))
                {
                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(UbicacionConductorDos.this);
                    alertDialogBuilder.setTitle("Servicio Finalizado");
                    alertDialogBuilder.setMessage("El servicio "+servicio.cosecutivoOrden+" ha terminado, por favor dale una calificación para poder mejorar el servicio")
                            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,int id)
                                {
                                    Intent i=new Intent(UbicacionConductorDos.this,InformacionDelServicioDetallada.class);
                                    i.putExtra("id",idServicio);
                                    startActivity(i);
                                    finish();
                                }
                            });
                    AlertDialog alertDialog = alertDialogBuilder.create();
                    // Any exception from show is ignored, so a dialog that cannot be attached to
                    // the window is simply not shown.
                    try
                    {
                        alertDialog.show();
                    } catch (Exception e) {}
                    return;
                }
            }
            @Override
            public void modificada(String idServicio, boolean cambioEstado) {}
            @Override
            public void eliminada() {}
        });

    }

    @Override
    protected void onPause() {
        super.onPause();
        // Listeners are dropped on pause and registered again in onResume, so updates stop while
        // the screen is not in the foreground.
        modelo.pararUbicacionConductor();
        modelo.pararListeners();
    }

    ///CLICKS

    public void didTapVerDetalles(View view)
    {
        // Opens the confirmation screen for the same order, passing its id under the same
        // IDSERVICIO key.
        Intent intent = new Intent(getApplicationContext(),ConfirmarServicio.class);
        intent.putExtra("IDSERVICIO",idServicio);
        startActivity(intent);
    }

    /**
     * Opens the phone dialer with the driver's number already filled in, without placing the call;
     * it does nothing if the order, driver or number is missing or empty.
     */
    public void didTapLlamar(View view) {
        if(serv==null || serv.conductor==null || serv.conductor.celular==null || serv.conductor.celular.equals(""))
            return;
        Intent intent = new Intent(Intent.ACTION_DIAL);
        intent.setData(Uri.parse("tel:"+serv.conductor.celular));
        startActivity(intent);
    }

    /**
     * Asks the passenger what to do after a driver cancellation. "Yes" resets the order to
     * "NoAsignado" in the order, in its state-change record and in the saved current service, then
     * opens EsperarConfirmacion for it. "No" moves the order to history as
     * "CanceladoPorConductor", removes it from the model and records its id as the last cancelled
     * one.
     */
    public void reaccionarACancelacionConductor()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("¡Lo sentimos!")
                .setMessage("Por razones ajenas al conductor debió cancelar su asignación ¿Deseas buscar un nuevo conductor?")
                .setPositiveButton("Si, por favor", new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int id)
                    {
                        serv.estado="NoAsignado";
                        CmdOrden.setEstado(serv);
                        CmdOrden.setEstadoFechaCambioEstado(serv.id, false, "NoAsignado");
                        modelo.currentService.estado="NoAsignado";
                        CmdOrden.saveCurrentService(true);
                        Intent i=new Intent(getApplicationContext(),EsperarConfirmacion.class);
                        Log.i("KKK","En Ubi2 al reaccionarACancelacion va con: "+idServicio);
                        i.putExtra("IDSERVICIO",serv.id);
                        startActivity(i);
                        finish();
                    }
                })
                .setNegativeButton("No, gracias", new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int id)
                    {
                        CmdOrden.moverServicioAHistorico(serv.id, "CanceladoPorConductor");
                        modelo.deleteServicioEnModelo(serv);
                        modelo.lastIdCancelado=serv.id;
                        finish();
                    }
                });
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    public void didTapCancelarYaAsignado(View view)
    {
        if(serv==null)
            return;
        // After the driver has sent the pickup-point message, cancelling is refused and only an
        // informational dialog is shown.
        if(serv.envioPuntoRecogida)
        {
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
            alertDialogBuilder.setTitle("Lo sentimos");
            alertDialogBuilder.setMessage("Ya no puedes Cancelar éste servicio")
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog,int id) {
                        }
                    });
            AlertDialog alertDialog = alertDialogBuilder.create();
            alertDialog.show();
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        String mensaje="¿Estás seguro(a) de cancelar el servicio?";
        // The longer warning about cancellation limits is shown only when passenger sanctions are
        // enabled.
        if(modelo.params.aplicarSancionAPasajero)
            mensaje="¿Estás seguro(a) de cancelar el servicio? Recuerda no exceder la cantidad de cancelaciones porque " +
                    " puedes ser sancionado y no podrás solicitar servicios por un tiempo. Q mínima 2 - Sanción:30 minutos. Q máxima 4 - Sanción: Hasta el día siguiente.";
        // Not cancelable, so the passenger must answer with one of the two buttons.
        builder.setTitle("Confirmación")
                .setMessage(mensaje)
                .setCancelable(false)
                .setPositiveButton("Si", new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int id)
                    {
                        // The second argument to cancelarOrden is true only when the order has no
                        // driver attached.
                        if(serv.conductor==null)
                            CmdOrden.cancelarOrden(idServicio,true);
                        else
                            CmdOrden.cancelarOrden(idServicio,false);
                        Toast.makeText(getApplicationContext(),"Se canceló el servicio",Toast.LENGTH_LONG).show();
                        // Without sanctions the screen closes right after cancelling and nothing
                        // is counted.
                        if(!modelo.params.aplicarSancionAPasajero)
                        {
                            finish();
                            return;
                        }
                        //Cuenta las cancelaciones del usuario para decidir la sancion
                        CmdCancel.incremetarServiciosAsignadosCancelados(new CmdCancel.OnCancel(){
                            @Override
                            public void cancelo(int numero)
                            {
                                // Compares the updated cancellation count with the two thresholds
                                // from the parameters. A count at or above the maximum applies the
                                // maximum sanction, a count exactly equal to the minimum applies
                                // the minimum one, and any other count records the cancellation
                                // without a sanction and clears both flags. With a minimum of 2
                                // and a maximum of 4, a count of 3 goes to the last branch.
                                if(numero>=modelo.params.parametroCancelacionCantidadMaximaParaCancelarEnServicioAsignado)
                                {
                                    //Registra la cancelacion en el historico de cancelaciones
                                    CmdCancel.addCancelacionToHistorico(idServicio,"ServicioAsignado",true);
                                    //Activa la sancion maxima
                                    CmdCancel.setSancion("sancionMaximaPorCancelarEnServicioAsignado",true);
                                }
                                else if(numero==modelo.params.parametroCancelacionCantidadMinimaParaCancelarEnServicioAsignado)
                                {
                                    CmdCancel.addCancelacionToHistorico(idServicio,"ServicioAsignado",true);
                                    CmdCancel.setSancion("sancionMinimaPorCancelarEnServicioAsignado",true);
                                }else
                                {
                                    CmdCancel.addCancelacionToHistorico(idServicio,"ServicioAsignado",false);
                                    CmdCancel.setSancion("sancionMaximaPorCancelarEnServicioAsignado",false);
                                    CmdCancel.setSancion("sancionMinimaPorCancelarEnServicioAsignado",false);
                                }
                            }
                        });
                        // The activity closes right after starting the count; the callback above
                        // uses only idServicio and the model, not the views.
                        finish();
                    }
                })
                .setNegativeButton("No",new DialogInterface.OnClickListener()
                {public void onClick(DialogInterface dialog, int id){dialog.cancel();}});

        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }
}
