/*
 * Driver record whose fields start as empty strings, except correo and direccion; given a driver
 * id, it builds the photo path and a Firebase Storage reference to it.
 */
package tapp.pasajero.Clases;

import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;

public class Conductor {
    public String nombre = "";
    public String apellido = "";
    public String celular ="";
    public String placa = "";
    public String token ="";
    public String correo;
    public String direccion;

    /**
     * Example: id "abc" gives "conductores/propios/abc/foto1.jpg"; a null id yields the text
     * "null" in the path.
     */
    public String getPathEnStorage(String id) {
        return "conductores/propios/" + id + "/foto1.jpg";
    }

    /**
     * Only builds a reference under the default bucket's root and fetches nothing.
     */
    public StorageReference getStorageRefFoto(String id) {
        FirebaseStorage storage = FirebaseStorage.getInstance();
        StorageReference storageRef = storage.getReference();
        String path = getPathEnStorage(id);
        return storageRef.child(path);
    }
}
