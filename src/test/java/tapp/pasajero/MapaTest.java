/*
 * Robolectric tests that open the Servicios map fragment inside NewHomeNav by way of Splash. They
 * act on its views, map and markers, and check both the screen text and what is saved under the
 * draft path. Data written with escribir plays the part of remote changes while the screen is
 * open. Option screens are either run with home paused and resumed around them, or replaced by
 * setting the draft directly between pause and resume. Every test begins with abrir or
 * abrirSinUbicacion, which set the home and pantalla fields that all view helpers read.
 */
package tapp.pasajero;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import tapp.pasajero.Clases.Modelo;
import tapp.pasajero.Clases.Servicio;
import tapp.pasajero.home.NewHomeNav;
import tapp.pasajero.pasajeros.AddPasajeros;
import tapp.pasajero.servicio.Duracion;
import tapp.pasajero.servicio.SetObservaciones;
import tapp.pasajero.servicio.VehiculosActivity;
import tapp.pasajero.servicio.listados.ListaServicios;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The map screen Servicios in home.NewHomeNav: failing fixes, typed and dragged ends with route and
 * fare, the city list's return, the open trip, the options, active services and approval.
 */
public class MapaTest extends PruebaBase {

    /**
     * Path prefix, ending in "/", of the test user's current service draft; leer(DRAFT + field)
     * reads back what the screen saved.
     */
    private static final String DRAFT = "usuarios/" + UID + "/currentService/";
    /**
     * Set by abrirSinUbicacion; helpers that use it before then hit null.
     */
    private ActivityController<NewHomeNav> home;
    private Servicios pantalla;

    @Test
    public void ubicacionSinDireccionValidaOFueraDeLasCiudades() {
        // The first position gives no usable address, so the problem dialog shows and the address
        // field stays empty.
        abrir(4.5, -74.2);
        assertEquals("Problema con tu ubicación", tituloDialogo());
        assertEquals("", texto(R.id.direcion));

        // the gps button takes the newest fix, in Medellín
        fijarUbicacion(6.2088, -75.5679);
        vista(R.id.gps1).performClick();
        esperar();
        assertEquals("Lo sentimos", tituloDialogo());
        assertEquals("Ibagué", texto(R.id.txt_ciudad_Inicio));
        assertEquals("Centro", texto(R.id.direcion));
        assertEquals("Ibagué", servicio().origen);
        assertEquals("Centro", servicio().direccionOrigen);
        assertNull(servicio().ubiOrigen);
        // Accepting the dialog is what clears the address again, as the next assertion checks.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        esperar();
        assertEquals("", texto(R.id.direcion));
    }

    /**
     * The flow: a typed origin, then a destination that cannot be placed, then a valid
     * destination. Only the valid destination yields two markers and a polyline running from the
     * origin to the destination.
     */
    @Test
    public void origenYDestinoEscritosTrazanRutaYTarifa() {
        abrir(4.61661, -74.06862);
        escribirYConfirmar(R.id.direcion, "Calle 26 68-35");
        assertEquals(new LatLng(4.6581, -74.1001), marca("Origen").getPosition());

        escribirYConfirmar(R.id.dirdestino, "Calle 99 1-1");
        // After the invalid address, no route and no destination location may remain.
        assertEquals("Geolocalización Invalida", tituloDialogo());
        assertTrue(mapa().getPolylines().isEmpty());
        assertNull(servicio().ubiDestino);

        escribirYConfirmar(R.id.dirdestino, "Avenida El Dorado 103-09");
        Servicio s = servicio();
        assertEquals(2, mapa().getMarkers().size());
        List<LatLng> ruta = mapa().getPolylines().get(0).getPoints();
        assertEquals(4.6581, ruta.get(0).latitude, 1e-4);
        assertEquals(4.6972, ruta.get(ruta.size() - 1).latitude, 1e-4);
        assertTrue(s.distanciaConduciendo > 0 && s.tiempoConduciendoEnSegudos > 0);
        assertEquals(s.distanciaConduciendo, leer(DRAFT + "distanciaConduciendo"));
        assertEquals("Avenida El Dorado 103-09", leer(DRAFT + "direccionDestino"));

        // Bogotá's table: banderazo 3900, 100 per 80 m and per 30 s, minimum 5700
        long valor = Math.max(3900 + s.distanciaConduciendo / 80 * 100 + s.tiempoConduciendoEnSegudos / 30 * 100, 5700);
        // Locale.GERMANY groups thousands with dots, so 16900 formats as "$16.900", the form the
        // screen uses.
        assertEquals("Valor aproximado: " + String.format(Locale.GERMANY, "$%,d", valor), texto(R.id.tarifa));
        String recargos = texto(R.id.tarifa2);
        // recargos is passed as the failure message so that a mismatch prints the whole text.
        assertTrue(recargos, recargos.contains("$2.500") && recargos.contains("$4.500") && recargos.contains("$900"));
        assertFalse(recargos, recargos.toLowerCase().contains("dominical"));
    }

    /**
     * Each end is moved by arrastrar, which sets the marker's position and then calls the map's
     * drag-end listener directly.
     */
    @Test
    public void arrastrarUnaMarcaRegeocodificaEseExtremo() {
        abrir(4.61661, -74.06862);
        escribirYConfirmar(R.id.dirdestino, "Calle 26 68-35");
        long antes = servicio().distanciaConduciendo;

        arrastrar("Destino", 4.6975, -74.1405);
        assertEquals("Avenida El Dorado 103-09", texto(R.id.dirdestino));
        assertEquals("Avenida El Dorado 103-09", leer(DRAFT + "direccionDestino"));
        assertTrue(servicio().distanciaConduciendo > antes);

        // The origin is dropped next to its old spot: ubiOrigen keeps the dropped 4.6580, while
        // the route still starts at the geocoded 4.6581.
        arrastrar("Origen", 4.6580, -74.1000);
        assertEquals("Calle 26 68-35", texto(R.id.direcion));
        assertEquals("Calle 26 68-35", leer(DRAFT + "direccionOrigen"));
        assertEquals(4.6580, servicio().ubiOrigen.latitud, 1e-6);
        assertEquals(4.6581, mapa().getPolylines().get(0).getPoints().get(0).latitude, 1e-4);
    }

    /**
     * Without location permission, choosing the destination city first still makes the typed
     * destination a draggable Destino marker.
     */
    @Test
    public void sinPermisoElDestinoEscritoSeArrastra() {
        abrirSinUbicacion();
        elegirCiudad(R.id.txt_ciudad_llegada, "DESTINO", "Bogotá");
        escribirYConfirmar(R.id.dirdestino, "Calle 26 68-35");
        arrastrar("Destino", 4.6975, -74.1405);
        assertEquals("Avenida El Dorado 103-09", texto(R.id.dirdestino));
    }

    @Test
    public void ciudadDeDestinoElegidaSeMuestraAlVolver() {
        abrir(4.61661, -74.06862);
        elegirCiudad(R.id.txt_ciudad_llegada, "DESTINO", "Girardot");
        assertEquals("Girardot", texto(R.id.txt_ciudad_llegada));
        assertEquals("Girardot", leer(DRAFT + "destino"));
    }

    /**
     * The city choice goes through ListaCiudadOrigenDestino. lastCiudad records which end was
     * picked last, and a later typed address is then placed in the new city.
     */
    @Test
    public void ciudadDeOrigenElegidaQuedaConLaUbicacionEncendida() {
        abrir(4.61661, -74.06862);
        assertEquals("Bogotá", texto(R.id.txt_ciudad_Inicio));
        elegirCiudad(R.id.txt_ciudad_Inicio, "ORIGEN", "Ibagué");
        assertEquals("Ibagué", texto(R.id.txt_ciudad_Inicio));
        assertEquals("Ibagué", leer(DRAFT + "origen"));
        assertEquals("ORIGEN", Modelo.getInstance().lastCiudad);

        escribirYConfirmar(R.id.direcion, "Calle 10 3-76");
        assertEquals(new LatLng(4.4389, -75.2322), marca("Origen").getPosition());
    }

    @Test
    public void servicioAbiertoPideSuDuracion() {
        abrir(4.61661, -74.06862);
        escribirYConfirmar(R.id.direcion, "Carrera 7 32-16");
        vista(R.id.swich_servicio_domcilio).performClick();
        esperar();
        assertTrue(servicio().abierto);
        assertEquals(true, leer(DRAFT + "abierto"));
        assertEquals("ABIERTO", texto(R.id.txt_ciudad_llegada));
        assertEquals(View.VISIBLE, vista(R.id.layDuracion).getVisibility());
        assertEquals(View.GONE, vista(R.id.dirdestino).getVisibility());

        vista(R.id.layDuracion).performClick();
        Intent i = siguiente(home.get(), Duracion.class);
        // home is paused before Duracion starts and resumed after it saves, which is the lifecycle
        // the map screen goes through when another screen covers it.
        home.pause();
        Duracion duracion = Robolectric.buildActivity(Duracion.class, i).setup().get();
        ((NumberPicker) duracion.findViewById(R.id.horas)).setValue(3);
        duracion.findViewById(R.id.btnGuardar).performClick();
        home.resume();
        esperar();
        assertEquals(true, leer(DRAFT + "abierto"));
        // Stored numbers are read back as Long, hence the long literal.
        assertEquals(3L, leer(DRAFT + "duracion"));
        assertEquals("3 horas", texto(R.id.duracion));
        assertEquals("ABIERTO", texto(R.id.txt_ciudad_llegada));
        assertEquals(View.GONE, vista(R.id.opcParadas).getVisibility());
        vista(R.id.txt_ciudad_llegada).performClick();
        // null means the tap on the destination city started no screen while the service is open.
        assertNull(shadowOf(home.get()).getNextStartedActivity());
        // Bogotá's servicioPorHora 32000 x 3
        assertEquals("Valor aproximado: $96.000", texto(R.id.tarifa));
    }

    @Test
    public void opcionesGrisesVerdesYSusPantallas() {
        abrir(4.61661, -74.06862);
        int[] iconos = {R.id.imgVehiculo, R.id.imgObservaciones, R.id.imgPasajeros, R.id.imgParadas};
        int[] grises = {R.drawable.img_vehiculo_gris, R.drawable.img_comentarios_gris, R.drawable.img_pasajeros_gris,
                R.drawable.img_paradas_gris};
        int[] verdes = {R.drawable.img_vehiculo_verde, R.drawable.img_comentarios_verde, R.drawable.img_pasajeros_verde,
                R.drawable.img_paradas_verde};
        for (int i = 0; i < 4; i++) {
            assertEquals(grises[i], imagen(iconos[i]));
        }
        assertEquals(VehiculosActivity.class.getName(), abreAlTocar(R.id.opcVehiculo));
        assertEquals(SetObservaciones.class.getName(), abreAlTocar(R.id.opcObservaciones));
        assertEquals(AddPasajeros.class.getName(), abreAlTocar(R.id.opcPasajeros));
        assertEquals(ListaCiudadRutas.class.getName(), abreAlTocar(R.id.opcParadas));

        // what the option screens leave in the draft
        home.pause();
        // The draft is changed while home is paused, so only the resume can turn the icons green.
        Servicio s = servicio();
        s.tipoVehiculo = "Camioneta";
        s.observaciones = "Con mascota";
        s.pasajeros.add("Ana Ruiz");
        s.paradas.add("Girardot");
        home.resume();
        esperar();
        for (int i = 0; i < 4; i++) {
            assertEquals(verdes[i], imagen(iconos[i]));
        }
        assertEquals("Camioneta", texto(R.id.txtVehiculo));
    }

    @Test
    public void opcionesSegunParametros() {
        // The parameter flags are written before abrir, so they are already in place when the
        // screen opens.
        escribir("parametros/hasParadasServicio", false);
        escribir("parametros/hasObservaciones", false);
        escribir("parametros/hasServiciosAbiertos", false);
        abrir(4.61661, -74.06862);
        assertEquals(View.GONE, vista(R.id.opcParadas).getVisibility());
        assertEquals(View.GONE, vista(R.id.espacioParadas).getVisibility());
        assertEquals(View.GONE, vista(R.id.opcObservaciones).getVisibility());
        assertEquals(View.VISIBLE, vista(R.id.opcVehiculo).getVisibility());
        assertEquals(View.GONE, vista(R.id.swich_servicio_domcilio).getVisibility());
    }

    @Test
    public void serviciosActivosPintanLaCabeza() {
        abrir(4.61661, -74.06862);
        assertEquals(View.GONE, vista(R.id.layerrojo).getVisibility());
        assertEquals(color(R.color.verdeLima), colorCabeza());

        // Only o1 belongs to UID; o2 belongs to another passenger and must not count, so the badge
        // shows 1.
        escribir("ordenes/o1", orden(UID));
        escribir("ordenes/o2", orden("otroPasajero"));
        assertEquals(View.VISIBLE, vista(R.id.layerrojo).getVisibility());
        assertEquals(color(R.color.naranja), colorCabeza());
        assertEquals("1", texto(R.id.numeroNoti));
        assertEquals("¡ Tienes 1 servicio activo!", texto(R.id.numero_orden));

        // Writing null removes o1, so the count returns to 0 and the red bar hides.
        escribir("ordenes/o1", null);
        assertEquals(View.GONE, vista(R.id.layerrojo).getVisibility());
        assertEquals("0", texto(R.id.numeroNoti));
    }

    @Test
    public void aprobacionCambiaRelojYBotones() {
        abrir(4.61661, -74.06862);
        // The approval state changes while the screen is open, and the clock icon, the buttons and
        // the btnreloj tap all follow it without reopening the screen.
        escribir("usuarios/" + UID + "/estado", "pendiente");
        assertEquals(R.drawable.btn_pendiente, imagen(R.id.btnreloj));
        assertEquals(View.GONE, vista(R.id.pideYa).getVisibility());
        assertEquals(View.GONE, vista(R.id.programar).getVisibility());
        vista(R.id.btnreloj).performClick();
        assertEquals("Registro en validación", tituloDialogo());
        assertNull(shadowOf(home.get()).getNextStartedActivity());

        escribir("usuarios/" + UID + "/estado", "aprobado");
        assertEquals(R.drawable.btn_servicios_blanco_60_i5, imagen(R.id.btnreloj));
        assertEquals(View.VISIBLE, vista(R.id.pideYa).getVisibility());
        assertEquals(View.VISIBLE, vista(R.id.programar).getVisibility());
        assertEquals(ListaServicios.class.getName(), abreAlTocar(R.id.btnreloj));
    }

    /** Splash, then the home screen with fine location granted and one fix at (lat, lng). */
    private void abrir(double lat, double lng) {
        permitirUbicacion();
        abrirSinUbicacion();
        fijarUbicacion(lat, lng);
    }

    private void abrirSinUbicacion() {
        Splash splash = Robolectric.buildActivity(Splash.class).setup().get();
        esperar();
        // home is started with the intent Splash sent, so it gets whatever extras Splash added.
        home = iniciar(NewHomeNav.class, shadowOf(splash).getNextStartedActivity());
        // The map fragment is taken as the first fragment that NewHomeNav's manager holds.
        pantalla = (Servicios) home.get().getSupportFragmentManager().getFragments().get(0);
    }

    /** Taps that city field, picks the city in ListaCiudadOrigenDestino and comes back to the map. */
    private void elegirCiudad(int campo, String tipo, String ciudad) {
        vista(campo).performClick();
        Intent lista = siguiente(home.get(), ListaCiudadOrigenDestino.class);
        // The CIUDAD extra tells the list which end, ORIGEN or DESTINO, is being chosen.
        assertEquals(tipo, lista.getStringExtra("CIUDAD"));

        home.pause();
        ListaCiudadOrigenDestino ciudades = abrir(ListaCiudadOrigenDestino.class, lista);
        // The tap goes to the row whose text1 equals the city name.
        tocar((ListView) ciudades.findViewById(R.id.lista), android.R.id.text1, ciudad);
        assertTrue(ciudades.isFinishing());
        home.resume();
        esperar();
    }

    private GoogleMap mapa() {
        return mapa(pantalla.getChildFragmentManager(), R.id.map2);
    }

    /**
     * Markers are found by their tag, "Origen" or "Destino"; a missing tag fails the test with the
     * tag's name.
     */
    private Marker marca(String tag) {
        for (Marker marker : mapa().getMarkers()) {
            if (tag.equals(marker.getTag())) {
                return marker;
            }
        }
        throw new AssertionError("no hay marca " + tag);
    }

    private void arrastrar(String tag, double lat, double lng) {
        Marker marker = marca(tag);
        marker.setPosition(new LatLng(lat, lng));
        mapa().getOnMarkerDragListener().onMarkerDragEnd(marker);
        esperar();
    }

    private void escribirYConfirmar(int id, String texto) {
        TextView campo = (TextView) vista(id);
        campo.setText(texto);
        // IME_ACTION_DONE plays the keyboard's done key, which is what confirms a typed address.
        campo.onEditorAction(EditorInfo.IME_ACTION_DONE);
        esperar();
    }

    private String abreAlTocar(int id) {
        vista(id).performClick();
        // getNextStartedActivity consumes each intent it returns, so consecutive calls check
        // consecutive taps.
        return shadowOf(home.get()).getNextStartedActivity().getComponent().getClassName();
    }

    private View vista(int id) {
        return pantalla.getView().findViewById(id);
    }

    private String texto(int id) {
        return ((TextView) vista(id)).getText().toString();
    }

    private int imagen(int id) {
        // Returns the resource id the drawable was created from, for comparison with the
        // R.drawable ids.
        return shadowOf(((ImageView) vista(id)).getDrawable()).getCreatedFromResId();
    }

    private int color(int id) {
        return ContextCompat.getColor(home.get(), id);
    }

    private int colorCabeza() {
        // The cast assumes the header background is a plain ColorDrawable.
        return ((ColorDrawable) vista(R.id.cabeza).getBackground()).getColor();
    }

    private static Servicio servicio() {
        return Modelo.getInstance().currentService;
    }

    /**
     * The order carries only three fields: the owning passenger, the state NoAsignado and the
     * origin city.
     */
    private static Map<String, Object> orden(String pasajero) {
        Map<String, Object> orden = new HashMap<>();
        orden.put("idPasajero", pasajero);
        orden.put("estado", "NoAsignado");
        orden.put("origen", "Bogotá");
        return orden;
    }
}
