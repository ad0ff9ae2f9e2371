/*
 * Stand-in for Firebase Realtime Database (the service can't be reached here), written for this
 * app, not the vendor's code: reads and writes a path of the in-memory tree.
 */
package com.google.firebase.database;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.Collections;
import java.util.List;

public class DatabaseReference extends Query {

    DatabaseReference(List<String> ruta) {
        super(ruta, null, null);
    }

    /** path may hold several levels ("a/b/c"). */
    public DatabaseReference child(String path) {
        return new DatabaseReference(Arbol.ruta(ruta, path));
    }

    /** A new child with a unique key; keys of later pushes sort after earlier ones. */
    public DatabaseReference push() {
        return child(Arbol.clavePush());
    }

    /** Last part of the path; null for the root. */
    public String getKey() {
        return ruta.isEmpty() ? null : ruta.get(ruta.size() - 1);
    }

    /** null for the root. */
    /** Replaces the value here; null (or an empty map/list) removes it. */
    public Task<Void> setValue(Object value) {
        Arbol.escribir(Collections.singletonMap(ruta, Arbol.aArbol(value)));
        return Tasks.forResult(null);
    }

    public Task<Void> removeValue() {
        return setValue(null);
    }
}
