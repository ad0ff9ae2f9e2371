/*
 * Checks the passenger app's Firebase messaging service under Robolectric. A data-only message
 * posts nothing. A message that carries notification fields posts exactly one notification, and
 * tapping it starts Splash. A refreshed token is stored under the signed-in passenger's user node.
 * Each test builds the service with Robolectric.setupService and then inspects either the shadowed
 * NotificationManager or the stored value.
 */
package tapp.pasajero;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.List;

import tapp.pasajero.Notificacion.MyFirebaseMessagingService;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The FCM service shows a received message as a notification that opens Splash and keeps
 * the refreshed token.
 */
public class NotificacionTest extends PruebaBase {

    @Test
    public void mensajeRecibidoSeMuestraYAbreSplash() {
        MyFirebaseMessagingService servicio = Robolectric.setupService(MyFirebaseMessagingService.class);
        NotificationManager nm = (NotificationManager) servicio.getSystemService(Context.NOTIFICATION_SERVICE);

        // This bundle holds only a custom key, so the RemoteMessage has no notification part and
        // the service must post nothing.
        Bundle soloDatos = new Bundle();
        soloDatos.putString("idServicio", "orden-1");
        servicio.onMessageReceived(new RemoteMessage(soloDatos));
        assertEquals(0, shadowOf(nm).size());

        Bundle datos = new Bundle();
        // These gcm.notification keys are the form in which FCM carries a notification's title and
        // body inside the message data.
        datos.putString("gcm.notification.e", "1");
        datos.putString("gcm.notification.title", "Transportes Andinos");
        datos.putString("gcm.notification.body", "Tu conductor está llegando");
        servicio.onMessageReceived(new RemoteMessage(datos));

        List<Notification> notificaciones = shadowOf(nm).getAllNotifications();
        assertEquals(1, notificaciones.size());
        Notification noti = notificaciones.get(0);
        assertTrue(noti.extras.getCharSequence(Notification.EXTRA_TEXT).toString().contains("Tu conductor está llegando"));
        // isActivityIntent is checked first, so a broadcast or service PendingIntent fails here
        // instead of at the component check below.
        assertTrue(shadowOf(noti.contentIntent).isActivityIntent());
        Intent abre = shadowOf(noti.contentIntent).getSavedIntent();
        assertEquals(Splash.class.getName(), abre.getComponent().getClassName());
    }

    @Test
    public void tokenNuevoSeGuardaEnElPasajero() {
        MyFirebaseMessagingService servicio = Robolectric.setupService(MyFirebaseMessagingService.class);
        servicio.onNewToken("tok-1");
        // The token is read back only after esperar, because onNewToken is not required to store
        // it synchronously.
        esperar();
        assertEquals("tok-1", leer("usuarios/" + UID + "/token"));
    }
}
