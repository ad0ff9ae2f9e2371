/*
 * Exercises requesting a ride under Robolectric, from the map fragment Servicios inside NewHomeNav
 * through the waiting screen EsperarConfirmacion and the confirmation screen ConfirmarServicio.
 * Tests reach the map through mapaConOrigenYDestino, which runs Splash, opens home with a position
 * and a typed destination, and keeps the home controller in the home field. Other tests build an
 * order directly with crearOrdenDelPasajero. Results are checked in the ordenes, historial and
 * notificaciones nodes and in the user's draft and cancelaciones nodes, as well as through dialogs
 * and started activities. The main looper is advanced by two minutes to reach the waiting screen's
 * timeout.
 */
package tapp.pasajero;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.TimePicker;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

import tapp.pasajero.Clases.Modelo;
import tapp.pasajero.Clases.Servicio;
import tapp.pasajero.Clases.Ubicacion;
import tapp.pasajero.auto.EsperarConfirmacion;
import tapp.pasajero.auto.UbicacionConductorDos;
import tapp.pasajero.home.NewHomeNav;
import tapp.pasajero.servicio.ConfirmarServicio;
import tapp.pasajero.servicio.ProgramarServicio;
import tapp.pasajero.sistema.Utility;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Asking for a car: "pide ya" and "programar" from the map screen, the waiting
 * screen EsperarConfirmacion and the confirmation screen ConfirmarServicio.
 */
public class PedidoTest extends PruebaBase {

    /**
     * Path of the passenger's cancellation count, sanction flag and sanction date, which the
     * sanction tests seed and read back.
     */
    private static final String CANCELACIONES = "usuarios/" + UID + "/cancelaciones";

    /**
     * Home controller set by mapaConOrigenYDestino. Any test that reads started activities from it
     * must call that helper first.
     */
    private ActivityController<NewHomeNav> home;

    @Test
    public void pideYaCreaLaOrdenYAbreLaEspera() {
        clic(mapaConOrigenYDestino(), R.id.pideYa);
        Map<String, Object> orden = unicaOrden();
        // With immediate registration, pide ya writes a single order keyed by its own id, and the
        // first order gets consecutive number 1.
        assertEquals(UID, orden.get("idPasajero"));
        assertEquals("NoAsignado", orden.get("estado"));
        assertEquals(1L, orden.get("cosecutivoOrden"));
        assertEquals(true, orden.get("pedirYa"));
        assertEquals("Calle 26 68-35", orden.get("direccionDestino"));
        // The waiting screen is opened with the "CURRENT" marker rather than the order id, while
        // the model's currentService takes the new order's id.
        Intent espera = siguiente(home.get(), EsperarConfirmacion.class);
        assertEquals("CURRENT", espera.getStringExtra("IDSERVICIO"));
        assertEquals(orden.get("id"), Modelo.getInstance().currentService.id);
        // The waiting screen opened with that Intent must show the origin address taken from the
        // map's position.
        assertEquals("Carrera 7 32-16", texto(abrir(EsperarConfirmacion.class, espera), R.id.origen));
    }

    @Test
    public void pideYaConSancionVigenteNoPideYVencidaSeLevanta() {
        escribir(CANCELACIONES + "/sancionMinimaPorCancelarEnBusqueda", true);
        // A sanction dated now is still running, so no order may be written and the "Lo sentimos"
        // dialog must appear.
        escribir(CANCELACIONES + "/fechaSancionadoPorCancelarEnBusqueda", Utility.getFechaHora());
        Servicios mapa = mapaConOrigenYDestino();
        clic(mapa, R.id.pideYa);
        assertEquals("Lo sentimos", tituloDialogo());
        assertNull(leer("ordenes"));

        // 31 minutes ago: the 30 minutes of the seed are over
        escribir(CANCELACIONES + "/fechaSancionadoPorCancelarEnBusqueda", new SimpleDateFormat(
                "yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(new Date(System.currentTimeMillis() - 31 * 60000L)));
        // Once the sanction has expired, the same click lifts it by setting the flag to false and
        // deleting its date, and then it creates the order.
        clic(mapa, R.id.pideYa);
        assertEquals("NoAsignado", unicaOrden().get("estado"));
        assertEquals(false, leer(CANCELACIONES + "/sancionMinimaPorCancelarEnBusqueda"));
        assertNull(leer(CANCELACIONES + "/fechaSancionadoPorCancelarEnBusqueda"));
    }

    @Test
    public void pideYaVuelveAValidarTrasCerrarElAvisoConAtras() {
        Servicios mapa = mapaConOrigenYDestino();
        // Turning this switch on makes the trip an open one, so the request is incomplete and pide
        // ya shows "Falta Información".
        clic(mapa, R.id.swich_servicio_domcilio);
        clic(mapa, R.id.pideYa);
        AlertDialog aviso = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Falta Información", tituloDialogo());
        // The dialog is dismissed with cancel, as the back key would. The next click must validate
        // again and show a new dialog rather than staying blocked.
        aviso.cancel();
        clic(mapa, R.id.pideYa);
        assertNotSame(aviso, ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void esperaSinConductorReintentaYCancela() {
        String id = crearOrdenDelPasajero();
        Activity espera = abrir(EsperarConfirmacion.class, conId(EsperarConfirmacion.class, id));
        // Two minutes without a driver are enough to reach the search timeout: the order turns
        // NoAtendido and a dialog offers to retry or cancel.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2));
        esperar();
        assertEquals("NoAtendido", leer("ordenes/" + id + "/estado"));
        assertEquals("Lo sentimos...", tituloDialogo());
        responder(DialogInterface.BUTTON_NEGATIVE); // Reintentar
        // Retrying puts the order back to NoAsignado and starts a new wait, which a further two
        // minutes end the same way.
        assertEquals("NoAsignado", leer("ordenes/" + id + "/estado"));

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2));
        esperar();
        assertEquals("NoAtendido", leer("ordenes/" + id + "/estado"));
        responder(DialogInterface.BUTTON_POSITIVE); // Cancelar
        // Cancelling moves the order out of ordenes into historial, keeping its NoAtendido state,
        // and closes the screen.
        assertNull(leer("ordenes/" + id));
        assertEquals("NoAtendido", leer("historial/" + id + "/estado"));
        assertTrue(espera.isFinishing());
    }

    @Test
    public void cancelarBuscandoCuentaYSancionaAlLlegarAlMinimo() {
        // Two cancellations are seeded, so this cancel is the third; the test expects that count
        // to set the sanction flag and date.
        escribir(CANCELACIONES + "/cantidadDeBusquedasCanceladas", 2);
        String id = crearOrdenDelPasajero();
        Activity espera = abrir(EsperarConfirmacion.class, conId(EsperarConfirmacion.class, id));
        // The Cancelar button is found by its text in the window's view tree, not by an id.
        botonConTexto(espera.getWindow().getDecorView(), "Cancelar").performClick();
        responder(DialogInterface.BUTTON_POSITIVE); // Si
        assertNull(leer("ordenes/" + id));
        assertEquals("CanceladoPorUsuario", leer("historial/" + id + "/estado"));
        assertEquals(3L, leer(CANCELACIONES + "/cantidadDeBusquedasCanceladas"));
        assertEquals(true, leer(CANCELACIONES + "/sancionMinimaPorCancelarEnBusqueda"));
        assertNotNull(leer(CANCELACIONES + "/fechaSancionadoPorCancelarEnBusqueda"));
        assertTrue(espera.isFinishing());
    }

    @Test
    public void asignadoAbreElSeguimientoYAvisaAlConductor() {
        String id = crearOrdenDelPasajero();
        // The screen is paused and resumed before the order changes, so it must still react to the
        // order after a resume.
        Activity espera = iniciar(EsperarConfirmacion.class, conId(EsperarConfirmacion.class, id)).pause().resume().get();
        esperar();
        escribir("ordenes/" + id + "/idConductor", "cond1");
        escribir("ordenes/" + id + "/estado", "Asignado");
        // The Asignado state makes the waiting screen open UbicacionConductorDos for this order.
        assertEquals(id, siguiente(espera, UbicacionConductorDos.class).getStringExtra("IDSERVICIO"));
        Map<?, ?> avisos = (Map<?, ?>) leer("notificaciones");
        assertNotNull("no se avisó al conductor", avisos);
        // The notification entry's key is not known, so the first stored entry is taken, and its
        // tokens must include cond1's token.
        String tokens = String.valueOf(((Map<?, ?>) avisos.values().iterator().next()).get("tokens"));
        assertTrue(tokens, tokens.contains("token-cond1"));
    }

    @Test
    public void esperaNoAvisaPorOtraOrdenYaAsignada() {
        // an earlier order of pasajero1 already held by cond1 (e.g. a scheduled one)
        String otra = crearOrdenDelPasajero();
        escribir("ordenes/" + otra + "/idConductor", "cond1");
        escribir("ordenes/" + otra + "/estado", "Asignado");
        // Only this second order is watched, so the other order already being Asignado must not
        // produce a notification.
        abrir(EsperarConfirmacion.class, conId(EsperarConfirmacion.class, crearOrdenDelPasajero()));
        assertNull("se avisó al conductor de otra orden", leer("notificaciones"));
    }

    @Test
    public void sinRegistroInmediatoConfirmaYCreaLaOrden() {
        // With hasRegistroInmediato false, pide ya only opens ConfirmarServicio, and the order is
        // written when that screen's button is pressed.
        escribir("parametros/hasRegistroInmediato", false);
        pedirYConfirmar();
        assertEquals("NoAsignado", unicaOrden().get("estado"));
        assertEquals("Solicitud enviada", tituloDialogo());
        // Once the order is sent, the stored draft is removed.
        assertNull(leer("usuarios/" + UID + "/currentService"));
    }

    @Test
    public void pasajeroCategoriaBQuedaSinConfirmar() {
        escribir("parametros/hasRegistroInmediato", false);
        // For a category B passenger the order is stored as SinConfirmar and a different dialog
        // appears. Its button returns home with vistaPosicion "dos".
        escribir("usuarios/" + UID + "/categoria", "B");
        ConfirmarServicio confirmar = pedirYConfirmar();
        assertEquals("SinConfirmar", unicaOrden().get("estado"));
        assertEquals("Solicitud recibida", tituloDialogo());
        responder(DialogInterface.BUTTON_POSITIVE);
        assertEquals("dos", siguiente(confirmar, NewHomeNav.class).getStringExtra("vistaPosicion"));
        assertNull(leer("usuarios/" + UID + "/currentService"));
    }

    @Test
    public void sinRegistroInmediatoSePuedeVolverAPedir() {
        // back from ConfirmarServicio without accepting: "pide ya" must open it again
        escribir("parametros/hasRegistroInmediato", false);
        Servicios mapa = mapaConOrigenYDestino();
        clic(mapa, R.id.pideYa);
        siguiente(home.get(), ConfirmarServicio.class);
        // Pausing and resuming home stands for coming back from ConfirmarServicio without
        // accepting; the second click must start it again.
        home.pause().resume();
        esperar();
        clic(mapa, R.id.pideYa);
        siguiente(home.get(), ConfirmarServicio.class);
    }

    @Test
    public void confirmarMuestraUnaOrdenQueSoloTieneLaBase() {
        String id = crearOrdenDelPasajero();
        // With the model's draft and service list emptied, the screen must build its view from the
        // stored order alone. It titles the order "Servicio 1" and hides the continue button.
        Modelo.getInstance().currentService = new Servicio();
        Modelo.getInstance().servicios.clear();
        Activity confirmar = abrir(ConfirmarServicio.class, conId(ConfirmarServicio.class, id));
        assertEquals("Servicio 1", texto(confirmar, R.id.titulo));
        assertEquals("Carrera 7 32-16", texto(confirmar, R.id.dirOrigen));
        assertEquals(View.GONE, confirmar.findViewById(R.id.btnContinuar).getVisibility());
    }

    @Test
    public void programarGuardaFechaYHoraYConfirma() {
        Servicios mapa = mapaConOrigenYDestino();
        clic(mapa, R.id.programar);
        Activity programar = abrir(ProgramarServicio.class, siguiente(home.get(), ProgramarServicio.class));
        ((DatePicker) programar.findViewById(R.id.fecha)).updateDate(2030, 0, 15);
        TimePicker hora = (TimePicker) programar.findViewById(R.id.hora);
        hora.setCurrentHour(9);
        hora.setCurrentMinute(30);
        programar.findViewById(R.id.btnContinuar).performClick();
        esperar();
        String borrador = "usuarios/" + UID + "/currentService/";
        assertEquals("2030-01-15", leer(borrador + "fechaEnOrigen"));
        assertEquals("09:30", leer(borrador + "horaEnOrigen"));
        assertEquals(false, leer(borrador + "pedirYa"));
        // Scheduling only fills the draft; no order exists until ConfirmarServicio's button is
        // pressed.
        assertNull(leer("ordenes"));
        Intent c = siguiente(programar, ConfirmarServicio.class);
        assertEquals("CURRENT", c.getStringExtra("IDSERVICIO"));
        Activity confirmar = abrir(ConfirmarServicio.class, c);
        assertEquals("Recoger 2030-01-15 09:30", texto(confirmar, R.id.fecha));
        confirmar.findViewById(R.id.btnContinuar).performClick();
        esperar();
        Map<String, Object> orden = unicaOrden();
        assertEquals(false, orden.get("pedirYa"));
        assertEquals("2030-01-15", orden.get("fechaEnOrigen"));
        assertEquals("09:30", orden.get("horaEnOrigen"));

        // an open trip needs its duration first
        mapa.getView().findViewById(R.id.swich_servicio_domcilio).performClick();
        clic(mapa, R.id.programar);
        // The missing duration stops the request with this message before ProgramarServicio is
        // started.
        assertEquals("Debes especificar la duración", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertNull(shadowOf(home.get()).getNextStartedActivity());
    }

    /** Splash, the home screen with a location fix (origin "Carrera 7 32-16") and a typed destination. */
    private Servicios mapaConOrigenYDestino() {
        // Location permission is granted before home starts, so the map can take the position
        // given below.
        permitirUbicacion();
        home = iniciar(NewHomeNav.class, siguiente(arrancar(), NewHomeNav.class));
        fijarUbicacion(4.61661, -74.06862);
        // The map fragment is taken as the first fragment of the home activity.
        Servicios mapa = (Servicios) home.get().getSupportFragmentManager().getFragments().get(0);
        EditText destino = (EditText) mapa.getView().findViewById(R.id.dirdestino);
        destino.setText("Calle 26 68-35");
        // IME_ACTION_DONE submits the typed destination, as the keyboard's done key would.
        destino.onEditorAction(EditorInfo.IME_ACTION_DONE);
        esperar();
        assertEquals("Carrera 7 32-16", ((EditText) mapa.getView().findViewById(R.id.direcion)).getText().toString());
        return mapa;
    }

    /** pideYa without immediate registration, then the accept button of ConfirmarServicio. */
    private ConfirmarServicio pedirYConfirmar() {
        clic(mapaConOrigenYDestino(), R.id.pideYa);
        Intent i = siguiente(home.get(), ConfirmarServicio.class);
        assertEquals("CURRENT", i.getStringExtra("IDSERVICIO"));
        assertNull(leer("ordenes"));
        ConfirmarServicio confirmar = abrir(ConfirmarServicio.class, i);
        confirmar.findViewById(R.id.btnContinuar).performClick();
        esperar();
        return confirmar;
    }

    private Activity arrancar() {
        return abrir(Splash.class, null);
    }

    /** An order of pasajero1 made by the app's own command from a filled draft, as pideYa does. */
    private String crearOrdenDelPasajero() {
        // Splash runs only when no uid is loaded yet, so a second call in the same test reuses the
        // session and draft.
        if (Modelo.getInstance().uid == null) {
            arrancar();
        }
        Servicio s = Modelo.getInstance().currentService;
        s.origen = "Bogotá";
        s.destino = "Bogotá";
        s.direccionOrigen = "Carrera 7 32-16";
        s.direccionDestino = "Calle 26 68-35";
        s.ubiOrigen = new Ubicacion();
        s.ubiOrigen.latitud = 4.6166;
        s.ubiOrigen.longitud = -74.0686;
        s.pedirYa = true;
        // The draft takes the new order's id, as after pide ya, so screens opened with "CURRENT"
        // refer to this order.
        s.id = crearOrden();
        return s.id;
    }

    private static Intent conId(Class<?> clase, String id) {
        // The order id travels in the IDSERVICIO extra, which the waiting and confirmation screens
        // are opened with.
        return new Intent(RuntimeEnvironment.getApplication(), clase).putExtra("IDSERVICIO", id);
    }

    private static void clic(Servicios mapa, int id) {
        mapa.getView().findViewById(id).performClick();
        // Each click is followed by esperar, so writes and callbacks finish before any assertion.
        esperar();
    }

    private static String texto(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> unicaOrden() {
        // Reads the whole ordenes node and requires exactly one order, whose id field must equal
        // its key.
        Map<String, Object> ordenes = (Map<String, Object>) leer("ordenes");
        assertNotNull("no se creó la orden", ordenes);
        assertEquals(1, ordenes.size());
        Map.Entry<String, Object> e = ordenes.entrySet().iterator().next();
        Map<String, Object> orden = (Map<String, Object>) e.getValue();
        assertEquals(e.getKey(), orden.get("id"));
        return orden;
    }

    private static void responder(int boton) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(boton).performClick();
        esperar();
    }

    private static View botonConTexto(View v, String texto) {
        // Depth-first search that returns the first Button, in child order, whose text equals
        // texto exactly, or null when there is none.
        if (v instanceof Button && texto.equals(((Button) v).getText().toString())) {
            return v;
        }
        for (int k = 0; v instanceof ViewGroup && k < ((ViewGroup) v).getChildCount(); k++) {
            View hallado = botonConTexto(((ViewGroup) v).getChildAt(k), texto);
            if (hallado != null) {
                return hallado;
            }
        }
        return null;
    }

    @Test
    public void esperaCerradaNoMarcaNoAtendido() {
        String id = crearOrdenDelPasajero();
        // The waiting screen is destroyed before the two minutes pass, so its timeout must not
        // mark the order NoAtendido.
        iniciar(EsperarConfirmacion.class, conId(EsperarConfirmacion.class, id)).pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2));
        esperar();
        assertEquals("NoAsignado", leer("ordenes/" + id + "/estado"));
    }
}
