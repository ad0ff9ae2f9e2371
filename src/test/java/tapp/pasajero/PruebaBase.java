/*
 * Builds and resets the shared world for the Robolectric tests of the passenger app. Before each
 * test it points the test database at the seed files and signs in the fixed uid. It also drops the
 * Modelo singleton and resets the geocoder shadow. The static helpers then act from the test's
 * thread. Each helper that touches the database, the map, a list or a screen's start ends by
 * draining the main looper through esperar. That way, listener answers, tasks and map callbacks
 * have run by the time the helper returns, and subclasses can call the helpers in sequence as a
 * user would act.
 */
package tapp.pasajero;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.AbsListView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.firebase.database.BaseDatosDePrueba;
import com.google.firebase.database.FirebaseDatabase;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;

import tapp.pasajero.Clases.Modelo;
import tapp.pasajero.Comandos.CmdOrden;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

/**
 * What every test starts from: the seed data of stubs/seed, the signed-in passenger pasajero1,
 * a new Modelo and the geocoder's own table.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowGeocoderTabla.class)
public abstract class PruebaBase {

    /**
     * Uid of the signed-in passenger. It is also the key under usuarios/ that subclasses read and
     * write.
     */
    protected static final String UID = "pasajero1";

    @Before
    public void reiniciarTodo() throws Exception {
        // Paths are made absolute from the current working directory, which must be the module
        // root for stubs/seed to be found. The three properties are set before the database reset
        // below.
        System.setProperty("firebase.database.seed", new File("stubs/seed/datos.json").getAbsolutePath());
        System.setProperty("firebase.storage.dir", new File("stubs/seed/storage").getAbsolutePath());
        System.setProperty("firebase.auth.uid", UID);
        BaseDatosDePrueba.reiniciar();
        // Sets Modelo's private static field instance to null by reflection, so a test never sees
        // a uid, draft or orders a previous test left in the model. getDeclaredField throws if the
        // field is renamed.
        Field instancia = Modelo.class.getDeclaredField("instance");
        instancia.setAccessible(true);
        instancia.set(null, null);
        ShadowGeocoderTabla.reiniciar();
    }

    /** Runs what is queued on the main looper (database answers, tasks, map callbacks). */
    protected static void esperar() {
        // Runs the tasks on the main looper that are due now. Work posted with a delay stays
        // queued.
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static Object leer(String ruta) {
        // A one-element array lets the anonymous listener hand a value out of a local that must
        // stay effectively final. The result stays null if the path is empty or onCancelled runs.
        final Object[] valor = new Object[1];
        FirebaseDatabase.getInstance().getReference(ruta).addListenerForSingleValueEvent(
                new com.google.firebase.database.ValueEventListener() {
                    @Override
                    public void onDataChange(com.google.firebase.database.DataSnapshot snap) {
                        // Firebase returns whole numbers as Long and child nodes as Map, which is
                        // why the tests compare against 5L or cast to Map.
                        valor[0] = snap.getValue();
                    }

                    @Override
                    public void onCancelled(com.google.firebase.database.DatabaseError error) {
                    }
                });
        // The listener answers on the main looper, so the value is only present after this idle.
        esperar();
        return valor[0];
    }

    protected static void escribir(String ruta, Object valor) {
        // Writing null removes the node, which the tests use to delete an order. The idle lets the
        // screens' listeners see the change before the next line runs.
        FirebaseDatabase.getInstance().getReference(ruta).setValue(valor);
        esperar();
    }

    /** Fine location granted and the GPS provider on, as a user who allows the app. */
    protected static void permitirUbicacion() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    }

    /** The device gets a good GPS fix at (lat, lng). */
    protected static void fijarUbicacion(double lat, double lng) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(lat);
        fix.setLongitude(lng);
        fix.setAccuracy(10);
        fix.setTime(System.currentTimeMillis());
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        // The shadow passes the fix to the listeners registered for its provider, and the idle
        // runs what they post.
        shadowOf(lm).simulateLocation(fix);
        esperar();
    }

    /** The stand-in map of the SupportMapFragment with that id. */
    protected static GoogleMap mapa(FragmentManager fragmentos, int id) {
        final GoogleMap[] mapa = new GoogleMap[1];
        ((SupportMapFragment) fragmentos.findFragmentById(id)).getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                mapa[0] = googleMap;
            }
        });
        esperar();
        return mapa[0];
    }

    /** Opens the screen with that Intent and lets it load. */
    protected static <T extends Activity> T abrir(Class<T> clase, Intent intent) {
        return iniciar(clase, intent).get();
    }

    /** As abrir, keeping the controller for the screen's later lifecycle steps. */
    protected static <T extends Activity> ActivityController<T> iniciar(Class<T> clase, Intent intent) {
        // setup() runs create, start, post-create and resume, then makes the window visible. The
        // idle afterwards lets the screen's first database answers arrive.
        ActivityController<T> controller = Robolectric.buildActivity(clase, intent).setup();
        esperar();
        return controller;
    }

    /** An order made by the app's own command from the draft (Modelo.currentService); its id. */
    protected static String crearOrden() {
        final String[] id = new String[1];
        CmdOrden.crearOrden(true, RuntimeEnvironment.getApplication(), new CmdOrden.OnCrearOrden() {
            @Override
            public void creada(String idServicio) {
                id[0] = idServicio;
            }

            @Override
            public void fallo() {
                // Both a failure and a callback that never came fail the assertion below.
                id[0] = "fallo";
            }
        });
        esperar();
        assertTrue(id[0] != null && !id[0].equals("fallo"));
        return id[0];
    }

    /** Taps the row of the list whose text view idTexto shows texto. */
    protected static void tocar(AbsListView lista, int idTexto, String texto) {
        // Idle first so the adapter's latest data is laid out as child views before they are
        // searched.
        esperar();
        // Only existing child views, that is visible rows, are searched, so a row scrolled out
        // ends in the AssertionError below. Each row must hold a TextView with idTexto, or the
        // cast throws.
        for (int i = 0; i < lista.getChildCount(); i++) {
            View fila = lista.getChildAt(i);
            if (((TextView) fila.findViewById(idTexto)).getText().toString().equals(texto)) {
                // Child index i is relative to the first visible row. For example, with row 3
                // first on screen, child 2 is adapter position 5.
                int pos = lista.getFirstVisiblePosition() + i;
                lista.performItemClick(fila, pos, lista.getItemIdAtPosition(pos));
                esperar();
                return;
            }
        }
        throw new AssertionError("No se ve la fila " + texto);
    }

    /** The Intent that desde started last, checked to open clase. */
    protected static Intent siguiente(Activity desde, Class<?> clase) {
        // getNextStartedActivity takes the intent off the queue, so two calls in a row see two
        // different starts.
        Intent i = shadowOf(desde).getNextStartedActivity();
        assertNotNull("no se abrió " + clase.getSimpleName(), i);
        assertEquals(clase.getName(), i.getComponent().getClassName());
        return i;
    }

    /** The title of the newest dialog. */
    protected static String tituloDialogo() {
        AlertDialog dialogo = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull("no hay diálogo", dialogo);
        return shadowOf(dialogo).getTitle().toString();
    }

    /** Draws the activity's window to target/pantallas/<nombre>.png (needs native graphics). */
    protected static void guardarPantalla(Activity activity, String nombre) throws IOException {
        View raiz = activity.getWindow().getDecorView();
        // The decor view must already be laid out, because a width or height of 0 makes
        // createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(raiz.getWidth(), raiz.getHeight(), Bitmap.Config.ARGB_8888);
        raiz.draw(new Canvas(bitmap));
        File carpeta = new File("target/pantallas");
        carpeta.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(carpeta, nombre + ".png"))) {
            // PNG is lossless, so the quality of 100 is ignored. Try-with-resources closes the
            // stream even if compress throws.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
