/*
 * Drives the passenger's follow-up screens end to end under Robolectric. Each test starts the app
 * through Splash and writes orders and driver positions into the seeded database as the other side
 * would. It then opens a screen with the order's id in the Intent and checks texts, icons,
 * dialogs, the map route, stored states and the next screen started. The immediate and scheduled
 * screens are tested for state changes, cancels by passenger and driver, and the rating prompt.
 * The list shows only this passenger's live orders, and the detail screen stores the rating in
 * history. The helpers at the end build order maps and read views and dialogs; pulsar drains the
 * looper after each tap.
 */
package tapp.pasajero;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import tapp.pasajero.Clases.Modelo;
import tapp.pasajero.Clases.Servicio;
import tapp.pasajero.Comandos.CmdOrden;
import tapp.pasajero.auto.EsperarConfirmacion;
import tapp.pasajero.auto.UbicacionConductorDos;
import tapp.pasajero.servicio.ConfirmarServicio;
import tapp.pasajero.servicio.UbicacionConductor;
import tapp.pasajero.servicio.listados.ListaServicios;
import tapp.pasajero.sistema.Utility;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Following a service: the screens of an immediate and of a scheduled service, the
 * list of active services and the details with the rating. Orders are written to the database the
 * way the driver side would, the model is filled by the app's own listeners.
 */
public class SeguimientoTest extends PruebaBase {

    @Test
    public void inmediatoMuestraEstadoConductorRutaLlamadaYDetalles() {
        arrancar();
        // Written before the screen opens, so its first load finds the order.
        escribir("ordenes/o1", orden(true, "Asignado", 101));
        UbicacionConductorDos a = abrir(UbicacionConductorDos.class, "IDSERVICIO", "o1");
        assertEquals("Asignado", texto(a, R.id.titulo));
        // The state sets both the title and the icon resource.
        assertEquals(R.drawable.estado_confirmado_i5, icono(a, R.id.img_estado));
        assertEquals("Carlos Pérez", texto(a, R.id.nombre));
        assertEquals("Placa: ABC123", texto(a, R.id.placa));

        // State and driver position change while the screen is open, and its listeners update the
        // title and the map.
        escribir("ordenes/o1/estado", "En Camino");
        escribir("conductores/cond1/ubicacion", ubicacion(4.6300, -74.0800));
        assertEquals("¡Tu servicio ya está en camino!", texto(a, R.id.titulo));
        GoogleMap mapa = mapa(a.getSupportFragmentManager(), R.id.map);
        // A single route runs from the driver's position (first point) to the pickup at ubiOrigen
        // (last point).
        assertEquals(1, mapa.getPolylines().size());
        List<LatLng> ruta = mapa.getPolylines().get(0).getPoints();
        assertEquals(4.6300, ruta.get(0).latitude, 1e-4);
        assertEquals(4.6166, ruta.get(ruta.size() - 1).latitude, 1e-4);

        boton(a, "Llamar").performClick();
        // The call button starts a dial intent with the driver's number rather than placing the
        // call.
        Intent llamada = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, llamada.getAction());
        assertEquals("tel:3109876543", llamada.getDataString());
        boton(a, "Ver detalles").performClick();
        // The dial intent was already taken off the queue above, so the next start is the details
        // screen.
        Intent detalles = siguiente(a, ConfirmarServicio.class);
        assertEquals("o1", detalles.getStringExtra("IDSERVICIO"));
    }

    // The draft is another trip, in Ibagué: the order's screens keep the order's own fare.
    @Test
    public void inmediatoYSuDetalleMuestranLaTarifaDeLaOrden() {
        arrancar();
        Servicio borrador = Modelo.getInstance().currentService;
        borrador.origen = "Ibagué";
        borrador.distanciaConduciendo = 1000;
        Map<String, Object> o = orden(true, "Asignado", 114);
        o.put("distanciaConduciendo", 5200);
        o.put("tiempoConduciendoEnSegudos", 1200);
        escribir("ordenes/o1", o);
        // Bogotá's table: 3900 + 65 x 100 + 40 x 100
        UbicacionConductorDos a = abrir(UbicacionConductorDos.class, "IDSERVICIO", "o1");
        assertEquals("Valor aproximado: $14.400", texto(a, R.id.tarifa));
        // Ibagué, the draft's city, has no surcharges, so the 4500 shows that the surcharge text
        // also follows the order's Bogotá origin.
        assertTrue(texto(a, R.id.recargos).contains("$4.500"));
        ConfirmarServicio c = abrir(ConfirmarServicio.class, "IDSERVICIO", "o1");
        // The details screen shows the same amount without the label.
        assertEquals("$14.400", texto(c, R.id.valor));
    }

    @Test
    public void inmediatoCancelarYaAsignadoSeCuentaYSeNiegaTrasElPuntoDeRecogida() {
        arrancar();
        Map<String, Object> o = orden(true, "En Camino", 102);
        // Once the driver has sent the pickup point, cancelling is refused and the state stays as
        // it is.
        o.put("envioPuntoRecogida", true);
        escribir("ordenes/o1", o);
        // Written as an int. After the cancel it reads back as Long 2, so the counter grew from
        // the stored 1.
        escribir("usuarios/pasajero1/cancelaciones/cantidadDeServiciosAsignadosCancelados", 1);
        UbicacionConductorDos a = abrir(UbicacionConductorDos.class, "IDSERVICIO", "o1");
        boton(a, "Cancelar servicio").performClick();
        assertEquals("Ya no puedes Cancelar éste servicio", mensaje(dialogo()));
        assertEquals("En Camino", leer("ordenes/o1/estado"));

        // With the flag cleared, the same button asks for confirmation instead.
        escribir("ordenes/o1/envioPuntoRecogida", false);
        boton(a, "Cancelar servicio").performClick();
        pulsar(dialogo(), DialogInterface.BUTTON_POSITIVE);
        assertTrue(a.isFinishing());
        // An immediate order cancelled by the passenger stays under ordenes with the new state.
        // The scheduled case below moves it to historial instead.
        assertEquals("CanceladoPorUsuario", leer("ordenes/o1/estado"));
        String cancelaciones = "usuarios/pasajero1/cancelaciones/";
        assertEquals(2L, leer(cancelaciones + "cantidadDeServiciosAsignadosCancelados"));
        // 2 is the seed's minimum for assigned services: the minimum sanction starts.
        assertEquals(true, leer(cancelaciones + "sancionMinimaPorCancelarEnServicioAsignado"));
    }

    @Test
    public void inmediatoCancelacionDelConductorBuscaOtroConductor() {
        arrancar();
        escribir("ordenes/o1", orden(true, "CanceladoPorConductor", 103));
        UbicacionConductorDos a = abrir(UbicacionConductorDos.class, "IDSERVICIO", "o1");
        // The dialog appears on opening, from the state already stored.
        AlertDialog d = dialogo();
        assertNotNull("no se preguntó por otro conductor", d);
        assertEquals("¡Lo sentimos!", shadowOf(d).getTitle().toString());
        pulsar(d, DialogInterface.BUTTON_POSITIVE);
        // Accepting puts the order back to NoAsignado and hands the same id to the waiting screen.
        assertEquals("NoAsignado", leer("ordenes/o1/estado"));
        Intent espera = siguiente(a, EsperarConfirmacion.class);
        assertEquals("o1", espera.getStringExtra("IDSERVICIO"));
    }

    @Test
    public void inmediatoCancelacionDelConductorSinBuscarOtroVaAlHistorial() {
        arrancar();
        escribir("ordenes/o1", orden(true, "CanceladoPorConductor", 104));
        UbicacionConductorDos a = abrir(UbicacionConductorDos.class, "IDSERVICIO", "o1");
        assertEquals("Conductor canceló servicio", texto(a, R.id.titulo));
        // Declining closes the screen and moves the order to historial with the driver's cancel
        // kept as its state.
        pulsar(dialogo(), DialogInterface.BUTTON_NEGATIVE);
        assertTrue(a.isFinishing());
        assertNull(leer("ordenes/o1"));
        assertEquals("CanceladoPorConductor", leer("historial/o1/estado"));
    }

    @Test
    public void inmediatoFinalizadoPideCalificacion() {
        arrancar();
        escribir("ordenes/o1", orden(true, "Transportando", 105));
        UbicacionConductorDos a = abrir(UbicacionConductorDos.class, "IDSERVICIO", "o1");
        // The move to historial happens while the screen is open, and the screen answers it with
        // the rating prompt.
        CmdOrden.moverServicioAHistorico("o1", "Finalizado");
        esperar();
        AlertDialog d = dialogo();
        assertNotNull(d);
        assertEquals("Servicio Finalizado", shadowOf(d).getTitle().toString());
        pulsar(d, DialogInterface.BUTTON_POSITIVE);
        Intent info = siguiente(a, InformacionDelServicioDetallada.class);
        // The rating screen receives the id under the extra "id", not "IDSERVICIO".
        assertEquals("o1", info.getStringExtra("id"));
        assertTrue(a.isFinishing());
    }

    @Test
    public void programadoCancelarSoloAntesDelTiempoParaCancelar() {
        arrancar();
        // With pickup 10 minutes away, it is too late to cancel.
        escribir("ordenes/o3", programada("Asignado", 106, 10));
        UbicacionConductor a = abrir(UbicacionConductor.class, "IDSERVICIO", "o3");
        assertEquals("Servicio 106", texto(a, R.id.titulo));
        a.findViewById(R.id.btnCancelar).performClick();
        assertEquals("Ya no puedes Cancelar éste servicio", mensaje(dialogo()));

        // The whole order is rewritten with pickup 180 minutes away while the screen stays open,
        // and the same button now asks for confirmation.
        escribir("ordenes/o3", programada("Asignado", 106, 180));
        a.findViewById(R.id.btnCancelar).performClick();
        pulsar(dialogo(), DialogInterface.BUTTON_POSITIVE);
        assertTrue(a.isFinishing());
        assertNull(leer("ordenes/o3"));
        // A scheduled order cancelled by the passenger leaves ordenes for historial.
        assertEquals("CanceladoPorUsuario", leer("historial/o3/estado"));
    }

    @Test
    public void programadoFinalizadoPideCalificacion() {
        arrancar();
        escribir("ordenes/o3", programada("En Camino", 107, 60));
        // Paused and resumed before anything changes, so the updates below must reach listeners
        // that live on after a resume.
        UbicacionConductor a = iniciar(UbicacionConductor.class, intent(UbicacionConductor.class, "IDSERVICIO", "o3"))
                .pause().resume().get();
        escribir("conductores/cond1/ubicacion", ubicacion(4.6300, -74.0800));
        GoogleMap mapa = mapa(a.getSupportFragmentManager(), R.id.map2);
        // The route's first point is the driver's position, as on the immediate screen.
        assertEquals(4.6300, mapa.getPolylines().get(0).getPoints().get(0).latitude, 1e-4);
        escribir("ordenes/o3/estado", "Finalizado");
        assertEquals("Finalizado", texto(a, R.id.estado));
        AlertDialog d = dialogo();
        assertNotNull(d);
        assertEquals("Servicio Finalizado", shadowOf(d).getTitle().toString());
        pulsar(d, DialogInterface.BUTTON_POSITIVE);
        Intent info = siguiente(a, InformacionDelServicioDetallada.class);
        assertEquals("o3", info.getStringExtra("id"));
    }

    // A change of another of the passenger's services must not take over this screen.
    @Test
    public void programadoIgnoraLosCambiosDeOtroServicio() {
        arrancar();
        escribir("ordenes/o3", programada("Asignado", 108, 60));
        escribir("ordenes/o4", programada("Asignado", 109, 120));
        UbicacionConductor a = abrir(UbicacionConductor.class, "IDSERVICIO", "o3");
        assertEquals("Servicio 108", texto(a, R.id.titulo));
        escribir("ordenes/o4/estado", "Finalizado");
        assertEquals("Servicio 108", texto(a, R.id.titulo));
        assertEquals("Asignado", texto(a, R.id.estado));
        assertNull(dialogo());
    }

    @Test
    public void listaMuestraLosServiciosActivosYAbreSuSeguimiento() {
        arrancar();
        escribir("ordenes/o1", orden(true, "NoAsignado", 110));
        escribir("ordenes/o3", programada("Asignado", 111, 60));
        // This order has the same shape but another passenger's id, so it is left out and two rows
        // show.
        Map<String, Object> ajena = orden(true, "Asignado", 112);
        ajena.put("idPasajero", "otro");
        escribir("ordenes/o9", ajena);
        ActivityController<ListaServicios> c = iniciar(ListaServicios.class, intent(ListaServicios.class, "x", ""));
        ListaServicios a = c.get();
        ListView lista = (ListView) a.findViewById(R.id.lista);
        assertEquals(2, lista.getChildCount());
        // After pause and resume the list still follows the database: a new order raises the
        // adapter count to 3.
        c.pause().resume();
        escribir("ordenes/o2", orden(true, "NoAsignado", 113));
        assertEquals(3, lista.getAdapter().getCount());
        // Deleting o2 brings the list back to the two orders whose rows are checked next.
        escribir("ordenes/o2", null);
        String fila0 = textoFila(lista, 0);
        // Row 0 is the immediate NoAsignado order: the title with its consecutive number, origin
        // -> destination, and the state shown as "buscando conductor".
        assertTrue(fila0, fila0.startsWith("Servicio 110") && fila0.contains("Bogotá -> Ibagué")
                && fila0.contains("buscando conductor"));
        assertTrue(textoFila(lista, 1).contains("asignado"));

        // An immediate order opens UbicacionConductorDos and a scheduled one opens
        // UbicacionConductor, each with the order's id.
        lista.performItemClick(lista.getChildAt(0), 0, 0);
        Intent uno = siguiente(a, UbicacionConductorDos.class);
        assertEquals("o1", uno.getStringExtra("IDSERVICIO"));
        lista.performItemClick(lista.getChildAt(1), 1, 1);
        Intent dos = siguiente(a, UbicacionConductor.class);
        assertEquals("o3", dos.getStringExtra("IDSERVICIO"));
    }

    @Test
    public void detalleMuestraElServicioYGuardaLaCalificacion() {
        arrancar();
        // The detail screen reads from historial, with its id under the extra "id".
        escribir("historial/h1", orden(true, "Finalizado", 113));
        InformacionDelServicioDetallada a = abrir(InformacionDelServicioDetallada.class, "id", "h1");
        assertEquals("Servicio 113", texto(a, R.id.titulo));
        // The state is shown in lower case.
        assertEquals("finalizado", texto(a, R.id.estado));
        assertEquals("Carrera 7 32-16", texto(a, R.id.dirOrigen));
        assertEquals("Conductor: Carlos Pérez", texto(a, R.id.conductor));

        ((RatingBar) a.findViewById(R.id.estrellas)).setRating(4);
        ((EditText) a.findViewById(R.id.observacion)).setText("Muy amable");
        // Four stars and a note, followed by the Calificar tap, store a rating map under the
        // historial entry and close the screen.
        a.findViewById(R.id.btnCalificar).performClick();
        esperar();
        assertTrue(a.isFinishing());
        @SuppressWarnings("unchecked")
        Map<String, Object> cal = (Map<String, Object>) leer("historial/h1/calificacion");
        assertNotNull(cal);
        assertEquals(4.0, ((Number) cal.get("valor")).doubleValue(), 0.001);
        assertEquals("Muy amable", cal.get("obervacion"));
        assertEquals(UID, cal.get("pasajero"));
        assertNotNull(cal.get("fecha"));
        // timestamp is stored as a whole number and read back as Long, while fecha only has to be
        // present.
        assertTrue(cal.get("timestamp") instanceof Long);
    }

    // ---- helpers ----

    /** Splash loads what the app needs (uid, parametros, passenger, company), as on start. */
    private void arrancar() {
        Robolectric.buildActivity(Splash.class).setup();
        // The loop after this idle empties the queue of activities Splash started, so siguiente in
        // a test only sees starts from the screen under test.
        esperar();
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) ;
    }

    private static <T extends Activity> T abrir(Class<T> clase, String extra, String valor) {
        // Shortcut for a screen opened with one string extra.
        return abrir(clase, intent(clase, extra, valor));
    }

    private static Intent intent(Class<? extends Activity> clase, String extra, String valor) {
        return new Intent(RuntimeEnvironment.getApplication(), clase).putExtra(extra, valor);
    }

    /**
     * Builds an order of pasajero1 with driver cond1, Bogotá to Ibagué, picking up at ubiOrigen.
     * pedirYa true marks an immediate order and false a scheduled one. The consecutive number
     * becomes the "Servicio N" title.
     */
    private static Map<String, Object> orden(boolean pedirYa, String estado, long consecutivo) {
        Map<String, Object> o = new HashMap<>();
        o.put("idPasajero", UID);
        o.put("pedirYa", pedirYa);
        o.put("estado", estado);
        o.put("idConductor", "cond1");
        o.put("cosecutivoOrden", consecutivo);
        o.put("origen", "Bogotá");
        o.put("destino", "Ibagué");
        o.put("direccionOrigen", "Carrera 7 32-16");
        o.put("direccionDestino", "Calle 10 3-76");
        o.put("ubiOrigen", ubicacion(4.6166, -74.0686));
        return o;
    }

    /** A scheduled order whose pickup is the given minutes from now. */
    private static Map<String, Object> programada(String estado, long consecutivo, int minutos) {
        // The minutes are multiplied as a long.
        Date recogida = new Date(System.currentTimeMillis() + minutos * 60000L);
        Map<String, Object> o = orden(false, estado, consecutivo);
        o.put("fechaEnOrigen", Utility.convertDateToString(recogida));
        // Only hour and minute are kept, so the pickup rounds down to the minute. For example,
        // programada with 10 lies at most 10 minutes ahead.
        o.put("horaEnOrigen", new SimpleDateFormat("HH:mm", Locale.US).format(recogida));
        return o;
    }

    private static Map<String, Object> ubicacion(double lat, double lng) {
        Map<String, Object> u = new HashMap<>();
        // Keys latitud and longitud, as in the Ubicacion fields.
        u.put("latitud", lat);
        u.put("longitud", lng);
        return u;
    }

    private static String texto(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static int icono(Activity a, int id) {
        // Returns the resource id the ImageView's drawable was created from, read through its
        // Robolectric shadow.
        return shadowOf(((ImageView) a.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    private static View boton(Activity a, String texto) {
        ArrayList<View> vistas = new ArrayList<>();
        // FIND_VIEWS_WITH_TEXT matches text that contains the string, ignoring case. The first
        // match in view order is taken, and no match throws IndexOutOfBoundsException.
        a.getWindow().getDecorView().findViewsWithText(vistas, texto, View.FIND_VIEWS_WITH_TEXT);
        return vistas.get(0);
    }

    private static String textoFila(ListView lista, int i) {
        View fila = lista.getChildAt(i);
        // Rows use the two standard text ids, and their texts are joined with a newline.
        return ((TextView) fila.findViewById(android.R.id.text1)).getText() + "\n"
                + ((TextView) fila.findViewById(android.R.id.text2)).getText();
    }

    private static AlertDialog dialogo() {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        // Only a dialog still showing counts, so one dismissed in an earlier step reads as none.
        return d != null && d.isShowing() ? d : null;
    }

    private static String mensaje(AlertDialog d) {
        return shadowOf(d).getMessage().toString();
    }

    private static void pulsar(AlertDialog d, int cual) {
        // Idle after the tap, so the database writes and screen starts it triggers have happened.
        d.getButton(cual).performClick();
        esperar();
    }

    // Taps before the order has loaded, a pause without a stop, the order removed under a position.
    @Test
    public void inmediatoAntesDeCargarTrasUnaPausaYBorrado() {
        arrancar();
        ActivityController<UbicacionConductorDos> c = iniciar(UbicacionConductorDos.class,
                intent(UbicacionConductorDos.class, "IDSERVICIO", "o1"));
        UbicacionConductorDos a = c.get();
        // Both taps come before o1 exists. "Ver detalles" still starts the details screen with the
        // Intent's id.
        a.didTapCancelarYaAsignado(null);
        a.didTapVerDetalles(null);
        assertEquals("o1", shadowOf(a).getNextStartedActivity().getStringExtra("IDSERVICIO"));
        escribir("ordenes/o1", orden(true, "Asignado", 115));
        // A pause and resume come before the first change, and the state update still reaches the
        // title afterwards.
        c.pause().resume();
        escribir("ordenes/o1/estado", "En Camino");
        assertEquals("¡Tu servicio ya está en camino!", texto(a, R.id.titulo));
        // The order is deleted, then a driver update arrives. The test passes if the screen
        // handles this without throwing.
        escribir("ordenes/o1", null);
        escribir("conductores/cond1/ubicacion", ubicacion(4.6300, -74.0800));
    }

    // The details keep to their own order, also after a pause; its messages get their rows' height.
    @Test
    public void detalleMideSusMensajesYSigueSoloSuOrden() {
        arrancar();
        Map<String, Object> m = new HashMap<>();
        m.put("texto", "Voy en camino");
        Map<String, Object> o = orden(true, "Asignado", 116);
        o.put("mensajes", Arrays.asList(m, m));
        escribir("ordenes/o1", o);
        escribir("ordenes/o2", orden(true, "Asignado", 117));
        ActivityController<ConfirmarServicio> c = iniciar(ConfirmarServicio.class, intent(ConfirmarServicio.class, "IDSERVICIO", "o1"));
        // The height is read right after start, so it is set during the screen's first load.
        assertTrue(c.get().findViewById(R.id.listaMensajes).getLayoutParams().height > 0);
        escribir("ordenes/o2/estado", "Transportando");
        assertNull(dialogo());
        c.pause().resume();
        escribir("ordenes/o1/estado", "Transportando");
        // The dialog's message carries o1's consecutive number 116, which ties it to this order.
        assertTrue(mensaje(dialogo()).contains("116"));
    }
}
