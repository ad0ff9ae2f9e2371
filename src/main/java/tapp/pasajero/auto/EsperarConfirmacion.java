/*
 * Shows the passenger's ride request while it waits for a driver and reacts to that order's state
 * changes. onCreate finds the order in one of three ways: the current service in Modelo, the cache
 * by id, or a download through CmdOrden.getUnaOrden. continuarInicio then fills the addresses and
 * starts a two-minute timeout. The listeners registered in onResume open UbicacionConductorDos
 * once a driver is on the order, and close the screen when it is finalized or removed. When the
 * timeout fires, showAlerta offers a retry or a cancel, and didTapCancelar cancels the order and
 * may record sanctions.
 */
package tapp.pasajero.auto;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;

import java.util.ArrayList;

import tapp.pasajero.Clases.Conductor;
import tapp.pasajero.Clases.Modelo;
import tapp.pasajero.Clases.Servicio;
import tapp.pasajero.Comandos.CmdCancel;
import tapp.pasajero.Comandos.CmdNoti;
import tapp.pasajero.Comandos.CmdOrden;
import tapp.pasajero.Comandos.CmdParams;
import tapp.pasajero.R;
import tapp.pasajero.Splash;

public class EsperarConfirmacion extends Activity {


    ImageView buscando;
    ImageView circuloEspera;
    /**
     * Shared singleton. currentService, params and the order cache are read and changed from
     * several callbacks in this activity.
     */
    Modelo model = Modelo.getInstance();

    /**
     * Set in onCreate or by a getUnaOrden callback. The timeout, retry and cancel paths all act on
     * whatever order it holds when they run.
     */
    Servicio serv;
    //IdService envía por parámetro el id del servicio
    String idServicio = "";


    /**
     * Created with the activity, so run executes on the main thread. It is posted with a 120000 ms
     * delay and removed once the order is assigned, finalized or cancelled, or the activity is
     * destroyed.
     */
    final Handler handler = new Handler();
    final Runnable run = new Runnable() {
        @Override
        public void run() {
            showAlerta();

        }

    };

    TextView origen;
    TextView destino;
    TextView txt_ciudad_Inicio;
    TextView txt_ciudad_llegada;


    private ProgressBar spinner;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_esperar_confirmacion);

        origen = findViewById(R.id.origen);
        destino = findViewById(R.id.destino);
        txt_ciudad_Inicio = findViewById(R.id.txt_ciudad_Inicio);
        txt_ciudad_llegada = findViewById(R.id.txt_ciudad_lleg);
        buscando = findViewById(R.id.buscando);
        circuloEspera = findViewById(R.id.circuloEspera);


        //si la activity se está recreando, se vuelve a iniciar desde el Splash

        Log.i("KKK", "Esperar Confirmacion");


        // A non-null bundle means the system is recreating the activity. The app restarts at
        // Splash instead, and the return skips all setup below.
        if (savedInstanceState != null) {
            Intent intent = new Intent(getApplicationContext(), Splash.class);
            startActivity(intent);
            this.finish();
            return;
        }

        // The caller must pass IDSERVICIO: either the literal CURRENT or an order id, because
        // equals is called on it next.
        idServicio = getIntent().getStringExtra("IDSERVICIO");
        Log.i("KKK", "Esperar Confirmacion: " + idServicio);

        //si se pide el servicio actual

        if (idServicio.equals("CURRENT")) {
            // For CURRENT the id comes from model.currentService, which must be set. A null
            // direccionOrigen is taken as a partly loaded order, so the full order is fetched
            // before the screen is filled.
            serv = model.currentService;
            idServicio = serv.id;
            if (serv.direccionOrigen == null) {
                CmdOrden.getUnaOrden(idServicio, new CmdOrden.OnCargoUnaOrden() {
                    @Override
                    public void cargo(Servicio orden) {
                        serv = orden;

                        continuarInicio();
                    }
                });
            } else
                continuarInicio();


        } else {
            //buscar la orden en cache a ver si aparece
            serv = model.getOrdenById(idServicio);
            //si no está cargada, se descarga
            continuarInicio();

        }

    }




    /**
     * Fills the screen once serv is known. While serv is null it requests the order by id and
     * calls itself again from the callback, repeating for as long as the fetch gives null.
     * Example: an id not in the cache goes through one fetch and then a second call, which sets
     * the labels, starts both GIFs and posts the timeout.
     */
    public void continuarInicio()
    {
        if (serv==null)
        {
            Log.i("KKK", "Esperar Confirmacion --  En continuarInicio siguio en null: " + idServicio);
            CmdOrden.getUnaOrden(idServicio, new CmdOrden.OnCargoUnaOrden() {
                @Override
                public void cargo(Servicio orden) {
                    serv = orden;

                    continuarInicio();
                }
            });
            // Returning here keeps the labels from being set from a null order. The fetch callback
            // resumes the flow.
            return;
        }

        Log.i("KKK", "Esperar Confirmacion --  A rodar!! " + idServicio);

        origen.setText(serv.direccionOrigen);
        destino.setText(serv.direccionDestino);

        txt_ciudad_Inicio.setText(serv.origen);
        txt_ciudad_llegada.setText(serv.destino);

        Glide.with(this).asGif().load(R.drawable.buscandocarro).into(buscando);
        Glide.with(this).asGif().load(R.drawable.loadingblanco).into(circuloEspera);


        //se ejecuta siempre solo despues de 2min=120000millis
        handler.postDelayed(run, 120000);


    }

    /**
     * With an empty body, back does nothing. The screen is left only through cancel, the timeout
     * dialog or a state change of the order.
     */
    @Override
    public void onBackPressed() {
        //atrás desactivado
    };

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // Makes sure the saved bundle has an entry, so that onCreate sees a non-null state on
        // recreation and sends the user to Splash.
        outState.putString("OPT","RECARGAR");
    }



    /**
     * Registers two listeners each time the activity comes back to the foreground: one over all of
     * the passenger's orders, and one over this order alone.
     */
    protected void onResume()
    {
        super.onResume();


        Log.i("KKK", "Esperar Confirmacion en start");


        CmdOrden.escucharMisServicios(new CmdOrden.OnCambioMiEspera() {
            @Override
            public void nuevo(final Servicio serv, boolean cambioEstado) {
                procesarCambio(serv);


                // procesarCambio may already have started the tracking screen. The driver of this
                // order is still notified, and the origin address is sent as the text.
                if (serv.estado.equals("Asignado") && serv.id.equals(idServicio)) {
                    // Clears the notes of the current service, so model.currentService must be set
                    // at this point.
                    model.currentService.observaciones ="";

                    // The driver is looked up by serv.idConductor, and the message goes only to
                    // that driver's single token.
                    CmdParams.getConductor(serv.idConductor, new CmdParams.OnCargoConductor() {
                        @Override
                        public void cargoConductor(Conductor conductor) {
                            //enviar notificación al conductor
                            ArrayList<String > tokens = new ArrayList<>();
                            tokens.add(conductor.token);

                            CmdNoti.sendMensaje(tokens,"Nuevo servicio", "En "+ serv.direccionOrigen);
                        }
                    });

                }

            }

            @Override
            public void modificada(Servicio serv, boolean cambioEstado) {
                procesarCambio(serv);
            }

            @Override
            public void eliminadoOFinalizadoOBorrado() {
            }
        });


        // Registered by the order's id, even while the order fetch started in onCreate is pending.
        if (idServicio != null && !idServicio.equals("")) {
            //solo escuchar en que estado queda ese unico servicio
            CmdOrden.escuharElServicio(idServicio, new CmdOrden.OnCambioMiEspera() {
                @Override
                public void nuevo(Servicio orden, boolean cambioEstado) {

                }

                @Override
                public void modificada(Servicio orden, boolean cambioEstado) {

                }

                @Override
                public void eliminadoOFinalizadoOBorrado() {
                    //si ya se borró este servicio, cerramos la activity
                    finish();
                }
            });
        }



    }

    public void procesarCambio(Servicio serv) {
        // Only changes to this screen's own order count. Example: an update with estado En Camino
        // for idServicio removes the timeout, opens UbicacionConductorDos with the same id and
        // finishes. The same state on another id is ignored. The timeout is removed first so that
        // showAlerta cannot fire after the screen has moved on.
        if ( (serv.estado.equals("Asignado") || serv.estado.equals("En Camino") || serv.estado.equals("Transportando")) && serv.id.equals(idServicio)) {
            //mandar a la vista de ir al mapa
            handler.removeCallbacks(run);
            Intent inte = new Intent(getBaseContext(), UbicacionConductorDos.class);
            inte.putExtra("IDSERVICIO", serv.id);
            startActivity(inte);
            finish();
        }
        // Finalizado ends the wait without opening another screen.
        if (serv.estado.equals("Finalizado") && serv.id.equals(idServicio)) {
            handler.removeCallbacks(run);
            finish();
        }
    }



    protected void onPause()
    {
        super.onPause();

        // This stops the model's listeners. onResume registers them again each time the activity
        // returns to the foreground.
        model.pararListeners();
    }

    protected void onDestroy(){
        super.onDestroy();
        // Removing the pending callback keeps showAlerta from running after the activity is gone.
        handler.removeCallbacks(run);


    }



    //acciones cuando han pasado 2 minutos y no ha habido asignación de conductor
    public void showAlerta() {
        //intentar marcar el servicio como no atendido
        CmdOrden.trySetEstadoNoAtendido(serv, new CmdOrden.OnCambiarEstado() {
            @Override
            public void cambioExistoso() {
                // Updates the local current service and saves it, so the stored copy matches the
                // state just set on the order.
                model.currentService.estado = "NoAtendido";
                CmdOrden.saveCurrentService(true);

                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(EsperarConfirmacion.this);
                alertDialogBuilder.setTitle("Lo sentimos...");
                // Reintentar is the negative button and Cancelar the positive one; the handlers,
                // not the button roles, decide what each does.
                alertDialogBuilder.setMessage("No hay conductores disponibles para atender tu servicio. ¿Deseas intentar de nuevo?").setNegativeButton("Reintentar", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // Retry sets the order back to NoAsignado in three places: the order
                        // itself, its state-change record and the saved current service. It then
                        // arms another two-minute wait.
                        serv.estado = "NoAsignado";
                        CmdOrden.setEstado(serv);

                        CmdOrden.setEstadoFechaCambioEstado(serv.id, false, "NoAtendido");


                        model.currentService.estado = "NoAsignado";
                        CmdOrden.saveCurrentService(true);

                        //volver a programar la espera despues de que el usuario decida reintentar el servicio
                        handler.postDelayed(run, 120000);
                    }
                }).setPositiveButton("Cancelar", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                        // Cancel moves the order to history as NoAtendido and removes it from the
                        // model before closing.
                        CmdOrden.moverServicioAHistorico(serv.id, "NoAtendido");

                        model.deleteServicioEnModelo(serv);

                        finish();
                    }

                });
                AlertDialog alertDialog = alertDialogBuilder.create();
                // Any exception from show is discarded, so a dialog that cannot be attached is
                // simply not shown.
                try {
                    alertDialog.show();
                } catch (Exception e){}

            }

            // On failure no dialog is shown and the timeout is not rearmed. State changes still
            // arrive through the listeners registered in onResume.
            @Override
            public void cambioFallido(String estado) {

            }
        });

    }



    /**
     * Bound to a view's click. The warning text depends on model.params.aplicarSancionAPasajero.
     * Si tries to mark the order CanceladoPorUsuario, and if that fails the toast tells the
     * passenger the order was already assigned.
     */
    public void didTapCancelar(View view) {

        final String mensaje;
        if (!model.params.aplicarSancionAPasajero) {
            mensaje = "¿Estás seguro(a) de cancelar el servicio?";
        }
        else {
            mensaje = "¿Estás seguro(a) de cancelar el servicio? Recuerda no exceder la cantidad de cancelaciones porque " +
                    " puedes ser sancionado y no podrás solicitar servicios por un tiempo. Q mínima 3" +
                    " - Sanción:30 minutos. Q máxima 5" +
                    " - Sanción: Hasta el día siguiente.";
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // Because the dialog is not cancelable, it closes only through Si or No.
        builder.setTitle("Cancelar ").setMessage(mensaje).setCancelable(false).setPositiveButton("Si",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                        CmdOrden.trySetEstadoCanceladoPorUsuario(serv, new CmdOrden.OnCambiarEstado() {
                            @Override
                            public void cambioExistoso() {
                                handler.removeCallbacks(run);
                                //para garantizar que se mueva a historial
                                CmdOrden.moverServicioAHistorico(serv.id, "CanceladoPorUsuario");
                                Log.i("Permiss", "termino movio al historico");
                                model.deleteServicioEnModelo(serv);

                                Toast.makeText(EsperarConfirmacion.this.getApplicationContext(), "Se canceló el servicio", Toast.LENGTH_LONG).show();

                                //Aplicar sanción por cancelar en estado busqueda de conductor
                                if (!model.params.aplicarSancionAPasajero) {
                                    finish();
                                    return; //evitar seguir evaluando
                                }

                                // The callback receives a count, numero. Example with parameters
                                // of minimum 3 and maximum 5: a count of 5 or more applies the
                                // maximum sanction and exactly 3 applies the minimum. Counts of 1,
                                // 2 or 4 record the cancellation without a sanction and clear both
                                // sanctions.
                                CmdCancel.incremetarBusquedasCanceladas(new CmdCancel.OnCancel() {
                                    @Override
                                    public void cancelo(int numero) {
                                        //si ha alcanzado la cantidad de cancelaciones permitidas, sancionar
                                        if (numero >=  model.params.parametroCancelacionCantidadMaximaParaCancelarEnBusqueda) {

                                            CmdCancel.addCancelacionToHistorico(idServicio,"BusquedaConductor", true);
                                            //sanción máxima
                                            CmdCancel.setSancion("sancionMaximaPorCancelarEnBusqueda", true);

                                        } else if (numero ==  model.params.parametroCancelacionCantidadMinimaParaCancelarEnBusqueda) {


                                            CmdCancel.addCancelacionToHistorico(idServicio,"BusquedaConductor", true);

                                            //sanción mínima
                                            CmdCancel.setSancion("sancionMinimaPorCancelarEnBusqueda", true);

                                        }
                                        else {
                                            CmdCancel.addCancelacionToHistorico(idServicio,"BusquedaConductor", false);

                                            //se limpian las sanciones
                                            CmdCancel.setSancion("sancionMaximaPorCancelarEnBusqueda", false);

                                            CmdCancel.setSancion("sancionMinimaPorCancelarEnBusqueda", false);

                                        }
                                    }
                                });

                                // The activity finishes without waiting for the count callback.
                                // That callback reads only idServicio and model.params.
                                finish();
                            }

                            @Override
                            public void cambioFallido(String estado) {
                                Toast.makeText(EsperarConfirmacion.this.getApplicationContext(), "El servico ya fue asignado. Podrás cancelarlo en la siguiente vista", Toast.LENGTH_LONG).show();
                                finish();

                            }
                        });

                    }
                }).setNegativeButton("No", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });

        AlertDialog alert = builder.create();

        alert.show();


    }


}
