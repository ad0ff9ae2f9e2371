/*
 * Runs the passenger's request screen: a map with draggable origin and destination pins, address
 * fields with city labels, an open-service switch and buttons to order now or to schedule. Edits,
 * drags and GPS fixes write into modelo.currentService. ponerMarcas then geocodes the typed
 * addresses, redraws the pins, fetches a driving route and refreshes fare and option icons, while
 * CmdOrden.saveCurrentService persists the service. Location runs from the permission check
 * through startLocationUpdates and the fused callback into onLocationChanged. Map work waits for
 * mapaYa, which mapa sets once onMapReady runs. onResume rebuilds the screen from the model and
 * subscribes to orders; onPause clears them.
 */
package tapp.pasajero;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.SwitchCompat;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Space;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.SettingsClient;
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
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.maps.DirectionsApi;
import com.google.maps.GeoApiContext;
import com.google.maps.android.PolyUtil;
import com.google.maps.errors.ApiException;
import com.google.maps.model.DirectionsResult;
import com.google.maps.model.TravelMode;

import java.io.IOException;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.joda.time.DateTime;

import tapp.pasajero.Clases.GlideApp;
import tapp.pasajero.Clases.Modelo;
import tapp.pasajero.Clases.Pasajero;
import tapp.pasajero.Clases.Servicio;
import tapp.pasajero.Clases.Ubicacion;
import tapp.pasajero.Comandos.CmdCancel;
import tapp.pasajero.Comandos.CmdEmpresa;
import tapp.pasajero.Comandos.CmdOrden;
import tapp.pasajero.Comandos.ComandoCiudades;
import tapp.pasajero.Comandos.ComandoPasajero;
import tapp.pasajero.auto.EsperarConfirmacion;
import tapp.pasajero.auto.UbicacionConductorDos;
import tapp.pasajero.menu.Menu;
import tapp.pasajero.pasajeros.AddPasajeros;
import tapp.pasajero.servicio.ConfirmarServicio;
import tapp.pasajero.servicio.Duracion;
import tapp.pasajero.servicio.ProgramarServicio;
import tapp.pasajero.servicio.SetObservaciones;
import tapp.pasajero.servicio.VehiculosActivity;
import tapp.pasajero.servicio.listados.ListaServicios;
import tapp.pasajero.sistema.Utility;
import tapp.pasajero.views.EditTextBackEvent;

/**
 * Acts as the map-ready callback, a city listener and a fused LocationListener. Its
 * onLocationChanged is also called directly by mLocationCallback and startLocationUpdates2, so it
 * runs both for accurate live fixes and for last-known positions.
 */
public class Servicios extends Fragment implements OnMapReadyCallback, ComandoCiudades.OnCiudadesChangeListener, LocationListener {

    /**
     * Map handed over by onMapReady. mapa copies it into mMap, so from then on both fields refer
     * to the same map object.
     */
    GoogleMap googleMap2;
    /**
     * Model instance from Modelo.getInstance(). This fragment reads params, pasajero, empresa and
     * the order list from it and writes the service being composed into currentService, which is
     * what CmdOrden.saveCurrentService stores.
     */
    Modelo modelo=Modelo.getInstance();
    /**
     * Map used by all drawing code. It stays null until mapa runs; ponerMarcas and
     * putMarcaOrigenEnActualPosicion check mapaYa before touching it.
     */
    private GoogleMap mMap;
    LinearLayout btnMenu;
    EditTextBackEvent dirOrigen;
    EditTextBackEvent dirdestino;
    /**
     * Destination pin last added to the map. Each new destination marker replaces the reference.
     * mMap.clear takes the pin off the map but leaves the field pointing at the removed marker.
     */
    Marker mDestino;
    /**
     * Origin pin last added. Its tag "Origen" is what the drag listener compares against to tell
     * which of the two pins was moved.
     */
    Marker mOrigen=null;
    /**
     * Pin icons built once in onViewCreated from scaled bitmaps and reused for every origin and
     * destination marker.
     */
    BitmapDescriptor bitmapDestino;
    BitmapDescriptor bitmapOrigen;
    TextView txt_ciudad_Inicio;
    TextView txt_ciudad_llegada;
    TextView duracion;
    SwitchCompat swich_servicio_domcilio;
    RelativeLayout rel_dirdestino;
    TextView txtAbierto;
    /**
     * While false, the switch listener skips CmdOrden.saveCurrentService. Code that sets the
     * switch itself clears this flag, calls setChecked and sets it back, so only the user's own
     * toggles are saved. The listener also resets it to true after each run.
     */
    public boolean salvarAlCheck=true;
    ImageView btnReloj;
    ImageView loop;
    private Context mContext;
    /**
     * Set true by mapa once the map exists. Drawing helpers that check it return without doing
     * anything while it is false, so early text edits do not draw until the map is ready.
     */
    public boolean mapaYa=false;
    Button programar;
    ImageView gps1;
    ImageView gps2;
    FusedLocationProviderClient fClient;
    Button permisos;
    TextView tarifa;
    Button btnOpcionesPeq;
    LinearLayout rel_destino_abierto;
    TextView tarifa2;
    ImageView imgParadas;
    ImageView imgVehiculos;
    TextView titulo;
    ImageView imgPasaajeros;
    ImageView imgObservaciones;
    TextView txtVehiculo;
    LinearLayout cabeza;


    FrameLayout layDuracion;
    LinearLayout opcVehiculos;
    LinearLayout opcObservaciones;
    LinearLayout opcPasaajeros;
    LinearLayout opcParadas;

    Space espVehiculos;
    Space espObservaciones;
    Space espPasaajeros;
    Space espParadas;

    LinearLayout linMasOpciones;

    TextView numeroNoti;
    FrameLayout layerRojo;

    Button pideYa;

    /**
     * Title of the origin pin. While it differs from "Origen", every newly added origin pin opens
     * its info window at once. The runnable posted for 30 seconds after view creation switches it
     * to "Origen", so pins added later stay closed.
     */
    String leyendaOrigen="Origen Servicio";


    /**
     * Inflates the layout with no parent, so the root view takes no layout parameters from a
     * container.
     */
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.activity_servicios_new, null);
    }

    /**
     * Binds views, builds the pin icons, starts loading the map and registers every listener.
     * mContext must already be set by onAttach, because the fused location client below is built
     * from it.
     */
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {

        // The map is hosted in a child fragment of this one, so it is looked up through the child
        // fragment manager.
        SupportMapFragment mapFragment = (SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.map2);

        // The map arrives later through onMapReady. Until then mapaYa stays false and ponerMarcas
        // draws nothing.
        mapFragment.getMapAsync(this);


        dirOrigen=  view.findViewById(R.id.direcion);
        dirdestino=view.findViewById(R.id.dirdestino);
        txtAbierto=view.findViewById(R.id.txtAbierto);
        swich_servicio_domcilio=view.findViewById(R.id.swich_servicio_domcilio);
        rel_dirdestino=view.findViewById(R.id.rel_dirdestino);

        txt_ciudad_Inicio=view.findViewById(R.id.txt_ciudad_Inicio);
        txt_ciudad_llegada=view.findViewById(R.id.txt_ciudad_llegada);
        duracion=view.findViewById(R.id.duracion);
        btnReloj=view.findViewById(R.id.btnreloj);
        permisos=view.findViewById(R.id.permisos);
        gps1=view.findViewById(R.id.gps1);
        numeroNoti=view.findViewById(R.id.numeroNoti);
        layerRojo=view.findViewById(R.id.layerrojo);
        layDuracion=view.findViewById(R.id.layDuracion);
        tarifa=view.findViewById(R.id.tarifa);
        tarifa2=view.findViewById(R.id.tarifa2);

        loop=view.findViewById(R.id.loop);


        cabeza=view.findViewById(R.id.cabeza);
        titulo=view.findViewById(R.id.numero_orden);

        opcVehiculos=view.findViewById(R.id.opcVehiculo);
        opcObservaciones=view.findViewById(R.id.opcObservaciones);
        opcPasaajeros=view.findViewById(R.id.opcPasajeros);
        opcParadas=view.findViewById(R.id.opcParadas);

        espVehiculos=view.findViewById(R.id.espacioVehiculo);
        espObservaciones=view.findViewById(R.id.espacioObservaciones);
        espPasaajeros=view.findViewById(R.id.espacioPasajeros);
        espParadas=view.findViewById(R.id.espacioParadas);

        imgVehiculos=view.findViewById(R.id.imgVehiculo);
        imgObservaciones=view.findViewById(R.id.imgObservaciones);
        imgPasaajeros=view.findViewById(R.id.imgPasajeros);
        imgParadas=view.findViewById(R.id.imgParadas);
        btnMenu=view.findViewById(R.id.btn_menu);
        txtVehiculo=view.findViewById(R.id.txtVehiculo);
        pideYa=view.findViewById(R.id.pideYa);

        programar=view.findViewById(R.id.programar);



        // Animated loading image in loop. It is made visible whenever a geocode or redraw starts
        // and hidden when ponerMarcas finishes or a geocoding failure dialog is dismissed.
        GlideApp.with(this).load(R.drawable.loading).into(loop);
        // Fused client shared by last-location lookups and the location updates requested in
        // startLocationUpdates and onActivityResult.
        fClient= LocationServices.getFusedLocationProviderClient(mContext);


       // Both fare labels start hidden; pintarTarifa decides later, after an address has been
       // entered.
       tarifa.setVisibility(View.GONE);
       tarifa2.setVisibility(View.GONE);

        // The origin pin image is scaled to 82 by 100 pixels without filtering before it is
        // wrapped as a map icon. The destination pin below uses the same size, so both pins look
        // alike apart from the artwork.
        BitmapDrawable bitmapdraw1=(BitmapDrawable)getResources().getDrawable(R.drawable.img_pin);
        Bitmap b1=bitmapdraw1.getBitmap();
        Bitmap smallMarker1 = Bitmap.createScaledBitmap(b1, 82, 100, false);
        bitmapOrigen=BitmapDescriptorFactory.fromBitmap(smallMarker1);


        BitmapDrawable bitmapdraw=(BitmapDrawable)getResources().getDrawable(R.drawable.img_pin_destino);
        Bitmap b=bitmapdraw.getBitmap();
        Bitmap smallMarker = Bitmap.createScaledBitmap(b, 82, 100, false);
        bitmapDestino=BitmapDescriptorFactory.fromBitmap(smallMarker);

        // After 30 seconds the runnable switches the origin legend to "Origen" and hides any open
        // info window on the origin pin.
        handler.postDelayed(run,30000);



        // The open-service switch and its label are only offered when the company params allow
        // open services.
        if(!modelo.params.hasServiciosAbiertos) {
            txtAbierto.setVisibility(View.GONE);
            swich_servicio_domcilio.setVisibility(View.GONE);
        }

        // This only changes the hint text. The validations in the order and schedule buttons still
        // test abierto and hasDestinoDefinido.
        if(modelo.params.esDestinoOpcional)
        {
            dirdestino.setHint("¿Cuál es tu destino? (Opcional)");
        }


        // Button shown whenever permission or location settings are missing. Tapping it runs the
        // permission check again, which starts updates if permission is now granted.
        permisos.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getLocationPermission();
            }
        });

        // Opens the city list for the origin. The screen reads the city back from
        // modelo.currentService.origen in onResume.
        txt_ciudad_Inicio.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {


                Intent i=new Intent(getActivity(), ListaCiudadOrigenDestino.class);
                i.putExtra("CIUDAD", "ORIGEN");
                startActivity(i);
            }
        });

        txt_ciudad_llegada.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // A destination city that reads "ABIERTO" cannot be changed from the city list.
                if(txt_ciudad_llegada.getText().toString().equalsIgnoreCase("Abierto"))
                    return;
                // The "CIUDAD" extra tells the shared city list which end of the trip is being
                // chosen.
                Intent i=new Intent(getActivity(), ListaCiudadOrigenDestino.class);
                i.putExtra("CIUDAD", "DESTINO");
                startActivity(i);
            }
        });

        // Toggles between an open service, which has a duration instead of a destination, and a
        // normal trip with a destination address.
        swich_servicio_domcilio.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                // Checked: the destination field is hidden and the duration shown, the model is
                // marked open with destination "ABIERTO" and an empty destination address, and the
                // old destination pin is removed before redrawing.
                if(isChecked)
                {
                    dirdestino.setVisibility(View.GONE);

                    layDuracion.setVisibility(View.VISIBLE);


                    modelo.currentService.abierto=true;
                    txt_ciudad_llegada.setText("ABIERTO");

                    modelo.currentService.direccionDestino="";

                    modelo.currentService.destino="ABIERTO";
                    if(mDestino!=null)
                    {
                        mDestino.remove();
                    }

                    ponerMarcas();
                }else
                {
                    // Unchecked: the destination city falls back to the origin city and both
                    // cities are copied into the model, so the trip starts as a same-city trip
                    // until the user picks another city.
                    txt_ciudad_llegada.setText(txt_ciudad_Inicio.getText().toString());

                    dirdestino.setVisibility(View.VISIBLE);


                    layDuracion.setVisibility(View.GONE);


                    modelo.currentService.abierto=false;
                    modelo.currentService.origen=txt_ciudad_Inicio.getText().toString();
                    modelo.currentService.destino=txt_ciudad_llegada.getText().toString();


                    ponerMarcas();
                }


                // Only user toggles reach this save. Callers that set the switch in code clear
                // salvarAlCheck first. setChecked only fires this listener when the state really
                // changes, which is why the callers restore the flag themselves as well.
                if(salvarAlCheck==true) {
                    CmdOrden.saveCurrentService(false);
                }

                // Restored here too, so a skipped save never leaves later user toggles unsaved.
                salvarAlCheck=true;

            }
        });




        // Reacts to passenger status changes. aprobado reloads the passenger and then the company
        // before deciding the buttons, because the decision reads modelo.pasajero.estado and
        // modelo.empresa.
        ComandoPasajero.escucharEstado(new ComandoPasajero.OnCambioEstado() {
            @Override
            public void aprobado() {


                // The service-list icon reflects the approved status; pendiente swaps it for the
                // pending icon.
                btnReloj.setImageResource(R.drawable.btn_servicios_blanco_60_i5);

                // The company is loaded only after the passenger, so cargoEmpresa sees the fresh
                // passenger state.
                ComandoPasajero.getPasajero(modelo.uid, new ComandoPasajero.OnPasajeroChangeListener() {
                    @Override
                    public void cargoPasajero(Pasajero pasajero) {
                        modelo.pasajero=pasajero;

                        CmdEmpresa.getEmpresa(new CmdEmpresa.OnEmpresaListener() {
                            @Override
                            public void cargoEmpresa() {

                                // "Order now" is shown only for an approved passenger whose
                                // company allows immediate requests. The same test is repeated in
                                // pendiente and once more at the end of setup for the state loaded
                                // before this listener fires.
                                if(modelo.pasajero.estado.equals("aprobado") && modelo.empresa.puedePedirYa()){
                                    pideYa.setVisibility(View.VISIBLE);
                                }else{
                                    pideYa.setVisibility(View.GONE);
                                }


                                pintarBotonProgramar();

                            }
                        });


                    }
                });

            }

            // Pending status uses the passenger and company already in the model without reloading
            // them, then applies the same button rules.
            @Override
            public void pendiente() {
                btnReloj.setImageResource(R.drawable.btn_pendiente);


                if(modelo.pasajero.estado.equals("aprobado") && modelo.empresa.puedePedirYa()){
                    pideYa.setVisibility(View.VISIBLE);
                }else{
                    pideYa.setVisibility(View.GONE);
                }

                pintarBotonProgramar();
            }
        });


        // The keyboard action on the origin field commits the typed origin. ubiOrigen is cleared
        // so ponerMarcas geocodes the address again from the text instead of keeping the previous
        // coordinates.
        dirOrigen.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {


                // The origin city label and address text are copied into the model before the
                // redraw, since ponerMarcas reads the text fields and the model together.
                modelo.currentService.origen=txt_ciudad_Inicio.getText().toString();
                modelo.currentService.direccionOrigen=dirOrigen.getText().toString();
                // Without this reset the old coordinates would survive, and the pin would stay
                // where it was for a newly typed address.
                modelo.currentService.ubiOrigen=null;


                loop.setVisibility(View.VISIBLE);

                hideKeyboard(getActivity());
                ponerMarcas();


                // The origin paths pass true to saveCurrentService, the destination paths pass
                // false.
                CmdOrden.saveCurrentService(true);
                return true;
            }
        });

        // The keyboard action on the destination commits both ends. An empty destination city is
        // filled from the origin city, both addresses are copied, the origin is geocoded only if
        // it has no coordinates yet, then the map is redrawn.
        dirdestino.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {

                loop.setVisibility(View.VISIBLE);


                // Falls back to the origin city, so a trip typed without picking a destination
                // city is treated as a same-city trip.
                if(txt_ciudad_llegada.getText().equals(""))
                {
                    txt_ciudad_llegada.setText(txt_ciudad_Inicio.getText().toString());
                }

                modelo.currentService.origen=txt_ciudad_Inicio.getText().toString();
                modelo.currentService.destino=txt_ciudad_llegada.getText().toString();

                modelo.currentService.direccionOrigen=dirOrigen.getText().toString();
                modelo.currentService.direccionDestino=dirdestino.getText().toString();

                // Resolves the origin from text only when ubiOrigen is missing, so ponerMarcas has
                // a point for the map centre and zoom.
                arreglarUbicacionOrigen();
                hideKeyboard(getActivity());
                ponerMarcas();

                CmdOrden.saveCurrentService(false);
                return true;
            }
        });




        // Leaving the origin field by moving focus commits exactly like the keyboard action, so
        // tapping elsewhere does not lose the edit.
        dirOrigen.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if(!hasFocus)
                {

                    modelo.currentService.origen=txt_ciudad_Inicio.getText().toString();
                    modelo.currentService.direccionOrigen=dirOrigen.getText().toString();
                    modelo.currentService.ubiOrigen=null;
                    loop.setVisibility(View.VISIBLE);
                    hideKeyboard(getActivity());

                    ponerMarcas();

                    CmdOrden.saveCurrentService(true);

                }
            }
        });





        // Leaving the destination field commits exactly like its keyboard action.
        dirdestino.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {


                if(!hasFocus)
                {
                    if(txt_ciudad_llegada.getText().equals(""))
                    {
                        txt_ciudad_llegada.setText(txt_ciudad_Inicio.getText().toString());
                    }

                    modelo.currentService.origen=txt_ciudad_Inicio.getText().toString();
                    modelo.currentService.destino=txt_ciudad_llegada.getText().toString();

                    modelo.currentService.direccionOrigen=dirOrigen.getText().toString();
                    modelo.currentService.direccionDestino=dirdestino.getText().toString();

                    arreglarUbicacionOrigen();

                    loop.setVisibility(View.VISIBLE);
                    hideKeyboard(getActivity());
                    ponerMarcas();
                    CmdOrden.saveCurrentService(false);

                }
            }
        });

        // The back key while the keyboard is up also commits the origin. The keyboard is already
        // closing, so hideKeyboard is not called here.
        dirOrigen.setOnEditTextImeBackListener(new EditTextBackEvent.EditTextImeBackListener() {

            @Override
            public void onImeBack(EditTextBackEvent ctrl, String text) {

                modelo.currentService.origen=txt_ciudad_Inicio.getText().toString();
                modelo.currentService.direccionOrigen=dirOrigen.getText().toString();
                modelo.currentService.ubiOrigen=null;
                loop.setVisibility(View.VISIBLE);
                ponerMarcas();

                CmdOrden.saveCurrentService(true);
            }

        });

        // The back key on the destination field commits the same way as its keyboard action and
        // focus loss.
        dirdestino.setOnEditTextImeBackListener(new EditTextBackEvent.EditTextImeBackListener()
        {
            @Override
            public void onImeBack(EditTextBackEvent ctrl, String text) {

                if(txt_ciudad_llegada.getText().equals(""))
                {
                    txt_ciudad_llegada.setText(txt_ciudad_Inicio.getText().toString());
                }

                modelo.currentService.origen=txt_ciudad_Inicio.getText().toString();
                modelo.currentService.destino=txt_ciudad_llegada.getText().toString();

                modelo.currentService.direccionOrigen = dirOrigen.getText().toString();
                modelo.currentService.direccionDestino = dirdestino.getText().toString();

                arreglarUbicacionOrigen();

                loop.setVisibility(View.VISIBLE);
                hideKeyboard(getActivity());

                ponerMarcas();

                CmdOrden.saveCurrentService(false);
            }
        });


        // Requests a service now. With sanctions disabled it goes straight to continuarPedir;
        // otherwise CmdCancel is asked first, and a sanctioned passenger only sees the message it
        // returns.
        pideYa.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // The sanction lookup is skipped entirely when the params do not apply sanctions
                // to passengers, so no query runs in that case.
                if(!modelo.params.aplicarSancionAPasajero){
                    continuarPedir();
                }else{
                    CmdCancel.estoySancionado(new CmdCancel.OnSancion() {
                        @Override
                        public void tengoSancion(boolean sancion, String mensaje) {
                            if(!sancion){
                                continuarPedir();
                            }else{
                                // The dialog text comes from CmdCancel; its OK button only closes
                                // the dialog.
                                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());

                                alertDialogBuilder.setTitle("Lo sentimos");
                                alertDialogBuilder.setMessage(mensaje)
                                        .setPositiveButton("OK",new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog,int id) {
                                                // acción aceptar

                                            }
                                        });
                                AlertDialog alertDialog = alertDialogBuilder.create();

                                // obtener mensaje y mostrar.
                                alertDialog.show();
                            }
                        }
                    });
                }
            }
        });


        // Schedules a service. It runs the same checks as continuarPedir in the same order, but
        // without the in-progress flag and without clearing ubiOrigen first, then opens
        // ProgramarServicio.
        programar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {


                // An open service with no duration set cannot be scheduled; the user is told to
                // set one first.
                if(modelo.currentService.faltaConfigurarAbierto())
                {
                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());

                    alertDialogBuilder.setTitle("Falta Información");
                    alertDialogBuilder.setMessage("Debes especificar la duración")
                            .setPositiveButton("OK",new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,int id) {
                                    // acción aceptar

                                }
                            });
                    AlertDialog alertDialog = alertDialogBuilder.create();

                    // obtener mensaje y mostrar.
                    alertDialog.show();
                    return;
                }



                // A normal trip needs a defined destination before scheduling can continue.
                if(modelo.currentService.abierto==false&&modelo.currentService.hasDestinoDefinido()==false)
                {

                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());

                    alertDialogBuilder.setTitle("Falta Información");
                    alertDialogBuilder.setMessage("Ingresa la dirección del destino")
                            .setPositiveButton("OK",new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,int id) {
                                    // acción aceptar

                                }
                            });
                    AlertDialog alertDialog = alertDialogBuilder.create();

                    // obtener mensaje y mostrar.
                    alertDialog.show();
                    return;
                }





                // Geocodes the origin text only when ubiOrigen is missing. If the lookup fails,
                // arreglarUbicacionOrigen shows its own dialog and the null check below shows a
                // second one.
                arreglarUbicacionOrigen();

                // A null origin after the lookup means the typed address could not be placed, so
                // scheduling stops here.
                if(modelo.currentService.ubiOrigen==null)
                {
                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());

                    alertDialogBuilder.setTitle("Error");
                    alertDialogBuilder.setMessage("Hay algún problema con la dirección origen, verifiquela por favor.")
                            .setPositiveButton("OK",new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,int id) {
                                    // acción aceptar

                                }
                            });
                    AlertDialog alertDialog = alertDialogBuilder.create();

                    // obtener mensaje y mostrar.
                    alertDialog.show();
                    return;
                }



                // The model and the saved copy take the current origin text before the next screen
                // opens.
                modelo.currentService.origen=txt_ciudad_Inicio.getText().toString();
                modelo.currentService.direccionOrigen=dirOrigen.getText().toString();
                CmdOrden.saveCurrentService(false);


                // The map is cleared before the destination is resolved. arreglarUbicacionDestino
                // returns early for open services, when scheduled services are off in params, or
                // when ubiDestino is already set.
                mMap.clear();
                arreglarUbicacionDestino();



                // Only normal trips need a resolved destination; open services go on without one.
                if(modelo.currentService.ubiDestino==null&&!modelo.currentService.abierto)
                {

                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());

                    alertDialogBuilder.setTitle("Error");
                    alertDialogBuilder.setMessage("Hay algún problema con la dirección destino, verifiquela por favor.")
                            .setPositiveButton("OK",new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,int id) {
                                    // acción aceptar

                                }
                            });
                    AlertDialog alertDialog = alertDialogBuilder.create();

                    // obtener mensaje y mostrar.
                    alertDialog.show();

                    return;
                }




                // ProgramarServicio receives no extras and works on the current service held in
                // the model.
                Intent i=new Intent(getActivity(), ProgramarServicio.class);
                startActivity(i);

            }
        });


        // Initial button state from whatever passenger and company data the model holds when the
        // view is created.
        if(modelo.pasajero.estado.equals("aprobado") && modelo.empresa.puedePedirYa()){
            pideYa.setVisibility(View.VISIBLE);
        }else{
            pideYa.setVisibility(View.GONE);
        }


        // The schedule button depends on the same passenger state and is repainted together with
        // "order now".
        pintarBotonProgramar();



        // Opens the service list only for an approved passenger; others get a notice that their
        // registration is still being validated.
        btnReloj.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if(modelo.pasajero.estado.equals("aprobado")) {
                    Intent i = new Intent(getActivity(), ListaServicios.class);
                    startActivity(i);
                }else{
                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());

                    alertDialogBuilder.setTitle("Registro en validación");
                    alertDialogBuilder.setMessage("Sus datos están siendo validados por el responsable de la empresa. Si tiene dudas, se puede comunicar con ellos para más información")
                            .setPositiveButton("OK",new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,int id) {
                                    // acción aceptar

                                }
                            });
                    AlertDialog alertDialog = alertDialogBuilder.create();

                    // obtener mensaje y mostrar.
                    alertDialog.show();
                }
            }
        });

        // Tapping the header opens the same list for approved passengers and does nothing for the
        // rest.
        cabeza.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(modelo.pasajero.estado.equals("aprobado")){
                    Intent i = new Intent(getActivity(), ListaServicios.class);
                    startActivity(i);
                }
            }
        });



        // Opens the app menu screen.
        btnMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                 Intent i = new Intent(getActivity(), Menu.class);
                 startActivity(i);

            }
        });

        // Moves the origin to the device's current position and saves the service.
        gps1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                putMarcaOrigenEnActualPosicion();
                CmdOrden.saveCurrentService(true);
            }
        });

        // Opens the vehicle choice. On return, onResume repaints the option icons through
        // pintarOpciones.
        opcVehiculos.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent(getActivity(), VehiculosActivity.class);
                startActivity(i);
            }
        });

        // Opens the observations editor for the current service.
        opcObservaciones.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent(getActivity(), SetObservaciones.class);
                startActivity(i);
            }
        });

        // Opens the screen for adding extra passengers to the current service.
        opcPasaajeros.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Intent i = new Intent(getActivity(), AddPasajeros.class);
                startActivity(i);
            }
        });

        // Opens the list for additional stops; pintarOpciones hides this row for open services.
        opcParadas.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i=new Intent(getActivity(), ListaCiudadRutas.class);

                 startActivity(i);
            }
        });

       // Opens the duration editor. This row is only visible while the open-service switch is
       // checked.
       layDuracion.setOnClickListener(new View.OnClickListener() {
           @Override
           public void onClick(View view) {

               Intent i = new Intent(mContext, Duracion.class);
               startActivity(i);
           }
       });


    // Each result is scanned for the first fix with a nonzero latitude and an accuracy under 50
    // metres. That fix hides the permission button, goes into the model and onLocationChanged, and
    // ends the scan. Because the request asks for a single update, a rejected fix restarts
    // updates, which is how the screen keeps asking until an accurate fix arrives.
    mLocationCallback= new LocationCallback() {
        @Override
        public void onLocationResult(LocationResult locationResult) {

            // A null result is ignored without restarting updates.
            if (locationResult == null) {
                return;
            }
            // Fixes are tried in the order the result lists them.
            for (Location loc: locationResult.getLocations()) {

                // Example: a fix with 30 m accuracy is accepted, one with 80 m triggers a new
                // single-update request instead.
                if(loc!=null&&loc.getLatitude()!=0&&loc.getAccuracy()<50){
                    permisos.setVisibility(View.GONE);
                    modelo.latitud = loc.getLatitude();
                    modelo.longitud = loc.getLongitude();
                    modelo.cLoc = loc;
                    modelo.posActaul = loc;
                    onLocationChanged(loc);
                    return;
                }else{
                    // Updates are only restarted while the fragment is attached to an activity.
                    if(getActivity()!=null)
                    {
                        startLocationUpdates();
                    }
                    else {
                        // Once detached the restart is skipped and only a log line is written.
                        Crashlytics.log("StarLocationUpdates ");
                    }

                }


            }
        }
    };



    }


    /**
     * Builds a new Directions context for each call: at most 30 queries per second and 30-second
     * connect, read and write timeouts. ponerMarcas builds one for every route request.
     */
    private GeoApiContext getGeoContext()
    {
        return new GeoApiContext().setQueryRateLimit(30).setApiKey("YOUR_GOOGLE_MAPS_API_KEY").setConnectTimeout(30, TimeUnit.SECONDS).setReadTimeout(30, TimeUnit.SECONDS).setWriteTimeout(30, TimeUnit.SECONDS);
    }

    /**
     * Validates and submits an immediate request. ubiOrigen is cleared first, so the origin is
     * always geocoded again from the current text by arreglarUbicacionOrigen before the request
     * goes out.
     */
    private void continuarPedir(){
        // Cleared even when the guard below returns, because it runs before the in-progress check.
        modelo.currentService.ubiOrigen=null;


        // Guards against starting a second request while one is in progress. The flag is cleared
        // when each validation dialog below is closed, by the crearOrden callbacks or on the way
        // to the confirmation screen.
        if(modelo.yaEstaPidiendoServicio==true)
        {
            return;
        }

        // The flag is set before any dialog. Every path below clears it: the OK and cancel
        // handlers of each validation dialog, both crearOrden callbacks, or the ConfirmarServicio
        // branch.
        modelo.yaEstaPidiendoServicio=true;

        // Closing a validation dialog with back or outside frees the request as its OK does.
        DialogInterface.OnCancelListener liberarPedido = new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                modelo.yaEstaPidiendoServicio=false;
            }
        };

        // An open service needs a duration before it can be requested.
        if(modelo.currentService.faltaConfigurarAbierto())
        {
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());

            alertDialogBuilder.setTitle("Falta Información");
            alertDialogBuilder.setMessage("Debes especificar la duración")
                    .setPositiveButton("OK",new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog,int id) {
                            // acción aceptar
                            modelo.yaEstaPidiendoServicio=false;
                        }
                    })
                    .setOnCancelListener(liberarPedido);
            AlertDialog alertDialog = alertDialogBuilder.create();

            // obtener mensaje y mostrar.
            alertDialog.show();
            return;
        }



        // A normal trip needs a defined destination before it can be requested.
        if(modelo.currentService.abierto==false&&modelo.currentService.hasDestinoDefinido()==false)
        {

            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());

            alertDialogBuilder.setTitle("Falta Información");
            alertDialogBuilder.setMessage("Ingresa la dirección del destino")
                    .setPositiveButton("OK",new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog,int id) {
                            // acción aceptar
                            modelo.yaEstaPidiendoServicio=false;
                        }
                    })
                    .setOnCancelListener(liberarPedido);
            AlertDialog alertDialog = alertDialogBuilder.create();

            // obtener mensaje y mostrar.
            alertDialog.show();
            return;
        }





        // Forced to run the lookup because ubiOrigen was just cleared. On failure it shows its own
        // dialog and the check below shows another.
        arreglarUbicacionOrigen();

        if(modelo.currentService.ubiOrigen==null)
        {
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());

            alertDialogBuilder.setTitle("Error");
            alertDialogBuilder.setMessage("Hay algún problema con la dirección origen, verifiquela por favor.")
                    .setPositiveButton("OK",new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog,int id) {
                            // acción aceptar
                            modelo.yaEstaPidiendoServicio=false;
                        }
                    })
                    .setOnCancelListener(liberarPedido);
            AlertDialog alertDialog = alertDialogBuilder.create();

            // obtener mensaje y mostrar.
            alertDialog.show();
            return;
        }



        // The request is stamped with the current date and time as the moment at the origin.
        modelo.currentService.origen=txt_ciudad_Inicio.getText().toString();
        modelo.currentService.direccionOrigen=dirOrigen.getText().toString();
        // Utility formats the date and the hour separately; both fields are stored as strings.
        modelo.currentService.fechaEnOrigen=Utility.convertDateToString(new Date());
        modelo.currentService.horaEnOrigen=Utility.getHora();

        // pedirYa marks an immediate request. The order listener in onResume uses it to decide
        // whether to open the driver-tracking screen.
        modelo.currentService.pedirYa=true;
        CmdOrden.saveCurrentService(false);


        // The map is cleared and the destination resolved from text when it has no coordinates
        // yet, under the same early returns as in the schedule button.
        mMap.clear();
        arreglarUbicacionDestino();



        // With immediate registration the order is created now and the screen waits for
        // confirmation. Otherwise the flag is released at once and ConfirmarServicio opens on the
        // current service.
        if(modelo.params.hasRegistroInmediato){
            CmdOrden.crearOrden(true, getContext(), new CmdOrden.OnCrearOrden() {
                @Override
                public void creada(String idServicio) {

                    // Released before leaving, so returning to this screen allows a new request.
                    modelo.yaEstaPidiendoServicio=false;
                    // The id returned by CmdOrden is stored on the current service before
                    // EsperarConfirmacion opens with "CURRENT".
                    modelo.currentService.id=idServicio;
                    Intent i = new Intent(getActivity(), EsperarConfirmacion.class);
                    i.putExtra("IDSERVICIO",  "CURRENT");
                    startActivity(i);


                }

                @Override
                public void fallo() {
                    modelo.yaEstaPidiendoServicio=false;
                }
            });
        }else {
            // No order is created on this path, so the in-progress flag is dropped before moving
            // on.
            modelo.yaEstaPidiendoServicio=false;
            Intent i = new Intent(getActivity(), ConfirmarServicio.class);
            i.putExtra("IDSERVICIO", "CURRENT");
            startActivity(i);
        }

    }

    private void callEsperarAsignacion() {


    }


    /**
     * The schedule button is shown for approved passengers when params allow scheduled services.
     * arreglarUbicacionDestino checks the same param, so it never skips on that check while this
     * button is visible.
     */
    private void pintarBotonProgramar() {

        if(modelo.pasajero.estado.equals("aprobado") && modelo.params.mostrarServiciosProgramados){
            programar.setVisibility(View.VISIBLE);
        }else{
            programar.setVisibility(View.GONE);
        }
    }

    /**
     * Stores the last known fix in the model without touching the map or the fields. Null fixes
     * and fixes with zero latitude are ignored.
     */
    @SuppressLint("MissingPermission")
    private void getUltimaUbicacion() {

        if(getActivity()==null)
        {
            return;
        }

        // The listener is registered against the activity, so the Tasks library drops it when that
        // activity stops.
        fClient.getLastLocation().addOnSuccessListener(getActivity(), new OnSuccessListener<Location>() {
            @Override
            public void onSuccess(Location loc) {

                // Latitude and longitude are also copied into the separate model fields read
                // elsewhere.
                if(loc!=null&&loc.getLatitude()!=0){
                    modelo.latitud = loc.getLatitude();
                    modelo.longitud = loc.getLongitude();
                    modelo.cLoc = loc;
                    modelo.posActaul = loc;
                }
            }
        });
    }




    /**
     * Keeps the context for geocoders, the fused and settings clients and the info window
     * inflater. It is set before onViewCreated, which depends on it.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mContext=context;
    }




    /**
     * Handler bound to the looper of the thread that constructs the fragment; used only for the
     * delayed legend change.
     */
    final Handler handler = new Handler();
    /**
     * Switches the origin legend and closes the origin info window. The call is wrapped because
     * mOrigen may still be null at that time; any exception is ignored and the legend change still
     * holds.
     */
    final Runnable run = new Runnable() {

        @Override
        public void run() {
            leyendaOrigen="Origen";
            try {
                mOrigen.hideInfoWindow();
            }catch (Exception e){

            }

            }
    };

    /**
     * Empties the model's order list and stops its listeners. onResume subscribes again through
     * getOrdenesPasajero, so the list is rebuilt each time the screen comes back.
     */
    @Override
    public void onPause() {
        super.onPause();
        // Cleared before listeners stop, so the count shown on return comes only from the new
        // subscription.
        modelo.servicios.clear();
        modelo.pararListeners();


    }

    /**
     * Rebuilds the screen from modelo.currentService, which is where the fragment looks for values
     * after the activities it opens return.
     */
    @Override
    public void onResume() {
        super.onResume();

        // Shown until ponerMarcas finishes the redraw further down.
        loop.setVisibility(View.VISIBLE);
        // The old destination pin is removed only once the map exists; before that there is
        // nothing to remove.
        if(mDestino!=null&&mapaYa==true)
        {

            mDestino.remove();
        }

        // A destination address absent from the model also empties the field.
        if(modelo.currentService.direccionDestino==null)
        {
            dirdestino.setText("");
        }

        // With no origin, or an incomplete one, the trip starts over: destination cleared, switch
        // unchecked without saving, and the origin placed at the current position. That placement
        // needs a previous fix in posActaul and a ready map.
        if(modelo.currentService.origen==null||modelo.currentService.origenEstaFull()==false)
        {
            // Suppresses the save the switch listener would otherwise do for this programmatic
            // change.
            salvarAlCheck=false;

            dirdestino.setText("");

            swich_servicio_domcilio.setChecked(false);
            salvarAlCheck=true;

            // Runs asynchronously; the fields are filled when the last-location lookup returns.
            putMarcaOrigenEnActualPosicion();
        }

        // The origin label takes the city chosen on another screen, if any.
        if(modelo.currentService.origen!=null)
        {
            txt_ciudad_Inicio.setText(modelo.currentService.origen);
        }
        // The destination label takes the model's destination, else the origin city, else a copy
        // of the origin label. Example: origen set and destino null gives both labels the origin
        // city.
        if(modelo.currentService.destino!=null)
        {
            txt_ciudad_llegada.setText(modelo.currentService.destino);
        }else if(modelo.currentService.origen!=null)
        {
            txt_ciudad_llegada.setText(modelo.currentService.origen);
        }
        else{
            txt_ciudad_llegada.setText(txt_ciudad_Inicio.getText());
        }



        // Both branches redraw the same way, so the last city edited does not change the result.
        if(modelo.lastCiudad.equals("ORIGEN")) {
            ponerMarcas();
        }else {
            ponerMarcas();

        }


        // Open services show "ABIERTO" and the stored duration text; otherwise the switch is
        // unchecked without saving.
        if(modelo.currentService.abierto==true) {

            txt_ciudad_llegada.setText("ABIERTO");
            duracion.setText(modelo.currentService.getDuracionCadena());


        }else{
            // Suppresses the save for the programmatic uncheck, as above.
            salvarAlCheck=false;
            swich_servicio_domcilio.setChecked(false);
            salvarAlCheck=true;
        }


        // Badge: with one or more active orders the red layer shows and the header turns orange;
        // with none both revert to lime. The same rule is repeated in the order callbacks and in
        // onActivityResult.
        if(numeroNoti!=null) {
            if (modelo.getNumeroServicios() > 0) {

                layerRojo.setVisibility(View.VISIBLE);
                cabeza.setBackgroundColor(getResources().getColor(R.color.naranja));

            } else {

                layerRojo.setVisibility(View.GONE);
                cabeza.setBackgroundColor(getResources().getColor(R.color.verdeLima));
            }


            // Prefixing "" turns the int into text, so setText receives a string and not a
            // resource id.
            numeroNoti.setText("" + modelo.getNumeroServicios());
            pintarTitulo();
        }

        // Fare and option icons are repainted from the model after any changes made on other
        // screens.
        pintarTarifa();
        pintarOpciones();


        if(modelo.currentService.estado.equals("NoAtendido")) {
        }



        // Subscribes to the passenger's orders. Each callback repaints the badge and title; only
        // nueva can open another screen.
        CmdOrden.getOrdenesPasajero(new CmdOrden.OnOrdenesListener() {

            // Called for each order the subscription reports as new.
            @Override
            public void nueva(String idServ) {

                // The count is read after the model has the new order, so the badge shows it at
                // once.
                if(modelo.getNumeroServicios()>0) {

                    layerRojo.setVisibility(View.VISIBLE);
                    cabeza.setBackgroundColor(getResources().getColor(R.color.naranja));
                }
                else{

                    layerRojo.setVisibility(View.GONE);
                    cabeza.setBackgroundColor(getResources().getColor(R.color.verdeLima));
                }
                numeroNoti.setText(""+modelo.getNumeroServicios());

                pintarTitulo();


                // Evaluar si debo ir a la pantalla especial o no


                if(modelo.params.hasRegistroInmediato) {
                    // Only with immediate registration are orders routed to the tracking screen;
                    // the order is looked up in the model by the id from the callback.
                    Servicio serv = modelo.getOrdenById(idServ);


                    // An immediate order cancelled by the driver whose id equals
                    // modelo.lastIdCancelado is skipped, so a cancellation already shown does not
                    // open tracking again.
                    if(serv.pedirYa==true&&serv.estado.equals("CanceladoPorConductor") && serv.id.equals(modelo.lastIdCancelado)) {

                        return;
                    }


               // Opens tracking for immediate orders that are assigned, en route, transporting,
               // finished or cancelled by the driver (other than the skipped one). Scheduled
               // orders never open it from here.
               if(serv.pedirYa && (serv.estado.equals("Asignado") || serv.estado.equals("En Camino") || serv.estado.equals("Transportando")||serv.estado.equals("CanceladoPorConductor")||serv.estado.equals("Finalizado"))) {

                    // The tracking screen receives the order id in "IDSERVICIO".
                    Intent inte = new Intent(mContext,UbicacionConductorDos.class);
                    Log.i("KKK", "Desde Servicios iniciamos en " + serv.id);
                    inte.putExtra("IDSERVICIO", serv.id);
                    startActivity(inte);
                }
            }

            }

            // Changes only repaint the badge and title; a state change does not open tracking from
            // this callback.
            @Override
            public void modificada(String idServicio, boolean cambioEstado) {

                if(modelo.getNumeroServicios()>0) {
                    layerRojo.setVisibility(View.VISIBLE);
                    cabeza.setBackgroundColor(getResources().getColor(R.color.naranja));
                }
                else{
                    layerRojo.setVisibility(View.GONE);
                    cabeza.setBackgroundColor(getResources().getColor(R.color.verdeLima));
                }
                numeroNoti.setText(""+modelo.getNumeroServicios());
                pintarTitulo();
            }

            // A removal repaints through the same code as a change.
            @Override
            public void eliminada() {
                modificada(null, false);
            }
        });


    }

    /**
     * Icons turn green when the option has a value and grey when not; each row is shown or hidden
     * from params. The last block on the stops row overrides the first one, hiding stops when
     * params disallow them or the service is open.
     */
    public void pintarOpciones() {


        // Stops make no sense for an open service, which has no fixed destination.
        if(modelo.currentService.abierto){
            opcParadas.setVisibility(View.GONE);
        }else{
            opcParadas.setVisibility(View.VISIBLE);
        }


        // Green means extra stops are already set on the current service.
        if(modelo.currentService.hasSetParadasAdicionales()){
            imgParadas.setImageResource(R.drawable.img_paradas_verde);
        }else{
            imgParadas.setImageResource(R.drawable.img_paradas_gris);
        }

        // The vehicle row shows the chosen type name, or an invitation to choose one.
        if(modelo.currentService.hasSetVehiculo()){

            txtVehiculo.setText(modelo.currentService.getTipoVehiculo());
            imgVehiculos.setImageResource(R.drawable.img_vehiculo_verde);

        }else{
            txtVehiculo.setText("Seleccionar vehículo");
            imgVehiculos.setImageResource(R.drawable.img_vehiculo_gris);
        }


        if(modelo.currentService.hasPasajeros()){
            imgPasaajeros.setImageResource(R.drawable.img_pasajeros_verde);
        }else{
            imgPasaajeros.setImageResource(R.drawable.img_pasajeros_gris);
        }

        if(modelo.currentService.hasObservaciones()){
            imgObservaciones.setImageResource(R.drawable.img_comentarios_verde);
        }else{
            imgObservaciones.setImageResource(R.drawable.img_comentarios_gris);
        }




        // Each option row is paired with a spacer, so hiding both removes the gap as well.
        if(modelo.params.hasTiposVehiculos){
            opcVehiculos.setVisibility(View.VISIBLE); espVehiculos.setVisibility(View.VISIBLE);
        }else{
            opcVehiculos.setVisibility(View.GONE); espVehiculos.setVisibility(View.GONE);
        }

        if(modelo.params.hasObservaciones){
            opcObservaciones.setVisibility(View.VISIBLE); espObservaciones.setVisibility(View.VISIBLE);
        }else{
            opcObservaciones.setVisibility(View.GONE); espObservaciones.setVisibility(View.GONE);
        }

        if(modelo.params.hasPasajerosAdicionales){
            opcPasaajeros.setVisibility(View.VISIBLE); espPasaajeros.setVisibility(View.VISIBLE);
        }else{
            opcPasaajeros.setVisibility(View.GONE); espPasaajeros.setVisibility(View.GONE);
        }

        // This final decision on the stops row is the one that stays on screen.
        if(modelo.params.hasParadasServicio&&!modelo.currentService.abierto){
            opcParadas.setVisibility(View.VISIBLE); espParadas.setVisibility(View.VISIBLE);
        }else{
            opcParadas.setVisibility(View.GONE); espParadas.setVisibility(View.GONE);
        }

    }

    /**
     * Hides both fare labels; used when the origin moves to the GPS position and the route is
     * gone.
     */
    public void quitarTarifa() {

        tarifa.setVisibility(View.GONE);
        tarifa2.setVisibility(View.GONE);


    }

    /**
     * Shows nothing when params disable the estimate. With immediate registration and a value,
     * both labels show, tarifa2 with the taximeter text for the origin city. Otherwise only tarifa
     * shows, hidden when empty or when the company is "juridica".
     */
    public void pintarTarifa() {

        // Returning here keeps both labels hidden regardless of the service's value.
        if(!modelo.params.mostrarTarifaEstimada){
            tarifa.setVisibility(View.GONE);
            tarifa2.setVisibility(View.GONE);
            return;
        }

        // An empty string means no estimate is available for the current route.
        String valor=modelo.currentService.getValorAproximado();
        // The second label is only filled on the immediate-registration path.
        if(modelo.params.hasRegistroInmediato&&!valor.equals("")){
            tarifa.setVisibility(View.VISIBLE);
            tarifa.setText(valor);
            tarifa2.setVisibility(View.VISIBLE);
            tarifa2.setText(modelo.currentService.getValorTextoTaximetro(modelo.currentService.origen));
        }else{
            // In this branch tarifa2 is not changed, so it keeps whatever visibility it already
            // had.
            if(valor.equals("")||modelo.empresa.tipoPersona.equals("juridica"))
            {
                tarifa.setVisibility(View.GONE);
                tarifa2.setVisibility(View.GONE);
            }
            else {
                tarifa.setVisibility(View.VISIBLE);
                tarifa.setText(valor);
            }
        }
    }

    /**
     * Example titles: 0 orders gives "¡Empecemos!" with immediate registration or "Solicitar
     * Servicio" without, 1 gives the singular text, 3 gives "¡ Tienes 3 servicios activos!".
     */
    public void pintarTitulo() {
        // The count is read from the model each time, so it reflects the latest subscription
        // callback.
        if(modelo.getNumeroServicios()==0) {
            if(modelo.params.hasRegistroInmediato){
                titulo.setText("¡Empecemos!");
            }else{
                titulo.setText("Solicitar Servicio");
            }

        }
        else if(modelo.getNumeroServicios()==1)
            titulo.setText("¡ Tienes 1 servicio activo!");
        else
            titulo.setText("¡ Tienes "+modelo.getNumeroServicios()+" servicios activos!");
    }



    /**
     * Checks permission first, which starts location updates when already granted, then frames a
     * fixed start point at zoom 16, enables the map through mapa and installs the info window
     * adapter.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {

        // Starting location here ties the first GPS request to the map being ready, which
        // onLocationChanged needs for mMap.
        getLocationPermission();

        // Kept for mapa, which copies it into mMap.
        googleMap2 = googleMap;

        // Fixed start point shown until the first accepted fix or saved origin moves the camera.
        LatLng punto = new LatLng(4.597014,  -74.0728759);
        CameraPosition cameraPosition = new CameraPosition.Builder()
                .target(punto)
                .zoom(16)
                .bearing(0)
                .tilt(0)
                .build();
        CameraUpdate cameraUpdate=CameraUpdateFactory.newCameraPosition(cameraPosition);
        googleMap2.moveCamera(cameraUpdate);

        // After this, mapaYa is true and drawing helpers work.
        mapa();
        // All markers use this adapter, so their titles appear inside the info_pin layout.
        googleMap2.setInfoWindowAdapter(new MyInfoVentana(mContext));



    }

    /**
     * getInfoWindow returns null, so the map keeps its default window frame and asks
     * getInfoContents for the body, which shows the marker title ("Origen Servicio", "Origen" or
     * "Destino").
     */
    class MyInfoVentana implements GoogleMap.InfoWindowAdapter {

        LayoutInflater inflater;
        Context context;
        public MyInfoVentana(Context context) {

            this.context=context;

        }


        /**
         * Null tells the map to use its default frame around getInfoContents.
         */
        @Override
        public View getInfoWindow(Marker marker) {
            return null;


        }

        /**
         * Inflates a new view each time a window opens; the title is the only marker data shown.
         */
        @Override
        public View getInfoContents(Marker marker) {



            // The inflater is fetched from the context given at construction.
            inflater=(LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View v=inflater.inflate(R.layout.info_pin, null);

            TextView titulo=v.findViewById(R.id.titulo);
            titulo.setText(marker.getTitle());

            return v;
        }
    }

    /**
     * Enables drawing once the map exists: copies it into mMap, sets mapaYa and registers the drag
     * listener. Only the end of a drag does any work.
     */
    public void mapa()
    {

        // Returns quietly if called before onMapReady, leaving mapaYa false.
        if(googleMap2 == null){
            return;
        }

        // Any later call replaces the drag listener on the same map.
        mMap = googleMap2;
        mapaYa=true;


        // Pins are created draggable, so this listener receives every origin and destination drag.
        mMap.setOnMarkerDragListener(new GoogleMap.OnMarkerDragListener() {
            @Override
            public void onMarkerDragStart(Marker marker) {

            }

            @Override
            public void onMarkerDrag(Marker marker) {

            }

            @Override
            public void onMarkerDragEnd(Marker marker) {

                // The tags are compared with ==. This only works because both sides hold the same
                // string literal set with setTag("Origen") or setTag("Destino"), so tags must keep
                // coming from those literals. With no origin marker the dragged one is the
                // destination.
                if(mOrigen!=null&&marker.getTag()==mOrigen.getTag())
                {

                    // The origin takes the dropped marker position, not the coordinates of the
                    // address found below.
                    Ubicacion ubiOrigen=new Ubicacion();
                    ubiOrigen.latitud=marker.getPosition().latitude;
                    ubiOrigen.longitud=marker.getPosition().longitude;



                    // Geocoder calls run inside this try so that a lookup failure leaves the pin
                    // and fields as they were.
                    try {
                        Geocoder geocoder = new Geocoder(mContext, Locale.getDefault());
                        // Up to two reverse-geocoding results are requested. The first that passes
                        // isGoodAddress is used, the second only as a fallback; with neither good,
                        // the field is cleared and the user asked to type the address.
                        List<Address> list = geocoder.getFromLocation(ubiOrigen.latitud,ubiOrigen.longitud, 2);
                        if (!list.isEmpty()) {
                            Address dir = list.get(0);

                            // isGoodAddress does a forward lookup of each candidate, so this check
                            // can cost two more geocoder calls.
                            if(!isGoodAddress(dir))
                            {
                                if(list.size()<=1)
                                {
                                  dirOrigen.setText("");
                                  alertarDirInvalidad();
                                  return;
                                }

                                // Second candidate used only when the first one fails the
                                // round-trip check.
                                dir=list.get(1);

                                if(!isGoodAddress(dir))
                                {
                                    dirOrigen.setText("");
                                    alertarDirInvalidad();
                                    return;
                                }
                            }


                           // The city is taken from the chosen address, falling back to feature
                           // name, admin area or "Desconocida".
                           String  ciudad=adressToCiudad(dir);

                            // A city outside modelo.ciudadEsValida resets the origin to the fixed
                            // "Ibagué" and "Centro" texts with ubiOrigen null, so the next redraw
                            // geocodes that text, then the user is told the area is not served.
                            if(!modelo.ciudadEsValida(ciudad))
                            {
                                txt_ciudad_Inicio.setText("Ibagué");
                                txt_ciudad_llegada.setText("Ibagué");
                                dirOrigen.setText("Centro");
                                modelo.currentService.origen="Ibagué";
                                modelo.currentService.direccionOrigen="Centro";
                                modelo.currentService.ubiOrigen=null;

                                alertarCiudadInvalidad();
                                return;
                            }




                            // Position stored and saved before the text changes; a second save
                            // with true follows once the map is redrawn.
                            modelo.currentService.ubiOrigen=ubiOrigen;
                            CmdOrden.saveCurrentService(false);


                            // The field shows the street and number form built by adressToString.
                            dirOrigen.setText(adressToString(dir));

                            txt_ciudad_Inicio.setText(adressToCiudad(dir));
                            modelo.currentService.origen=adressToCiudad(dir);
                            modelo.currentService.direccionOrigen=adressToString(dir);
                            // Clears dragOrigen on the model once the dragged origin has been
                            // resolved.
                            modelo.currentService.dragOrigen=false;
                            // The country is recorded so later forward geocoding queries include
                            // it.
                            modelo.pais=adressToPais(dir);

                            // An empty city is stored as null rather than as an empty string.
                            if(modelo.currentService.origen.equals("")){

                                modelo.currentService.origen=null;
                            }

                            // Redraws from the updated fields; ubiOrigen is kept, so the pin stays
                            // at the dropped point.
                            ponerMarcas();
                            CmdOrden.saveCurrentService(true);
                        }


                    } catch (IOException e)
                    {
                        // Geocoder failures are only logged; the pin stays where it was dropped
                        // and the fields keep their old text.
                        e.printStackTrace();
                    }

                }else if(marker.getTag()==mDestino.getTag())
                {

                    // The destination position is stored and saved before geocoding, so it is kept
                    // even when no good address is found.
                    Ubicacion ubiDestino=new Ubicacion();
                    ubiDestino.latitud=marker.getPosition().latitude;
                    ubiDestino.longitud=marker.getPosition().longitude;
                    // If both candidates fail below, the method returns silently and the
                    // destination text is left unchanged.
                    modelo.currentService.ubiDestino=ubiDestino;
                    CmdOrden.saveCurrentService(false);

                    try {
                        Geocoder geocoder = new Geocoder(mContext, Locale.getDefault());
                        List<Address> list = geocoder.getFromLocation(ubiDestino.latitud,ubiDestino.longitud, 2);
                        if (!list.isEmpty()) {
                            Address dir = list.get(0);


                            // Same two-candidate rule as the origin, but without an alert.
                            if(!isGoodAddress(dir))
                            {
                                if(list.size()<=1)
                                {
                                    return;
                                }

                                dir=list.get(1);

                                if(!isGoodAddress(dir))
                                {
                                    return;
                                }
                            }



                            // The destination field and city label take the resolved address.
                            dirdestino.setText(adressToString(dir));

                            txt_ciudad_llegada.setText(adressToCiudad(dir));
                            modelo.currentService.destino=adressToCiudad(dir);
                            modelo.currentService.direccionDestino=adressToString(dir);



                            modelo.pais=adressToPais(dir);

                            if(modelo.currentService.destino.equals("")){

                                modelo.currentService.destino=null;
                            }

                            // ponerMarcas geocodes the new destination text again and overwrites
                            // ubiDestino with that result, so the final pin sits at the geocoded
                            // address.
                            ponerMarcas();

                            CmdOrden.saveCurrentService(false);
                        }


                    } catch (IOException e)
                    {
                        // Geocoder failures only log; the dragged position was already saved
                        // above.
                        e.printStackTrace();
                    }
                }
            }
        });

    }

    /**
     * Puts the origin at the device's last known position. It needs a previous fix in posActaul
     * and a ready map, then reverse-geocodes the fused last location and validates it like a
     * dragged origin before redrawing through pintarUbicacionEnMapa.
     */
    @SuppressLint("MissingPermission")
    private void putMarcaOrigenEnActualPosicion() {


        // Without any earlier fix there is nothing to place, so the method does nothing.
        if(modelo.posActaul==null)
        {


            return;
        }


        // No map yet means no pin to draw; the request is simply dropped.
        if(mapaYa==false)
        {
            return;
        }
        // The old pin is removed right away, before the asynchronous lookup returns.
        if(mOrigen!=null)
        {

            mOrigen.remove();
        }

        // The listener is tied to the activity and returns the fused provider's cached position.
        fClient.getLastLocation().addOnSuccessListener(getActivity(), new OnSuccessListener<Location>() {
            @Override
            public void onSuccess(Location location) {
                if(location!=null) {

                    LatLng punto = new LatLng(location.getLatitude(), location.getLongitude());


                    try {

                        Geocoder geocoder = new Geocoder(mContext, Locale.getDefault());
                        // Up to two candidates, chosen with the same round-trip check as a drag.
                        List<Address> list = geocoder.getFromLocation(punto.latitude,punto.longitude, 2);
                        if (!list.isEmpty()) {
                            Address dir = list.get(0);

                            // With no good candidate the origin field is cleared and the user is
                            // asked to type the address.
                            if(!isGoodAddress(dir))
                            {
                                if(list.size()<=1)
                                {
                                    dirOrigen.setText("");
                                    alertarDirInvalidad();
                                    return;
                                }

                                dir=list.get(1);

                                if(!isGoodAddress(dir))
                                {
                                    dirOrigen.setText("");
                                    alertarDirInvalidad();
                                    return;
                                }
                            }

                            String  ciudad=adressToCiudad(dir);

                            // Cities outside the served list fall back to the fixed origin texts
                            // with no coordinates, then alert.
                            if(!modelo.ciudadEsValida(ciudad))
                            {
                                txt_ciudad_Inicio.setText("Ibagué");
                                txt_ciudad_llegada.setText("Ibagué");
                                dirOrigen.setText("Centro");
                                modelo.currentService.origen="Ibagué";
                                modelo.currentService.direccionOrigen="Centro";
                                modelo.currentService.ubiOrigen=null;

                                alertarCiudadInvalidad();
                                return;
                            }



                            // posActaul is updated only after the address and city have passed
                            // validation.
                            modelo.posActaul=location;

                            // Clears the map, draws the origin pin and wipes the destination, so
                            // recentring on GPS starts the trip again from scratch.
                            pintarUbicacionEnMapa(location);

                              dirOrigen.setText(adressToString(dir));

                            txt_ciudad_Inicio.setText(ciudad);


                            // The destination city follows the new origin city.
                            txt_ciudad_llegada.setText(adressToCiudad(dir));
                            modelo.currentService.origen=adressToCiudad(dir);
                            modelo.pais=adressToPais(dir);
                            modelo.currentService.direccionOrigen=dirOrigen.getText().toString();

                            // ubiOrigen takes the geocoded address coordinates, not the raw fix.
                            Ubicacion ubiOrigen=new Ubicacion();
                            ubiOrigen.latitud=dir.getLatitude();
                            ubiOrigen.longitud=dir.getLongitude();
                            modelo.currentService.ubiOrigen=ubiOrigen;
                            // Saved with true, as the other origin-changing paths do.
                            CmdOrden.saveCurrentService(true);
                            // An empty city is stored as null.
                            if(modelo.currentService.origen.equals("")){

                                modelo.currentService.origen=null;

                            }
                        }


                    } catch (IOException e)
                    {
                        // Lookup failures only log; the old pin has already been removed.
                        e.printStackTrace();
                    }
                }
            }
        });
    }


    /**
     * Clears the map, centres at zoom 16 on the given location, adds the origin pin, and empties
     * the destination in both field and model, then hides the fare.
     */
    @SuppressLint("MissingPermission")
    private void pintarUbicacionEnMapa(Location location) {

        loop.setVisibility(View.GONE);
        // Clearing removes the route, the destination pin and any stale origin pin in one step.
        mMap.clear();
        LatLng punto = new LatLng(location.getLatitude(), location.getLongitude());
        CameraPosition cameraPosition = new CameraPosition.Builder()
                .target(punto)
                .zoom(16)
                .bearing(0)
                .tilt(0)
                .build();
        CameraUpdate cameraUpdate=CameraUpdateFactory.newCameraPosition(cameraPosition);
        mMap.moveCamera(cameraUpdate);

        // Titled with the current legend, so it opens its window only while the legend is still
        // the initial one.
        mOrigen=mMap.addMarker(new MarkerOptions().position(punto).title(leyendaOrigen).draggable(true));
        mOrigen.setIcon(bitmapOrigen);
        mOrigen.setTag("Origen");

        // Opens the window only during the first 30 seconds, while the legend differs from
        // "Origen".
        if(!leyendaOrigen.equals("Origen"))
            mOrigen.showInfoWindow();




        // The destination text is emptied, which also makes getZoomMapa fall back to 17 later.
        dirdestino.setText("");


        modelo.currentService.direccionDestino="";


        // The old fare no longer applies once the destination is gone.
        quitarTarifa();



    }


    /**
     * Central redraw from the text fields. With both ends complete on a normal trip it geocodes
     * the destination, routes from origin to destination and updates distance, time and fare;
     * otherwise it draws whichever single end is complete. Each run clears the map first.
     */
    private void ponerMarcas() {

        // Returns before the map exists; callers still leave loop visible in that case.
        if(mapaYa==false)
        {
            return;
        }

        // All pins and routes go, so each branch below redraws what it needs.
        mMap.clear();

        // The origin counts as complete when both its city label and address text are non-empty.
        boolean fullOrigen=false;

        if(!txt_ciudad_Inicio.getText().toString().equals("")
                &&!dirOrigen.getText().toString().equals(""))
        {
            fullOrigen=true;
        }



        // The destination also needs non-empty text that is not the placeholder "Sin definir".
        boolean fullDestino=false;

        if(!txt_ciudad_llegada.getText().toString().equals("")
                &&!dirdestino.getText().toString().equals("")
                &&!dirdestino.getText().toString().equals("Sin definir")
            )
        {
            fullDestino=true;
        }

        String ciuDestino=txt_ciudad_llegada.getText().toString();
        String ciuOrigen=txt_ciudad_Inicio.getText().toString();


        // Painted once with the old values here and again after the route has been fetched.
        pintarTarifa();


        // Both ends complete on a normal trip: full route.
        if(fullOrigen&&fullDestino&&modelo.currentService.abierto==false)
        {
            // The destination text is geocoded on every redraw, which overwrites any earlier
            // ubiDestino, including one set by a drag.
            Address dir=getLocationFromAddress(dirdestino.getText().toString(), ciuDestino, modelo.pais,0);


            // On failure a dialog names the address and city. Its OK hides loop, the model is left
            // unchanged and the map stays empty.
            if(dir==null)
            {

                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());

                alertDialogBuilder.setTitle("Geolocalización Invalida");
                alertDialogBuilder.setMessage("La dirección: "+dirdestino.getText().toString()+", en "+ciuDestino+" parece no ser valida")
                        .setPositiveButton("OK",new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,int id) {
                                // acción aceptar

                                loop.setVisibility(View.GONE);
                            }
                        });
                AlertDialog alertDialog = alertDialogBuilder.create();

                // obtener mensaje y mostrar.
                alertDialog.show();
                return;

            }



            // Model fields are set only after the destination has been placed.
            modelo.currentService.destino=ciuDestino;
            modelo.currentService.direccionDestino=dirdestino.getText().toString();
            modelo.currentService.direccionOrigen=dirOrigen.getText().toString();

            Ubicacion ubiDestino=new Ubicacion();
            ubiDestino.latitud=dir.getLatitude();
            ubiDestino.longitud=dir.getLongitude();
            modelo.currentService.ubiDestino=ubiDestino;

            // The destination goes to the Directions request as "lat,lng" text.
            String cadDestino=dir.getLatitude()+","+dir.getLongitude();

            LatLng punto=new LatLng(dir.getLatitude(), dir.getLongitude());

            // The camera centres between the two stored points, or on the destination when either
            // is missing.
            LatLng centro=getCentroMapa();

            if(centro==null)
            {
                centro=new LatLng(dir.getLatitude(), dir.getLongitude());
            }

            // Zoom follows the distance between origin and destination; see getZoomMapa.
            int zoom=getZoomMapa();

            CameraPosition cameraPosition = new CameraPosition.Builder()
                    .target(centro)
                    .zoom(zoom)
                    .bearing(0)
                    .tilt(0)
                    .build();
            CameraUpdate cameraUpdate=CameraUpdateFactory.newCameraPosition(cameraPosition);
            // Animated, unlike the moveCamera calls used for GPS fixes.
            mMap.animateCamera(cameraUpdate);





            // The destination pin is added here, and again by addPolyline once the route decodes.
            mDestino=mMap.addMarker(new MarkerOptions().position(punto).title("Destino").draggable(true));
            mDestino.setIcon(bitmapDestino);
            mDestino.setTag("Destino");

            // result stays null when any exception is caught, which makes distance and time -1
            // below.
            DirectionsResult result=null;
            DateTime now = new DateTime();



            try {
                // The origin text is geocoded again into "lat,lng" rather than using ubiOrigen. A
                // null means convertToLocaText has shown a dialog, and the return leaves loop
                // visible until that dialog is dismissed.
                String cadOrigen=convertToLocaText(dirOrigen.getText().toString(),txt_ciudad_Inicio.getText().toString(),modelo.pais);

                if(cadOrigen==null)
                {

                    return;
                }

                 // await blocks until the Directions service answers or a 30-second timeout from
                 // getGeoContext expires.
                 result = DirectionsApi.newRequest(getGeoContext())
                        .mode(TravelMode.DRIVING)
                        .origin(cadOrigen)
                        .destination(cadDestino)

                        .departureTime(now)
                        .await();


                // addPolyline clears the map again and redraws both pins at the ends of the route.
                // In this branch the origin pin only comes from there.
                addPolyline(result, mMap);


            } catch (ApiException e) {
                e.printStackTrace();
            } catch (InterruptedException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }



            // Example: a 5.3 km leg taking 14 minutes stores 5300 and 840; no route stores -1 in
            // both.
            modelo.currentService.distanciaConduciendo = getDistanciaConduciendo(result);

            modelo.currentService.tiempoConduciendoEnSegudos = getTiempoConduciendoEnSegundos(result);
            // The second paint uses the new distance and time, which the fare shown may depend on.
            pintarTarifa();

            pintarOpciones();



        }else{
            // Only the origin is complete, or the service is open: draw the origin alone.
            if(fullOrigen)
            {
                Address dir=null;

                // A stored ubiOrigen is reused; text is geocoded only when coordinates are
                // missing, and a failed lookup just hides loop and returns without a dialog.
                if(modelo.currentService.ubiOrigen==null) {

                    dir=getLocationFromAddress(dirOrigen.getText().toString(), ciuOrigen, modelo.pais,0);

                    if (dir == null) {
                        loop.setVisibility(View.GONE);
                        return;
                    }

                    Ubicacion ubiOrigen = new Ubicacion();
                    ubiOrigen.latitud = dir.getLatitude();
                    ubiOrigen.longitud = dir.getLongitude();
                    modelo.currentService.ubiOrigen = ubiOrigen;
                }




                // Read from the model, so a dragged or GPS origin keeps its exact position.
                LatLng punto = new LatLng(modelo.currentService.ubiOrigen.latitud, modelo.currentService.ubiOrigen.longitud);

                // Centre and zoom fall back to the origin point and 17 when no destination is
                // stored.
                LatLng centro = getCentroMapa();

                if (centro == null) {
                    centro = punto;
                }

                int zoom = getZoomMapa();

                CameraPosition cameraPosition = new CameraPosition.Builder()
                        .target(centro)
                        .zoom(zoom)
                        .bearing(0)
                        .tilt(0)
                        .build();
                CameraUpdate cameraUpdate = CameraUpdateFactory.newCameraPosition(cameraPosition);
                mMap.animateCamera(cameraUpdate);

                mOrigen = mMap.addMarker(new MarkerOptions().position(punto).title(leyendaOrigen).draggable(true));
                mOrigen.setIcon(bitmapOrigen);
                mOrigen.setTag("Origen");

                if (!leyendaOrigen.equals("Origen"))
                    mOrigen.showInfoWindow();

            }else{
                // Only the destination is complete on a normal trip: draw the destination alone
                // after geocoding its text.
                if(fullDestino&&modelo.currentService.abierto==false)
                {
                    // Same lookup and failure dialog as the full-route branch.
                    Address dir=getLocationFromAddress(dirdestino.getText().toString(), ciuDestino, modelo.pais,0);

                    if (dir == null) {

                        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());

                        alertDialogBuilder.setTitle("Geolocalización Invalida");
                        alertDialogBuilder.setMessage("La dirección: " + dirdestino.getText().toString() + ", en " + ciuDestino + " parece no ser valida")
                                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        // acción aceptar

                                        loop.setVisibility(View.GONE);
                                    }
                                });
                        AlertDialog alertDialog = alertDialogBuilder.create();

                        // obtener mensaje y mostrar.
                        alertDialog.show();
                        return;

                    }


                    // Origin text is copied as well, even though it is incomplete.
                    modelo.currentService.destino = ciuDestino;
                    modelo.currentService.direccionDestino = dirdestino.getText().toString();
                    modelo.currentService.direccionOrigen=dirOrigen.getText().toString();

                    Ubicacion ubiDestino = new Ubicacion();
                    ubiDestino.latitud = dir.getLatitude();
                    ubiDestino.longitud = dir.getLongitude();
                    modelo.currentService.ubiDestino = ubiDestino;

                    LatLng punto = new LatLng(dir.getLatitude(), dir.getLongitude());

                    LatLng centro = getCentroMapa();

                    if (centro == null) {
                        centro = new LatLng(dir.getLatitude(), dir.getLongitude());
                    }

                    int zoom = getZoomMapa();

                    CameraPosition cameraPosition = new CameraPosition.Builder()
                            .target(centro)
                            .zoom(zoom)
                            .bearing(0)
                            .tilt(0)
                            .build();
                    CameraUpdate cameraUpdate = CameraUpdateFactory.newCameraPosition(cameraPosition);
                    mMap.animateCamera(cameraUpdate);

                    mDestino = mMap.addMarker(new MarkerOptions().position(punto).title("Destino").draggable(true));
                    mDestino.setIcon(bitmapDestino);
                    mDestino.setTag("Destino");

                }
            }
        }



        // Reached by every path that draws successfully; the early returns leave loop as it was.
        loop.setVisibility(View.GONE);


    }

    /**
     * Geocodes an address to "lat,lng" text for the Directions request, for example "4.5,-75.25".
     * On failure it shows a dialog whose OK hides loop and returns null.
     */
    private String convertToLocaText(String direccion, String ciudad, String pais) {

        // The forward lookup tries at most twice before giving up.
        Address dir=getLocationFromAddress(direccion, ciudad, pais,0);



        if(dir==null)
        {

            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());

            alertDialogBuilder.setTitle("Geolocalización Invalida");
            alertDialogBuilder.setMessage("La dirección: "+direccion+", en "+ciudad+" parece no ser valida")
                    .setPositiveButton("OK",new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog,int id) {
                            // acción aceptar

                            loop.setVisibility(View.GONE);
                        }
                    });
            AlertDialog alertDialog = alertDialogBuilder.create();

            // obtener mensaje y mostrar.
            alertDialog.show();
            return null;

        }





        // Double-to-string concatenation keeps full precision in the request.
        return dir.getLatitude()+","+dir.getLongitude();
    }




    /**
     * Returns the driving distance in metres of the first leg of the first route, or -1 when there
     * is no result, no route or no leg.
     */
    private long getDistanciaConduciendo(DirectionsResult results)
    {
        // -1 is the sentinel for any missing piece of the response.
        if(results==null||results.routes==null)
        {
            return -1;
        }if(results.routes.length==0)
        {
            return -1;
        }

        // A route without legs also yields -1.
        if(results.routes[0].legs.length==0)
        {
            return -1;
        }

        // Only the first leg is read, which matches the single origin and destination sent.
        return (long)results.routes[0].legs[0].distance.inMeters;
    }

    /**
     * Same rules as getDistanciaConduciendo, returning the first leg's duration in seconds, or -1.
     */
    private long getTiempoConduciendoEnSegundos(DirectionsResult results)
    {
        if(results==null||results.routes==null)
        {
            return -1;
        }if(results.routes.length==0)
        {
            return -1;
        }

        if(results.routes[0].legs.length==0)
        {
            return -1;
        }

        // Only the first leg's duration is returned.
        return (long)results.routes[0].legs[0].duration.inSeconds;
    }



    /**
     * Draws the first route. Pins are placed at the first and last decoded points, so they snap to
     * where the road route starts and ends rather than the geocoded addresses.
     */
    private void addPolyline(DirectionsResult results, GoogleMap mMap) {



        // With no routes nothing is redrawn, leaving the map as ponerMarcas left it.
        if(results.routes.length==0)
        {
            return;
        }

        // The overview polyline is decoded from its encoded form into map points.
        List<LatLng> decodedPath = PolyUtil.decode(results.routes[0].overviewPolyline.getEncodedPath());



        // A path of fewer than two points cannot be drawn as a line, so the map is left untouched.
        if(decodedPath.size()<2)
        {
            return;
        }


         // Cleared only once a usable path exists, so a bad response does not wipe the pins.
         mMap.clear();
         LatLng inicio=decodedPath.get(0);
         LatLng finall=decodedPath.get(decodedPath.size()-1);

        // The origin pin follows the legend rule, opening its window only during the first 30
        // seconds.
        mOrigen=mMap.addMarker(new MarkerOptions().position(inicio).title(leyendaOrigen).draggable(true));
        mOrigen.setIcon(bitmapOrigen);
        mOrigen.setTag("Origen");

        if(!leyendaOrigen.equals("Origen"))
            mOrigen.showInfoWindow();



        // The destination pin is recreated at the route's end point.
        mDestino=mMap.addMarker(new MarkerOptions().position(finall).title("Destino").draggable(true));
        mDestino.setIcon(bitmapDestino);
        mDestino.setTag("Destino");





        // Route drawn 5 pixels wide in the app's polyline colour.
        mMap.addPolyline(new PolylineOptions().addAll(decodedPath).width(5).color(getResources().getColor(R.color.polyline)));
    }



    /**
     * Built in startLocationUpdates and reused by onActivityResult; it is null until the first
     * call there.
     */
    LocationRequest mLocationRequest;
    /**
     * Assigned at the end of onViewCreated and passed to every requestLocationUpdates call.
     */
    private LocationCallback mLocationCallback;

    /**
     * Returns true when either the GPS or the network provider is enabled; any exception while
     * asking counts as disabled.
     */
    public boolean checkLocationOn()
    {
        // Both start false, so a provider that throws is reported as off.
        boolean gps_enabled=false,network_enabled=false;
        LocationManager lm = (LocationManager) getContext().getSystemService(Context.LOCATION_SERVICE);
        // Each provider is checked in its own try, so one failure does not hide the other's
        // answer.
        try{
            gps_enabled=lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
        }catch(Exception ex){
        }
        try{
            network_enabled=lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        }catch(Exception ex){
        }

        // One enabled provider is enough for a true result.
        return gps_enabled || network_enabled;




    }

    /**
     * With fine location granted, updates start and the permission button hides. Otherwise the
     * button shows and the runtime request is made; its answer arrives in
     * onRequestPermissionsResult.
     */
    private void getLocationPermission() {

         // Only fine location counts here.
         if(ContextCompat.checkSelfPermission(mContext, android.Manifest.permission.ACCESS_FINE_LOCATION)== PackageManager.PERMISSION_GRANTED) {
             Crashlytics.log("StarLocationUpdates llamado desde getLocationPermission");
             startLocationUpdates();
             permisos.setVisibility(View.GONE);
         }
         else{
             // The button stays visible so the user can retry after a refusal.
             permisos.setVisibility(View.VISIBLE);
             requestPermissions(new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION},PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION);
         }



    }

    @Override
    public void cargoCiudades() {
    }

    @Override
    public void cargoVehiculos() {
    }



    /**
     * REQUEST_LOCATION tags the location-settings resolution dialog and
     * PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION the runtime request; onActivityResult and
     * onRequestPermissionsResult route on these values.
     */
    public static final int REQUEST_LOCATION = 199;
    /**
     * Private, so only this fragment uses the code for the permission request.
     */
    private static final int PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION = 2;

    /**
     * Checks location settings for a high-accuracy request and then asks the fused client for one
     * update delivered to mLocationCallback. When settings can be fixed by the user, the system
     * dialog is shown, and its result returns under REQUEST_LOCATION.
     */
    protected void startLocationUpdates() {


        // With no activity the method only logs and then continues.
        if(getActivity()==null)
        {

            Crashlytics.log("La actividad en startlocations llego");
            if(mContext==null)
            {
                Crashlytics.log("El mContext tambien esta en nullo");
            }else{
                Crashlytics.log("El mContext no esta en nulo");
            }
        }

        // A new request is built on every call, replacing the one onActivityResult reuses.
        mLocationRequest = new LocationRequest();
        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        // Updates every 4000 ms, but as often as 500 ms when fixes are available sooner.
        mLocationRequest.setInterval(4000);
        mLocationRequest.setFastestInterval(500);


        // One update per call. mLocationCallback calls this method again when that fix is
        // rejected, so accuracy is reached through repeated single requests.
        mLocationRequest.setNumUpdates(1);



        // The settings check is built from the same request, so it tests the high-accuracy needs.
        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder();
        builder.addLocationRequest(mLocationRequest);
        // Asks the system to always show the settings dialog when a change is needed.
        builder.setAlwaysShow(true);

        // The settings client is built from mContext, not from the activity.
        SettingsClient settingsClient = LocationServices.getSettingsClient(mContext);
        Task resul=settingsClient.checkLocationSettings(builder.build());


        // onComplete runs whether the check succeeded or failed. It shows the permission button
        // and requests updates; mLocationCallback hides the button again when an accurate fix
        // arrives.
        resul.addOnCompleteListener(new OnCompleteListener() {
            @SuppressLint("MissingPermission")
            @Override
            public void onComplete(@NonNull Task task) {


               try {

                   // Shown until a good fix proves location works.
                   permisos.setVisibility(View.VISIBLE);
                   fClient.requestLocationUpdates(mLocationRequest,mLocationCallback,null);
               }
               catch(Throwable throwable){

                   throwable.printStackTrace();
               }

            }
        });

        // On a successful check, updates are requested from this listener too.
        resul.addOnSuccessListener(getActivity(), new OnSuccessListener() {
            @SuppressLint("MissingPermission")
            @Override
            public void onSuccess(Object o) {
               try {
                   fClient.requestLocationUpdates(mLocationRequest,mLocationCallback,null);
               }
               catch(Throwable throwable){

                 throwable.printStackTrace();
               }

            }
        });

        // A resolvable failure opens the system dialog to change settings; non-resolvable failures
        // are ignored.
        resul.addOnFailureListener(getActivity(), new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {

                // Only resolvable failures lead to a dialog.
                if(e instanceof ResolvableApiException){
                    permisos.setVisibility(View.VISIBLE);
                    try{
                        ResolvableApiException resolvable=(ResolvableApiException)e;
                        // The dialog's result comes back under REQUEST_LOCATION.
                        resolvable.startResolutionForResult(getActivity(), REQUEST_LOCATION);
                    }catch (IntentSender.SendIntentException sendEx){
                        //ignore
                    }
                }



            }
        });

    }

    /**
     * REQUEST_LOCATION with RESULT_OK requests updates with the stored request; a refusal runs
     * startLocationUpdates again, which re-checks settings and may prompt again. Any other result
     * refreshes the screen from the model like onResume, without the order subscription or the GPS
     * placement.
     */
    @SuppressLint("MissingPermission")
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Settings-dialog results end in this block and return.
        if(requestCode==REQUEST_LOCATION)
        {
            // Accepted: the existing request is reused, so no new settings check runs.
            if(resultCode==Activity.RESULT_OK)
            {

                // Assumes startLocationUpdates already built mLocationRequest.
                fClient.requestLocationUpdates(mLocationRequest,mLocationCallback,null);

                permisos.setVisibility(View.GONE);
                return;

            }
            // El usuario no activo la ubicación
            Crashlytics.log("StarLocationUpdates llamando desde : 1883");
            // Refused: the settings check starts over and the button stays visible.
            startLocationUpdates();
            permisos.setVisibility(View.VISIBLE);
            return;
        }


        // From here on, results from the screens this fragment opens refresh the fields and the
        // map.
        if (mDestino != null && mapaYa == true) {

            mDestino.remove();
        }

        if (modelo.currentService.direccionDestino == null) {
            dirdestino.setText("");
        }

        // Unlike onResume, only a missing origin resets the trip, and no GPS placement is
        // attempted.
        if (modelo.currentService.origen == null) {
            salvarAlCheck = false;

            dirdestino.setText("");
            swich_servicio_domcilio.setChecked(false);
            salvarAlCheck = true;
            ponerMarcas();
        }

        if (modelo.currentService.origen != null) {
            txt_ciudad_Inicio.setText(modelo.currentService.origen);
        }

        if (modelo.currentService.destino != null) {
            txt_ciudad_llegada.setText(modelo.currentService.destino);
        }else if (modelo.currentService.origen != null) {
            txt_ciudad_llegada.setText(modelo.currentService.origen);
        }else {
            txt_ciudad_llegada.setText(txt_ciudad_Inicio.getText());
        }


        if (modelo.lastCiudad.equals("ORIGEN")) {
            ponerMarcas();
        } else {
            ponerMarcas();

        }


        // Open services show "ABIERTO" and the duration; otherwise the switch is unchecked without
        // saving.
        if (modelo.currentService.abierto == true) {

            txt_ciudad_llegada.setText("ABIERTO");
            duracion.setText(modelo.currentService.getDuracionCadena());


        } else {
            salvarAlCheck = false;
            swich_servicio_domcilio.setChecked(false);
            salvarAlCheck = true;
        }


        // Same badge rule as in onResume.
        if (numeroNoti != null) {
            if (modelo.getNumeroServicios() > 0) {

                layerRojo.setVisibility(View.VISIBLE);
                cabeza.setBackgroundColor(getResources().getColor(R.color.naranja));

            } else {

                layerRojo.setVisibility(View.GONE);
                cabeza.setBackgroundColor(getResources().getColor(R.color.verdeLima));
            }


            numeroNoti.setText("" + modelo.getNumeroServicios());
            pintarTitulo();
        }

        // Fare and option icons reflect any edits made on the returning screen.
        pintarTarifa();
        pintarOpciones();

    }

    /**
     * Only the fine location request code is handled; any other code falls through with no effect.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch(requestCode) {

            case PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION: {

                // An empty result array, which happens when the request is interrupted, counts as
                // a refusal.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Crashlytics.log("StarLocationUpdates llamado desde : 1976");
                    startLocationUpdates();
                    permisos.setVisibility(View.GONE);

                } else {

                    // Refused: the button stays so the user can ask again.
                    permisos.setVisibility(View.VISIBLE);
                }
                return;
            }
        }
    }




    /**
     * Fetches the last known position and passes it to onLocationChanged. It needs fine or coarse
     * permission. With no cached position yet it calls itself again, asking until one exists.
     */
    protected void startLocationUpdates2() {

        // Returns only when neither fine nor coarse location is granted.
        if ( ActivityCompat.checkSelfPermission(getContext(),
                                                 android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                &&
                ActivityCompat.checkSelfPermission(getContext(),
                        android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)
        {
            return;
        }


        // Listener tied to the activity, as in the other last-location lookups.
        fClient.getLastLocation().addOnSuccessListener(getActivity(), new OnSuccessListener<Location>() {
            @Override
            public void onSuccess(Location location) {
                if(location != null){
                    onLocationChanged(location);
                }else{
                    // Another lookup is issued each time the cached position is null.
                    startLocationUpdates2();
                }
            }
        });



        }

    /**
     * Applies a fix to the model and the map. A complete saved origin is kept and only redrawn;
     * otherwise the fix itself becomes the origin and its address is looked up. A saved
     * destination and the open state are then restored, and ponerMarcas redraws everything from
     * the fields.
     */
    @Override
    public void onLocationChanged(Location loc) {

        Log.i("LOCATION ACUR:", " "+loc.getAccuracy());

        // Returns when detached, since the geocoder and dialogs below need the activity.
        if(getActivity()==null)
        {
            return;
        }


        // The model position is always updated, even when the origin below keeps its saved value.
        modelo.latitud=loc.getLatitude();
        modelo.longitud=loc.getLongitude();
        modelo.posActaul=loc;

        // A complete saved origin wins over the GPS fix: the camera moves to it and the fields are
        // refilled from the model.
        if(modelo.currentService.origenEstaFull())
        {
            // Assumes origenEstaFull implies stored origin coordinates, read here directly.
            LatLng punto = new LatLng(modelo.currentService.ubiOrigen.latitud,modelo.currentService.ubiOrigen.longitud);
            CameraPosition cameraPosition = new CameraPosition.Builder()
                    .target(punto)
                    .zoom(16)
                    .bearing(0)
                    .tilt(0)
                    .build();
            CameraUpdate cameraUpdate=CameraUpdateFactory.newCameraPosition(cameraPosition);
            mMap.moveCamera(cameraUpdate);

            mOrigen=mMap.addMarker(new MarkerOptions().position(punto).title(leyendaOrigen).draggable(true));
            mOrigen.setIcon(bitmapOrigen);
            mOrigen.setTag("Origen");
            if(!leyendaOrigen.equals("Origen"))
              mOrigen.showInfoWindow();

            // The destination label also takes the origin city here; a saved destination overrides
            // it below.
            dirOrigen.setText(modelo.currentService.direccionOrigen);
            txt_ciudad_Inicio.setText(modelo.currentService.origen);
            txt_ciudad_llegada.setText(modelo.currentService.origen);

        }
        else{

                // No complete origin: the GPS fix becomes the origin immediately, before its
                // address is known.
                Ubicacion ubi = new Ubicacion();
                ubi.longitud = modelo.longitud;
                ubi.latitud = modelo.latitud;
                // Stored before geocoding, so the pin and model keep the fix even if lookup fails.
                modelo.currentService.ubiOrigen = ubi;


                LatLng punto = new LatLng(modelo.latitud, modelo.longitud);
                CameraPosition cameraPosition = new CameraPosition.Builder()
                        .target(punto)
                        .zoom(16)
                        .bearing(0)
                        .tilt(0)
                        .build();
                CameraUpdate cameraUpdate = CameraUpdateFactory.newCameraPosition(cameraPosition);
                mMap.moveCamera(cameraUpdate);

                // Pin placed at the raw fix; the final redraw may move it.
                mOrigen = mMap.addMarker(new MarkerOptions().position(punto).title(leyendaOrigen).draggable(true));
                mOrigen.setIcon(bitmapOrigen);
                mOrigen.setTag("Origen");

                if (!leyendaOrigen.equals("Origen"))
                    mOrigen.showInfoWindow();


            // Reverse geocoding runs for the raw fix with up to two candidates.
            try {

                        // Uses requireContext; the activity check above keeps this from throwing.
                        Geocoder geocoder = new Geocoder(requireContext());
                        List<Address> list = geocoder.getFromLocation(loc.getLatitude(), loc.getLongitude(), 2);
                        if (!list.isEmpty()) {
                            Address dir = list.get(0);

                            // Same two-candidate rule as a dragged origin, clearing the field and
                            // alerting when neither passes.
                            if (!isGoodAddress(dir)) {
                                if (list.size() <= 1) {
                                    dirOrigen.setText("");
                                    alertarDirInvalidad();
                                    return;
                                }

                                dir = list.get(1);

                                if (!isGoodAddress(dir)) {
                                    dirOrigen.setText("");
                                    alertarDirInvalidad();
                                    return;
                                }
                            }

                            String ciudad = adressToCiudad(dir);

                            // Unserved cities reset the origin to the fixed texts with no
                            // coordinates.
                            if (!modelo.ciudadEsValida(ciudad)) {
                                txt_ciudad_Inicio.setText("Ibagué");
                                txt_ciudad_llegada.setText("Ibagué");
                                dirOrigen.setText("Centro");
                                modelo.currentService.origen = "Ibagué";
                                modelo.currentService.direccionOrigen = "Centro";
                                modelo.currentService.ubiOrigen = null;

                                alertarCiudadInvalidad();
                                return;
                            }


                            // Address text, city labels, model origin and country all come from
                            // the chosen candidate.
                            dirOrigen.setText(adressToString(dir));

                            txt_ciudad_Inicio.setText(ciudad);
                            txt_ciudad_llegada.setText(adressToCiudad(dir));

                            modelo.currentService.origen = adressToCiudad(dir);
                            modelo.currentService.direccionOrigen = dirOrigen.getText().toString();
                            modelo.pais = adressToPais(dir);

                            // An empty city becomes null in the model.
                            if (modelo.currentService.origen.equals("")) {

                                modelo.currentService.origen = null;
                            }
                        }


                    } catch (IOException e) {
                        e.printStackTrace();
                    }




        }

        // A complete saved destination on a normal trip moves the camera to it, overriding the
        // origin framing above.
        if(modelo.currentService.destinoEstaFull()&&modelo.currentService.abierto==false)
        {
            LatLng punto = new LatLng(modelo.currentService.ubiDestino.latitud,modelo.currentService.ubiDestino.longitud);
            CameraPosition cameraPosition = new CameraPosition.Builder()
                    .target(punto)
                    .zoom(16)
                    .bearing(0)
                    .tilt(0)
                    .build();
            CameraUpdate cameraUpdate=CameraUpdateFactory.newCameraPosition(cameraPosition);
            mMap.moveCamera(cameraUpdate);

            mDestino=mMap.addMarker(new MarkerOptions().position(punto).title("Destino").draggable(true));
            mDestino.setIcon(bitmapDestino);
            mDestino.setTag("Destino");

            // Field and label restored from the model.
            dirdestino.setText(modelo.currentService.direccionDestino);
            txt_ciudad_llegada.setText(modelo.currentService.destino);


        }

        // For open services the switch is checked without saving; the listener still updates the
        // model and redraws.
        if(modelo.currentService.abierto==true)
        {

            // Prevents the listener from saving this restored state.
            salvarAlCheck=false;
            swich_servicio_domcilio.setChecked(true);
            salvarAlCheck=true;
            duracion.setText(modelo.currentService.getDuracionCadena());
            txt_ciudad_llegada.setText("ABIERTO");


        }


        // Clears the map and redraws from the fields, replacing the pins added above.
        ponerMarcas();

    }


    /**
     * Tells the user the position could not be turned into a usable address; callers clear the
     * origin field before showing it.
     */
    public void alertarDirInvalidad() {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());

        alertDialogBuilder.setTitle("Problema con tu ubicación");
        alertDialogBuilder.setMessage("Por favor ingresa tu dirección manualmente")
                .setPositiveButton("OK",new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,int id) {
                        // acción aceptar

                    }
                });
        AlertDialog alertDialog = alertDialogBuilder.create();

        // obtener mensaje y mostrar.
        alertDialog.show();
    }

    /**
     * Tells the user their city is not served, giving the number of cities in modelo.ciudades. OK
     * redraws with the fallback texts still in place and then empties the origin field.
     */
    public void alertarCiudadInvalidad() {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());

        alertDialogBuilder.setTitle("Lo sentimos");
        // The count comes from the model's city list as loaded at that moment.
        alertDialogBuilder.setMessage("Tu ubicación no se encuentra dentro del rango para realizar la solicitud de servicio. La app sólo está habilitada para ser usada en "+modelo.ciudades.size()+" ciudades. Toca el nombre de la ciudad en la parte superior para ver el listado.")
                .setPositiveButton("OK",new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,int id) {
                        // acción aceptar

                        ponerMarcas();
                        dirOrigen.setText("");
                    }
                });
        AlertDialog alertDialog = alertDialogBuilder.create();

        // obtener mensaje y mostrar.
        alertDialog.show();
    }

    /**
     * Example: street "Carrera 5" with number "12-40" gives "Carrera 5 12-40". With no number it
     * returns the street, then the first address line, then "Desconocida".
     */
    public String adressToString(Address ladir) {
        String calle=ladir.getThoroughfare();
        String numero=ladir.getSubThoroughfare();
        String linea=ladir.getAddressLine(0);


        // The number is tested first, so a numbered address always uses the "street number" form.
        if(numero!=null) {
            return  calle+" "+numero;
        }else if(calle!=null){
            return  calle;
        }else if(linea!=null) {
            return  linea;
        }else{
            return  "Desconocida";
        }

    }
    /**
     * Returns locality, else feature name, else admin area, else "Desconocida"; the result is
     * never null.
     */
    public String adressToCiudad(Address ladir) {

        // Locality is the preferred city name.
        if(ladir.getLocality()==null){
            if(ladir.getFeatureName()==null){
                if(ladir.getAdminArea()==null){
                    return "Desconocida";
                }else{
                    return ladir.getAdminArea();
                }
            }else{
                return ladir.getFeatureName();
            }
        }else{
            return ladir.getLocality();
        }

    }
    /**
     * Returns the country name, or "Desconocida" when the address has none; it is used as the
     * country part of forward lookups.
     */
    public String adressToPais(Address ladir) {

        String pais=ladir.getCountryName();

        if(pais!=null) {
            return  pais;
        }else{
            return  "Desconocida";
        }



    }
    /**
     * Forward-geocodes "address, city, country", asking for one result. At most two attempts are
     * made (intentos 0 and 1). A null list returns null. An empty list makes get(0) throw, which
     * the catch handles like any other error: it retries once and then returns null.
     */
    public Address getLocationFromAddress(String strAddress, String ciudad, String pais, int intentos) {

        // Example: the first call uses 0, a failure retries with 1, and a second failure reaches 2
        // and returns null here.
        if (intentos > 1) {
            return null;
        }

        Geocoder coder = new Geocoder(mContext);

        List<Address> address;

        try {
            // The three parts are joined with ", " into one query string.
            address = coder.getFromLocationName(strAddress+", "+ciudad+", "+pais, 1);

            // A null list returns immediately without retrying.
            if (address == null) {
                return null;
            }

            // Only the first match is used.
            return address.get(0);



        } catch (Exception e) {

            e.printStackTrace();


            // Retried with the same text and one more attempt counted.
            return getLocationFromAddress(strAddress, ciudad, pais, intentos+1);
        }
    }

    /**
     * Static so it can be used with any activity; callers pass getActivity().
     */
    public static void hideKeyboard(Activity activity) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
        //Find the currently focused view, so we can grab the correct window token from it.
        View view = activity.getCurrentFocus();
        //If no view currently has focus, create a new one, just so we can grab a window token from it
        if (view == null) {
            view = new View(activity);
        }
        // Flag 0 hides the keyboard unconditionally for the window that owns the token.
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * Returns the midpoint of the stored origin and destination. Example: (4.40, -75.20) and
     * (4.46, -75.24) give (4.43, -75.22). Returns null when either point or the destination
     * address is missing.
     */
    public LatLng getCentroMapa()
    {
        // Both ends need coordinates before a midpoint exists.
        if(modelo.currentService.ubiDestino==null||modelo.currentService.ubiOrigen==null)
        {
            return null;
        }

        // An empty destination address also means there is no trip to frame.
        if(modelo.currentService.direccionDestino==null||modelo.currentService.direccionDestino.equals(""))
        {
            return null;
        }

        // A plain average of each coordinate.
        Double lat=(modelo.currentService.ubiOrigen.latitud+modelo.currentService.ubiDestino.latitud)/2;
        Double lon=(modelo.currentService.ubiOrigen.longitud+modelo.currentService.ubiDestino.longitud)/2;

        return new LatLng(lat,lon);

    }

    /**
     * Chooses a zoom from the origin-destination distance; 17 when either end is missing or the
     * destination field is empty.
     */
    public int getZoomMapa()
    {
        // Close-up default for a single point.
        if(modelo.currentService.ubiDestino==null||modelo.currentService.ubiOrigen==null)
        {
            return 17;
        }

        // Reads the destination field, not the model, for emptiness.
        if(dirdestino.getText().toString().equals(""))
        {
            return 17;
        }


        Float distacia=Utility.getDistancia(modelo.currentService.ubiDestino,modelo.currentService.ubiOrigen);
        // One zoom level less for each doubling of half the distance, with level 16 for about 500 m
        double zoom =16-(Math.log(distacia/2*1.35/500)/Math.log(2));
        // A distance of 2000 gives 2000/2*1.35/500 = 2.7, log2(2.7) ≈ 1.43 and zoom ≈ 14.57, which
        // the cast truncates to 14. About 741 gives 16. Equal points give log(0) = -Infinity, so
        // zoom is +Infinity and the cast yields Integer.MAX_VALUE.
        return (int)zoom;

    }


    /**
     * Round-trip check: a reverse-geocoded address is rebuilt as text, geocoded forward again, and
     * accepted only when the two points lie less than 200 apart by Utility.getDistancia.
     */
    public boolean isGoodAddress(Address dir)
    {
        // The three text parts are built with the same helpers used for display, including their
        // fallbacks.
        String direccion= adressToString(dir);
        String ciudad=adressToCiudad(dir);
        String pais=adressToPais(dir);

        // The forward lookup may itself try twice.
        Address lugar=getLocationFromAddress(direccion, ciudad, pais,0);

        // A forward lookup that finds nothing rejects the address.
        if(direccion==null||ciudad==null||lugar==null)
        {
            return false;
        }



        // Both points are wrapped as Ubicacion, the type Utility.getDistancia takes.
        Ubicacion ubiDir=new Ubicacion();
        ubiDir.latitud=dir.getLatitude();
        ubiDir.longitud=dir.getLongitude();


        Ubicacion ubiLugar=new Ubicacion();
        ubiLugar.latitud=lugar.getLatitude();
        ubiLugar.longitud=lugar.getLongitude();

        // The threshold is strict: a distance of exactly 200 is rejected.
        return Utility.getDistancia(ubiDir,ubiLugar)<200;

    }

    /**
     * Fills ubiOrigen from the typed origin when it has no coordinates and both the city label and
     * address field are non-empty. On lookup failure a dialog is shown and ubiOrigen stays null,
     * which callers check.
     */
    public void arreglarUbicacionOrigen()
    {
        // Existing coordinates are kept, so dragged or GPS origins are not overwritten.
        if(modelo.currentService.ubiOrigen!=null)
        {
            return;
        }

        if(txt_ciudad_Inicio.getText().toString().equals(""))
        {
            return;
        }

        if(dirOrigen.getText().toString().equals(""))
        {
            return;
        }

        // Uses the model's country as the third part of the query.
        Address dir=getLocationFromAddress(dirOrigen.getText().toString(),txt_ciudad_Inicio.getText().toString(), modelo.pais,0);


        // The dialog only informs; it does not touch loop or the fields.
        if (dir == null) {

            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());

            alertDialogBuilder.setTitle("Geolocalización Invalida");
            alertDialogBuilder.setMessage("La dirección: " + dirOrigen.getText().toString() + ", en " + txt_ciudad_Inicio.getText().toString() + " parece no ser valida")
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // acción aceptar
                        }
                    });
            AlertDialog alertDialog = alertDialogBuilder.create();

            // obtener mensaje y mostrar.
            alertDialog.show();
            return;
        }

        // Coordinates come from the geocoded address.
        Ubicacion ubiOrigen = new Ubicacion();
        ubiOrigen.latitud = dir.getLatitude();
        ubiOrigen.longitud = dir.getLongitude();
        modelo.currentService.ubiOrigen = ubiOrigen;


    }

    /**
     * Fills ubiDestino from the typed destination. It returns early for open services, when
     * scheduled services are off in params, when coordinates already exist, or when either
     * destination text is empty.
     */
    public void arreglarUbicacionDestino()
    {
        // Open services have no destination to resolve.
        if(modelo.currentService.abierto==true)
        {
            return;
        }

        // With scheduled services off, no destination lookup is done here at all.
        if(modelo.params.mostrarServiciosProgramados==false)
        {
            return;
        }

        // Existing coordinates are kept untouched.
        if(modelo.currentService.ubiDestino!=null)
        {
            return;
        }

        if(txt_ciudad_llegada.getText().toString().equals(""))
        {
            return;
        }

        if(dirdestino.getText().toString().equals(""))
        {
            return;
        }

        // Same lookup, failure dialog and storage pattern as the origin.
        Address dir=getLocationFromAddress(dirdestino.getText().toString(),txt_ciudad_llegada.getText().toString(), modelo.pais,0);



        if (dir == null) {

            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());

            alertDialogBuilder.setTitle("Geolocalización Invalida");
            alertDialogBuilder.setMessage("La dirección: " + dirdestino.getText().toString() + ", en " + txt_ciudad_llegada.getText().toString() + " parece no ser valida")
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // acción aceptar
                        }
                    });
            AlertDialog alertDialog = alertDialogBuilder.create();

            // obtener mensaje y mostrar.
            alertDialog.show();
            return;
        }

        Ubicacion ubiDestino = new Ubicacion();
        ubiDestino.latitud = dir.getLatitude();
        ubiDestino.longitud = dir.getLongitude();
        modelo.currentService.ubiDestino = ubiDestino;


    }


}
