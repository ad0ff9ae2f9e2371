/*
 * Stand-in for Firebase Storage (the service can't be reached here), written for this app, not the
 * vendor's code: a path below the folder named by the system property firebase.storage.dir.
 */
package com.google.firebase.storage;

import android.net.Uri;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.io.File;
import java.io.FileNotFoundException;

public class StorageReference {

    /** Path without the leading "/". */
    private final String ruta;

    StorageReference(String ruta) {
        this.ruta = ruta;
    }

    public StorageReference child(String path) {
        String r = (ruta + "/" + path).replaceAll("/+", "/").replaceAll("^/|/$", "");
        return new StorageReference(r);
    }

    /** As Firebase: starts with "/", e.g. "/vehiculos/van.png". */
    public String getPath() {
        return "/" + ruta;
    }

    /** A file: URI of the stored file; fails with FileNotFoundException when there is none. */
    public Task<Uri> getDownloadUrl() {
        String carpeta = System.getProperty("firebase.storage.dir");
        File archivo = carpeta == null ? null : new File(carpeta, ruta);
        if (archivo != null && archivo.isFile())
            return Tasks.forResult(Uri.fromFile(archivo));
        return Tasks.forException(new FileNotFoundException("Object does not exist at location: " + getPath()));
    }
}
