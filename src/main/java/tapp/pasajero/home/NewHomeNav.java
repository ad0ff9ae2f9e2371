package tapp.pasajero.home;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import tapp.pasajero.R;
import tapp.pasajero.Servicios;

/**
 * Home screen: hosts the map screen Servicios.
 */
public class NewHomeNav extends FragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_home_nav);
        // On recreation the fragment manager restores the fragment it already holds.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.contenedor, new Servicios())
                    .commit();
        }
    }
}
