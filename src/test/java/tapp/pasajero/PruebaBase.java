package tapp.pasajero;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.google.firebase.database.BaseDatosDePrueba;
import com.google.firebase.database.FirebaseDatabase;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;

import tapp.pasajero.Clases.Modelo;

import static org.robolectric.Shadows.shadowOf;

/**
 * What every test starts from: the seed data of stubs/seed, the signed-in passenger pasajero1,
 * a new Modelo and the geocoder's own table.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowGeocoderTabla.class)
public abstract class PruebaBase {

    protected static final String UID = "pasajero1";

    @Before
    public void reiniciarTodo() throws Exception {
        System.setProperty("firebase.database.seed", new File("stubs/seed/datos.json").getAbsolutePath());
        System.setProperty("firebase.storage.dir", new File("stubs/seed/storage").getAbsolutePath());
        System.setProperty("firebase.auth.uid", UID);
        BaseDatosDePrueba.reiniciar();
        Field instancia = Modelo.class.getDeclaredField("instance");
        instancia.setAccessible(true);
        instancia.set(null, null);
        ShadowGeocoderTabla.reiniciar();
    }

    /** Runs what is queued on the main looper (database answers, tasks, map callbacks). */
    protected static void esperar() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static Object leer(String ruta) {
        final Object[] valor = new Object[1];
        FirebaseDatabase.getInstance().getReference(ruta).addListenerForSingleValueEvent(
                new com.google.firebase.database.ValueEventListener() {
                    @Override
                    public void onDataChange(com.google.firebase.database.DataSnapshot snap) {
                        valor[0] = snap.getValue();
                    }

                    @Override
                    public void onCancelled(com.google.firebase.database.DatabaseError error) {
                    }
                });
        esperar();
        return valor[0];
    }

    protected static void escribir(String ruta, Object valor) {
        FirebaseDatabase.getInstance().getReference(ruta).setValue(valor);
        esperar();
    }

    /** Draws the activity's window to target/pantallas/<nombre>.png (needs native graphics). */
    protected static void guardarPantalla(Activity activity, String nombre) throws IOException {
        View raiz = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(raiz.getWidth(), raiz.getHeight(), Bitmap.Config.ARGB_8888);
        raiz.draw(new Canvas(bitmap));
        File carpeta = new File("target/pantallas");
        carpeta.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(carpeta, nombre + ".png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
