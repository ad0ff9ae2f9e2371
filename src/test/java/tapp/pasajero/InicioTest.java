package tapp.pasajero;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.widget.EditText;

import com.google.android.gms.maps.GoogleMap;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import tapp.pasajero.Clases.Modelo;
import tapp.pasajero.home.NewHomeNav;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The start, run the way the app runs here (Robolectric is the host): Splash with the seed data and
 * the signed-in passenger, then the home screen with the map, a location fix and the geocoder's
 * answers. Each screen reached is saved under target/pantallas/.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class InicioTest extends PruebaBase {

    @Test
    public void arrancaHastaElMapaConLaUbicacionDelEquipo() throws Exception {
        permitirUbicacion();

        ActivityController<Splash> splash = Robolectric.buildActivity(Splash.class).setup();
        esperar();
        guardarPantalla(splash.get(), "1-splash");
        Intent intentHome = siguiente(splash.get(), NewHomeNav.class);
        assertTrue(splash.get().isFinishing());
        assertEquals(UID, Modelo.getInstance().uid);
        assertEquals(2, Modelo.getInstance().params.tablas.size());

        ActivityController<NewHomeNav> home = Robolectric.buildActivity(NewHomeNav.class, intentHome).setup();
        esperar();
        Fragment mapa = home.get().getSupportFragmentManager().getFragments().get(0);
        assertTrue(mapa instanceof Servicios);
        // before any fix the camera looks at Bogotá
        GoogleMap googleMap = mapa(mapa.getChildFragmentManager(), R.id.map2);
        assertEquals(-74.07, googleMap.getCameraPosition().target.longitude, 0.01);
        fijarUbicacion(4.61661, -74.06862);

        EditText origen = (EditText) mapa.getView().findViewById(R.id.direcion);
        assertEquals("Carrera 7 32-16", origen.getText().toString());
        assertEquals("Bogotá", Modelo.getInstance().currentService.origen);
        guardarPantalla(home.get(), "2-mapa");
    }
}
