/*
 * Receives Firebase Cloud Messaging callbacks for the passenger app. When a message has a
 * notification part, its body is shown as a system notification that opens Splash when tapped. The
 * sender, data and other metadata of each message go to the debug log. Each new registration token
 * that FCM issues is passed to CmdNoti.actualizarTokenDevice.
 */
package tapp.pasajero.Notificacion;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import tapp.pasajero.Comandos.CmdNoti;
import tapp.pasajero.R;
import tapp.pasajero.Splash;

@SuppressWarnings("VisibleForTests")
public class MyFirebaseMessagingService extends FirebaseMessagingService {

    private static final String TAG = "FCM Service";
    /**
     * Used as the id in NotificationManager.notify and as the extra sent to Splash. Nothing in
     * this class changes it from 1, so a new notification replaces the one still shown.
     */
    int notificationID=1;

    public MyFirebaseMessagingService() {
    }

    // Registra en el log los datos del mensaje recibido desde FCM
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        // A message with a notification part is shown to the passenger; data-only messages are
        // only logged.
        Log.d(TAG, "From: " + remoteMessage.getFrom());

        // los mensajes solo de datos no traen notificación
        RemoteMessage.Notification notification = remoteMessage.getNotification();

        if (notification != null) {
            Log.d(TAG, "Notification Message Body: " + notification.getBody());
            displayNotification(notification.getBody());
        }

        Log.d(TAG, "Notification Message Body2" + remoteMessage.getFrom());
        Log.d(TAG, "Notification Message Body3" + remoteMessage.getTo());
        Log.d(TAG, "Notification Message Body4" + remoteMessage.getData());

        Log.d(TAG, "Notification Message Body5" + remoteMessage.getMessageId());
        Log.d(TAG, "Notification Message Body6" + remoteMessage.getMessageType());
        Log.d(TAG, "Notification Message Body7" + remoteMessage.getCollapseKey());

        if (notification != null) {
            Log.d(TAG, "Notification Message Body: " + notification.getTitle());
            Log.d(TAG, "Notification Message Body: " + notification.getColor());
        }

    }


    //se actualiza el token del dispositivo cuando cambia
    @Override
    public void onNewToken(String token) {
        Log.d(TAG, "Refreshed token: " + token);
        // FCM calls this with each new token for the device, and the token is handed on unchanged.
        CmdNoti.actualizarTokenDevice(token);


    }

    /**
     * Builds a high-priority notification that cancels itself when tapped. Its title is the fixed
     * app name and its text is msg, and tapping it starts Splash with notificationID as an extra.
     */
    protected void displayNotification(String msg) {

        Intent i = new Intent(this, Splash.class);
        i.putExtra("notificationID", notificationID);

        PendingIntent pendingIntent =
                PendingIntent.getActivity(this, 0, i, 0);

        NotificationManager nm = (NotificationManager)
                getSystemService(Context.NOTIFICATION_SERVICE);

        String titulo = "MovilTransporte";
        // Concatenating with an empty string turns a null body into the text "null" instead of
        // passing null.
        String subtitulo = "" + msg;

        // The vibration pattern alternates off and on times in milliseconds: wait 100, vibrate
        // 250, wait 100, vibrate 500.
        Notification noti = new NotificationCompat.Builder(this)
                .setContentIntent(pendingIntent)
                .setAutoCancel(true)

                .setContentTitle(titulo)
                .setContentText(subtitulo)
                .setSmallIcon(R.drawable.icono_ic_launcher_noti)


                .setVibrate(new long[]{100, 250, 100, 500})
                .setPriority(Notification.PRIORITY_HIGH)
                .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)

                .build();

        nm.notify(notificationID, noti);

    }


}
