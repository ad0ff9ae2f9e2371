/*
 * Shows one transport order to the passenger and, when it is the order still being built, lets
 * them submit it. onCreate resolves the order from the extra IDSERVICIO: "CURRENT" means the
 * shared Modelo's currentService, and any other id is looked up in the model or, failing that,
 * fetched through CmdOrden. continuar then fills the message list, and repintar draws the fields.
 * While the screen is resumed, two CmdOrden listeners refresh it when this order changes and open
 * the detail screen once the order appears in the history as Finalizado; onPause stops them
 * through the model. didTapAceptar checks the current service's locations, creates the order and
 * sends the user back to NewHomeNav through a dialog.
 */
package tapp.pasajero.servicio;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import tapp.pasajero.Clases.Modelo;
import tapp.pasajero.Clases.Servicio;
import tapp.pasajero.Comandos.CmdOrden;
import tapp.pasajero.Comandos.ComandoConductor;
import tapp.pasajero.InformacionDelServicioDetallada;
import tapp.pasajero.R;
import tapp.pasajero.Splash;
import tapp.pasajero.home.NewHomeNav;

/**
 * Relies on the Modelo singleton that other screens share: currentService, empresa and pasajero
 * are dereferenced directly, so they must be set before this activity draws or submits an order.
 */
public class ConfirmarServicio extends Activity {

    /**
     * Singleton shared across screens; the current service, the loaded orders and the listeners
     * stopped in onPause all live there.
     */
    Modelo modelo=Modelo.getInstance();
    /**
     * Holds either the literal "CURRENT" or a stored order id; it decides where serv comes from
     * and whether btnContinuar stays visible.
     */
    String idServicio;

    TextView origen;
    TextView destino;
    TextView dirOrigen;
    TextView dirDestino;
    TextView fecha;
    TextView pasajeros;
    TextView vehiculo;
    TextView paradas;
    Button btnContinuar;
    TextView chofer;
    LinearLayout panelConductor;
    LinearLayout layerValor;
    TextView valor;
    TextView titulo;
    ImageView estado;


    /**
     * Created in continuar from serv.mensajes and refilled with fresh messages by procesarCambio.
     */
    private ListaMensajesAdapter mAdapter;
    private ListView lisView;

    /**
     * The order on screen: set in onCreate, replaced by the fetch callbacks and by repintar, and
     * read by continuarRepintar, pintarTarifa and didTapLlamar.
     */
    Servicio serv;



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_confirmar_servicio);
        origen = findViewById(R.id.origen);
        destino = findViewById(R.id.destino);
        dirOrigen = findViewById(R.id.dirOrigen);
        dirDestino = findViewById(R.id.dirDestino);
        paradas = findViewById(R.id.paradas);
        fecha = findViewById(R.id.fecha);
        pasajeros = findViewById(R.id.pasajeros);
        vehiculo = findViewById(R.id.vehiculo);
        btnContinuar = findViewById(R.id.btnContinuar);
        chofer = findViewById(R.id.chofer);
        panelConductor = findViewById(R.id.panelConductor);
        layerValor = findViewById(R.id.layerValor);
        valor = findViewById(R.id.valor);
        estado = findViewById(R.id.imgEstado);
        titulo = findViewById(R.id.titulo);
        if(savedInstanceState != null) {
            // The activity is being recreated, so restart the app from the splash screen
            Intent i = new Intent(getApplicationContext(), Splash.class);
            startActivity(i);
            finish();
            return;
        }

        // Without an id there is nothing to show, so the app restarts from Splash the same way a
        // recreated instance does.
        idServicio = getIntent().getStringExtra("IDSERVICIO");

        if (idServicio==null) {
            Intent i = new Intent(getApplicationContext(), Splash.class);
            startActivity(i);
            finish();
            return;
        }
        // "CURRENT" selects the order still being built in the model rather than one already
        // stored.
        if(idServicio.equals("CURRENT")) {
            serv = modelo.currentService;

        }else {
            // Returns null when the model has not loaded this order, which leads to the fetch
            // below.
            serv = modelo.getOrdenById(idServicio);
        }

        // When neither the model nor the current service has the order, it is fetched, and
        // continuar runs once the order arrives.
        if(serv==null) {
            CmdOrden.getUnaOrden(idServicio, new CmdOrden.OnCargoUnaOrden() {
                @Override
                public void cargo(Servicio orden) {
                    serv = orden;
                    continuar();
                }
            });
        } else
            continuar();

    }
    public void continuar(){
        // serv must be set before this runs; the list shows the messages the order holds at this
        // moment.
        mAdapter = new ListaMensajesAdapter(this, serv.mensajes);
        lisView = findViewById(R.id.listaMensajes);
        lisView.setAdapter(mAdapter);

        // Sets the list's height to the summed height of its rows, so every message shows at once.
        setListViewHeightBasedOnChildren(lisView);

        repintar();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // RECIBIR AVISO DE CAMBIO DE ESTADO
        CmdOrden.getOrdenesPasajero(new CmdOrden.OnOrdenesListener() {
            @Override
            public void nueva(String idServ) {
                // Updates for the passenger's other orders are ignored; only this screen's id
                // triggers a refresh.
                if (!idServ.equals(idServicio)) {
                    return;
                }
                procesarCambio(idServicio);
            }
            @Override
            public void modificada(String idServicio, boolean cambioEstado) {
                // The parameter shadows the field, so the screen's own id is reached through
                // ConfirmarServicio.this.idServicio.
                if (!idServicio.equals(ConfirmarServicio.this.idServicio)) {
                    return;
                }
                procesarCambio(idServicio);
            }

            @Override
            public void eliminada() {
            }
        });
        // RECIBIR AVISO DE SERVICIO FINALIZADO (HISTORIAL)
        CmdOrden.getOrdenenPasajeroByIdEnHistorial(idServicio, new CmdOrden.OnOrdenesListener() {
            @Override
            public void nueva(String idServ) {
                if (!idServ.equals(idServicio)) {
                    return;
                }
                // The listener passes only the id; the order itself is read back from the model,
                // and nothing happens if the model does not have it yet.
                final Servicio servicio = modelo.getOrdenById(idServicio);
                if (servicio==null) {
                    return;
                }
                // Only a finished order prompts. OK opens InformacionDelServicioDetallada with the
                // id under the extra "id" and closes this screen.
                if (servicio.estado.equals("Finalizado")) {
                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(ConfirmarServicio.this);
                    alertDialogBuilder.setTitle("Servicio Finalizado");
                    alertDialogBuilder
                            .setMessage("El servicio " + servicio.cosecutivoOrden + " ha terminado, por favor dale una calificación para poder mejorar el servicio")
                            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    Intent i = new Intent(ConfirmarServicio.this, InformacionDelServicioDetallada.class);
                                    i.putExtra("id",idServicio);
                                    startActivity(i);
                                    finish();

                                }
                            });
                    AlertDialog alertDialog = alertDialogBuilder.create();
                    // Any exception from show is swallowed, so a dialog that cannot be displayed
                    // is simply dropped.
                    try {
                        alertDialog.show();
                    }catch(Exception e) {

                    }

                    return;
                }
            }
            @Override
            public void modificada(String idServicio, boolean cambioEstado) {
            }

            @Override
            public void eliminada() {
            }
        });
    }
    /**
     * Refreshes the messages and fields from the model's copy of the order and asks
     * ComandoConductor to load the driver, repainting again once it arrives. It then alerts the
     * user with the readable state. It returns without touching the screen when the model lacks
     * the order, serv is still unset, or the order has no messages.
     */
    public void procesarCambio(String idServicio) {
        final Servicio servicio = modelo.getOrdenById(idServicio);
        if (servicio==null) {
            return;
        }
        if (serv==null) {
            return;
        }
        if (servicio.mensajes==null) {
            return;
        }

        // Reuses the adapter built in continuar, swapping only its data.
        mAdapter.setDatos(servicio.mensajes);
        mAdapter.notifyDataSetChanged();
        repintar();

        ComandoConductor.getConductorNew(servicio, servicio.idConductor, new ComandoConductor.OnCmdConductorNewListener() {
            @Override
            public void cargoConductor() {
                repintar();
            }
        });

        // States such as Transportando or Anulado reach the dialog, while Asignado, En Camino and
        // Finalizado only repaint without an alert.
        if (servicio.estado.equals("Finalizado") || servicio.estado.equals("Asignado") || servicio.estado.equals("En Camino")) {
            return;
        }
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setTitle("Estado de servicio");
        alertDialogBuilder
                .setMessage("El servicio " + servicio.cosecutivoOrden + " cambió de estado, se encuentra " + servicio.getEstadoLeible())
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });
        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }
    @Override
    protected void onPause() {
        super.onPause();
        // The listeners registered in onResume are stopped here and registered again on the next
        // onResume.
        modelo.pararListeners();
    }

    /**
     * Chooses where serv comes from. When the current service is not a pedirYa one, the order is
     * fetched again and continuarRepintar runs in the callback. Otherwise the model's order for
     * this id is used, falling back to currentService. In both branches continuarRepintar also
     * runs at once with whatever serv holds at that moment.
     */
    public void repintar() {
        if(!modelo.currentService.pedirYa) {
            CmdOrden.getUnaOrden(idServicio, new CmdOrden.OnCargoUnaOrden() {
                @Override
                public void cargo(Servicio orden) {
                    serv = orden;
                    continuarRepintar();
                }
            });
        }else {
            serv = modelo.getOrdenById(idServicio);
            if(serv == null) {
                serv = modelo.currentService;
            }
        }
        continuarRepintar();
    }
    /**
     * Writes serv into the views; serv.conductor is read without a check, so it must be non-null
     * here.
     */
    public void continuarRepintar(){
        origen.setText(serv.origen);
        destino.setText(serv.destino);
        dirOrigen.setText(serv.direccionOrigen);
        fecha.setText("Recoger " + serv.fechaEnOrigen + " " + serv.horaEnOrigen);
        chofer.setText(serv.conductor.nombre + " " + serv.conductor.apellido +" | "+serv.matricula);
        vehiculo.setText("Vehículo: "+serv.getTipoVehiculo());

        // An empty passenger list or an empty route shows a "none" text instead of a blank label.
        if(serv.getListaPasajerosCompleta().equals("")) {
            pasajeros.setText("Pasajeros adicionales: Ninguno");
        }else {
            pasajeros.setText("Pasajeros adicionales: \n    " + serv.getListaPasajerosCompleta());
        }
        String paradasTxt = serv.getRuta();
        if(paradasTxt.equals("")) {
            paradas.setText("Paradas: Ninguna");
        }else{
            paradas.setText("Paradas:\n" + serv.getRuta());
        }

        // When a duration string exists it takes the destination-address label; otherwise the
        // destination address shows.
        if(serv.getDuracionCadena().equals(""))
            dirDestino.setText(serv.direccionDestino);
        else
            dirDestino.setText(serv.getDuracionCadena());
        // Only the order being built can be submitted, so a stored order hides the continue
        // button.
        if(!idServicio.equals("CURRENT")) {
            btnContinuar.setVisibility(View.GONE);
        }
        // The driver panel is shown or hidden on every repaint, so it appears as soon as
        // hasConductor turns true.
        if(!serv.hasConductor()) {
            panelConductor.setVisibility(View.GONE);
        }else
            panelConductor.setVisibility(View.VISIBLE);

        pintarTarifa();
        // An order with no state yet counts as unconfirmed: the title says so, and the state icon
        // and numbered title are skipped.
        if(serv.estado == null){
            titulo.setText("Confirmar servicio");
            return;
        }
        // Each known state sets its own icon; an unrecognised state leaves the previous icon in
        // place.
        if(serv.estado.equals("SinConfirmar") || serv.estado.equals("NoAsignado") || serv.estado.equals("Cotizar")){
            estado.setImageResource(R.drawable.estado_sin_confirmar_blanco);
        }
        if(serv.estado.equals("Asignado")){
            estado.setImageResource(R.drawable.estado_confirmado_i5);
        }
        if(serv.estado.equals("En Camino")){
            estado.setImageResource(R.drawable.estado_en_camino_i5);
        }
        if(serv.estado.equals("Transportando")){
            estado.setImageResource(R.drawable.estado_transportando_i5);
        }
        if(serv.estado.equals("Finalizado")){
            estado.setImageResource(R.drawable.estado_finalizado_i5);
        }
        if(serv.estado.equals("Anulado") || serv.estado.equals("Cancelado")){
            estado.setImageResource(R.drawable.estado_cancelado_i5);
        }
        // Without a consecutive number, the title keeps its previous text.
        if(serv.cosecutivoOrden != null)
            titulo.setText("Servicio "+serv.cosecutivoOrden);
    }
    public void pintarTarifa() {
        // The fare comes from serv. It is hidden when there is no value or when the company's
        // person type is "juridica".
        String svalor = serv.getValorAproximadoSinEtiqueta();
        // For example, an order with a value still hides the fare when modelo.empresa.tipoPersona
        // is "juridica".
        if (svalor.equals("") || modelo.empresa.tipoPersona.equals("juridica")) {
            layerValor.setVisibility(View.GONE);
        } else {
            layerValor.setVisibility(View.VISIBLE);
            valor.setText(svalor);
        }
    }
    /**
     * Click handler for the continue button. Both location checks must pass before an order is
     * created: every service needs an origin, and only a service not marked abierto also needs a
     * destination.
     */
    public void didTapAceptar(View view) {
        if (modelo.currentService.ubiOrigen == null) {

            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
            alertDialogBuilder.setTitle("Error con tu ubicación");
            alertDialogBuilder
                    .setMessage("Error con tu ubicación de origen, regresa a la vista del mapa y reingresa tu dirección de recogida. Si el problema continua contacta al Administrador")
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {

                            Intent i = new Intent(getApplicationContext(), NewHomeNav.class);
                            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            i.putExtra("vistaPosicion", "dos");
                            startActivity(i);
                            finish();
                        }});
            AlertDialog alertDialog = alertDialogBuilder.create();
            alertDialog.show();

            return;
        }

        if (!modelo.currentService.abierto && modelo.currentService.ubiDestino == null) {

            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
            alertDialogBuilder.setTitle("Error con tu ubicación");
            alertDialogBuilder
                    .setMessage("Error con tu ubicación destino, regresa a la vista del mapa y reingresa tu dirección destino. Si el problema continua contacta al Administrador")
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            Intent i = new Intent(getApplicationContext(), NewHomeNav.class);
                            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            i.putExtra("vistaPosicion", "dos");
                            startActivity(i);
                            finish();
                        }});
            AlertDialog alertDialog = alertDialogBuilder.create();
            alertDialog.show();
            return;
        }

        // On success the current service is cleared and a confirmation dialog is shown; on failure
        // an error dialog is shown. Both dialogs return to the home screen.
        CmdOrden.crearOrden(false,getApplicationContext(), new CmdOrden.OnCrearOrden() {
            @Override
            public void creada(String id) {
                continuarCrearOrden();
            }
            @Override
            public void fallo() {
                avisarNoCreacion();
            }
        });
    }
    /**
     * Category B passengers are told that a company coordinator will validate the request, and
     * their OK also sets lastCiudad back to ORIGEN; other passengers are told that confirmation
     * follows shortly. In both cases OK resets currentService, opens NewHomeNav at vistaPosicion
     * "dos" with CLEAR_TOP, and finishes this screen.
     */
    private void continuarCrearOrden() {
        // The stored current service is dropped as soon as the order exists, before the user
        // dismisses the dialog.
        CmdOrden.deleteCurrenteService();
        if(modelo.pasajero.categoria.equals("B")){
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
            alertDialogBuilder.setTitle("Solicitud recibida");
            alertDialogBuilder
                    .setMessage("El coordinador de transporte de su empresa validará la información enviada. Te llegará una notificación con la confirmación de tu servicio")
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            modelo.currentService.reset();
                            modelo.lastCiudad = "ORIGEN";
                            Intent i = new Intent(getApplicationContext(), NewHomeNav.class);
                            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            i.putExtra("vistaPosicion", "dos");
                            startActivity(i);
                            finish();
                        }});

            AlertDialog alertDialog = alertDialogBuilder.create();
            alertDialog.show();

        }
        else {
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
            alertDialogBuilder.setTitle("Solicitud enviada");
            alertDialogBuilder
                    .setMessage("El servicio que has requerido será confirmado en unos instantes")
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            modelo.currentService.reset();
                            Intent i = new Intent(getApplicationContext(), NewHomeNav.class);
                            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            i.putExtra("vistaPosicion", "dos");
                            startActivity(i);
                            finish();
                        }
                    });
            AlertDialog alertDialog = alertDialogBuilder.create();
            alertDialog.show();
        }
    }
    /**
     * Shown when creation fails; OK returns to the home screen with the same extras, where the
     * request can be entered again.
     */
    private void avisarNoCreacion() {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setTitle("Error");
        alertDialogBuilder
                .setMessage("No se pudo crear tu Servicio, por favor, vuelve a intentarlo")
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        Intent i = new Intent(getApplicationContext(), NewHomeNav.class);
                        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        i.putExtra("vistaPosicion", "dos");
                        startActivity(i);
                        finish();
                    }});
        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }
    /**
     * Does nothing unless a driver with a non-empty phone number is known. Otherwise it opens the
     * dialer with the number filled in, which needs no call permission.
     */
    public void didTapLlamar(View view) {
        if(serv==null)
            return;
        if(serv.conductor==null)
            return;
        if(serv.conductor.celular==null)
            return;
        if(serv.conductor.celular.equals(""))
            return;
        Intent intent = new Intent(Intent.ACTION_DIAL);
        intent.setData(Uri.parse("tel:" + serv.conductor.celular));
        startActivity(intent);
    }
    /**
     * Measures every row the adapter produces and sets the list's height to their total plus one
     * divider between each pair of rows. For example, three rows of 100 px with 2 px dividers give
     * 300 + 2 × 2 = 304.
     */
    public static void setListViewHeightBasedOnChildren(ListView listView) {
        ListAdapter listAdapter = listView.getAdapter();
        if (listAdapter == null) {
            // pre-condition
            return;
        }

        int totalHeight = 0;
        // The width spec carries the list's current width in UNSPECIFIED mode, and heights are
        // measured unconstrained.
        int desiredWidth = View.MeasureSpec.makeMeasureSpec(listView.getWidth(), View.MeasureSpec.UNSPECIFIED);

        View listItem = null;

        for (int i = 0; i < listAdapter.getCount(); i++) {
            // The previous row view is passed back as convertView, and only its measured height is
            // kept from each pass.
            listItem = listAdapter.getView(i, listItem, listView);

            // Only the first row is given WRAP_CONTENT layout params; later rows keep whatever
            // params getView returns.
            if(i==0){
                listItem.setLayoutParams(new ViewGroup.LayoutParams(desiredWidth, ViewGroup.LayoutParams.WRAP_CONTENT));
            }
            listItem.measure(desiredWidth,View.MeasureSpec.UNSPECIFIED);

            totalHeight += listItem.getMeasuredHeight();
        }

        ViewGroup.LayoutParams params = listView.getLayoutParams();
        // The divider count is rows minus one, since dividers sit only between rows.
        params.height = totalHeight + (listView.getDividerHeight() * (listAdapter.getCount() - 1));
        listView.setLayoutParams(params);
    }

    /**
     * Writing any entry makes the saved bundle non-null, so a recreated instance sees
     * savedInstanceState and restarts from Splash instead of restoring.
     */
    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("OPT", "RECARGAR");
    }

}
