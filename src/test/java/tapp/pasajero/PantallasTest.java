/*
 * Drives the passenger app's draft-editing screens under Robolectric. Each test checks both the
 * in-memory draft, Modelo's currentService, and its copy stored under the user's currentService
 * path. Most tests first run Splash through iniciar, so the shared Modelo singleton holds the
 * loaded passenger and draft, then open one screen, work its views and read the results back. The
 * last tests seed system flags or remove the signed-in uid, and check that Splash stays on screen
 * with a dialog instead of starting home.
 */
package tapp.pasajero;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import tapp.pasajero.Clases.Modelo;
import tapp.pasajero.Clases.Servicio;
import tapp.pasajero.Clases.Ubicacion;
import tapp.pasajero.home.NewHomeNav;
import tapp.pasajero.menu.Menu;
import tapp.pasajero.pasajeros.AddPasajeros;
import tapp.pasajero.servicio.Duracion;
import tapp.pasajero.servicio.SetObservaciones;
import tapp.pasajero.servicio.VehiculosActivity;
import tapp.pasajero.servicio.listados.ListaServicios;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The small screens of the draft (each opened as the app opens it, after Splash loaded the model)
 * and the branches where Splash stops.
 */
public class PantallasTest extends PruebaBase {

    /**
     * Database path of the passenger's draft service. The screen tests read fields under it to
     * show that a change was stored, not only held in memory.
     */
    private static final String BORRADOR = "usuarios/" + UID + "/currentService";

    @Test
    public void ciudadDeDestinoNoTocaElOrigen() {
        iniciar();
        Servicio serv = Modelo.getInstance().currentService;
        // The origin is set before the list opens, so the test can show that picking a destination
        // city leaves it untouched.
        serv.origen = "Bogotá";
        serv.ubiOrigen = new Ubicacion();
        // The CIUDAD extra "DESTINO" puts the list in destination mode, and the screen also
        // records that mode in Modelo.lastCiudad.
        Activity lista = abrir(ListaCiudadOrigenDestino.class,
                new Intent().putExtra("CIUDAD", "DESTINO"));
        tocar((ListView) lista.findViewById(R.id.lista), android.R.id.text1, "Girardot");
        assertEquals("Girardot", leer(BORRADOR + "/destino"));
        assertEquals("Bogotá", serv.origen);
        assertNotNull(serv.ubiOrigen);
        assertEquals("DESTINO", Modelo.getInstance().lastCiudad);
    }

    @Test
    public void paradasSeAgreganEnOrdenYSeQuitan() {
        iniciar();
        Activity act = abrir(ListaCiudadRutas.class, null);
        ListView ciudades = (ListView) act.findViewById(R.id.listaCiudades);
        ListView paradas = (ListView) act.findViewById(R.id.listaParadas);
        // Three cities tapped in order become three stops. getRuta joins them with " - " in tap
        // order, so the route reads "Girardot - Bogotá - Ibagué".
        tocar(ciudades, android.R.id.text1, "Girardot");
        tocar(ciudades, android.R.id.text1, "Bogotá");
        tocar(ciudades, android.R.id.text1, "Ibagué");
        Servicio serv = Modelo.getInstance().currentService;
        assertEquals("Girardot - Bogotá - Ibagué", serv.getRuta());
        // Tapping a stop in the second list removes it from the draft, from that list's adapter
        // and from the stored paradas, and the other two keep their order.
        tocar(paradas, android.R.id.text1, "Bogotá");
        assertEquals(Arrays.asList("Girardot", "Ibagué"), serv.paradas);
        assertEquals(2, paradas.getAdapter().getCount());
        assertEquals(Arrays.asList("Girardot", "Ibagué"), leer(BORRADOR + "/paradas"));
    }

    @Test
    public void duracionGuardaLasHorasDelServicioAbierto() {
        iniciar();
        Servicio serv = Modelo.getInstance().currentService;
        // Marking the trip as open is what makes a duration required. After saving,
        // faltaConfigurarAbierto must turn false.
        serv.abierto = true;
        Activity act = abrir(Duracion.class, null);
        ((NumberPicker) act.findViewById(R.id.horas)).setValue(3);
        act.findViewById(R.id.btnGuardar).performClick();
        assertEquals("3 horas", serv.getDuracionCadena());
        assertFalse(serv.faltaConfigurarAbierto());
        // The picker's value 3 is stored as a number, comes back as the Long 3 and is shown as "3
        // horas".
        assertEquals(3L, leer(BORRADOR + "/duracion"));
        assertTrue(act.isFinishing());
    }

    @Test
    public void vehiculoTocadoQuedaMarcadoYGuardado() {
        iniciar();
        Activity act = abrir(VehiculosActivity.class, null);
        GridView grilla = (GridView) act.findViewById(R.id.grilla);
        assertEquals(Modelo.getInstance().getVehiculos().size(), grilla.getAdapter().getCount());
        tocar(grilla, R.id.texto, "Camioneta");
        // esperar lets the grid redraw after the selection before its cells are inspected.
        esperar();
        // Only the laid-out cell whose label is the tapped one may show its mark; every other
        // visible cell must hide it with GONE.
        for (int i = 0; i < grilla.getChildCount(); i++) {
            View celda = grilla.getChildAt(i);
            boolean esElTocado = ((TextView) celda.findViewById(R.id.texto)).getText().toString().equals("Camioneta");
            assertEquals(esElTocado ? View.VISIBLE : View.GONE, celda.findViewById(R.id.marca).getVisibility());
        }
        assertEquals("Camioneta", Modelo.getInstance().currentService.getTipoVehiculo());
        assertEquals("Camioneta", leer(BORRADOR + "/tipoVehiculo"));
    }

    @Test
    public void observacionesSeGuardan() {
        iniciar();
        Activity act = abrir(SetObservaciones.class, null);
        ((EditText) act.findViewById(R.id.observaciones)).setText("Llevo una maleta grande");
        act.findViewById(R.id.btnGuardar).performClick();
        assertTrue(Modelo.getInstance().currentService.hasObservaciones());
        assertEquals("Llevo una maleta grande", leer(BORRADOR + "/observaciones"));
        assertTrue(act.isFinishing());
    }

    @Test
    public void pasajerosSeAgreganSinVaciosYSeQuitan() {
        iniciar();
        Activity act = abrir(AddPasajeros.class, null);
        EditText nombre = (EditText) act.findViewById(R.id.nombre);
        View agregar = act.findViewById(R.id.btnAgregar);
        // The whitespace-only entry must be skipped, so four clicks add three names in the order
        // typed.
        for (String texto : new String[]{"Ana Ruiz", "   ", "Luis Mora", "Eva"}) {
            nombre.setText(texto);
            agregar.performClick();
        }
        Servicio serv = Modelo.getInstance().currentService;
        assertEquals("Ana Ruiz, Luis Mora, Eva", serv.getListaPasajerosCompleta());
        // Tapping a name in the list removes it both from the draft and from the stored pasajeros
        // list.
        tocar((ListView) act.findViewById(R.id.lista), android.R.id.text1, "Ana Ruiz");
        assertEquals("Luis Mora, Eva", serv.getListaPasajerosCompleta());
        assertEquals(Arrays.asList("Luis Mora", "Eva"), leer(BORRADOR + "/pasajeros"));
    }

    @Test
    public void menuMuestraPasajeroYEmpresaYAbreMisServiciosSoloAprobado() {
        iniciar();
        Activity act = abrir(Menu.class, null);
        assertEquals("Laura Gómez", ((TextView) act.findViewById(R.id.nombre)).getText().toString());
        assertEquals("Transportes Andinos", ((TextView) act.findViewById(R.id.empresa)).getText().toString());
        act.findViewById(R.id.btnServicios).performClick();
        // For the seeded, approved passenger, the button must start ListaServicios.
        Intent i = siguiente(act, ListaServicios.class);

        // the map screen's rule: not for a passenger who isn't approved
        Modelo.getInstance().pasajero.estado = "pendiente";
        // With estado set to "pendiente", the same button starts nothing and shows the "Registro
        // en validación" dialog instead.
        act.findViewById(R.id.btnServicios).performClick();
        assertNull(shadowOf(act).getNextStartedActivity());
        assertEquals("Registro en validación", tituloDialogo());
    }

    @Test
    public void splashTraeElBorradorGuardado() {
        // A draft written before Splash runs must be loaded into currentService. Its single stop
        // makes the route just "Girardot".
        Map<String, Object> borrador = new HashMap<>();
        borrador.put("origen", "Ibagué");
        borrador.put("tipoVehiculo", "Van Grande");
        borrador.put("paradas", Arrays.asList("Girardot"));
        escribir(BORRADOR, borrador);
        assertNotNull(iniciar());
        Servicio serv = Modelo.getInstance().currentService;
        assertEquals("Ibagué", serv.origen);
        assertEquals("Van Grande", serv.getTipoVehiculo());
        assertEquals("Girardot", serv.getRuta());
    }

    @Test
    public void splashSinUsuarioLoDiceYSeDetiene() {
        // Without this property no user is signed in for the test, so Splash must stop at the
        // no-session dialog and leave Modelo's uid null.
        System.clearProperty("firebase.auth.uid");
        Splash splash = Robolectric.buildActivity(Splash.class).setup().get();
        esperar();
        assertDetenido(splash, "No hay una sesión iniciada");
        assertNull(Modelo.getInstance().uid);
    }

    @Test
    public void splashConCapacidadCopadaSeDetiene() {
        // A true capacity flag must stop the start before home is opened.
        escribir("sistema/capacidadCopada", true);
        Splash splash = Robolectric.buildActivity(Splash.class).setup().get();
        esperar();
        assertDetenido(splash, "máxima capacidad");
    }

    @Test
    public void splashConActualizacionObligatoriaAbreElEnlace() {
        // the same version as the app's 1.0 does not stop the start, nor does a missing capacity flag
        escribir("sistema/capacidadCopada", null);
        // The mandatory flag alone stops nothing while the stored version matches the app's, so
        // iniciar still reaches home.
        escribir("sistema/updateMandatorio", true);
        assertNotNull(iniciar());
        // Raising the stored version to 2.0 makes a fresh Splash show the mandatory-update dialog.
        escribir("sistema/version", 2.0);
        Splash splash = Robolectric.buildActivity(Splash.class).setup().get();
        esperar();
        assertDetenido(splash, "nueva versión");
        // The dialog's positive button must open the store page for this package through an
        // ACTION_VIEW market link.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        esperar();
        Intent i = shadowOf(splash).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, i.getAction());
        assertEquals("market://details?id=tapp.pasajero", i.getDataString());
    }

    /** Runs Splash with the database as it is; returns the Intent it opened home with. */
    private static Intent iniciar() {
        // esperar lets Splash's asynchronous loading finish; siguiente then requires that Splash
        // started NewHomeNav.
        Splash splash = Robolectric.buildActivity(Splash.class).setup().get();
        esperar();
        Intent i = siguiente(splash, NewHomeNav.class);
        return i;
    }

    /** Clicks the laid-out row or cell whose view idTexto shows texto. */
    private static void assertDetenido(Splash splash, String texto) {
        // A stopped Splash has started no activity, is not finishing, and its latest alert dialog
        // is showing with a message that contains texto.
        assertNull(shadowOf(splash).getNextStartedActivity());
        assertFalse(splash.isFinishing());
        AlertDialog dialogo = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialogo.isShowing());
        assertTrue(shadowOf(dialogo).getMessage().toString().contains(texto));
    }
}
