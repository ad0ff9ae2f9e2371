package tapp.pasajero.Comandos;

import com.firebase.client.ServerValue;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.FirebaseDatabase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Device token of the passenger and push messages to other devices.
 */
public class CmdNoti {

    /**
     * Stores the device's messaging token for the signed-in user (nothing when nobody is signed
     * in).
     */
    public static void actualizarTokenDevice(String token) {
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        if (user == null) {
            return;
        }
        FirebaseDatabase.getInstance().getReference("usuarios/" + user.getUid() + "/token").setValue(token);
    }

    /**
     * Leaves the message under notificaciones, where the company's server takes it and pushes it
     * to the given devices.
     */
    public static void sendMensaje(ArrayList<String> tokens, String titulo, String mensaje) {
        Map<String, Object> noti = new HashMap<>();
        noti.put("tokens", tokens);
        noti.put("titulo", titulo);
        noti.put("mensaje", mensaje);
        noti.put("timestamp", ServerValue.TIMESTAMP);
        FirebaseDatabase.getInstance().getReference("notificaciones").push().setValue(noti);
    }
}
